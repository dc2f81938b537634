/*
 * A RecyclerView whose top fading edge strength is always 0, so when fading edges are enabled only
 * the bottom edge fades.
 */
package fr.draroria.Extensions;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class BottomFadeEdgeRecyclerView extends RecyclerView {
    public BottomFadeEdgeRecyclerView(Context context) {
        super(context);
    }

    public BottomFadeEdgeRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomFadeEdgeRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        return 0;
    }
}
