/*
 * Builds the capture toolbar with back, menu and two mode checkboxes, and keeps the current
 * capture mode in `mode`. A checkbox tap does not change the mode directly: it restores the boxes
 * to the current mode, asks for confirmation, and only the confirm button stores the new mode and
 * reports it through `OnChange`. Back exits at once when the attached stitching fragment has no
 * images taken, and asks first otherwise. The menu popup's items open an instruction popup for the
 * task mode or the current mode, and `taskGuidePath` from `setCheckMode` feeds both popups. The
 * popups and the mode dialog are built on first use and reused.
 */
package com.dratelor.retail.stitch.integration.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.integration.fragment.BaseStitchingFragment;
import com.dratelor.retail.stitch.view.ConfirmDialog;

public class AppBarFragment extends Fragment {
    ImageView back;
    CheckBox videoTake;
    CheckBox classicTake;
    AppCompatImageView menu;
    /**
     * Changes only through `onModeConfirmed` or `setCheckMode`.
     */
    int mode = VIDEO_TAKE;
    ConfirmDialog confirmDialog;
    OperationInstructionPopupWindow operationInstructionPopupWindow;
    MenuPopupWindow menuPopupWindow;
    private String taskGuidePath;
    OnChange onChange;
    public static final int VIDEO_TAKE = 1;
    public static final int CLASSIC_TAKE = 2;
    public static final int FREEDOM_TAKE = 3;
    public static final int TASK_TAKE = 4;

    /**
     * While this is null, `confirmExit` always asks before leaving.
     */
    BaseStitchingFragment fragment = null;

    public AppBarFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The checkboxes found here are used by `showCheckbox`, so `setCheckMode` needs this view
        // to have been created first.
        View v = inflater.inflate(R.layout.dratelor_toolbar_actionbar, container, false);
        back = v.findViewById(R.id.back);
        videoTake = v.findViewById(R.id.vedio_take);
        classicTake = v.findViewById(R.id.classic_take);
        menu = v.findViewById(R.id.menu);
        back.setOnClickListener(this::onBackClicked);
        menu.setOnClickListener(this::onMenuClicked);
        videoTake.setOnClickListener(this::onVideoTakeClicked);
        classicTake.setOnClickListener(this::onClassicTakeClicked);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    void showMenu() {
        if (menuPopupWindow == null) {
            menuPopupWindow = new MenuPopupWindow(getActivity());
            menuPopupWindow.setOnClickListener(this::onMenuItemClicked);
        }
        menuPopupWindow.show(mode, menu, taskGuidePath);
    }

    /**
     * The dialog is reused, but its positive button is rebound on every call so that it carries
     * the mode asked for this time, not the one from the first call. The negative listener does
     * nothing itself.
     */
    void showDialog(int mode) {
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(getActivity());
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.setMessage(getString(R.string.change_take_way));
            confirmDialog.setNegativeButton(getString(R.string.cancel), v -> {
            });
        }
        confirmDialog.setPositiveButton(getString(R.string.confirm), v -> this.onModeConfirmed(mode, v));

        confirmDialog.show();
    }

    /**
     * A CheckBox toggles itself before its click listener runs, so `showCheckbox(mode)` puts both
     * boxes back to the current mode until the dialog is confirmed. Tapping the mode that is
     * already active stops here with nothing changed.
     */
    private void onVideoTakeClicked(@NonNull View view) {
        showCheckbox(mode);
        if (mode == VIDEO_TAKE) return;
        showDialog(VIDEO_TAKE);
    }

    private void onClassicTakeClicked(@NonNull View view) {
        showCheckbox(mode);
        if (mode == CLASSIC_TAKE) return;
        showDialog(CLASSIC_TAKE);
    }

    /**
     * The parameter shadows the field: the field is set first, then the boxes are updated and the
     * listener gets the new value.
     */
    private void onModeConfirmed(int mode, View view) {
        this.mode = mode;
        showCheckbox(mode);
        if (onChange != null)
            onChange.onChange(this.mode);
    }

    private void onBackClicked(@NonNull View view) {
        confirmExit();
    }

    private void onMenuClicked(@NonNull View view) {
        showMenu();
    }

    /**
     * The menu passes its own item views, so the ids tell the two items apart. The task item shows
     * the `TASK_TAKE` instructions, and the other item shows the instructions for the current
     * mode.
     */
    private void onMenuItemClicked(@NonNull View view) {
        if (view.getId() == R.id.task_take) {
            showOperation(TASK_TAKE);
        } else if (view.getId() == R.id.classic_take) {
            showOperation(mode);
        }
    }

    /**
     * Only the video and classic modes change the boxes. `FREEDOM_TAKE`, `TASK_TAKE` or any other
     * value leaves them as they are.
     */
    private void showCheckbox(int mode) {
        switch (mode) {
            case VIDEO_TAKE:
                videoTake.setChecked(true);
                classicTake.setChecked(false);
                break;
            case CLASSIC_TAKE:
                videoTake.setChecked(false);
                classicTake.setChecked(true);
                break;
        }
    }

    public void setCurrentFragment(BaseStitchingFragment fragment) {
        this.fragment = fragment;
    }

    public void confirmExit() {
        // With no images taken (`takeCount` 0 or less) the activity finishes without a prompt.
        // Otherwise a new dialog is built on each call.
        if (fragment != null && fragment.takeCount <= 0) {
            exitActivity(null);
            return;
        }
        ConfirmDialog exitDialog = new ConfirmDialog(getActivity());
        exitDialog.setCanceledOnTouchOutside(false);
        exitDialog.setMessage(getString(R.string.back_page));
        exitDialog.setNegativeButton(getString(R.string.no), v -> {
        });
        exitDialog.setPositiveButton(getString(R.string.yes), this::exitActivity);
        exitDialog.show();
    }

    /**
     * The view parameter is ignored, so this works both as a click listener and as a direct call
     * with null.
     */
    private void exitActivity(View view) {
        getActivity().finish();
    }

    /**
     * The guide path is read later by `showMenu` and `showOperation` to decide whether task
     * content is offered.
     */
    public void setCheckMode(int mode, String taskGuide) {
        taskGuidePath = taskGuide;
        this.mode = mode;
        showCheckbox(mode);
    }

    public void showOperation(int mode) {
        if (operationInstructionPopupWindow == null) {
            operationInstructionPopupWindow = new OperationInstructionPopupWindow(getActivity());
        }
        // The popup is anchored to the activity window's decor view, not to a toolbar item.
        operationInstructionPopupWindow.show(mode, getActivity().getWindow().getDecorView(), taskGuidePath);
    }

    public interface OnChange {
        void onChange(int mode);
    }

    public void setOnChange(OnChange onChange) {
        this.onChange = onChange;
    }
}
