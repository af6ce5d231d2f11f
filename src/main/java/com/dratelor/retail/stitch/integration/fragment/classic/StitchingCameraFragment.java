/*
 * Runs the classic capture screen of the stitching camera. It binds the layout's views and reads a
 * CameraConfig from the host activity's "data" intent extra. It then starts a
 * StitchingCameraThread on its own thread and, when a large-angle or SKU-size model is enabled,
 * loads an ImageQualityEvaluator in the background. Button handlers capture nothing themselves;
 * they write a StitchingCameraThread command constant into the shared mJNIFrameUnit field. The
 * thread and the sensor listener report back through public callback methods, most of which post
 * view updates to mHandler. Taking a picture is allowed only while the direction, shake and native
 * flags are all true.
 */
package com.dratelor.retail.stitch.integration.fragment.classic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dratelor.cvml.ImageQualityEvaluator;
import com.dratelor.retail.stitch.CameraSensorListener;
import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.integration.StitchingCameraActivity;
import com.dratelor.retail.stitch.integration.fragment.BaseStitchingFragment;
import com.dratelor.retail.stitch.integration.utils.ColorfulTip;
import com.dratelor.retail.stitch.integration.view.ChangeModePopupWindow;
import com.dratelor.retail.stitch.utils.CameraConfig;
import com.dratelor.retail.stitch.utils.CameraUtils;
import com.dratelor.retail.stitch.utils.LocalDisplay;
import com.dratelor.retail.stitch.view.ConfirmDialog;
import com.dratelor.retail.stitch.view.CustomProgressbar;
import com.dratelor.retail.stitch.view.PinchImageView;
import com.dratelor.retail.stitch.view.RectImageView;
import com.dratelor.retail.zhiwei.IMStitchGSDKLib.InOutPutData;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Acts as the sensor callback target: CameraSensorListener is given this fragment in onResume and
 * released in onPause and onDestroy.
 */
public class StitchingCameraFragment extends BaseStitchingFragment implements CameraSensorListener.SensorCallback {

    PinchImageView imgBigPanorama;
    RelativeLayout rlyAnimGuid;
    public TextView txtEur;
    public TextView txtTorch;
    public TextView changeMode;
    public LinearLayout llyIso;
    public SeekBar skBarIso;
    TextView txtErrHint;
    TextView txtGuidHint;

    public ImageView imgAnimGuid;
    ImageView imgCancel;
    ImageView imgPanorama;
    ImageView imgTake;
    ImageView imgAnim;


    public CustomProgressbar progressbar;
    public RelativeLayout rlProgressbar;

    public int progressExposure;
    public int minExposure;
    public int maxExposure;


    ImageView imgRollback;
    ImageView imgFinish;
    public ImageView imgAnimGuidAbove;
    public ImageView imgAnimGuidLeft;

    public Animation mLoadAnimation;
    Animation mTakeAnimation;
    /**
     * Created in initParam and set to null on destroy; the click handlers call it without a null
     * check, so they rely on initParam having run.
     */
    public StitchingCameraThread mStitchingCameraThread = null;
    /**
     * Command slot written by the UI. Take, rollback, finish and preview codes are set here, and
     * onDestroyView sets the finish code before stopping the thread.
     */
    public int mJNIFrameUnit = StitchingCameraThread.IMAGE_INIT;

    /**
     * Filled from the camera_error_hint array in initParam and mapped by CameraUtils.getHintError
     * when a native error code arrives.
     */
    String[] errorHints = new String[]{};

    /**
     * These three gates are ANDed in enableOrDisablePhoto: the direction and shake flags come from
     * sensor callbacks, the native one from takePictureEnable or enableJNIPhoto.
     */
    boolean isDirectionEnable = true;
    boolean isJNIEnable = true;
    boolean isShakeEnable = true;
    public CameraConfig mCameraConfig = null;
    public int currentTaskId = 0;
    /**
     * Ends with a file separator, so stitched output names can be appended to it directly.
     */
    private String pictureBasePath = "";
    RectImageView imgOverlapArea;
    View priceTagOverlay;
    /**
     * Shared by the sensor-hint throttle and the native error hint, so a fresh error hint also
     * holds back sensor hints for 1.5 s.
     */
    long lastHintTime = 0;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment; worker callbacks use it to reach the views.
     */
    Handler mHandler = new Handler();
    /**
     * Built on the model-loading thread; detectModel only uses it after isInitModelSuccess is
     * true.
     */
    ImageQualityEvaluator mDetector = null;
    public boolean isEnablePhotoType = false;

    public ImageView imgMenu;

    public ImageView imgCloseMenu;

    public LinearLayout llMenu;
    /**
     * Set in the loader's finally block, so it turns true whether loading succeeded or failed.
     */
    public boolean isLoadModelEnd = false;
    ChangeModePopupWindow changeModePopupWindow;
    /**
     * Stays false if init returns false or throws; detectModel then accepts pictures without a
     * quality check.
     */
    public boolean isInitModelSuccess = false;
    public View weightSpace1;
    Animation openMenuAnim, closeMenuAnim;
    public boolean isOpenTorch = false;
    /**
     * Timestamp of the latest handlerHideExposure call, used to restart the ISO bar's hide
     * countdown.
     */
    long lastExposureChangeTime = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_dratelor_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: initParam uses txtGuidHint, rlProgressbar and mLoadAnimation, which
        // initView binds and creates, and initEvent needs imgBigPanorama.
        initView();
        initParam();
        initEvent();
    }

    @Override
    public void resumeActivityCamera() {

    }


    /**
     * Posts the check so it runs after the views have settled on the handler's looper rather than
     * inside the caller's frame.
     */
    void autoOpenMenu() {
        mHandler.post(() -> {
            autoOpenMenuNow();
        });
    }


    private void autoOpenMenuNow() {
        // An INVISIBLE close icon marks the closed state that closeMenu leaves behind, so an open
        // menu is not animated open again.
        if (imgCloseMenu.getVisibility() == View.INVISIBLE) {
            openMenu();
        }
    }


    public void initEvent() {
        imgBigPanorama.setOnClickListener(this::hideBigPanorama);
    }

    private void hideBigPanorama(View view) {
        imgBigPanorama.setVisibility(View.GONE);
        ((StitchingCameraActivity) getActivity()).showOrHideToolbar(View.VISIBLE);
    }

    /**
     * Sets up the shot-preview animation, which shows imgAnim and disables it while running, then
     * hides it at the end, plus the loading spinner animation.
     */
    public void initAnim() {
        this.mTakeAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.take_anim);
        this.mTakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                StitchingCameraFragment.this.imgAnim.setEnabled(false);
                StitchingCameraFragment.this.imgAnim.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                StitchingCameraFragment.this.imgAnim.setVisibility(View.GONE);
                StitchingCameraFragment.this.imgAnim.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Starts the shot animation once right away, so imgAnim passes through the same
        // visible-then-gone cycle at setup.
        this.imgAnim.startAnimation(this.mTakeAnimation);
        this.mLoadAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_animation);
        LinearInterpolator lin = new LinearInterpolator();//设置动画匀速运动
        this.mLoadAnimation.setInterpolator(lin);
    }

    @Override
    protected void clearAllImages() {
        mStitchingCameraThread.clearAllImages();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        // Both destroy paths null the thread after stopping it, so whichever runs second skips the
        // destroy call.
        CameraSensorListener.getInstance().releaseSensor();
        if (mStitchingCameraThread != null) {
            mStitchingCameraThread.destroy();
            mStitchingCameraThread = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The finish command is written before the thread is stopped, so the shared command slot
        // no longer holds a pending take or rollback.
        mJNIFrameUnit = StitchingCameraThread.IMAGE_FINISH;
        if (mStitchingCameraThread != null) {
            mStitchingCameraThread.destroy();
            mStitchingCameraThread = null;
        }
        super.onDestroyView();
    }

    public void initParam() {
        txtGuidHint.setText(String.format(getString(R.string.camera_hint_count), 0));
        errorHints = getResources().getStringArray(R.array.camera_error_hint);
        String json = getActivity().getIntent().getStringExtra("data");
        // Gson returns null for a missing extra, which leads to the default CameraConfig, a log
        // entry and a toast below.
        mCameraConfig = new Gson().fromJson(json, CameraConfig.class);
        if (mCameraConfig == null) {
            mCameraConfig = new CameraConfig();
            DratelorCamera.getInstance().logInfoCallback("CameraConfig", "Please configure parameters");
            Toast.makeText(getActivity(), "Please configure parameters", Toast.LENGTH_SHORT).show();

        }
        DratelorCamera.getInstance().logInfoCallback("CameraConfig", new Gson().toJson(mCameraConfig));
        currentTaskId = 0;


        // Pitch and roll limits from the config set how far the device may tilt before the sensor
        // callbacks report a direction problem.
        CameraSensorListener.getInstance().init(getActivity(), false, mCameraConfig.getAllowPitch(), mCameraConfig.getAllowRoll());
        pictureBasePath = getActivity().getExternalFilesDir("clo_pictures").getAbsolutePath() + File.separator;
        // The quality check runs if either model is requested; this flag also decides whether the
        // spinner shows after each take.
        isEnablePhotoType = mCameraConfig.isUseLargeAngleModel() || mCameraConfig.isUseSkuSizeModel();

        String logPath = getActivity().getExternalFilesDir("logs").getAbsolutePath()
                + File.separator + "/log.txt";

        // The thread gets this fragment, so it can call the public callbacks below; it runs on a
        // plain Thread, not on the handler's looper.
        mStitchingCameraThread = new StitchingCameraThread(this, logPath, currentTaskId,
                mCameraConfig.getGroupId(), pictureBasePath, mCameraConfig.isStitch(), isEnablePhotoType);
        new Thread(mStitchingCameraThread).start();

        // Mask style 3 shows the price tag overlay only in non-stitch mode.
        if (!mCameraConfig.isStitch()) {
            if (mCameraConfig.getMaskStyle() == 3) {
                priceTagOverlay.setVisibility(View.VISIBLE);
            }
        }
        DratelorCamera.getInstance().logInfoCallback("modelInited-start", "isEnablePhotoType=" + isEnablePhotoType+",isModelSuccess="+isInitModelSuccess);
        // The spinner stays up until loadModel's finally block posts hideProgressbar.
        if (isEnablePhotoType) {
            rlProgressbar.setVisibility(View.VISIBLE);
            this.progressbar.startAnimation(this.mLoadAnimation);
            loadModel();
        }
    }


    public void loadModel() {
        // Runs off the main thread because copying assets and initialising the models can take a
        // while.
        new Thread() {
            @Override
            public void run() {
                try {
                    mDetector = new ImageQualityEvaluator();
                    // An empty path is passed for a model that the config leaves off; the JSON
                    // file is copied in every case.
                    String modelPathMNN = "";
                    if (mCameraConfig.isUseSkuSizeModel()) {
                        modelPathMNN = getAssetsCacheFile(getActivity().getApplicationContext(), "yolo" + ".mnn");
                    }
                    String modelPathJson = getAssetsCacheFile(getActivity().getApplicationContext(), "yolo" + ".json");
                    String unetPath = "";
                    if (mCameraConfig.isUseLargeAngleModel()) {
                        unetPath = getAssetsCacheFile(getActivity().getApplicationContext(), "unet.mnn");
                    }
                    isInitModelSuccess = mDetector.init(modelPathMNN, modelPathJson, unetPath);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on success, on failure and on an exception, so the spinner is always
                    // hidden and the end state is always logged.
                    isLoadModelEnd = true;
                    mHandler.post(() -> {
                        hideProgressbar();
                    });
                    DratelorCamera.getInstance().logInfoCallback("modelInited-End", "isEnablePhotoType=" + isEnablePhotoType+",isModelSuccess="+isInitModelSuccess);
                }
            }
        }.start();

    }

    private void hideProgressbar() {
        rlProgressbar.setVisibility(View.GONE);
    }

    /**
     * Copies an asset to a file of the same name in the cache directory, overwriting any earlier
     * copy, and returns its absolute path; on any IOException it returns an empty string.
     */
    public String getAssetsCacheFile(Context context, String fileName) {
        File cacheFile = new File(context.getCacheDir(), fileName);
        try {
            InputStream inputStream = context.getAssets().open(fileName);
            try {
                FileOutputStream outputStream = new FileOutputStream(cacheFile);
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at end of stream, which ends the loop; streams are closed in
                    // inner finally blocks, output first.
                    while ((len = inputStream.read(buf)) > 0) {
                        outputStream.write(buf, 0, len);
                    }
                    return cacheFile.getAbsolutePath();
                } finally {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public void initView() {
        mJNIFrameUnit = StitchingCameraThread.IMAGE_INIT;
        // The take button is looked up in the activity's view hierarchy, unlike the other views.
        imgTake = getActivity().findViewById(R.id.camera_take);
        imgFinish = findViewById(R.id.camera_finish);
        imgCancel = findViewById(R.id.camera_cancel);
        imgRollback = findViewById(R.id.camera_rollback);
        imgAnim = findViewById(R.id.camera_anim_preview);
        txtErrHint = findViewById(R.id.camera_photo_error);
        txtGuidHint = findViewById(R.id.camera_photo_hint);
        imgPanorama = findViewById(R.id.camera_stitch_preview);
        imgOverlapArea = findViewById(R.id.show_overlapping_image);
        imgAnimGuidAbove = findViewById(R.id.camera_anim_guid_above);
        imgAnimGuidLeft = findViewById(R.id.camera_guid_left);
        imgAnimGuid = findViewById(R.id.camera_anim_guid);
        rlyAnimGuid = findViewById(R.id.camera_anim_guid_layout);
        rlProgressbar = findViewById(R.id.progressbar_layout);
        progressbar = findViewById(R.id.progressbar);
        imgBigPanorama = findViewById(R.id.show_big_panorama);
        llyIso = findViewById(R.id.seekBar_iso_layout);
        skBarIso = findViewById(R.id.seekBar_iso);
        priceTagOverlay = findViewById(R.id.price_tag_overlay);
        imgMenu = findViewById(R.id.img_menu);
        imgCloseMenu = findViewById(R.id.img_close_menu);
        llMenu = findViewById(R.id.ll_menu);
        changeMode = findViewById(R.id.change_mode);
        txtEur = findViewById(R.id.txtEur);
        txtTorch = findViewById(R.id.txt_torch);
        weightSpace1 = findViewById(R.id.weight_space1);
        // Finish starts disabled; it is enabled later by takePictureEnable or by a rollback that
        // leaves at least one picture.
        enableFinishButton(false);
        initAnim();
        this.imgRollback.setOnClickListener(this::handleRollbackClick);
        this.imgTake.setOnClickListener(this::handleTakeClick);
        this.imgFinish.setOnClickListener(this::handleFinishClick);
        this.imgCancel.setOnClickListener(this::handleCancelClick);
        this.imgPanorama.setOnClickListener(this::handlePanoramaClick);
        this.imgCloseMenu.setOnClickListener(this::handleCloseMenuClick);
        this.imgMenu.setOnClickListener(this::handleMenuClick);

        showChangeMenuName(true);
        this.changeMode.setOnClickListener(this::handleChangeModeClick);
        // The mode switch and its spacer are shown or removed together, following
        // isSupportSelected.
        enableChangeMode(isSupportSelected);
    }

    private void handleRollbackClick(View view) {
        onRollbackClick(view);
    }

    private void handleTakeClick(View view) {
        onTakeClick(view);
    }

    private void handleFinishClick(View view) {
        onFinishClick(view);
    }

    private void handleCancelClick(View view) {
        onCancelClick(view);
    }

    private void handlePanoramaClick(View view) {
        onShowBig(view);
    }

    private void handleCloseMenuClick(View view) {
        closeMenu();
    }

    private void handleMenuClick(View view) {
        openMenu();
    }

    private void handleChangeModeClick(View view) {
        showChangeModeMenu();
    }

    public void onRollbackClick(View view) {
        mJNIFrameUnit = StitchingCameraThread.IMAGE_ROLLBACK;
        DratelorCamera.getInstance().logInfoCallback("Button_Rollback", "Button_Rollback");
    }

    public void onTakeClick(View view) {
        // At the thread's picture limit a dialog with a no-op button is shown and no take command
        // is sent.
        if (mStitchingCameraThread.haveToStopTake()) {
            showStitchingLimitDialog(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            }, null);
            return;
        }
        mJNIFrameUnit = StitchingCameraThread.IMAGE_TAKE;
        // Resets the peak movement reading, so detectModel judges blur only on movement since this
        // press.
        CameraSensorListener.getInstance().mMaxMoveSensor = 0;
        // With models enabled the spinner covers the quality check; every detectModel path ends
        // with dismissModelLoading.
        if (isEnablePhotoType) {
            rlProgressbar.setVisibility(View.VISIBLE);
            this.progressbar.startAnimation(this.mLoadAnimation);
        }
        DratelorCamera.getInstance().logInfoCallback("Button_Take", "Button_Take");
    }

    public void onFinishClick(View view) {
        // If the thread still needs more pictures, finishing is refused with the limit dialog.
        if (mStitchingCameraThread.haveToTake()) {
            showStitchingLimitDialog(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            }, null);
            return;
        }
        mJNIFrameUnit = StitchingCameraThread.IMAGE_FINISH;
        DratelorCamera.getInstance().logInfoCallback("Button_Finish", "Button_Finish");
    }

    public void onCancelClick(View v) {
        DratelorCamera.getInstance().logInfoCallback("Button_Cancel", "Button_Cancel");
        // Cancel closes the whole host activity, not just this fragment.
        getActivity().finish();
    }

    /**
     * Sends the same rollback command as the rollback button; it is reached from the confirm
     * dialog's undo button.
     */
    private void onUndoClick(View view) {
        mJNIFrameUnit = StitchingCameraThread.IMAGE_ROLLBACK;
        DratelorCamera.getInstance().logInfoCallback("Quality_Button_Undo", "");
    }

    public void dismissModelLoading() {
        mHandler.post(() -> hideProgressbar());
    }

    public void detectModel(String filePath, int index, String uuid, String data, int taskId) {
        // Movement is checked first: if the peak since the take exceeds the allowed value, the
        // blurry-image dialog is shown even when a model is loaded.
        if (CameraSensorListener.getInstance().mMaxMoveSensor > CameraSensorListener.getInstance().mAllowMoveValue) {
            dismissModelLoading();
            showDialogHintUser(getString(R.string.blurry_image_title), getString(R.string.blurry_image_message), 99, filePath, index, uuid, data, taskId);
            return;
        }
        // Without a working model the picture is accepted as is.
        if (!isInitModelSuccess) {
            dismissModelLoading();
            DratelorCamera.getInstance().callbackTakePicture(filePath, index, uuid, data);
            return;
        }
        // The decoded bitmap is used only during the synchronous evaluate call and is recycled
        // right after it.
        Bitmap src = BitmapFactory.decodeFile(filePath);
        detectModelFunction(src, filePath, index, uuid, data, taskId);
        if (src != null && !src.isRecycled()) {
            src.recycle();
        }
    }

    public void detectModelFunction(Bitmap src, String filePath, int index, String uuid, String data, int taskId) {
        long start = System.currentTimeMillis();
        DratelorCamera.getInstance().logInfoCallback("detector", "start Detector");
        // The first element of the result, cast to int, is the quality code that picks one of the
        // branches below.
        float[] result = mDetector.evaluate(src, 20, 0.3f);
        long end = System.currentTimeMillis();
        int quality = (int) result[0];
        dismissModelLoading();
        // Codes 0 and -1 accept the picture; 1 uses the SKU-size message, 2 the angle message, and
        // any other code the faraway message.
        if (quality == 0 || quality == -1) {
            DratelorCamera.getInstance().callbackTakePicture(filePath, index, uuid, data);
        } else if (quality == 1) {
            showDialogHintUser(getString(R.string.hint_faraway_title), getString(R.string.sku_size_image_message), quality, filePath, index, uuid, data, taskId);
        } else if (quality == 2) {
            showDialogHintUser(getString(R.string.hint_angle_title), getString(R.string.angle_image_message), quality, filePath, index, uuid, data, taskId);
        } else {
            showDialogHintUser(getString(R.string.faraway_image_title), getString(R.string.faraway_image_message), quality, filePath, index, uuid, data, taskId);
        }
        DratelorCamera.getInstance().logInfoCallback("detector", String.format("Elapsed = %d ms, quality = %s", end - start, mDetector.describeResult(quality)));
    }


    /**
     * Posts the dialog because detectModel may be called from the worker thread; the dialog's
     * buttons decide whether the picture is kept.
     */
    public void showDialogHintUser(String title, String msg, int code, String filePath, int index, String uuid, String data, int taskId) {
        mHandler.post(() -> showConfirmDialog(title, msg, filePath, index, uuid, data));
    }

    public void callbackTakeImage(String filePath, byte[] jniData, int width, int height, int takeCount, boolean stitch) {
        // spaceStatus runs before the activity check, so it still runs after the fragment is
        // detached; only the view update is skipped then.
        spaceStatus(takeCount);
        if (getActivity() == null) {
            return;
        }
        mHandler.post(() -> updateTakenImage(takeCount, filePath, stitch, width, height, jniData));
    }

    public void callbackSensorError(String msg) {
        // Messages within 1500 ms of the last shown hint are dropped, empty ones too. Example:
        // error at 0 ms, clear at 1000 ms dropped, clear at 1600 ms shown.
        if ((System.currentTimeMillis() - lastHintTime) <= 1500) {
            return;
        }
        // Only non-empty messages restart the quiet window, so a clearing message never holds back
        // the next error.
        if (!TextUtils.isEmpty(msg)) {
            lastHintTime = System.currentTimeMillis();
        }
        mHandler.post(() -> showSensorHint(msg));
    }

    private void showSensorHint(String msg) {
        ColorfulTip.getInstance((AppCompatActivity) getActivity()).setText((AppCompatActivity) getActivity(), txtErrHint, msg);
        // While exactly one picture is taken, an empty message shows the fixed green-area tip
        // instead of hiding the hint line.
        if (this.takeCount == 1 && TextUtils.isEmpty(msg)) {
            ColorfulTip.getInstance((AppCompatActivity) getActivity()).setText((AppCompatActivity) getActivity(), this.txtErrHint, getString(R.string.green_is_big));
            txtErrHint.setVisibility(View.VISIBLE);
        } else {
            txtErrHint.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
        }
    }

    private void showConfirmDialog(String title, String msg, String filePath, int index, String uuid, String data) {
        // Touching outside does not close the dialog, so the user must pick ignore or undo.
        ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
        confirmDialog.setCanceledOnTouchOutside(false);
        if (!TextUtils.isEmpty(title)) {
            confirmDialog.setTitle(title);
        }
        confirmDialog.setMessage(msg);
        // Ignore hands the picture to the outer callback as accepted.
        confirmDialog.setNegativeButton(getString(R.string.ignore), (v) -> {
            DratelorCamera.getInstance().callbackTakePicture(filePath, index, uuid, data);
        });
        // Undo sends a rollback command so the thread drops the last picture.
        confirmDialog.setPositiveButton(getString(R.string.undo), (v) -> {
            onUndoClick(v);
        });
        confirmDialog.show();
    }

    void closeMenu() {
        // The close animation and its listener are created once and reused.
        if (closeMenuAnim == null) {
            closeMenuAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.menu_close_anim);
            Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Everything is hidden only at the end, so the menu stays visible while it
                    // animates out; the ISO bar is hidden with it.
                    imgMenu.setVisibility(View.VISIBLE);
                    imgCloseMenu.setVisibility(View.INVISIBLE);
                    llMenu.setVisibility(View.INVISIBLE);
                    llyIso.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };
            closeMenuAnim.setAnimationListener(animationListener);
        }
        llMenu.startAnimation(closeMenuAnim);
    }

    void openMenu() {
        if (openMenuAnim == null) {
            openMenuAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.menu_open_anim);
            Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Shown at the start so the open animation has a visible target.
                    llMenu.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    imgMenu.setVisibility(View.INVISIBLE);
                    imgCloseMenu.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };
            openMenuAnim.setAnimationListener(animationListener);
        }
        llMenu.startAnimation(openMenuAnim);
    }

    public void reSizePanoramaParam(int width, int height) {
        ViewGroup.LayoutParams params = this.imgPanorama.getLayoutParams();
        // The view's height is the reference. A height of 0 or below (a wrap or
        // match constant) falls back to 100 dp.
        float viewHeight = params.height;
        if (viewHeight <= 0) {
            viewHeight = LocalDisplay.floatDP2PX(100);
        }
        // Example: a 4000x1000 image in a 300 px tall view gives ratio 3.33 and width 1200; on a
        // 1080 px screen that becomes MATCH_PARENT.
        float ratio = height / viewHeight;
        int newWidth = (int) (width / ratio);
        params.width = newWidth;
        if (newWidth > LocalDisplay.getScreenWidth(getActivity())) {
            // A preview wider than the screen is capped to the parent's width.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        this.imgPanorama.setLayoutParams(params);
    }

    /**
     * Runs on the handler after a take: it updates the counter, plays the shot animation and
     * refreshes both previews.
     */
    private void updateTakenImage(int count, String filePath, boolean stitch, int width, int height, byte[] jniData) {
        updateImageInfo(count);
        txtGuidHint.setText(String.format(getString(R.string.camera_hint_count), count));
        // Memory cache is skipped so the shot view loads from the file rather than an in-memory
        // bitmap for the path.
        Glide.with(this).load(filePath).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgAnim);
        imgAnim.startAnimation(mTakeAnimation);
        if (stitch) {
            // In stitch mode the native pixels are saved and shown by a StitchingImageThread.
            // Example: groupId g1 and task 0 give clo_pictures/g1_0.jpg.
            reSizePanoramaParam(width, height);
            new Thread(new StitchingImageThread(getActivity(), jniData, width, height, pictureBasePath + mCameraConfig.getGroupId() + "_" + currentTaskId + ".jpg", imgPanorama, imgBigPanorama)).start();
        } else {
            // In non-stitch mode the last captured file feeds both the small and the full-size
            // preview.
            Glide.with(this).load(filePath).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgPanorama);
            Glide.with(this).load(filePath).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgBigPanorama);
        }
        imgPanorama.setVisibility(View.VISIBLE);
    }

    public void updateImageInfo(int count) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                StitchingCameraFragment.this.showFreeSpaceDialog(count);
            }
        });
    }

    public void onShowBig(View view) {
        imgBigPanorama.setVisibility(View.VISIBLE);
        ((StitchingCameraActivity) getActivity()).showOrHideToolbar(View.GONE);
    }

    @Override
    public void backPressed() {
        // Back first closes the full-size preview and restores the toolbar; only when it is hidden
        // does the toolbar's exit confirmation run.
        if (imgBigPanorama.getVisibility() == View.VISIBLE) {
            imgBigPanorama.setVisibility(View.GONE);
            ((StitchingCameraActivity) getActivity()).showOrHideToolbar(View.VISIBLE);
        } else {
            ((StitchingCameraActivity) getActivity()).toolbar.confirmExit();
        }
    }

    @Override
    public void sensorShakeEnablePhoto(float accelerometerX, float accelerometerY, boolean enablePhoto) {
        // When steady an empty message is sent, which clears the shake hint if the throttle lets
        // it through.
        isShakeEnable = enablePhoto;
        enableOrDisablePhoto();
        callbackSensorError(isShakeEnable ? "" : getString(R.string.shake_hint));
    }

    @Override
    public void sensorDirectionEnablePhoto(float tiltX, float tiltY, boolean enablePhoto) {
        // Left/right tilt is checked before up/down, so when both are non-zero only the left/right
        // guide is shown.
        if (0 != tiltY) {
            rlyAnimGuid.setVisibility(View.VISIBLE);
            setTiltLeftRight(tiltY);
            isDirectionEnable = false;
            enableOrDisablePhoto();
        } else if (0 != tiltX) {
            rlyAnimGuid.setVisibility(View.VISIBLE);
            setTiltAboveBelow(tiltX);
            isDirectionEnable = false;
            enableOrDisablePhoto();
        } else {
            isDirectionEnable = true;
            rlyAnimGuid.setVisibility(View.GONE);
            enableOrDisablePhoto();
        }

        // The angle hint is sent only when there is no shake, so it does not replace the shake
        // hint.
        if (isShakeEnable && !isDirectionEnable) {
            callbackSensorError(getString(R.string.angle_picture));
        }
    }

    public void setTiltAboveBelow(float tiltX) {
        this.imgAnimGuidAbove.setVisibility(View.VISIBLE);
        this.imgAnimGuidLeft.setVisibility(View.GONE);
        this.imgAnimGuid.setRotation(0);
        // Each tilt call resets the other axis's rotation, so a guide left from the earlier
        // direction does not linger.
        if (tiltX > 0) {
            this.imgAnimGuidAbove.setImageResource(R.mipmap.shoot_icon_calibration_front);
            this.imgAnimGuid.setRotationX(tiltX);
            return;
        }
        this.imgAnimGuidAbove.setImageResource(R.mipmap.shoot_icon_calibration_ground);
        // Negative tilt is wrapped into 0 to 360. Example: -15 becomes 345.
        this.imgAnimGuid.setRotationX(tiltX + 360);
    }

    public void setTiltLeftRight(float tiltY) {
        this.imgAnimGuidAbove.setVisibility(View.GONE);
        this.imgAnimGuidLeft.setVisibility(View.VISIBLE);
        this.imgAnimGuid.setRotationX(0);
        // Positive tilt sets the left icon and rotates by the tilt; negative sets the right icon
        // with a wrapped angle, e.g. -10 becomes 350.
        if (tiltY > 0) {
            this.imgAnimGuid.setRotation(tiltY);
            this.imgAnimGuidLeft.setImageResource(R.mipmap.shoot_icon_direction_left);
            return;
        }
        this.imgAnimGuidLeft.setImageResource(R.mipmap.shoot_icon_direction_right);
        this.imgAnimGuid.setRotation(tiltY + 360);
    }

    public void takePictureEnable(boolean pictureOK) {
        mHandler.post(() -> applyPhotoEnable(pictureOK));
    }

    private void applyPhotoEnable(boolean pictureOK) {
        // A refusal also resets the command slot to preview, so a queued take, rollback or finish
        // is not acted on.
        if (!pictureOK) {
            mJNIFrameUnit = StitchingCameraThread.IMAGE_PREVIEW;
        }
        this.isJNIEnable = pictureOK;
        enableOrDisablePhoto();
        enableFinishButton(pictureOK);
        this.imgRollback.setEnabled(pictureOK);
    }

    public void enableOrDisablePhoto() {
        // The flags are read on the calling thread; only the resulting button state is posted.
        boolean takeEnabled = isDirectionEnable && isJNIEnable && isShakeEnable;
        mHandler.post(() -> {
            setTakeEnabled(takeEnabled);
        });
    }

    private void setTakeEnabled(boolean enable) {
        imgTake.setEnabled(enable);
        if (enable) {
            imgTake.setImageResource(R.mipmap.camera_take_photo);
        } else {
            imgTake.setImageResource(R.mipmap.camera_disable);
        }
    }

    void enableChangeMode(boolean visible) {
        if (visible) {
            this.changeMode.setVisibility(View.VISIBLE);
            weightSpace1.setVisibility(View.VISIBLE);
        } else {
            this.changeMode.setVisibility(View.GONE);
            weightSpace1.setVisibility(View.GONE);
        }
    }

    public void enableJNIPhoto(boolean pictureOK) {
        // Unlike takePictureEnable, this leaves the command slot, finish and rollback buttons
        // unchanged.
        this.isJNIEnable = pictureOK;
        enableOrDisablePhoto();
    }

    public void callbackRollback(int count, byte[] jniData, int width, int height, String lastJpgFile) {
        mHandler.post(() -> updateRollbackImage(count, jniData, width, height, lastJpgFile));
    }

    private void updateRollbackImage(int count, byte[] jniData, int width, int height, String lastJpgFile) {
        updateImageInfo(count);
        // After a rollback finish stays enabled only if at least one picture remains.
        enableFinishButton(count > 0);
        // Preview source order: stitched native data, else the last JPEG, else the preview is
        // hidden when neither exists.
        if (jniData != null && jniData.length > 0) {
            reSizePanoramaParam(width, height);
            new Thread(new StitchingImageThread(getActivity(), jniData, width, height, pictureBasePath + mCameraConfig.getGroupId() + "_" + currentTaskId + ".jpg", imgPanorama, imgBigPanorama)).start();
        } else if (lastJpgFile != null) {
            Glide.with(this).load(lastJpgFile).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgPanorama);
            Glide.with(this).load(lastJpgFile).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgBigPanorama);
        } else {
            imgPanorama.setVisibility(View.GONE);
        }
        txtGuidHint.setText(String.format(getString(R.string.camera_hint_count), count));
    }

    public void callbackJNIError(int hint) {
        mHandler.post(() -> showErrorHint(hint));
    }

    private void showErrorHint(int hint) {
        // The error code is turned into text through the hint array loaded in initParam.
        String hintError = CameraUtils.getHintError(hint, errorHints);
        txtErrHint.setText(hintError);
        txtErrHint.setVisibility(View.VISIBLE);
        lastHintTime = System.currentTimeMillis();
        mHandler.postDelayed(() -> hideErrorHint(), 2000);
    }

    private void hideErrorHint() {
        // Hides only if no newer hint came. Example: hints at 0 and 1500 ms; the 2000 ms check
        // sees 500 ms and stays, the 3500 ms check hides.
        if ((System.currentTimeMillis() - lastHintTime) > 1900) {
            txtErrHint.setVisibility(View.GONE);
        }
    }

    private void enableFinishButton(boolean enable) {
        mHandler.post(() -> setFinishEnabled(enable));
    }

    private void setFinishEnabled(boolean enable) {
        imgFinish.setEnabled(enable);
    }

    public void callbackOverlapArea(InOutPutData.OutputData data) {
        mHandler.post(() -> updateOverlapArea(data));
    }

    private void updateOverlapArea(InOutPutData.OutputData data) {
        // The overlap view is hidden for a zero or negative overlap, but its rectangle and colour
        // are still updated.
        if (data.currentHintOverlap <= 0) {
            imgOverlapArea.setVisibility(View.GONE);
        } else {
            imgOverlapArea.setVisibility(View.VISIBLE);
        }
        imgOverlapArea.setRate(data.currentHintLinesWidth, data.currentHintLinesHeight);
        // The four hint points go in as x, y pairs in corner order P1 to P4.
        float[] lines = new float[]{data.currentHintP1x, data.currentHintP1y,
                data.currentHintP2x, data.currentHintP2y,
                data.currentHintP3x, data.currentHintP3y,
                data.currentHintP4x, data.currentHintP4y};
        imgOverlapArea.updateRect(lines, data.getColor());
    }

    @Override
    public void onResume() {
        super.onResume();
        CameraSensorListener.getInstance().registerSensor(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        CameraSensorListener.getInstance().releaseSensor();
    }

    public void handlerHideExposure() {
        // Each call restarts the countdown; a new Handler is created per call on the calling
        // thread's looper.
        lastExposureChangeTime = System.currentTimeMillis();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: calls at 0 and 2000 ms; the 3000 ms check sees 1000 ms and keeps the
                // bar, the 5000 ms check sees 3000 ms and hides it.
                if ((System.currentTimeMillis() - lastExposureChangeTime) > 2900) {
                    llyIso.setVisibility(View.INVISIBLE);
                }
            }
        }, 3000);
    }

    void showChangeMenuName(boolean isDown) {
        String type = getString(R.string.classic_take);
        // A true argument appends an up arrow and false a down arrow; the down arrow shows while
        // the popup is open.
        this.changeMode.setText(isDown ? (type + " ▲") : (type + " ▼"));
    }

    void showChangeModeMenu() {
        if (changeModePopupWindow == null) {
            // The popup is created once; a selection calls changeFragment, and dismissing it puts
            // the up arrow back.
            changeModePopupWindow = new ChangeModePopupWindow(getActivity());
            changeModePopupWindow.setOnClickListener(new ChangeModePopupWindow.IChangeMode() {
                @Override
                public void onChangeMode(int type) {
                    changeFragment(type);
                }
            });
            changeModePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    showChangeMenuName(true);
                }
            });
        }
        // Switches to the down arrow before showing, and the dismiss listener restores it.
        showChangeMenuName(false);
        changeModePopupWindow.showAsDropUp(mode, changeMode);
    }
}
