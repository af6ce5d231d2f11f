/*
 * Runs the stitching capture screen. onCreate parses a CameraConfig from the "data" JSON extra,
 * picks a capture fragment from that config and the device-support extras, and shows it in the
 * main container, while an AppBarFragment toolbar switches between modes. A mode change from the
 * toolbar goes through changeFragment, which passes the config and the selection-support flag to
 * the cached fragment for that mode. onResume binds the toolbar and requests any missing
 * permissions, and it resumes the fragment's camera only when none are missing; onPause pauses it.
 * Exits from the permission and countdown dialogs finish with result code 99.
 */
package com.dratelor.retail.stitch.integration;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dratelor.retail.stitch.CameraSensorListener;
import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.integration.fragment.BaseStitchingFragment;
import com.dratelor.retail.stitch.integration.fragment.classic.StitchingCamera1Fragment;
import com.dratelor.retail.stitch.integration.fragment.classic.StitchingCamera2Fragment;
import com.dratelor.retail.stitch.integration.view.AppBarFragment;
import com.dratelor.retail.stitch.utils.CameraConfig;
import com.dratelor.retail.stitch.utils.LocalDisplay;
import com.dratelor.retail.stitch.view.ConfirmDialog;
import com.google.gson.Gson;

public class StitchingCameraActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Request code matched in onRequestPermissionsResult; any other code is ignored there.
     */
    private static final int REQUEST_PERMISSION = 0x1;
    BaseStitchingFragment fragment;
    /**
     * From API 33 (TIRAMISU) image access is requested as READ_MEDIA_IMAGES; older levels ask for
     * the external storage pair instead, and isCheckPermission walks whichever array was chosen
     * here.
     */
    String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
            new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES} :
            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    public AppBarFragment toolbar;
    public CameraConfig mCameraConfig = null;
    int index = 1;
    /**
     * Current capture mode: 1 and 3 map to the video fragment and 2 to the classic one;
     * initFragment sets it, changeFragment updates it, and onResume and onAttachedToWindow read
     * it.
     */
    int mode = 0;
    LinearLayout llChangeMode, llyTaskCountdown;
    TextView txtTaskCountdown;
    BaseStitchingFragment fragmentClassic, fragmentFreedom, fragmentVideo;
    /**
     * Non-null once the exit alert has been shown; it blocks a second alert and makes onResume
     * skip permission requests.
     */
    ConfirmDialog permissionDialog = null;

    /**
     * Set in onCreate and cleared in onDestroy, so it is null outside that span.
     */
    public static StitchingCameraActivity mActivity;

    /**
     * 关闭界面并返回结果码
     */
    private void exitWithResult(View view) {
        // dismissAndExit uses the same code 99, so the caller sees one result for both permission
        // and countdown exits.
        setResult(99);
        finish();
    }

    private void onToolbarModeChange(int mode) {
        changeFragment(mode);
    }

    private BaseStitchingFragment getFragmentClassic() {
        // The fragment is created once and cached; the "isDeviceSupport4KResolution" extra
        // (default false) picks StitchingCamera2Fragment when true and StitchingCamera1Fragment
        // otherwise.
        if (fragmentClassic == null) {
            if (getIntent().getBooleanExtra("isDeviceSupport4KResolution", false)) {
                fragmentClassic = new StitchingCamera2Fragment();
            } else {
                fragmentClassic = new StitchingCamera1Fragment();
            }
        }
        return fragmentClassic;
    }

    private BaseStitchingFragment getFragmentFreedom() {
        if (fragmentFreedom == null) {
            if (getIntent().getBooleanExtra("isDeviceSupport4KResolution", false)) {
                fragmentFreedom = new com.dratelor.retail.stitch.integration.fragment.video.StitchingCamera2Fragment();
            } else {
                fragmentFreedom = new com.dratelor.retail.stitch.integration.fragment.video.StitchingCamera1Fragment();
            }
        }
        return fragmentFreedom;
    }

    private BaseStitchingFragment getFragmentVideo() {
        // Same caching rule as the classic getter, using the video package's fragments; modes 1
        // and 3 share this one instance.
        if (fragmentVideo == null) {
            if (getIntent().getBooleanExtra("isDeviceSupport4KResolution", false)) {
                fragmentVideo = new com.dratelor.retail.stitch.integration.fragment.video.StitchingCamera2Fragment();
            } else {
                fragmentVideo = new com.dratelor.retail.stitch.integration.fragment.video.StitchingCamera1Fragment();
            }
        }
        return fragmentVideo;
    }


    public static boolean isPermission(Context context, String permission) {
        // From API 23, apps targeting 23 or above use Context.checkSelfPermission, while older
        // targets go through PermissionChecker, which also consults app-op state. If reading the
        // package info throws, the check falls back to checkSelfPermission. Below API 23 the
        // package manager's install-time grant is checked.
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                return context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion >= 23 ? context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED :
                        PermissionChecker.checkSelfPermission(context,
                                permission) == PackageManager.PERMISSION_GRANTED;
            } catch (Exception e) {
                e.printStackTrace();
                return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
        } else {
            return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        }
    }

    private void dismissAndExit(ConfirmDialog confirmDialog, View view) {
        confirmDialog.cancel();
        setResult(99);
        finish();
    }

    private void replaceFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.main, fragment);
        // Each replace is added to the back stack, so the container keeps a history of swapped
        // fragments.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void alertAndExit(String msg) {
        // Only the first alert is shown; later calls return here without logging.
        if (permissionDialog != null)
            return;
        DratelorCamera.getInstance().logInfoCallback("exit", msg);
        permissionDialog = new ConfirmDialog(this);
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.setMessage(msg);
        permissionDialog.setPositiveButton(getString(R.string.confirm), view -> exitWithResult(view));
        permissionDialog.show();
    }

    public void changeFragment(int mode) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The old fragment's isSupportSelected is read before removal and handed to the new
        // fragment, so selection support survives the swap.
        boolean isSupportSelected = fragment.isSupportSelected;
        // The old fragment is removed in its own committed transaction before replaceFragment
        // commits the new one.
        transaction.remove(fragment);
        transaction.commit();
        this.mode = mode;
        // Modes 1 and 3 both take the cached video fragment and mode 2 the classic one; any other
        // value keeps the current fragment, which is then added again under that mode.
        if (mode == 1) {
            fragment = getFragmentVideo();
        } else if (mode == 2) {
            fragment = getFragmentClassic();
        } else if (mode == 3) {
            fragment = getFragmentVideo();
        }
        fragment.setMode(mode);
        // toolbar and mCameraConfig must already be set, which holds only after onCreate and
        // onResume have run.
        toolbar.setCheckMode(mode, mCameraConfig.getTaskGuidePath());
        fragment.setCameraConfig(mCameraConfig, isSupportSelected);
        toolbar.setCurrentFragment(fragment);
        replaceFragment(fragment);
    }

    @Override
    public Resources getResources() {
        // Runs on every resource lookup. For every package except one hard-coded name, the
        // configuration is reset to defaults (setToDefaults sets fontScale to 1, among others) and
        // applied to the shared Resources before they are returned.
        Resources resources = super.getResources();
        boolean fontSet = getPackageName().equalsIgnoreCase("com.dratelor.retail.zhiwei.redreset");
        if (!fontSet) {
            Configuration configuration = new android.content.res.Configuration();
            configuration.setToDefaults();
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    void initFragment() {
        BaseStitchingFragment selectedFragment;
        int selectedMode;

        Intent data = getIntent();
        boolean isSupportFreedom = data.getBooleanExtra("isDeviceSupportVideoStitching", false);
        // Video stitching is chosen only when the config enables stitching, the
        // "isDeviceSupportVideoStitching" extra is true and the user's saved mode is 1 or 3;
        // everything else falls back to classic mode 2. Example: stitching on, extra false and
        // saved mode 1 give classic mode 2.
        if (mCameraConfig.isStitch() && isSupportFreedom && mCameraConfig.getUserSelectedStitchingMode() == 1) {
            selectedFragment = getFragmentVideo();
            selectedMode = 1;
        } else if (mCameraConfig.isStitch() && isSupportFreedom && mCameraConfig.getUserSelectedStitchingMode() == 3) {
            selectedFragment = getFragmentVideo();
            selectedMode = 3;
        } else {
            selectedFragment = getFragmentClassic();
            selectedMode = 2;
        }
        selectedFragment.setMode(selectedMode);
        fragment = selectedFragment;
        mode = selectedMode;
        // On first creation toolbar is still null, since only onResume and showOperation assign
        // it; onResume then applies the check mode.
        if (toolbar != null) {
            toolbar.setCheckMode(selectedMode, mCameraConfig.getTaskGuidePath());
            toolbar.setCurrentFragment(fragment);
        }
        // Selection is supported only when stitching is on, the device supports video stitching,
        // and either the new SDK or user mode selection is allowed.
        selectedFragment.setCameraConfig(mCameraConfig,
                mCameraConfig.isStitch() && ( mCameraConfig.isUseNewSDK() || mCameraConfig.isAllowSelectStitchingMode()) && isSupportFreedom);
        replaceFragment(selectedFragment);

    }

    // true when a permission is still missing and has to be requested
    public boolean isCheckPermission() {
        boolean result = false;
        // Stops at the first permission that is not granted.
        for (int i = 0; i < permissions.length; i++) {
            if (!isPermission(getApplicationContext(), permissions[i])) {
                result = true;
                break;
            }
        }
        return result;
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Shows the toolbar's operation hint for the current mode once, then clears the first-use
        // flag on this activity's config; toolbar is expected to have been looked up in onResume
        // by now.
        if (mCameraConfig.isFirstUse()) {
            toolbar.showOperation(mode);
            mCameraConfig.setFirstUse(false);
        }
        toolbar.setCurrentFragment(fragment);
    }

    @Override
    public void onBackPressed() {
        DratelorCamera.getInstance().logInfoCallback("onBackPressed", "onBackPressed");
        // Finishes without calling super, so the entries that replaceFragment added to the back
        // stack are not popped one by one.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        LocalDisplay.init(this);
        mActivity = this;
        setContentView(R.layout.dratelor_activity_camera_main);

        llChangeMode = findViewById(R.id.ll_change_mode);
        llyTaskCountdown = findViewById(R.id.task_countdown);
        txtTaskCountdown = findViewById(R.id.task_countdown_time);

        // The "data" extra must hold CameraConfig JSON; Gson returns null for a null string, and
        // initFragment dereferences the config right away.
        mCameraConfig = new Gson().fromJson(getIntent().getStringExtra("data"), CameraConfig.class);
        initFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CameraSensorListener.getInstance().destroy();
        // Undoes the FLAG_KEEP_SCREEN_ON added in onResume.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mActivity = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // The back key is routed to the current fragment and not passed to super; returning
            // false reports it as unhandled.
            fragment.backPressed();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        if (fragment != null) {
            fragment.pauseActivityCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION:
                boolean result = false;
                // result ends true only if every entry is granted; an empty grantResults array
                // leaves it false, so that case also shows the exit alert.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        result = false;
                        break;
                    }
                    result = true;
                }
                // On a grant nothing starts here; the camera is resumed from onResume once
                // isCheckPermission finds nothing missing.
                if (result) {
                    return;
                } else {
                    alertAndExit(getString(R.string.not_permission));
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar is looked up on every resume, and its change listener is bound again to this
        // activity.
        toolbar = (AppBarFragment) getSupportFragmentManager().findFragmentById(R.id.toolbar);
        toolbar.setOnChange(mode -> onToolbarModeChange(mode));
        toolbar.setCheckMode(mode, mCameraConfig.getTaskGuidePath());
        // While the exit alert exists, permissions are not requested again and the screen-on flag
        // is not set.
        if (permissionDialog != null)
            return;
        if (isCheckPermission()) {
            // Below API 23 the request goes through ActivityCompat.
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                requestPermissions(permissions, REQUEST_PERMISSION);
            } else {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION);
            }
        } else {
            resumeActivityCamera();
        }
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void resumeActivityCamera() {
        if (fragment != null) {
            fragment.resumeActivityCamera();
        }
    }

    public void showHideCountDownTime(int countdown) {
        if (countdown > 0) {
            llyTaskCountdown.setVisibility(View.VISIBLE);
            // Splits the seconds into zero-padded minutes and seconds: a countdown of 125 gives 2
            // and 5, shown as "02:05".
            int minute = countdown / 60;
            int second = countdown % 60;
            String minuteStr = minute < 10 ? "0" + minute : String.valueOf(minute);
            String secondStr = second < 10 ? "0" + second : String.valueOf(second);

            txtTaskCountdown.setText(minuteStr + ":" + secondStr);
        } else if (llyTaskCountdown.getVisibility() == View.VISIBLE) {
            llyTaskCountdown.setVisibility(View.GONE);
            ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.setOnKeyListener((dialog, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        return true;
                    }
                }
                return false;
            });
            confirmDialog.setMessage(getString(R.string.task_countdown_end));
            confirmDialog.setPositiveButton(getString(R.string.confirm), view -> dismissAndExit(confirmDialog, view));
            confirmDialog.show();
        }
    }

    public void showOperation(int mode) {
        // toolbar may still be null if this runs before onResume, so it is looked up here.
        if (toolbar == null) {
            toolbar = (AppBarFragment) getSupportFragmentManager().findFragmentById(R.id.toolbar);
        }
        toolbar.showOperation(mode);
    }

    public void showOrHideToolbar(int visibility) {
        View view = findViewById(R.id.toolbar);
        view.setVisibility(visibility);
    }

}
