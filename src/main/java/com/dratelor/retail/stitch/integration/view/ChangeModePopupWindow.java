/*
 * Popup that offers switching to another capture mode. `showAsDropUp` picks the two alternatives
 * to the current mode, labels them and places the popup above and left of the anchor. Tapping an
 * option reports its mode to the `IChangeMode` listener and closes the popup. The second option is
 * hidden in the constructor, so only the first is shown.
 */
package com.dratelor.retail.stitch.integration.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.utils.LocalDisplay;

public class ChangeModePopupWindow extends PopupWindow {
    TextView mode1;
    TextView mode2;
    int typeMode1;
    int typeMode2;

    public ChangeModePopupWindow(Context context) {
        super(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dratelor_popup_change_mode, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // The popup takes focus, but touches outside it are not delivered as outside touches.
        setFocusable(true);
        setOutsideTouchable(false);
        // A transparent background keeps the layout's own look.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mode1 = contentView.findViewById(R.id.mode1);
        mode2 = contentView.findViewById(R.id.mode2);
        // Here `typeMode1` and `typeMode2` are still 0, which matches no case, so the labels keep
        // their layout text until `showAsDropUp` runs.
        showModeName(typeMode1, mode1);
        showModeName(typeMode2, mode2);

        //隐藏mode2
        mode2.setVisibility(View.GONE);
        mode1.setOnClickListener(this::onModeOneClicked);
        mode2.setOnClickListener(this::onModeTwoClicked);
    }

    public interface IChangeMode {
        void onChangeMode(int typeMode);
    }

    IChangeMode iChangeMode;

    /**
     * The listener is told before the popup closes. With no listener set, the tap only dismisses.
     */
    private void onModeTwoClicked(View view) {
        if (iChangeMode != null) {
            iChangeMode.onChangeMode(typeMode2);
        }
        dismiss();
    }

    private void onModeOneClicked(View view) {
        if (iChangeMode != null) {
            iChangeMode.onChangeMode(typeMode1);
        }
        dismiss();
    }

    public void setOnClickListener(IChangeMode iChangeMode) {
        this.iChangeMode = iChangeMode;
    }

    /**
     * For example, `VIDEO_TAKE` gives `typeMode1` `CLASSIC_TAKE` and `typeMode2` `FREEDOM_TAKE`.
     * Any other mode keeps the previous pair, and the labels are refreshed either way.
     */
    public void showAsDropUp(int mode, View anchor) {
        switch (mode) {
            case AppBarFragment.VIDEO_TAKE:
                typeMode1 = AppBarFragment.CLASSIC_TAKE;
                typeMode2 = AppBarFragment.FREEDOM_TAKE;
                break;
            case AppBarFragment.CLASSIC_TAKE:
                typeMode1 = AppBarFragment.VIDEO_TAKE;
                typeMode2 = AppBarFragment.FREEDOM_TAKE;
                break;
            case AppBarFragment.FREEDOM_TAKE:
                typeMode1 = AppBarFragment.CLASSIC_TAKE;
                typeMode2 = AppBarFragment.VIDEO_TAKE;
                break;
        }
        showModeName(typeMode1, mode1);
        showModeName(typeMode2, mode2);
        // The coordinates are in window space: the popup's top-left goes 10dp left of the anchor
        // and 34dp above its top edge.
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] - LocalDisplay.dp2px(10), location[1] - LocalDisplay.dp2px(34));
    }

    /**
     * A mode with no case leaves the existing text.
     */
    void showModeName(int mode, TextView modeName) {
        switch (mode) {
            case AppBarFragment.VIDEO_TAKE:
                modeName.setText(R.string.vedio_take);
                break;
            case AppBarFragment.CLASSIC_TAKE:
                modeName.setText(R.string.classic_take);
                break;
            case AppBarFragment.FREEDOM_TAKE:
                modeName.setText(R.string.freedom_mode);
                break;
        }
    }
}
