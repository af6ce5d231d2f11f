/*
 * Builds a modal confirmation dialog whose fluent setters fill in the message, title and buttons
 * and return the same dialog, so calls can be chained before show(). The title and negative button
 * start hidden and appear only when their setters run. Each button click runs the caller's
 * listener, if any, and then dismisses the dialog. While the dialog is on screen, the static
 * mContext holds its owner context; show() sets it, and dismiss() or cancel() resets it to null.
 */
package com.dratelor.retail.stitch.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.utils.LocalDisplay;

/**
 * 确认对话框
 */
public class ConfirmDialog extends Dialog {

    /**
     * 当前显示中的对话框的context，未显示时为null
     */
    public static Context mContext;

    /**
     * Held separately so that show() can publish it in mContext.
     */
    private Context ownerContext;

    private TextView messageTV;
    private TextView negativeTV;
    private TextView positiveTV;
    private TextView txtTitle; //标题
    private View positiveFrame, negativeFrame;
    private View llyTitle;
    private View lineV;

    public ConfirmDialog(Context context) {
        super(context, R.style.normalDialogStyle);
        ownerContext = context;
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dratelor_dialog_confirm);

        messageTV = findViewById(R.id.message);
        negativeTV = findViewById(R.id.negative);
        positiveTV = findViewById(R.id.positive);
        txtTitle = findViewById(R.id.title);
        positiveFrame = findViewById(R.id.positiveFrame);
        negativeFrame = findViewById(R.id.negativeFrame);
        llyTitle = findViewById(R.id.title_layout);
        lineV = findViewById(R.id.line);

        // Hidden until setTitle or setNegativeButton makes them visible again, so a dialog with
        // only a message and a positive button needs no extra calls.
        llyTitle.setVisibility(View.GONE);
        negativeFrame.setVisibility(View.GONE);
        //重置 dialog 宽度
        resetDialogWidth();
    }

    @Override
    public void cancel() {
        super.cancel();
        // Cleared after the superclass call, so mContext stays set until the dialog has actually
        // been cancelled.
        mContext = null;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        mContext = null;
    }

    private void resetDialogWidth(){
        View frame = findViewById(R.id.frame);
        ViewGroup.LayoutParams params = frame.getLayoutParams();
        // Integer division runs before the multiply, so the result is truncated: for a 1081 px
        // screen, 1081 / 5 = 216, and 216 * 4 = 864.
        params.width = LocalDisplay.getScreenWidth(getContext()) / 5*4; //设置宽
        frame.setLayoutParams(params);
    }

    public ConfirmDialog setMessage(String message) {
        messageTV.setText(message);
        return this;
    }

    public ConfirmDialog setNegativeButton(String text, View.OnClickListener listener) {
        // The divider line is shown together with the negative button.
        lineV.setVisibility(View.VISIBLE);
        negativeFrame.setVisibility(View.VISIBLE);
        negativeTV.setText(text);
        negativeFrame.setOnClickListener(new ButtonOnclickListen(listener));
        return this;
    }

    public ConfirmDialog setPositiveButton(String text, View.OnClickListener listener) {
        positiveFrame.setVisibility(View.VISIBLE);
        positiveTV.setText(text);
        positiveFrame.setOnClickListener(new ButtonOnclickListen(listener));
        return this;
    }

    public ConfirmDialog setTitle(String title) {
        txtTitle.setText(title);
        llyTitle.setVisibility(View.VISIBLE);
        return this;
    }

    @Override
    public void show() {
        super.show();
        // Set only after super.show() returns, so mContext is not left pointing at the owner if
        // showing throws.
        mContext = ownerContext;
    }

    /**
     * 按键单击事件处理
     */
    class ButtonOnclickListen implements android.view.View.OnClickListener {

        private View.OnClickListener ocl;

        /**
         * ocl may be null. The wrapper then only dismisses the dialog.
         */
        public ButtonOnclickListen(View.OnClickListener ocl) {
            this.ocl = ocl;
        }

        @Override
        public void onClick(View v) {
            if (ocl != null) {
                ocl.onClick(v);
            }
            // Runs after the caller's listener on every click, so any click closes the dialog.
            dismiss();
        }
    }
}
