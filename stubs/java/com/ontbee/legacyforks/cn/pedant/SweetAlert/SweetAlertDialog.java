// Stand-in for the SweetAlert dialog (ontbee legacy fork): a plain dialog with a type mark, a
// title, a text and cancel/confirm buttons; the progress type shows a spinner instead of the mark.
package com.ontbee.legacyforks.cn.pedant.SweetAlert;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SweetAlertDialog extends Dialog {
    public static final int SUCCESS_TYPE = 2;
    public static final int WARNING_TYPE = 3;
    public static final int PROGRESS_TYPE = 5;

    private final TextView markView;
    private final ProgressBar progressBar;
    private final TextView titleView;
    private final TextView contentView;
    private final Button cancelButton;
    private final Button confirmButton;
    private final ProgressHelper progressHelper;
    private OnSweetClickListener confirmListener;
    private OnSweetClickListener cancelListener;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    /** Colours the spinner of the progress type. */
    public static class ProgressHelper {
        private final ProgressBar progressBar;

        ProgressHelper(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public void setBarColor(int color) {
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
        }
    }

    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);
        markView = new TextView(context);
        markView.setTextSize(40);
        progressBar = new ProgressBar(context);
        progressHelper = new ProgressHelper(progressBar);
        titleView = new TextView(context);
        titleView.setTextSize(20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        contentView = new TextView(context);
        contentView.setGravity(Gravity.CENTER);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        cancelButton = new Button(context);
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(v -> {
            if (cancelListener != null) cancelListener.onClick(this);
            else cancel();
        });
        confirmButton = new Button(context);
        confirmButton.setText("OK");
        confirmButton.setOnClickListener(v -> {
            if (confirmListener != null) confirmListener.onClick(this);
            else dismissWithAnimation();
        });
        buttons.addView(cancelButton);
        buttons.addView(confirmButton);
        root.addView(markView);
        root.addView(progressBar);
        root.addView(titleView);
        root.addView(contentView);
        root.addView(buttons);
        setContentView(root);
        changeAlertType(alertType);
    }

    public SweetAlertDialog setTitleText(String text) {
        return setText(titleView, text);
    }

    public SweetAlertDialog setContentText(String text) {
        return setText(contentView, text);
    }

    /** A null or empty text hides the button. */
    public SweetAlertDialog setConfirmText(String text) {
        return setText(confirmButton, text);
    }

    public SweetAlertDialog setCancelText(String text) {
        return setText(cancelButton, text);
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmListener = listener;
        return this;
    }

    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        cancelListener = listener;
        return this;
    }

    public ProgressHelper getProgressHelper() {
        return progressHelper;
    }

    public void changeAlertType(int alertType) {
        markView.setText(alertType == SUCCESS_TYPE ? "\u2713" : alertType == WARNING_TYPE ? "!" : "");
        markView.setVisibility(alertType == SUCCESS_TYPE || alertType == WARNING_TYPE ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(alertType == PROGRESS_TYPE ? View.VISIBLE : View.GONE);
    }

    /** Fades the dialog out, then dismisses it. */
    public void dismissWithAnimation() {
        getWindow().getDecorView().animate().alpha(0f).setDuration(200).withEndAction(this::dismiss);
    }

    private SweetAlertDialog setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        return this;
    }
}
