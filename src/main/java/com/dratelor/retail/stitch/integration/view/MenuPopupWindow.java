/*
 * Drop-down menu with an instructions item for the current mode and, only when a task guide path
 * is given, a task item with its divider. Each item hands its own view to the registered listener,
 * so the caller can tell them apart by id, and then dismisses. `show` sets visibility and labels
 * before measuring, so the width used for placement matches the content shown.
 */
package com.dratelor.retail.stitch.integration.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.utils.LocalDisplay;

public class MenuPopupWindow extends PopupWindow {
    TextView classicTake;
    TextView taskTake;
    View txtLine;
    View.OnClickListener onClickListener;

    public MenuPopupWindow(Context context) {
        super(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dratelor_popup_menu, null);
        setContentView(contentView);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // A touch outside the popup closes it.
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        classicTake = contentView.findViewById(R.id.classic_take);
        taskTake = contentView.findViewById(R.id.task_take);
        txtLine = contentView.findViewById(R.id.popup_menu_line);
        classicTake.setOnClickListener(this::onClassicTakeClicked);
        taskTake.setOnClickListener(this::onTaskTakeClicked);
    }

    /**
     * The field is passed rather than the clicked view so that the listener always gets the view
     * whose id is `classic_take`.
     */
    private void onClassicTakeClicked(View view) {
        if (onClickListener != null)
            onClickListener.onClick(classicTake);
        this.dismiss();
    }

    private void onTaskTakeClicked(View view) {
        if (onClickListener != null)
            onClickListener.onClick(taskTake);
        this.dismiss();
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }


    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * A null or empty `taskGuidePath` hides the task item and its divider together, and any other
     * value shows both.
     */
    public void show(int mode, View anchor, String taskGuidePath) {
        int state = View.GONE;
        if (taskGuidePath != null && !taskGuidePath.isEmpty()) {
            state = View.VISIBLE;
        }
        txtLine.setVisibility(state);
        taskTake.setVisibility(state);
        classicTake.setVisibility(View.VISIBLE);
        taskTake.setText(R.string.op_instruction_task);
        // `FREEDOM_TAKE` reuses the video instructions label. A mode with no case keeps the label
        // set by the previous call.
        switch (mode) {
            case AppBarFragment.VIDEO_TAKE:
                classicTake.setText(R.string.op_instruction_vedio);
                break;
            case AppBarFragment.CLASSIC_TAKE:
                classicTake.setText(R.string.op_instruction_classic);
                break;
            case AppBarFragment.FREEDOM_TAKE:
                classicTake.setText(R.string.op_instruction_vedio);
                break;
        }

        // `measure(0, 0)` uses an UNSPECIFIED size, so the widths are the natural widths even
        // though the popup is not laid out yet.
        getContentView().measure(0, 0);
        int popupWidth = getContentView().getMeasuredWidth();
        anchor.measure(0, 0);
        int anchorWidth = anchor.getMeasuredWidth();
        // The x offset of anchorWidth - popupWidth + 10 puts the popup's right edge 10px past the
        // anchor's right edge. For example, a 200px popup with a 48px anchor gives an offset of
        // -142. The 10 is in pixels, while the upward 26 is in dp.
        showAsDropDown(anchor, -popupWidth + 10 + anchorWidth, LocalDisplay.dp2px(26) * -1);
    }
}
