/*
 * Animation helpers for the drag view: a spring animation driven by a start velocity, and
 * ValueAnimator wrappers that move several named properties at once, described as ValuesHolder
 * lists. Every list or array overload ends in the Array version with an interpolator, with a
 * linear interpolator by default. Each frame passes the callback a map from key to current value,
 * and onEnd runs when the animator ends. dp values are also converted to pixels.
 */
package fr.draroria.Extensions.DragView

import android.animation.Animator
import android.animation.PropertyValuesHolder
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.res.Resources
import android.util.TypedValue
import android.view.animation.LinearInterpolator

import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

const val translationDuration: Long = 300


/**
 * The receiver is the start velocity; the spring has damping 0.7 and stiffness 300, and the value
 * is clamped between minValue and maxValue.
 */
fun Float.springAnimation(
    minValue: Float,
    maxValue: Float,
    startValue: Float,
    endValue: Float,
    onUpdate: (animatedValue: Float) -> Unit,
    onEnd: () -> Unit
) {
    println("$minValue" + "   " + "$maxValue" + "   " + "$startValue" + "   " + "$endValue" + "   ")
    SpringAnimation(FloatValueHolder())
        .setStartVelocity(this)
        .setMinValue(minValue)
        .setMaxValue(maxValue)
        .setStartValue(startValue)
        .setSpring(SpringForce(endValue).setDampingRatio(0.7f).setStiffness(300f))
        .setMinimumVisibleChange(DynamicAnimation.MIN_VISIBLE_CHANGE_PIXELS)
        .addUpdateListener { dynamicAnimation, value, _ ->
            onUpdate(value)

            // Cancelling once endValue is hit exactly also fires the end listener, so onEnd still
            // runs.
            if (value == endValue) {
                dynamicAnimation.cancel()
            }
        }
        .addEndListener { _, _, _, _ ->
            onEnd()
        }
        .start()
}


fun ArrayList<ValuesHolder>.animation(
    duration: Long,
    onUpdate: (params: HashMap<String, Any>, animation: ValueAnimator) -> Unit,
    onEnd: () -> Unit
) {
    this.toTypedArray().animation(duration, onUpdate, onEnd)
}

fun Array<ValuesHolder>.animation(
    duration: Long,
    onUpdate: (params: HashMap<String, Any>, animation: ValueAnimator) -> Unit,
    onEnd: () -> Unit
) {
    this.animation(duration, LinearInterpolator(), onUpdate, onEnd)
}

fun ArrayList<ValuesHolder>.animation(
    duration: Long,
    timeInterpolator: TimeInterpolator,
    onUpdate: (params: HashMap<String, Any>, animation: ValueAnimator) -> Unit,
    onEnd: () -> Unit
) {
    this.toTypedArray().animation(duration, timeInterpolator, onUpdate, onEnd)
}

fun Array<ValuesHolder>.animation(
    duration: Long,
    timeInterpolator: TimeInterpolator,
    onUpdate: (params: HashMap<String, Any>, animation: ValueAnimator) -> Unit,
    onEnd: () -> Unit
) {

    // Keys and targets are kept in holder order so the update listener can compare them index by
    // index.
    val keys = arrayListOf<String>()
    val toValues = arrayListOf<Any>()
    for (holder in this) {
        keys.add(holder.key)
        toValues.add(holder.to)
    }

    val animator = ValueAnimator.ofPropertyValuesHolder(*this.to())
    animator.addUpdateListener {
        val params = hashMapOf<String, Any>()
        val values = arrayListOf<Any>()
        for (key in keys) {
            // The value is an Int or a Float, matching the type of the holder's
            // PropertyValuesHolder.
            val animatedValue = it.getAnimatedValue(key)
            params[key] = animatedValue
            values.add(animatedValue)
        }

        onUpdate(params, it)

        // Stop early once every property has reached its target value
        var isAllEqual = true
        for (i in toValues.indices) {
            // Uses equals, so an Int target only matches an Int animated value.
            if (toValues[i] != values[i]) {
                isAllEqual = false
            }
        }

        if (isAllEqual) {
            // Cancelling also triggers onAnimationEnd, so withEndAction's callback runs.
            it.cancel()
        }
    }
    animator.withEndAction {
        onEnd()
    }
    animator.interpolator = timeInterpolator
    animator.duration = duration
    animator.start()
}


fun Array<ValuesHolder>.to() = this.map { it.to() }.toTypedArray()

fun Animator.withEndAction(runnable: Runnable) {
    this.addListener(object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            // Removes every AnimatorListener on the animator, this one included, so the runnable
            // is not invoked again.
            animation?.removeAllListeners()
            runnable.run()
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
        }
    })
}

fun Int.toPx() = this.toFloat().toPx()

/**
 * Converts dp to pixels with the system display metrics, truncated to Int; e.g. 16 dp at density
 * 2.0 gives 32.
 */
fun Float.toPx() = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP,
    this,
    Resources.getSystem().displayMetrics
).toInt()
