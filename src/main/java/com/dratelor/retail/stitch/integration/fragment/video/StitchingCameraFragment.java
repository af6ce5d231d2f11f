/*
 * Runs the camera screen for stitched panorama capture. It finds the layout's buttons, hint
 * labels, guide overlay and panorama previews, and passes user actions to a StitchingCameraThread
 * that initParam starts on its own Thread and that shares the ImageStitcher in mStitcher with the
 * sensor listener. The public callbacks, such as callbackHintUser, updateImageInfo,
 * updateJNIResult and finishTakePicture, post their view work through runOnUiThread so they can be
 * called off the UI thread. showHint filters hints by level within an 800 ms window, and
 * showOrHideBottomButton shows one bottom button group at a time. onViewCreated must call initView
 * before initParam, since initParam writes to txtGuidHint.
 */
package com.dratelor.retail.stitch.integration.fragment.video;

import android.graphics.Bitmap;
import android.graphics.Color;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dratelor.cvml.ImageStitcher;
import com.dratelor.cvml.Map;
import com.dratelor.cvml.SdkActionCallback;
import com.dratelor.retail.stitch.CameraSensorListener;
import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.integration.StitchingCameraActivity;
import com.dratelor.retail.stitch.integration.fragment.BaseStitchingFragment;
import com.dratelor.retail.stitch.integration.utils.ColorfulTip;
import com.dratelor.retail.stitch.integration.view.ChangeModePopupWindow;
import com.dratelor.retail.stitch.utils.CameraConfig;
import com.dratelor.retail.stitch.view.ConfirmDialog;
import com.dratelor.retail.stitch.view.CustomProgressbar;
import com.dratelor.retail.stitch.view.PinchImageView;
import com.dratelor.retail.stitch.view.StopImageView;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StitchingCameraFragment extends BaseStitchingFragment implements CameraSensorListener.SensorCallback, SdkActionCallback {
    /**
     * Created in initParam and destroyed and nulled in onDestroy. The click handlers and callbacks
     * call it without a null check, so they need initParam to have run first.
     */
    public StitchingCameraThread mStitchingCameraThread = null;
    /**
     * Filled from the camera_error_hint string array in initParam and empty until then.
     */
    String[] errorHints = {};
    /**
     * enableOrDisablePhoto enables the take button only when these three flags are all true. In
     * this class only isDirectionEnable changes, set by sensorDirectionEnablePhoto.
     */
    boolean isDirectionEnable = true;
    boolean isJNIEnable = true;
    boolean isShakeEnable = true;
    public ImageView imgMove;
    public LinearLayout llMenu;
    public ImageView imgMenu, imgCloseMenu;
    public TextView changeMode, txtTip;
    ChangeModePopupWindow changeModePopupWindow;
    public TextView txtLinefeed;

    ImageView imgTake, imgFinish, imgCancel, imgRollback, imgPanorama, imgAnim;
    TextView txtErrHint, txtErrHintOrig, txtGuidHint;
    PinchImageView imgBigPanorama;
    Map guidPreview;
    StopImageView mFinishView;
    public LinearLayout llyFinishTake, llyIso, llyBottom;
    public Animation mLoadAnimation;
    public TextView txtEur, txtTorch;
    public CustomProgressbar progressbar;
    public RelativeLayout rlProgressbar;
    public SeekBar skBarIso;
    public int progressExposure;
    public int minExposure;
    public int maxExposure;
    public RelativeLayout rlPhoneTip;
    Animation mTakeAnimation;
    public View weightSpace1;
    public ImageView imgVerticalHint;
    public CameraConfig mCameraConfig = null;
    /**
     * Reset to 0 in initParam and passed to the capture thread.
     */
    public int currentTaskId = 0;
    /**
     * Set in initParam to a timestamped folder under the app's external files directory, then
     * handed to the capture thread.
     */
    private String pictureBasePath = "";
    /**
     * State for showHint's 800 ms filter. showHint reads and writes these fields on the UI thread,
     * and finishTakePicture resets lastHintTime there too.
     */
    long lastHintTime = 0;
    int lastHintLevel = 0;
    /**
     * Handler() with no arguments binds to the Looper of the thread that constructs the fragment.
     * takeCompleted posts its delayed step here.
     */
    Handler mHandler = new Handler();

    public boolean isEnablePhotoType = false;
    public boolean isLoadModeEnd = false;
    public boolean isInitModelSuccess = false;
    public boolean isOpenTorch = false;
    public boolean isStarted = false;

    /**
     * Stamped by every handlerHideExposure call so that only the latest call's check can hide the
     * ISO bar.
     */
    long lastExposureChangeTime = 0;
    Animation openMenuAnim, closeMenuAnim;
    /**
     * One stitcher instance shared with CameraSensorListener and the capture thread. onDestroy
     * stops it, frees it and sets it to null, and stopTask only stops it.
     */
    ImageStitcher mStitcher = new ImageStitcher();
    /**
     * refreshPreview loads mPano into both panorama views.
     */
    public Bitmap mPano = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
    public Bitmap mPanoRoi = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);


    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated without being attached. Views are looked up later, in
        // onViewCreated.
        View view = inflater
                .inflate(R.layout.activity_dratelor_main2, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must come first because initParam writes the count hint into txtGuidHint and
        // initEvent registers on mFinishView.
        initView();
        initParam();
        initEvent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sensor updates are registered only while resumed and released in onPause, so tilt
        // callbacks stop while the screen is hidden.
        CameraSensorListener.getInstance().registerSensor(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        CameraSensorListener.getInstance().releaseSensor();
    }

    @Override
    public void onDestroy() {
        // The SDK views lose their callback to this fragment before the thread and stitcher are
        // torn down, so they cannot call back into a fragment that is being destroyed.
        guidPreview.setSDKActionCallback(null);
        mFinishView.setSDKActionCallback(null);
        CameraSensorListener.getInstance().releaseSensor();
        // The capture thread is destroyed before the stitcher it was given is stopped and freed.
        if (this.mStitchingCameraThread != null) {
            this.mStitchingCameraThread.destroy();
            this.mStitchingCameraThread = null;
        }
        if (this.mStitcher != null) {
            // stop runs before free, and the field is then nulled so onDestroy does not reach free
            // a second time.
            this.mStitcher.stop();
            this.mStitcher.free();
            this.mStitcher = null;
        }
        super.onDestroy();
    }

    public void initView() {
        imgTake = findViewById(R.id.camera_take);
        imgFinish = findViewById(R.id.camera_finish);
        imgCancel = findViewById(R.id.camera_cancel);
        imgRollback = findViewById(R.id.camera_rollback);
        imgAnim = findViewById(R.id.camera_anim_preview);
        txtErrHint = findViewById(R.id.camera_photo_error);
        txtErrHintOrig = findViewById(R.id.camera_photo_error_orig);
        txtGuidHint = findViewById(R.id.camera_photo_hint);
        imgPanorama = findViewById(R.id.camera_stitch_preview);
        llyFinishTake = findViewById(R.id.camera_finish_take);
        mFinishView = findViewById(R.id.camera_finish_view);
        guidPreview = findViewById(R.id.ivPreview);
        // The guide overlay takes its capture mode from the base class field mode, the same value
        // showChangeMenuName uses for the menu title.
        guidPreview.setMode(mode);
        guidPreview.setSDKActionCallback(this);

        imgVerticalHint = findViewById(R.id.camera_vertical_hint);
        rlProgressbar = findViewById(R.id.progressbar_layout);
        progressbar = findViewById(R.id.progressbar);
        imgBigPanorama = findViewById(R.id.show_big_panorama);
        llyIso = findViewById(R.id.seekBar_iso_layout);
        llyBottom = findViewById(R.id.ll_bottom);
        skBarIso = findViewById(R.id.seekBar_iso);
        rlPhoneTip = findViewById(R.id.rl_phone_tip);
        imgMove = findViewById(R.id.img_move);
        txtTip = findViewById(R.id.txt_tip);

        imgMenu = findViewById(R.id.img_menu);
        imgCloseMenu = findViewById(R.id.img_close_menu);
        llMenu = findViewById(R.id.ll_menu);
        changeMode = findViewById(R.id.change_mode);
        txtEur = findViewById(R.id.txtEur);
        txtTorch = findViewById(R.id.txt_torch);
        txtLinefeed = findViewById(R.id.txt_line_feed);

        weightSpace1 = findViewById(R.id.weight_space1);
        // Must run after imgAnim is found, because initAnim starts the take animation on it at
        // once.
        initAnim();
        imgRollback.setOnClickListener(this::onRollbackClick);
        imgTake.setOnClickListener(this::onTakeClick);
        imgFinish.setOnClickListener(this::onFinishClick);
        imgCancel.setOnClickListener(this::onCancelClick);
        imgPanorama.setOnClickListener(this::onShowBig);

        txtLinefeed.setOnClickListener(this::onLineFeedButton);

        imgCloseMenu.setOnClickListener(this::onCloseMenuButton);
        imgMenu.setOnClickListener(this::onOpenMenuButton);
        // true shows the ▲ arrow, the state used while the mode popup is closed.
        showChangeMenuName(true);
        changeMode.setOnClickListener(this::onChangeModeButton);
        // The mode switch and its spacer appear only when isSupportSelected is true.
        enableChangeMode(isSupportSelected);
    }

    private void onLineFeedButton(View view) {
        mStitchingCameraThread.lineFeed();
    }

    private void onCloseMenuButton(View view) {
        closeMenu();
    }

    private void onOpenMenuButton(View view) {
        openMenu();
    }

    private void onChangeModeButton(View view) {
        showChangeModeMenu();
    }

    /*
       the method is implement for override from CameraSensorListener
    */
    @Override
    public void sensorShakeEnablePhoto(float pitch, float roll, boolean enablePhoto) {
    }

    @Override
    public boolean finishTakePicture() {

        // While haveToTake is true, capture cannot end yet. A limit dialog appears whose confirm
        // action does nothing, and the method returns false.
        if (mStitchingCameraThread.haveToTake()) {
            showStitchingLimitDialog(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            }, null);
        } else {
            // The bottom bar switches to the finish button before the thread is told to stop, so
            // the UI stops offering take or rollback first.
            showOrHideBottomButton(3);
            mStitchingCameraThread.stopFinishTakePhoto();
            DratelorCamera.getInstance().logInfoCallback("Button_Take", "Button_Finish_Take");
            return true;
        }
        return false;
    }


    @Override
    protected void clearAllImages() {
        // Delegates to the capture thread, so the thread must already exist.
        mStitchingCameraThread.clearAllImages();
    }

    @Override
    public void sensorDirectionEnablePhoto(float pitch, float roll, boolean enablePhoto) {

        // Sensor callbacks can arrive off the UI thread, so the whole check runs as a posted
        // runnable.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Once capture has started or the finish button shows, tilt no longer gates the
                // take button. On the finish screen the tilt tip is also hidden.
                if (mStitchingCameraThread.isStart() ||
                        imgFinish.getVisibility() == View.VISIBLE) {
                    if (imgFinish.getVisibility() == View.VISIBLE) {
                        rlPhoneTip.setVisibility(View.GONE);
                    }
                    return;
                }
                // A nonzero value means the phone is tilted on that axis, and roll is checked
                // before pitch. Example: roll 0 and pitch 3 leads to setTiltAboveBelow and
                // disables the take button.
                if (roll != 0) {
                    setTiltLeftRight(roll);
                    isDirectionEnable = false;
                    enableOrDisablePhoto();
                } else if (pitch != 0) {
                    setTiltAboveBelow(pitch);
                    isDirectionEnable = false;
                    enableOrDisablePhoto();
                } else {
                    isDirectionEnable = true;
                    rlPhoneTip.setVisibility(View.GONE);
                    enableOrDisablePhoto();
                }
                // enableOrDisablePhoto ran setTakeEnabled at once, as this runnable is already on
                // the UI thread, so the image set here replaces the one it set.
                if (!isDirectionEnable) {
                    imgTake.setImageResource(R.mipmap.camera_disable);
                    hintCallback(getContext().getString(R.string.perpendicular), 0);
                } else {
                    if (imgTake.getVisibility() == View.VISIBLE) {
                        imgTake.setImageResource(R.mipmap.camera_take_photo);
                        callbackHintUser(getString(R.string.hint_can_take), 0);
                    }
                }
                // Group 2 (take) appears only if it is not already visible and the thread reports
                // it can take an image.
                showOrHideBottomButton(2);
            }
        });
    }

    void enableChangeMode(boolean enable) {
        if (enable) {
            changeMode.setVisibility(View.VISIBLE);
            weightSpace1.setVisibility(View.VISIBLE);
        } else {
            changeMode.setVisibility(View.GONE);
            weightSpace1.setVisibility(View.GONE);
        }
    }

    /**
     * Back first closes the full-screen panorama and restores the toolbar. Only when that view is
     * hidden does back ask the host activity to confirm exit.
     */
    @Override
    public void backPressed() {
        if (imgBigPanorama.getVisibility() == View.VISIBLE) {
            imgBigPanorama.setVisibility(View.GONE);
            ((StitchingCameraActivity) getActivity()).showOrHideToolbar(View.VISIBLE);
        } else {
            ((StitchingCameraActivity) getActivity()).toolbar.confirmExit();
        }
    }

    /**
     * Both tilt directions give the same level 0 perpendicular hint, whatever the angle.
     */
    public void setTiltLeftRight(float roll) {
        hintCallback(getContext().getString(R.string.perpendicular), 0);
    }

    public void setTiltAboveBelow(float pitch) {
        hintCallback(getContext().getString(R.string.perpendicular), 0);
    }

    public void enableOrDisablePhoto() {
        // The three flags are combined on the caller's thread, and only the view update is posted.
        // runOnUiThread runs the update at once when already on the UI thread.
        boolean btnEnabled = isDirectionEnable && isJNIEnable && isShakeEnable;
        getActivity().runOnUiThread(() -> setTakeEnabled(btnEnabled));
    }

    @Override
    public void hintCallback(String hint, int type) {
        callbackHintUser(hint, type);
    }


    void showChangeMenuName(boolean showUp) {
        // Mode 1 takes the vedio_take title and any other mode takes freedom_mode. The arrow is ▲
        // while the popup is closed and ▼ while it is open.
        String menuTitle = getString(mode == 1 ? R.string.vedio_take : R.string.freedom_mode);
        changeMode.setText(showUp ? menuTitle + " ▲" : menuTitle + " ▼");
    }

    void showChangeModeMenu() {
        // The popup and its listeners are built once and then reused. Dismissing it restores the ▲
        // arrow, and picking a mode passes that mode to changeFragment.
        if (changeModePopupWindow == null) {
            changeModePopupWindow = new ChangeModePopupWindow(getActivity());
            changeModePopupWindow.setOnClickListener(new ChangeModePopupWindow.IChangeMode() {
                @Override
                public void onChangeMode(int mode) {
                    changeFragment(mode);
                }
            });
            changeModePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    showChangeMenuName(true);
                }
            });
        }
        showChangeMenuName(false);
        changeModePopupWindow.showAsDropUp(mode, changeMode);
    }

    void openMenu() {
        // The animation and its listener are loaded once and cached. The menu becomes visible when
        // the animation starts, and the open and close icons swap when it ends.
        if (openMenuAnim == null) {
            openMenuAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.menu_open_anim);
            openMenuAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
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
            });
        }
        llMenu.startAnimation(openMenuAnim);
    }

    void closeMenu() {

        // When the close animation ends, the ISO bar is hidden along with the menu, so it never
        // stays open after the menu closes.
        if (closeMenuAnim == null) {
            closeMenuAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.menu_close_anim);
            closeMenuAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    imgMenu.setVisibility(View.VISIBLE);
                    imgCloseMenu.setVisibility(View.INVISIBLE);
                    llMenu.setVisibility(View.INVISIBLE);
                    llyIso.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        llMenu.startAnimation(closeMenuAnim);
    }

    public void initAnim() {
        // Uses the application context. The animation starts at once, so the take preview plays
        // once when the view is set up. imgAnim is disabled and visible while it runs and gone
        // afterwards.
        mTakeAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.take_anim);
        mTakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                imgAnim.setEnabled(false);
                imgAnim.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imgAnim.setVisibility(View.GONE);
                imgAnim.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        imgAnim.startAnimation(mTakeAnimation);

        // A linear interpolator keeps the loading animation at a constant rate.
        // showLoadingProgress plays it on the progress bar.
        mLoadAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_animation);
        LinearInterpolator lin = new LinearInterpolator();
        mLoadAnimation.setInterpolator(lin);
    }


    public void onRollbackClick(View v) {

        mStitchingCameraThread.rollbackClick();
        DratelorCamera.getInstance().logInfoCallback("Button_Rollback", "Button_Rollback");
    }

    public void onTakeClick(View v) {
        // A second tap while capture is already running does nothing.
        if (mStitchingCameraThread.isStart()) {
            return;
        }

        mStitchingCameraThread.startCameraTakePhoto();
        DratelorCamera.getInstance().logInfoCallback("Button_Take", "Button_Start_Take");
    }

    public void onFinishClick(View v) {
        mStitchingCameraThread.imageFinish();
        DratelorCamera.getInstance().logInfoCallback("Button_Finish", "Button_Finish");
    }

    /**
     * The cancel event is logged before the activity finishes.
     */
    public void onCancelClick(View v) {
        DratelorCamera.getInstance().logInfoCallback("Button_Cancel", "Button_Cancel");
        getActivity().finish();
    }

    public void onShowBig(View v) {
        // Hides the toolbar while the full-screen panorama shows. hideBigPanorama and backPressed
        // undo both steps.
        imgBigPanorama.setVisibility(View.VISIBLE);
        ((StitchingCameraActivity) getActivity()).showOrHideToolbar(View.GONE);
    }

    public void initEvent() {
        mFinishView.setSDKActionCallback(this);
        imgBigPanorama.setOnClickListener(this::hideBigPanorama);
    }

    private void hideBigPanorama(View view) {
        imgBigPanorama.setVisibility(View.GONE);
        ((StitchingCameraActivity) getActivity()).showOrHideToolbar(View.VISIBLE);
    }

    public void takeCompleted() {
        // After a 200 ms delay, this shows the finish button, clears the hint and clears the guide
        // overlay. The clearing call passes an empty level 2 hint, which showHint still drops if a
        // level 2 hint arrived within the last 800 ms.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showOrHideBottomButton(3);
                callbackHintUser("", 2);
                updateJNIResult(null, false);
            }
        }, 200);
    }

    public void stopTask() {
        mStitcher.stop();
        // Stops the stitcher without freeing it and clears both the guide overlay and the small
        // preview.
        guidPreview.setData(null, false);
        imgPanorama.setImageBitmap(null);
    }

    public void clearPreview() {
        imgPanorama.setImageBitmap(null);
        imgBigPanorama.setImageBitmap(null);
    }

    public void initParam() {
        txtGuidHint.setText(String.format(getString(R.string.camera_hint_count), 0));
        errorHints = getResources().getStringArray(R.array.camera_error_hint);
        Gson gson = new Gson();
        // The config comes from the intent's "data" JSON extra. Gson returns null for a null
        // string, and in that case a default CameraConfig is used.
        mCameraConfig = gson.fromJson(getActivity().getIntent().getStringExtra("data"), CameraConfig.class);
        if (mCameraConfig == null) {
            mCameraConfig = new CameraConfig();
        }

        DratelorCamera.getInstance().logInfoCallback("CameraConfig", gson.toJson(mCameraConfig));
        currentTaskId = 0;
        // The sensor listener receives the same stitcher instance that the capture thread gets
        // below.
        CameraSensorListener.getInstance().init(getActivity(), mStitcher);
        // The folder name uses the pattern MMdd_HHmm_ss (month, day, hour, minute, second) with no
        // year.
        pictureBasePath = getActivity().getExternalFilesDir("clo_pictures").getAbsolutePath() + File.separator + "/" + new SimpleDateFormat("MMdd_HHmm_ss").format(new Date());
        // Photo type is enabled when either the large-angle model or the SKU-size model is set in
        // the config.
        isEnablePhotoType = mCameraConfig.isUseLargeAngleModel() || mCameraConfig.isUseSkuSizeModel();

        mStitchingCameraThread = new StitchingCameraThread(this, currentTaskId,
                mCameraConfig.getGroupId(), pictureBasePath, mStitcher, true);

        // The thread runs on its own; this class stops it only through destroy in onDestroy.
        new Thread(mStitchingCameraThread).start();

        DratelorCamera.getInstance().logInfoCallback("modelInited-start", "isEnablePhotoType=" + isEnablePhotoType + ",isModelSuccess=" + isInitModelSuccess);
    }


    public void enableStopButton(boolean on) {
        // Whatever the argument, this requests group 4 (rollback plus the finish-take group). It
        // is not posted, so callers must be on the UI thread.
        showOrHideBottomButton(4);
    }

    public void enableLineFeed(boolean enable) {
        // Posts the change to the UI thread. The line-feed button is enabled and shown together,
        // or disabled and removed together.
        getActivity().runOnUiThread(() -> setLineFeedEnabled(enable));
    }

    private void setLineFeedEnabled(boolean enable) {
        txtLinefeed.setEnabled(enable);
        txtLinefeed.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void resumeActivityCamera() {

    }

    public void initCameraView() {

    }

    public void startTakePicture() {
        // The loading spinner is posted to the UI thread, and a level 1 warning asks the user to
        // hold still.
        getActivity().runOnUiThread(this::showLoadingProgress);
        callbackHintUser(getString(R.string.not_move), 1);
    }


    public void callbackHintUser(String hint, int level) {
        callbackHintUser(hint, level, false);
    }

    /**
     * mandatory becomes showHint's original flag. true selects the plain colored label, and false
     * selects the ColorfulTip-styled label.
     */
    public void callbackHintUser(String hint, int level, boolean mandatory) {
        getActivity().runOnUiThread(() -> showHint(level, hint, mandatory));

    }


    public void updateImageInfo(int count, int imageStatus) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFinishView.setCount(count);
                mFinishView.setStatus(imageStatus);
                txtGuidHint.setText(String.format(getString(R.string.camera_hint_count), count));
                // Status 1 warns with the number of shots left, maxCount - count. For example,
                // maxCount 20 and count 17 gives 3. Status 2 is an error. Both are mandatory, so
                // they use the plain colored label.
                switch (imageStatus) {
                    case 1:
                        callbackHintUser(String.format(getText(R.string.space_less).toString(), maxCount - count
                        ), 1, true);
                        break;
                    case 2:
                        callbackHintUser(getString(R.string.space_no_enough), 2, true);
                        break;
                }
                // When the thread says capture must stop, the dialog's confirm action ends capture
                // and clears the hint with a null level 2 hint. The null is handled because the
                // mandatory branch checks it with TextUtils.isEmpty. The other action does
                // nothing.
                if (mStitchingCameraThread.haveToStopTake()) {
                    showStitchingLimitDialog(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishTakePicture();
                            callbackHintUser(null, 2, true);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                }
            }
        });
    }

    public void updateJNIResult(float[] data, boolean needs_display) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // While the finish button is visible, the guide overlay is always cleared,
                // whatever data arrives.
                if (imgFinish.getVisibility() == View.VISIBLE) {
                    guidPreview.setData(null, false);
                } else {
                    guidPreview.setData(data, needs_display);
                }
            }
        });
    }

    private void finishWithFatalHint(String hint, View v) {
        // The activity is finished first and the fatal hint is logged after.
        getActivity().finish();
        DratelorCamera.getInstance().logInfoCallback("showFatalDialogHintUser", hint);
    }

    private void showFatalDialog(String title, String hint) {
        ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
        // The dialog cannot be dismissed by touching outside it. The title is set only when it is
        // non-empty, and confirming closes the activity.
        confirmDialog.setCanceledOnTouchOutside(false);
        if (!TextUtils.isEmpty(title)) {
            confirmDialog.setTitle(title);
        }
        confirmDialog.setMessage(hint);
        confirmDialog.setPositiveButton(getString(R.string.confirm), v -> finishWithFatalHint(hint, v));
        confirmDialog.show();
    }

    public void showFatalDialogHintUser(String title, String hint) {
        getActivity().runOnUiThread(() -> showFatalDialog(title, hint));
    }


    private void showSdkInitFailedDialog() {
        String errorHint = getString(R.string.sdk_init_fial);
        ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
        // The dialog cannot be dismissed by touching outside it. Cancel finishes the activity, and
        // confirm switches the host to fragment 2 only if the host is a StitchingCameraActivity.
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setMessage(errorHint);
        confirmDialog.setNegativeButton(getString(R.string.cancel), v -> onExitButton(v));
        confirmDialog.setPositiveButton(getString(R.string.confirm), v -> onConfirmChangeFragment(v));
        confirmDialog.show();
    }


    private void onExitButton(View v) {
        getActivity().finish();
    }


    private void onConfirmChangeFragment(View v) {
        if (getActivity() instanceof StitchingCameraActivity) {
            ((StitchingCameraActivity) getActivity()).changeFragment(2);
        }
    }

    public void sdkInitFailDialog() {
        getActivity().runOnUiThread(() -> showSdkInitFailedDialog());

    }

    private void showLoadingProgress() {
        rlProgressbar.setVisibility(View.VISIBLE);
        // Must run on the UI thread. startTakePicture posts it there.
        progressbar.startAnimation(mLoadAnimation);
    }

    private void enableFinishButton(boolean enabled) {
        // Posts the change to the UI thread so it can be called from any thread.
        getActivity().runOnUiThread(() -> setFinishEnabled(enabled));
    }

    private void refreshPreview() {
        // The spinner is stopped before the preview is reloaded. Glide's memory and disk caches
        // are skipped so that each load shows mPano's current pixels rather than a cached copy.
        progressbar.clearAnimation();
        rlProgressbar.setVisibility(View.GONE);
        Glide.with(getContext()).load(mPano).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(imgPanorama);
        Glide.with(getContext()).load(mPano).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(imgBigPanorama);
        // Switches the bottom bar to rollback plus the finish-take group, unless the finish button
        // is already showing.
        showOrHideBottomButton(4);
    }

    public void finishTakePicture(String info) {

        // Non-empty info is shown as a level 1 warning, and direction detection keeps running.
        // Null or empty info gives the level 0 continue-move hint and stops direction detection.
        if (info != null && !info.isEmpty()) {
            callbackHintUser(info, 1);
        } else {
            // Resetting the hint time lets this level 0 hint through even right after a warning or
            // error. It goes through the UI thread like the hints, so hints posted before it still
            // count.
            getActivity().runOnUiThread(() -> lastHintTime = 0);
            callbackHintUser(getString(R.string.continue_move), 0);
            CameraSensorListener.getInstance().stopDetectDirection();
        }
        // The preview refresh is posted after the hint in both cases.
        getActivity().runOnUiThread(() -> refreshPreview());

    }

    public void handlerHideExposure() {
        // Each call stamps the time and schedules a check 3000 ms later, and the check hides the
        // bar only if no later call came within 2900 ms. For calls at t=0 and t=1000, the check at
        // t=3000 sees 2000 ms and keeps the bar, and the check at t=4000 sees 3000 ms and hides
        // it. new Handler() needs a Looper on the calling thread.
        lastExposureChangeTime = System.currentTimeMillis();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - lastExposureChangeTime > 2900) {
                    llyIso.setVisibility(View.INVISIBLE);
                }
            }
        }, 3000);
    }

    // level: 0 normal, 1 warning, 2 error; a lower level does not replace a recent hint
    private void showHint(int level, String hint, boolean original) {
        // An equal level is also dropped inside the window. For example, a warning at t=0 blocks a
        // level 0 or level 1 hint at t=500, but a level 2 hint at t=500 is shown.
        if (System.currentTimeMillis() - lastHintTime <= 800) {
            if (level <= lastHintLevel) {

                return;
            }
        }

        // Empty or null hints do not stamp the window, so clearing a hint does not block the next
        // one.
        if (!TextUtils.isEmpty(hint)) {
            lastHintTime = System.currentTimeMillis();
            lastHintLevel = level;
        }

        if (original) {
            txtErrHint.setVisibility(View.GONE);
            // Level 1 and level 2 each get their own background color, and any other level keeps
            // the default gray.
            int bgColor = Color.parseColor("#AF666666");
            switch (level) {
                case 1:
                    bgColor = Color.parseColor("#AFffa500");
                    break;
                case 2:
                    bgColor = Color.parseColor("#AFF53F3F");
                    break;
                default:
                    bgColor = Color.parseColor("#AF666666");
                    break;
            }
            txtErrHintOrig.setBackgroundColor(bgColor);
            txtErrHintOrig.setText(hint);
            // The label is hidden when the hint is empty or the tilt tip overlay is showing, so
            // the two never overlap.
            txtErrHintOrig.setVisibility((TextUtils.isEmpty(hint) || rlPhoneTip.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
            imgVerticalHint.setVisibility(View.GONE);
        } else {
            txtErrHintOrig.setVisibility(View.GONE);
            txtErrHint.setBackgroundResource(R.drawable.bg_phone_tip);
            // The background switches to the red variant when ColorfulTip.setText returns true.
            if (ColorfulTip.getInstance((AppCompatActivity) getActivity()).setText((AppCompatActivity) getActivity(), txtErrHint, hint)) {
                txtErrHint.setBackgroundResource(R.drawable.bg_phone_red_tip);
            }
            txtErrHint.setVisibility((TextUtils.isEmpty(hint) || rlPhoneTip.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
            // This branch calls equalsIgnoreCase, so hint must be non-null here.
            imgVerticalHint.setVisibility(hint.equalsIgnoreCase(getString(R.string.perpendicular)) ? View.VISIBLE : View.GONE);
        }

    }

    // state: 1 rollback, 2 take, 3 finish, 4 rollback and finish-take group
    public void showOrHideBottomButton(int state) {
        // Each early return leaves the bar unchanged when the requested group is already visible.
        // The take group is also refused when the thread cannot take an image.
        if (state == 1 && imgRollback.getVisibility() == View.VISIBLE) {
            return;
        }
        if (state == 2 && (imgTake.getVisibility() == View.VISIBLE || !mStitchingCameraThread.canTakeImage())) {
            return;
        }
        if (state == 3 && imgFinish.getVisibility() == View.VISIBLE) {
            return;
        }
        if (state == 4 && llyFinishTake.getVisibility() == View.VISIBLE) {
            return;
        }
        // Once the finish button is showing, no other group can replace it. For example, a later
        // request for state 4 returns here.
        if (imgFinish.getVisibility() == View.VISIBLE) {
            return;
        }

        llyBottom.setVisibility(View.VISIBLE);

        // Every group is hidden first and then only the requested one is shown. A state outside 1
        // to 4 leaves the bar visible but empty.
        imgTake.setVisibility(View.GONE);
        imgRollback.setVisibility(View.INVISIBLE);
        imgFinish.setVisibility(View.INVISIBLE);
        llyFinishTake.setVisibility(View.GONE);
        switch (state) {
            case 1:
                imgRollback.setVisibility(View.VISIBLE);
                break;
            case 2:
                imgTake.setVisibility(View.VISIBLE);
                break;
            case 3:
                imgFinish.setVisibility(View.VISIBLE);
                break;
            case 4:
                imgRollback.setVisibility(View.VISIBLE);
                llyFinishTake.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void setFinishEnabled(boolean enabled) {
        imgFinish.setEnabled(enabled);
    }

    private void setTakeEnabled(boolean enabled) {
        imgTake.setEnabled(enabled);
        // The enabled state and the icon change together, so a disabled take button always shows
        // the disabled icon.
        if (enabled) {
            imgTake.setImageResource(R.mipmap.camera_take_photo);
        } else {
            imgTake.setImageResource(R.mipmap.camera_disable);
        }
    }


    public void hintGuidMoveDirection(int guid) {
        // Posts to the UI thread, so the direction guide can be called from any thread.
        getActivity().runOnUiThread(() -> showDirectionHint(guid));
    }


    // guid codes from the stitching SDK; an unknown code hides the tip once it has shown for 800 ms
    private void showDirectionHint(int guid) {
        // The tip's tag holds the time it was last shown, and it is 0 when the tag is unset. Each
        // known code sets the icon and text, hides the styled hint and stamps the time. For
        // example, code 104 at t=0 followed by an unknown code at t=500 keeps the tip, and an
        // unknown code at t=900 hides it.
        long lastTime = rlPhoneTip.getTag() == null ? 0 : (long) rlPhoneTip.getTag();
        boolean canChange = System.currentTimeMillis() - lastTime > 800;
        imgVerticalHint.setVisibility(View.GONE);
        switch (guid) {
            default:
                if (canChange) {
                    rlPhoneTip.setVisibility(View.GONE);
                }
                break;
            case 104:
                imgMove.setImageResource(R.mipmap.direction_affter);
                txtTip.setText(getString(R.string.direction_after));
                rlPhoneTip.setVisibility(View.VISIBLE);
                txtErrHint.setVisibility(View.GONE);
                rlPhoneTip.setTag(System.currentTimeMillis());
                break;
            case 105:
                imgMove.setImageResource(R.mipmap.direction_before);
                txtTip.setText(getString(R.string.direction_before));
                rlPhoneTip.setVisibility(View.VISIBLE);
                txtErrHint.setVisibility(View.GONE);
                rlPhoneTip.setTag(System.currentTimeMillis());
                break;
            case 107:
                imgMove.setImageResource(R.mipmap.icon_rool_left);
                txtTip.setText(getString(R.string.pitch_right));
                rlPhoneTip.setVisibility(View.VISIBLE);
                txtErrHint.setVisibility(View.GONE);
                rlPhoneTip.setTag(System.currentTimeMillis());
                break;
            case 108:
                imgMove.setImageResource(R.mipmap.icon_roll_right);
                txtTip.setText(getString(R.string.pitch_left));
                rlPhoneTip.setVisibility(View.VISIBLE);
                txtErrHint.setVisibility(View.GONE);
                rlPhoneTip.setTag(System.currentTimeMillis());
                break;
            case 109:
                imgMove.setImageResource(R.mipmap.icon_front);
                txtTip.setText(getString(R.string.direction_after_tilt));
                rlPhoneTip.setVisibility(View.VISIBLE);
                txtErrHint.setVisibility(View.GONE);
                rlPhoneTip.setTag(System.currentTimeMillis());
                break;
            case 110:
                imgMove.setImageResource(R.mipmap.icon_roll_back);
                txtTip.setText(getString(R.string.direction_before_tilt));
                rlPhoneTip.setVisibility(View.VISIBLE);
                txtErrHint.setVisibility(View.GONE);
                rlPhoneTip.setTag(System.currentTimeMillis());
                break;
            case 111:
                imgMove.setImageResource(R.mipmap.icon_yaw_right);
                txtTip.setText(getString(R.string.perpendicular));
                rlPhoneTip.setVisibility(View.VISIBLE);
                txtErrHint.setVisibility(View.GONE);
                rlPhoneTip.setTag(System.currentTimeMillis());
                break;
            case 112:
                imgMove.setImageResource(R.mipmap.icon_yaw_left);
                txtTip.setText(getString(R.string.perpendicular));
                rlPhoneTip.setVisibility(View.VISIBLE);
                txtErrHint.setVisibility(View.GONE);
                rlPhoneTip.setTag(System.currentTimeMillis());
                break;
        }
    }

}
