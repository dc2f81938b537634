/*
 * Decides whether this layout takes a touch gesture away from its children, based on how far the
 * finger has moved from where it went down. A horizontal move beyond 20 pixels leaves the gesture
 * with the children, while a vertical move beyond 20 pixels is intercepted. On touch down, the
 * finger's offset from the view's top is written to SharedValues.dY for other code to read.
 */
package fr.draroria.Extensions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class CustomFrameLayout  extends FrameLayout {
    private float dX, dY, downRawX, downRawY;

    public CustomFrameLayout(Context context) {
        super(context);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downRawY = event.getRawY();
                downRawX = event.getRawX();

                dY = downRawY - getY();
                SharedValues.dY= dY;
                break;

            case MotionEvent.ACTION_MOVE:
                float moveRawY = event.getRawY();
                float moveRawX = event.getRawX();
                // The horizontal test runs first, so a move past 20 pixels on both axes stays with
                // the children.
                if(Math.abs(downRawX - moveRawX) > 20){
                    return false;
                }else if(Math.abs(downRawY - moveRawY) > 20){
                    // Returning true cancels the child's gesture and sends the rest of it to this
                    // layout's onTouchEvent.
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                float upRawY = event.getRawY();
                float upRawX = event.getRawX();
                if(Math.abs(downRawY - upRawY) < 15){
                    Math.abs(downRawX - upRawX);
                    return false;
                }
                break;

            default:
                break;
        }
        return false;
    }
}
