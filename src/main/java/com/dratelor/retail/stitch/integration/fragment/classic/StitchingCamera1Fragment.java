/*
 * Drives a stitching capture screen through the legacy android.hardware.Camera API, on top of
 * StitchingCameraFragment. When the TextureView's surface appears, initCamera opens camera 0,
 * picks a preview size, sets focus, rotation and frame rate, binds the preview to the texture and
 * starts it. Each preview frame is then handed to the inherited stitching thread. The exposure
 * slider, torch and ISO buttons act on the open camera or on the panel. The camera is released
 * when the surface is destroyed or the activity pauses, and reopened on resume.
 */
package com.dratelor.retail.stitch.integration.fragment.classic;

import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;
import android.widget.SeekBar;

import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.integration.StitchingCameraActivity;
import com.dratelor.retail.stitch.utils.CameraUtils;

import java.io.IOException;
import java.util.List;

/**
 * @Description:
 * Camera1实现的拍照Fragment
 */
public class StitchingCamera1Fragment extends StitchingCameraFragment implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {
    /**
     * Preview target; its SurfaceTexture has to exist before initCamera binds the camera to it,
     * which is why initCamera runs from onSurfaceTextureAvailable.
     */
    TextureView sfvCamera;
    /**
     * Open camera, or null when none is held; pauseActivityCamera and onSurfaceTextureDestroyed
     * release it and reset it to null.
     */
    Camera mCamera;
    Camera.CameraInfo mCameraInfo;

    /**
     * ISO按键
     *
     * @param view
     */
    private void handleIsoClick(View view) {
        onISOClick(view);
    }

    /**
     * 手电筒按键
     *
     * @param view
     */
    private void onTorchButtonClick(View view) {
        onTorchClick(view);
    }

    /**
     * getParameters returns a copy, so the flash change only takes effect after setParameters; a
     * failure, such as mCamera being null, is caught and printed.
     */
    public void disableFlash() {
        try {
            isOpenTorch = false;
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                Camera.Parameters p = mCamera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(p);
                txtTorch.setText(getString(R.string.btn_open_frash));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enableFlash() {
        try {
            // The flag is set first and reset to false in the catch, so a torch that failed to
            // light is not reported as on.
            isOpenTorch = true;
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                Camera.Parameters p = mCamera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(p);
                txtTorch.setText(getString(R.string.btn_close_frash));
            }
        } catch (Exception e) {
            e.printStackTrace();
            isOpenTorch = false;
        }
    }

    public void initCamera() {
        if (!checkPermission()) {
            return;
        }
        // An already open camera is reused, so a repeated call does not open camera 0 a second
        // time.
        if (mCamera == null) {
            mCamera = Camera.open(0);
        }
        Camera.Parameters parameters = mCamera.getParameters();

        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous-picture focus is set only when the camera lists it, since setParameters
        // rejects unsupported values.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

        // 从支持的预览尺寸中选取合适的尺寸
        Camera.Size previewCameraSize = CameraUtils.getInstance().getPreviewSize(parameters.getSupportedPreviewSizes());
        // 如果没有合适的预览尺寸，则调用callbackInitFail处理异常
        if (previewCameraSize == null) {
            // With no usable preview size, the failure goes to the library callback and the
            // activity alerts and exits before any preview starts.
            DratelorCamera.getInstance().callbackInitFail(getString(R.string.not_support_size));
            ((StitchingCameraActivity) getActivity()).alertAndExit(getString(R.string.not_support_size));
            return;
        }
        // 设置预览尺寸
        parameters.setPreviewSize(previewCameraSize.width, previewCameraSize.height);
        // 设置竖屏方向
        parameters.set("orientation", "portrait");

        // 获取摄像头信息
        mCameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(0, mCameraInfo);

        // The JPEG rotation is set to the sensor orientation of camera 0, the same id that was
        // opened.
        parameters.setRotation(mCameraInfo.orientation);
        // 设置预览帧率范围
        CameraUtils.getInstance().setPreviewFpsRange(parameters);
        // 设置参数到相机对象中
        mCamera.setParameters(parameters);
        // Registered before startPreview, so the first frame already reaches onPreviewFrame.
        mCamera.setPreviewCallback(this);
        try {
            mCamera.setPreviewTexture(sfvCamera.getSurfaceTexture());
        } catch (IOException e) {
            e.printStackTrace();
            DratelorCamera.getInstance().callbackInitFail(e.getMessage());
        }
        // 获取最大曝光值
        maxExposure = parameters.getMaxExposureCompensation();
        // 获取最小曝光值
        minExposure = parameters.getMinExposureCompensation();
        progressExposure = parameters.getExposureCompensation();
        // 设置曝光值范围
        skBarIso.setMax(maxExposure - minExposure);
        // The slider spans 0 to max-min, and progress = current - min; both branches give that
        // value. Example: min -12, max 12, current 0 gives max 24 and progress 12. The listener in
        // initParam maps this back to -12 + 12 = 0.
        skBarIso.setProgress(minExposure < 0 ? Math.abs(minExposure)+ progressExposure : progressExposure - minExposure);
        mCamera.setDisplayOrientation(CameraUtils.getInstance().getCameraDisplayOrientation(getActivity(), 0));
        mCamera.startPreview();

        // The stitching thread may not exist yet; when it does, it receives the sensor orientation
        // with the chosen preview width and height.
        if (mStitchingCameraThread != null) {
            mStitchingCameraThread.setRotate(mCameraInfo.orientation, previewCameraSize.width, previewCameraSize.height);
        }
        imageCount(previewCameraSize.width, previewCameraSize.height);
    }

    /**
     * 初始化的操作
     */
    @Override
    public void initParam() {
        super.initParam();
        // Each slider change is converted back to exposure compensation (min + progress) and
        // applied at once; it is ignored while no camera is open.
        skBarIso.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mCamera != null) {
                    Camera.Parameters params = mCamera.getParameters();
                    params.setExposureCompensation(minExposure + progress);
                    mCamera.setParameters(params);
                    handlerHideExposure();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * 初始化控件
     */
    @Override
    public void initView() {
        super.initView();
        sfvCamera = findViewById(R.id.camera_preview);
        sfvCamera.setSurfaceTextureListener(this);
        txtTorch.setOnClickListener(view -> onTorchButtonClick(view));
        txtEur.setOnClickListener(view -> handleIsoClick(view));
    }

    /**
     * fragment destroy
     */
    @Override
    public void onDestroy() {
        // The listener is cleared before teardown, so no later surface callback can reach
        // initCamera.
        sfvCamera.setSurfaceTextureListener(null);
        super.onDestroy();
    }

    /**
     * ISO按钮点击
     *
     * @param view
     */
    public void onISOClick(View view) {
        // INVISIBLE hides the panel but keeps its layout space; the log records the current slider
        // position.
        if (llyIso.getVisibility() == View.VISIBLE) {
            llyIso.setVisibility(View.INVISIBLE);
        } else {
            llyIso.setVisibility(View.VISIBLE);
        }
        DratelorCamera.getInstance().logInfoCallback("Button_ISO", "{'isoSize':"+skBarIso.getProgress()+"}");
    }

    /**
     * 相机帧异步返回事件
     *
     * @param data
     * @param camera
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mStitchingCameraThread != null) {
            // The current mJNIFrameUnit goes with this frame and is then reset to IMAGE_PREVIEW,
            // so any other value set elsewhere applies to one frame only.
            mStitchingCameraThread.updateArrayByte(data, mJNIFrameUnit);
            mJNIFrameUnit = StitchingCameraThread.IMAGE_PREVIEW;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        initCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (mCamera != null) {
            mCamera.setDisplayOrientation(CameraUtils.getInstance().getCameraDisplayOrientation(getActivity(), 0));
            Camera.Size previewSize = CameraUtils.getInstance().getPreviewSize(mCamera.getParameters().getSupportedPreviewSizes());
            mCamera.getParameters().setPictureSize(previewSize.width, previewSize.height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false below means the TextureView does not release the texture itself, so it
        // is released here. The preview callback is cleared before stopPreview and release, so no
        // frame reaches a released camera.
        surface.release();
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * 手电筒点击
     *
     * @param view
     */
    public void onTorchClick(View view) {
        // The flag is flipped here, and enableFlash may reset it to false on failure, so the
        // logged value reflects the result.
        isOpenTorch = !isOpenTorch;
        if (isOpenTorch) {
            enableFlash();
        } else {
            disableFlash();
        }
        // 打印日志
        DratelorCamera.getInstance().logInfoCallback("Button_Torch", "{'isOpenTorch': " + isOpenTorch + "}");
    }


    /**
     * pauseActivityCamera
     */
    @Override
    public void pauseActivityCamera() {
        // The teardown order matches onSurfaceTextureDestroyed, but the SurfaceTexture is kept, so
        // resumeActivityCamera can bind the reopened camera to it.
        super.pauseActivityCamera();
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * resumeActivityCamera
     */
    @Override
    public void resumeActivityCamera() {
        super.resumeActivityCamera();
        // initCamera reopens camera 0, because pauseActivityCamera released it and set mCamera to
        // null.
        initCamera();
        // The camera was reopened, so the torch is turned back on if it was.
        if (isOpenTorch) {
            enableFlash();
        }
    }

}
