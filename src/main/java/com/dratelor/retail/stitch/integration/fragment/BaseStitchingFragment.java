/*
 * Shared base for the stitching capture fragments: it holds the CameraConfig, mode and selection
 * flag set by the host activity, checks runtime permissions, and turns photo counts into limit and
 * storage decisions. imageCount samples free storage and memory into capacity fields that
 * showFreeSpaceDialog and spaceStatus(int) later compare with the current take count, so
 * imageCount has to run first. Several methods record takeCount, and showStitchingCountDialog
 * reads it to choose its message. A mode switch goes through a confirmation dialog that clears
 * captured images before asking StitchingCameraActivity to swap fragments.
 */
package com.dratelor.retail.stitch.integration.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;

import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.integration.StitchingCameraActivity;
import com.dratelor.retail.stitch.utils.CameraConfig;
import com.dratelor.retail.stitch.utils.LocalDisplay;
import com.dratelor.retail.stitch.view.ConfirmDialog;

public abstract class BaseStitchingFragment extends Fragment {
    ConfirmDialog changeDialog;
    public CameraConfig mCameraConfig;
    public boolean isInitSuccess = false;
    /**
     * Last count passed to haveToStopTake, haveToTake, showFreeSpaceDialog or spaceStatus(int);
     * showStitchingCountDialog reads it.
     */
    public int takeCount ;
    public int mode;
    public boolean isSupportSelected;
    ConfirmDialog confirmDialog;
    /**
     * Filled only by imageCount; all three stay 0 until it runs.
     */
    protected int romCount, ramCount, maxCount;

    private void onChangeConfirmed(int mode, View view) {
        // Images are cleared before the swap; if the host is not StitchingCameraActivity they are
        // still cleared, but no swap happens.
        clearAllImages();
        if (getActivity() instanceof StitchingCameraActivity) {
            ((StitchingCameraActivity) getActivity()).changeFragment(mode);

        }
    }

    protected abstract void clearAllImages();

    private void goToStorageSettings(View view) {
        // Opens the system storage settings and finishes the host activity, so the capture screen
        // does not stay behind it.
        startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
        getActivity().finish();
    }

    private void goToStorageSettingsFromStitching(View view) {
        startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
        getActivity().finish();
    }

    public void changeFragment(int mode) {

        // The dialog is built once per fragment, but its positive button is bound again on each
        // call so that it confirms the latest mode.
        if (changeDialog == null) {
            changeDialog = new ConfirmDialog(getActivity());
            changeDialog.setCanceledOnTouchOutside(false);
            changeDialog.setMessage(getString(R.string.change_take_way));
            changeDialog.setNegativeButton(getString(R.string.cancel), view -> {
            });
        }
        changeDialog.setPositiveButton(getString(R.string.confirm), view -> onChangeConfirmed(mode, view));
        changeDialog.show();

    }

    /**
     * 检查权限
     *
     * @return false 无权限 true  有权限
     */
    public boolean checkPermission() {

        // From API 33 both CAMERA and READ_MEDIA_IMAGES must be granted, after which the OR below
        // returns true; older levels need CAMERA plus both external storage permissions, checked
        // through PermissionChecker.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || getContext().checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
                PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void backPressed() {
    }

    public void pauseActivityCamera() {
    }

    public void resumeActivityCamera() {
    }

    public <T extends View> T findViewById(int id) {
        // Searches the host activity's whole view hierarchy, not only this fragment's view, and
        // needs an attached activity.
        return getActivity().findViewById(id);
    }

    public boolean haveToStopTake(int takeCount) {
        this.takeCount = takeCount;
        // Reaching the maximum counts as a stop: with a maximum of 30, a count of 30 returns true.
        if (takeCount >= mCameraConfig.getStitchingMaxCount()) {
            return true;
        }
        return false;
    }

    /**
     * 当前拍摄数量是否小于最小数量
     */
    public boolean haveToTake(int takeCount) {
        this.takeCount = takeCount;
        if (takeCount < mCameraConfig.getStitchingMinCount()) {
            return true;
        }
        return false;
    }

    /**
     * 根据剩余存储空间和内存估算还能拍摄的图片数量
     */
    public int imageCount(int useRam, int useRom) {
        long romSize = LocalDisplay.getFreeSpace();
        long ramSize = LocalDisplay.getFreeMemory(getActivity());

        // ramCount is free storage in MB after reserving 200 MB, and romCount is free memory in
        // units of 230 KB; the arithmetic treats both inputs as bytes. Example: 1,224 MB of free
        // storage and 230 MB of free memory each give 1024, so maxCount is 1024. With less than
        // 200 MB of storage, ramCount goes negative.
        this.ramCount = (int) ((romSize - 200 * 1024 * 1024L) / (1024 * 1024L));
        this.romCount = (int) (ramSize / (230 * 1024L));
        this.maxCount = Math.min(ramCount, romCount);
        return maxCount;
    }
    public void setCameraConfig(CameraConfig cameraConfig, boolean isSupportSelected) {
        this.isSupportSelected = isSupportSelected;
        this.mCameraConfig = cameraConfig;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * 弹出存储空间是否不足的提示
     */
    public void showFreeSpaceDialog(int takeCount) {
        this.takeCount = takeCount;
        // Needs the counts from an earlier imageCount; while both are 0, any non-negative
        // takeCount falls into the severe branch.
        int romLeft = romCount - takeCount;
        int ramLeft = ramCount - takeCount;

        // Warns when fewer than 100 romCount units or at most 1000 ramCount units remain. Below 50
        // or 100 respectively, the dialog adds a cancel button; otherwise only the settings button
        // is set. Example: romCount 120 with takeCount 30 leaves 90, a warning, and a ramLeft of
        // 500 then gives the milder form.
        if (romLeft < 100 || ramLeft <= 1000) {
            if (confirmDialog == null) {
                confirmDialog = new ConfirmDialog(getActivity());
                confirmDialog.setCanceledOnTouchOutside(false);
            }
            String displayStr = "";
            if (romLeft < 50 || ramLeft < 100) {
                displayStr = String.format(getText(R.string.free_space).toString(), takeCount);
                confirmDialog.setMessage(displayStr);
                confirmDialog.setNegativeButton(getString(R.string.cancel), view -> {
                });
                confirmDialog.setPositiveButton(getString(R.string.btn_setting), view -> goToStorageSettings(view));
                confirmDialog.show();
            } else {
                displayStr = String.format(getText(R.string.free_space).toString(), takeCount);
                confirmDialog.setMessage(displayStr);
                confirmDialog.setPositiveButton(getString(R.string.btn_setting), view -> goToStorageSettingsFromStitching(view));
                confirmDialog.show();
            }
        }
    }

    public void showStitchingLimitDialog(View.OnClickListener confirmListener, View.OnClickListener cancelListener) {
        // Posted to the UI thread so it can be called from other threads; it needs an attached
        // activity.
        getActivity().runOnUiThread(() -> {
            showStitchingCountDialog(confirmListener, cancelListener);
        });

    }

    /* 拍摄数量达到上限或未达到下限时弹出提示
     */
    private void showStitchingCountDialog(View.OnClickListener confirmListener, View.OnClickListener cancelListener) {
        ConfirmDialog countDialog = new ConfirmDialog(getActivity());
        countDialog.setCanceledOnTouchOutside(false);
        String displayStr = "";
        // Uses the takeCount last recorded: at or above the maximum the max tip is shown, at or
        // above the minimum no dialog is shown, and below the minimum the min tip is shown.
        if (takeCount >= mCameraConfig.getStitchingMaxCount()) {
            displayStr = String.format(getText(R.string.stitching_max_count_tip).toString(), mCameraConfig.getStitchingMaxCount());
            countDialog.setMessage(displayStr);
        } else if (takeCount >= mCameraConfig.getStitchingMinCount()) {
            return;
        } else {
            displayStr = String.format(getText(R.string.stitching_min_count_tip).toString(), mCameraConfig.getStitchingMinCount());
            countDialog.setMessage(displayStr);
        }
        // A null listener leaves its button off the dialog.
        if (confirmListener != null) {
            countDialog.setPositiveButton(getString(R.string.confirm), view -> {
                if (confirmListener != null) {
                    confirmListener.onClick(view);
                }
            });
        }
        if (cancelListener != null) {
            countDialog.setNegativeButton(getString(R.string.cancel), view -> {
                if (cancelListener != null) {
                    cancelListener.onClick(view);
                }
            });
        }
        countDialog.show();
    }

    /**
     * 返回当前拍摄模式下的存储空间（ROM/RAM）状态
     *
     * @return 0, 1 或 2，数值越大剩余空间越少
     */
    public int spaceStatus(int takeCount) {
        this.takeCount = takeCount;
        int romLeft = romCount - takeCount;
        int ramLeft = ramCount - takeCount;

        // Uses the same thresholds as showFreeSpaceDialog: 2 when the severe branch applies, 1 for
        // the milder warning, 0 otherwise.
        if (romLeft < 100 || ramLeft <= 1000) {
            if (romLeft < 50 || ramLeft < 100) {
                return 2;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }
    public int spaceStatus(int useRam, int useRom) {
        // Samples capacity again through imageCount: 1000 or more images gives 0, 100 to 999 gives
        // 1, and below 100 (negative included) gives 2. The 1024 from the imageCount example gives
        // 0.
        int imageCount = imageCount(useRam, useRom);
        return imageCount >= 1000 ? 0 : (imageCount < 1000 && imageCount >= 100) ? 1 : 2;
    }
}
