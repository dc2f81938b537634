// Stand-in for MDToast: an android.widget.Toast showing an icon and a text on a background coloured
// by its type (0 info, 1 success, 2 warning, 3 error).
package com.valdesekamdem.library.mdtoast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MDToast extends Toast {
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;
    private static final int[] COLORS = {0xFF2196F3, 0xFF4CAF50, 0xFFFF9800, 0xFFF44336};

    private final ImageView iconView;
    private final TextView textView;

    private MDToast(Context context, CharSequence text, int duration, int type) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding((int) (16 * density), (int) (10 * density), (int) (16 * density), (int) (10 * density));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(24 * density);
        background.setColor(COLORS[type >= 0 && type < COLORS.length ? type : 0]);
        layout.setBackground(background);
        iconView = new ImageView(context);
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setText(text);
        layout.addView(iconView);
        layout.addView(textView);
        setView(layout);
        setDuration(duration);
    }

    public static MDToast makeText(Context context, String text, int duration, int type) {
        return new MDToast(context, text, duration, type);
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    @Override
    public void setText(CharSequence text) {
        textView.setText(text);
    }
}
