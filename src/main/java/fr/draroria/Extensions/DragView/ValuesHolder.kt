/*
 * One named property animated between two values; to() builds an Int holder when both ends are
 * Int, otherwise casts both to Float, throwing on mixed types.
 */
package fr.draroria.Extensions.DragView

import android.animation.PropertyValuesHolder

class ValuesHolder(val key: String, val from: Any, val to: Any) {
    fun to(): PropertyValuesHolder {
        return if (from is Int && to is Int) {
            PropertyValuesHolder.ofInt(key, from, to)

        } else {
            PropertyValuesHolder.ofFloat(key, from as Float, to as Float)

        }
    }
}
