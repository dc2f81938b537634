package fr.draroria.Extensions.DragView

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.LinearLayout

import kotlin.math.abs

/**
 * Draggable overlay of two frames: frameFirst (the player) above frameSecond (its list).
 * mCurrentPercent runs from 0 (MAX, frames fill the view) to 1 (MIN, frameFirst docked at the
 * bottom, mHeightWhenMin high, mMarginEdgeWhenMin from each side). CLOSE slides the frames out
 * below and hides them. mTempState is the state being animated to, mCurrentState the settled one.
 */
open class DragView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : FrameLayout(context, attrs, defStyleAttr) {

    enum class State { MAX, MIN, CLOSE }

    interface DragListener {
        fun onExpanded()
        fun onChangeState(state: State)
        fun onChangePercent(percent: Float)
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    var dragListener: DragListener? = null

    var mHeightWhenMax = 0
    var mHeightWhenMin = 60.toPx()
    var mMarginEdgeWhenMin = 8.toPx()
    // Leaves the main screen's 56dp tab bar visible under the minimized player
    var mMarginBottomWhenMin = 56.toPx()
    var mPercentWhenMiddle = 0.5f
    var mCurrentPercent = 1f
    var mCurrentState = State.CLOSE
    var mTempState = State.CLOSE

    val isMaximize get() = mCurrentState == State.MAX
    val isMinimize get() = mCurrentState == State.MIN
    val isClose get() = mCurrentState == State.CLOSE

    private val frameDrag = LinearLayout(context)
    val frameFirst = FrameLayout(context)
    val frameSecond = FrameLayout(context)

    private var isInit = false
    // Each animation keeps the id it started with and stops acting once a newer one has begun
    private var animationId = 0
    private var tracking = false
    private var dragging = false
    private var lastY = 0f
    private var velocityTracker: VelocityTracker? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val flingVelocity = 800.toPx()

    init {
        frameDrag.orientation = LinearLayout.VERTICAL
        frameDrag.addView(frameFirst, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0))
        frameDrag.addView(frameSecond, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        frameDrag.visibility = INVISIBLE
        addView(frameDrag, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun getTranslationDuration(): Long = translationDuration

    fun setHeightMax(height: Int, goToMaximize: Boolean) {
        mHeightWhenMax = height
        if (goToMaximize) maximize() else if (isInit) setPercent(mCurrentPercent)
    }

    /** Called once the view has its size. */
    open fun initFrame() {
        isInit = true
        setPercent(mCurrentPercent)
    }

    /** Resizes frameFirst for mCurrentPercent: from mHeightWhenMax at 0 to mHeightWhenMin at 1. */
    open fun refreshFrameFirst() {
        frameFirst.layoutParams.height = (mHeightWhenMax - (mHeightWhenMax - mHeightWhenMin) * mCurrentPercent).toInt()
        frameFirst.requestLayout()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        post { if (!isInit) initFrame() else setPercent(mCurrentPercent) }
    }

    fun maximize() = springTo(State.MAX, 0f)

    fun minimize() = springTo(State.MIN, 0f)

    /** Slides the frames out below the view in translationDuration, then hides them. */
    fun close() {
        val id = ++animationId
        mTempState = State.CLOSE
        arrayOf(ValuesHolder("translationY", frameDrag.translationY, (height - frameDrag.top).toFloat())).animation(translationDuration, { params, _ ->
            if (id == animationId) frameDrag.translationY = params["translationY"] as Float
        }) {
            if (id == animationId) {
                frameDrag.visibility = INVISIBLE
                frameDrag.translationY = 0f
                settle(State.CLOSE)
            }
        }
    }

    private fun dragRange() = height - mHeightWhenMin - mMarginBottomWhenMin

    private fun setPercent(percent: Float) {
        mCurrentPercent = percent
        val params = frameDrag.layoutParams as MarginLayoutParams
        val edge = (mMarginEdgeWhenMin * percent).toInt()
        params.setMargins(edge, (dragRange() * percent).toInt(), edge, (mMarginBottomWhenMin * percent).toInt())
        frameDrag.layoutParams = params
        refreshFrameFirst()
        dragListener?.onChangePercent(percent)
    }

    /** Springs the top of the frames to MAX (0) or MIN (dragRange), starting at velocity px/s. */
    private fun springTo(state: State, velocity: Float) {
        val id = ++animationId
        mTempState = state
        if (frameDrag.visibility != VISIBLE) {
            // Coming back from CLOSE: reappear at the minimized place
            frameDrag.visibility = VISIBLE
            setPercent(1f)
        }
        val range = dragRange().toFloat()
        velocity.springAnimation(0f, range, mCurrentPercent * range, if (state == State.MAX) 0f else range, {
            if (id == animationId) setPercent(it / range)
        }) {
            if (id == animationId) settle(state)
        }
    }

    private fun settle(state: State) {
        mCurrentState = state
        setPercent(if (state == State.MAX) 0f else 1f)
        if (state == State.MAX) dragListener?.onExpanded()
        dragListener?.onChangeState(state)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        handleTouch(ev)
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean = handleTouch(ev)

    /** A vertical drag that starts on frameFirst moves the frames; the release picks MAX or MIN. */
    private fun handleTouch(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                tracking = mCurrentState != State.CLOSE && mTempState != State.CLOSE
                        && ev.y >= frameDrag.top && ev.y <= frameDrag.top + frameFirst.height
                        && ev.x >= frameDrag.left && ev.x <= frameDrag.right
                dragging = false
                lastY = ev.rawY
                velocityTracker?.recycle()
                velocityTracker = VelocityTracker.obtain()
            }
            MotionEvent.ACTION_MOVE -> if (tracking) {
                if (!dragging && abs(ev.rawY - lastY) > touchSlop) {
                    dragging = true
                    animationId++
                    lastY = ev.rawY
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (dragging) {
                    setPercent((mCurrentPercent + (ev.rawY - lastY) / dragRange()).coerceIn(0f, 1f))
                    lastY = ev.rawY
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    velocityTracker?.addMovement(ev)
                    velocityTracker?.computeCurrentVelocity(1000)
                    val velocity = velocityTracker?.yVelocity ?: 0f
                    val state = when {
                        velocity > flingVelocity -> State.MIN
                        velocity < -flingVelocity -> State.MAX
                        mCurrentPercent > 0.5f -> State.MIN
                        else -> State.MAX
                    }
                    springTo(state, velocity)
                }
                dragging = false
                tracking = false
                return true
            }
        }
        velocityTracker?.addMovement(ev)
        return tracking
    }
}
