/*
 * Customizes a drag-to-minimize video player built on DragView by filling its two frames with top
 * and bottom layouts and wiring the pause, expand and close buttons. initFrame computes three
 * widths for the top frame. As mCurrentPercent changes, refreshFrameFirst moves the top frame's
 * width between those widths and toggles a shadow and a background. Pause clicks go to
 * MainActivity's topFragmentVideo, and callers swap the pause icon with setPauseImageButton or
 * setPlayImageButton.
 */
package fr.draroria.Extensions

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.tuanhav95.drag.DragView
import com.tuanhav95.drag.utils.inflate
import com.tuanhav95.drag.utils.reWidth

import fr.draroria.Activities.MainActivity
import fr.draroria.R

class CustomDragSource @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : DragView(context, attrs, defStyleAttr) {


    /**
     * Top-frame widths at the max, middle and min drag positions; initFrame sets them and
     * refreshFrameFirst reads them, so they stay 0 until initFrame runs.
     */
    var mWidthWhenMiddle: Int = 0
    var mWidthWhenMax: Int = 0
    var mWidthWhenMin: Int = 0

    init {
        frameFirst.addView(inflate(R.layout.video_layout_top))
        frameSecond.addView(inflate(R.layout.video_layout_bottom))
    }

    override fun initFrame() {
        mWidthWhenMax = width
        mWidthWhenMiddle = (width - mPercentWhenMiddle * mMarginEdgeWhenMin).toInt()
        // Minimized player keeps a 15:9 ratio
        mWidthWhenMin = mHeightWhenMin * 15 / 9
        findViewById<ImageView>(R.id.ivPause).setColorFilter(ContextCompat.getColor(context, R.color.dark_blue))
        findViewById<ImageView>(R.id.ivExpand).setColorFilter(ContextCompat.getColor(context, R.color.dark_blue))
        findViewById<ImageView>(R.id.ivExpand).setOnClickListener {
            // Expand and close act only while minimized and when the pending state is not CLOSE.
            if (isMinimize() && mTempState != DragView.State.CLOSE) {
                maximize()
            }
        }
        findViewById<ImageView>(R.id.ivClose).setColorFilter(ContextCompat.getColor(context, R.color.dark_blue))
        findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            if (isMinimize() && mTempState != DragView.State.CLOSE) close()
        }
        // The view must be hosted by a MainActivity, or this cast throws a ClassCastException.
        val activity = context as MainActivity
        findViewById<ImageView>(R.id.ivPause).setOnClickListener {
            activity.topFragmentVideo.pausePlayPlayer()
        }

        super.initFrame()
    }

    fun setPauseImageButton(){
        findViewById<ImageView>(R.id.ivPause).setImageResource(R.drawable.ic_pause_24dp)
        findViewById<ImageView>(R.id.ivPause).setColorFilter(ContextCompat.getColor(context, R.color.dark_blue))
    }

    fun setPlayImageButton(){
        findViewById<ImageView>(R.id.ivPause).setImageResource(R.drawable.exo_controls_play)
        findViewById<ImageView>(R.id.ivPause).setColorFilter(ContextCompat.getColor(context, R.color.dark_blue))
    }

    override fun refreshFrameFirst() {
        super.refreshFrameFirst()
        // Shrink the top frame from max to middle width, then from middle to min width
        val width = if (mCurrentPercent < mPercentWhenMiddle) {
            // With widths 1000, 600 and 300 and mPercentWhenMiddle 0.5, a percent of 0.25 gives
            // 1000 - 0.25*400/0.5 = 800, and 0.75 gives 600 - 0.25*300/0.5 = 450.
            mWidthWhenMax - (mCurrentPercent * (mWidthWhenMax - mWidthWhenMiddle) / mPercentWhenMiddle)
        } else {
            mWidthWhenMiddle -
                    (mCurrentPercent - mPercentWhenMiddle) * (mWidthWhenMiddle - mWidthWhenMin) / (1 - mPercentWhenMiddle)
        }

        findViewById<FrameLayout>(R.id.frameTop).reWidth(width.toInt())

        val shadow = findViewById<View>(R.id.shadow)
        // The shadow is hidden above 0.85 progress, and visibility is set only when it actually
        // changes.
        if(mCurrentPercent > 0.85) {
            if (shadow.visibility == View.VISIBLE) {
                shadow.visibility = View.INVISIBLE
            }
        } else {
            if (shadow.visibility == View.INVISIBLE) {
                shadow.visibility = View.VISIBLE
            }
        }
        val frameLayout = findViewById<LinearLayout>(R.id.frameLayout)
        // The grey border appears only at exactly 1, where the width formula gives mWidthWhenMin.
        if(mCurrentPercent == 1F)
            frameLayout.setBackground(resources.getDrawable(R.drawable.border_player_grey))
        else
            frameLayout.setBackground(resources.getDrawable(R.drawable.background_player_no_border))

    }
}
