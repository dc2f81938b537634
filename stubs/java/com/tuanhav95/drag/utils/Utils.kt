// Stand-in for the view helpers of the DragView library (com.tuanhav95.drag.utils).
package com.tuanhav95.drag.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

/** Inflates the layout with this group as parent, without attaching it. */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int): View = LayoutInflater.from(context).inflate(layoutRes, this, false)

/** Sets the view's layout width, in pixels. */
fun View.reWidth(width: Int) {
    val params = layoutParams
    params.width = width
    layoutParams = params
}
