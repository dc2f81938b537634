/*
 * A drag view whose top frame holds compact player controls and whose bottom frame holds the rest
 * of the video layout. initFrame works out three widths for the top frame, wires the buttons and
 * places the control row once layout is done. refreshFrameFirst then sets the top frame's width
 * from the current drag percent and switches the shadow and border. The pause button reaches into
 * MainActivity, so the view only works when hosted there.
 */
package fr.draroria.Extensions.DragView

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.tuanhav95.drag.utils.inflate
import com.tuanhav95.drag.utils.reWidth

import fr.draroria.Activities.MainActivity
import fr.draroria.Extensions.AppUtils
import fr.draroria.R

class CustomDragSource(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : DragView(context, attrs, defStyleAttr) {
    /**
     * Top frame widths in pixels when expanded, at mPercentWhenMiddle and when minimized; they are
     * filled in by initFrame and read by every refreshFrameFirst call.
     */
    var mWidthWhenMax = 0
    var mWidthWhenMiddle = 0
    var mWidthWhenMin = 0

    // Views of video_layout_top, found by id
    private val ivPause get() = findViewById<ImageView>(R.id.ivPause)!!
    /**
     * Each access repeats the lookup, and the !! throws if the inflated layouts lack this id.
     */
    private val ivExpand get() = findViewById<ImageView>(R.id.ivExpand)!!
    private val ivClose get() = findViewById<ImageView>(R.id.ivClose)!!
    private val iv_linear get() = findViewById<LinearLayout>(R.id.iv_linear)!!
    private val frameTop get() = findViewById<FrameLayout>(R.id.frameTop)!!
    private val shadow get() = findViewById<View>(R.id.shadow)!!
    private val frameLayout get() = findViewById<LinearLayout>(R.id.frameLayout)!!

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Both layouts are inflated at construction so the ids looked up above exist before initFrame
     * runs.
     */
    init {
        frameFirst.addView(
            inflate(R.layout.video_layout_top)
        )
        frameSecond.addView(inflate(R.layout.video_layout_bottom))
    }

    override fun initFrame() {
        mWidthWhenMax = width
        mWidthWhenMiddle = (width - mPercentWhenMiddle * mMarginEdgeWhenMin).toInt()
        // The minimized width keeps a 15:9 ratio to the minimized height; multiplying before the
        // integer divide keeps precision, e.g. 90 px high gives 150 px wide.
        mWidthWhenMin = mHeightWhenMin * 15 / 9

        ivPause.setColorFilter(ContextCompat.getColor(context, R.color.dark_blue))
        ivExpand.setColorFilter(ContextCompat.getColor(context, R.color.dark_blue))
        ivExpand.setOnClickListener {
            // Only acts while minimized and not already closing.
            if (isMinimize && mTempState != State.CLOSE) maximize()
        }
        ivClose.setColorFilter(ContextCompat.getColor(context, R.color.dark_blue))
        ivClose.setOnClickListener {
            if (isMinimize && mTempState != State.CLOSE) {
                close()
            }
        }
        // Throws ClassCastException if the view is inflated outside MainActivity.
        val ac = context as MainActivity
        ivPause.setOnClickListener {
            ac.topFragmentVideo.pausePlayPlayer()
        }

        // Centre the controls row in the space left beside the minimized player
        iv_linear.post {
            // Runs after layout so iv_linear.height is measured; e.g. width 1080, margin 20, min
            // width 150 gives size 520 and position (1080-40-150-520)/2 = 185, less 2 dp.
            val size = (width - 2 * mMarginEdgeWhenMin) / 2
            val margins = LinearLayout.LayoutParams(size, iv_linear.height)
            var position = (width - 2 * mMarginEdgeWhenMin - mWidthWhenMin - size) / 2
            position -= AppUtils.dptopx(2, getContext())
            // A non-positive offset leaves the row's existing layout params untouched.
            if(position > 0) {
                margins.setMargins(position, 0, 0, 0)
                iv_linear.layoutParams = margins
            }
        }
        super.initFrame()
    }

    fun setPauseImageButton() {
        ivPause.setImageResource(R.drawable.ic_pause_24dp)
        ivPause.setColorFilter(ContextCompat.getColor(context, R.color.dark_blue))
    }

    fun setPlayImageButton () {
        ivPause.setImageResource(R.drawable.exo_controls_play)
        ivPause.setColorFilter(ContextCompat.getColor(context, R.color.dark_blue))
    }

    override fun refreshFrameFirst() {
        super.refreshFrameFirst()
        val width: Float
        // Up to mPercentWhenMiddle the width runs linearly from mWidthWhenMax down to
        // mWidthWhenMiddle. From mPercentWhenMiddle to 1 it runs linearly from mWidthWhenMiddle
        // down to mWidthWhenMin.
        width = if (mCurrentPercent < mPercentWhenMiddle) {
            (mWidthWhenMax - (mWidthWhenMax - mWidthWhenMiddle) * mCurrentPercent / mPercentWhenMiddle).toFloat()
        } else {
            (mWidthWhenMiddle - (mWidthWhenMiddle - mWidthWhenMin) * (mCurrentPercent - mPercentWhenMiddle) / (1 - mPercentWhenMiddle)).toFloat()
        }
        // Worked example: max 1080, middle 1060, min 150, middle percent 0.5 and current 0.75 give
        // 1060 - 910*0.25/0.5 = 605.
        frameTop.reWidth(width.toInt())
        // The shadow is hidden above 85 % and shown otherwise, changing visibility only when it
        // differs.
        if (mCurrentPercent > 0.85) {
            if (shadow.visibility == View.VISIBLE) {
                shadow.visibility = View.INVISIBLE
            }
        } else {
            if (shadow.visibility == View.INVISIBLE) {
                shadow.visibility = View.VISIBLE
            }
        }
        // The grey border appears only at exactly 1, fully minimized; any other percent gets the
        // borderless background.
        if(mCurrentPercent == 1f) {
            frameLayout.background = resources.getDrawable(R.drawable.border_player_grey)
        } else {
            frameLayout.background = resources.getDrawable(R.drawable.background_player_no_border)
        }
    }
}
