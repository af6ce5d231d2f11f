/*
 * Runs the panorama stitching preview on the legacy android.hardware.Camera API. It renders into a
 * TextureView and hands each preview frame's bytes to the stitching thread. initCamera opens and
 * configures the camera; it runs from initCameraView and again when the TextureView's surface
 * becomes available. The camera is released when the surface is destroyed or the activity pauses,
 * and reopened on resume. An exposure slider maps its position onto the camera's exposure
 * compensation range, and a torch button switches the flash between torch and off.
 */
package com.dratelor.retail.stitch.integration.fragment.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.integration.StitchingCameraActivity;
import com.dratelor.retail.stitch.utils.CameraUtils;
import com.dratelor.retail.stitch.utils.LocalDisplay;

import java.io.IOException;

public class StitchingCamera1Fragment extends StitchingCameraFragment implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {
    /**
     * Open camera, or null once released; initCamera reuses a non-null instance, so calling it
     * twice does not open the device twice.
     */
    Camera mCamera;
    Camera.CameraInfo mCameraInfo;
    RelativeLayout.LayoutParams cameraParams = null;
    TextureView sfvCamera;

    private void onTorchButton(View view) {
        onTorchClick(view);
    }

    private void onIsoButton(View view) {
        onISOClick(view);
    }


    public void disableFlash() {
        try {
            this.isOpenTorch = false;
            // The torch flag is cleared even on devices without a flash; only the camera mode and
            // the button label depend on this feature check.
            if (getActivity().getPackageManager().hasSystemFeature("android.hardware.camera.flash")) {
                // getParameters returns a copy, so the new flash mode takes effect only once it is
                // passed back through setParameters.
                Camera.Parameters parameter = this.mCamera.getParameters();
                parameter.setFlashMode("off");
                this.mCamera.setParameters(parameter);
                this.txtTorch.setText(getString(R.string.btn_open_frash));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enableFlash() {
        try {
            this.isOpenTorch = true;
            if (getActivity().getPackageManager().hasSystemFeature("android.hardware.camera.flash")) {
                Camera.Parameters parameter = this.mCamera.getParameters();
                // "torch" keeps the LED lit continuously while previewing, rather than firing only
                // for a capture.
                parameter.setFlashMode("torch");
                this.mCamera.setParameters(parameter);
                this.txtTorch.setText(getString(R.string.btn_close_frash));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the flag is reset, so the state does not claim a lit torch that the
            // camera refused.
            this.isOpenTorch = false;
        }
    }

    public void initCamera() {
        // Without permission nothing is opened or configured, and the stitching thread is not
        // initialised.
        if (checkPermission()) {
            if (this.mCamera == null) {
                // Camera id 0 is opened, and the info below is read for CAMERA_FACING_BACK, whose
                // constant is also 0, so both refer to the same device.
                this.mCamera = Camera.open(0);
            }
            Camera.Parameters parameters = this.mCamera.getParameters();
            if (parameters.getSupportedFocusModes().contains("continuous-picture")) {
                parameters.setFocusMode("continuous-picture");
            }
            Camera.Size previewSize = CameraUtils.getInstance().getPreviewSize4B3(parameters.getSupportedPreviewSizes());
            // A null size means no usable 4:3 preview size; the failure is reported and the
            // activity exits before any parameter is applied.
            if (previewSize == null) {
                DratelorCamera.getInstance().callbackInitFail(getString(R.string.not_support_size));
                ((StitchingCameraActivity) getActivity()).alertAndExit(getString(R.string.not_support_size));
                return;
            }
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            parameters.set("orientation", "portrait");
            mCameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, mCameraInfo);
            // setRotation only affects captured pictures; the on-screen preview rotation is set
            // separately by setDisplayOrientation below.
            parameters.setRotation(mCameraInfo.orientation);
            CameraUtils.getInstance().setPreviewFpsRange(parameters);
            this.mCamera.setParameters(parameters);
            // The callback is registered before startPreview so the very first frames already
            // reach onPreviewFrame.
            this.mCamera.setPreviewCallback(this);
            try {
                this.mCamera.setPreviewTexture(this.sfvCamera.getSurfaceTexture());
            } catch (IOException e) {
                e.printStackTrace();
                // If the texture cannot be attached, the failure is reported but setup still
                // continues to startPreview.
                DratelorCamera.getInstance().callbackInitFail(e.getMessage());
            }
            imageCount(previewSize.width, previewSize.height);
            maxExposure = parameters.getMaxExposureCompensation();
            minExposure = parameters.getMinExposureCompensation();
            progressExposure = parameters.getExposureCompensation();
            skBarIso.setMax(maxExposure - minExposure);
            // Both branches equal progressExposure minus minExposure, the offset from the bottom
            // of the range; for example, min -12, max 12 and current 0 give a slider maximum of 24
            // and a position of 12.
            skBarIso.setProgress(minExposure < 0 ? Math.abs(minExposure) + progressExposure : progressExposure - minExposure);
            this.mCamera.setDisplayOrientation(CameraUtils.getInstance().getCameraDisplayOrientation(getActivity(), Camera.CameraInfo.CAMERA_FACING_BACK));
            this.mCamera.startPreview();
            if (this.mStitchingCameraThread != null) {
                // isGyro is true only when the device has a default game rotation vector sensor.
                boolean isGyro = ((SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) != null;
                // The thread receives the panorama view size and the chosen preview size, and only
                // after the preview has started.
                this.mStitchingCameraThread.init(isGyro, mPano.getWidth(), mPano.getHeight(), previewSize.width, previewSize.height);
            }
        }
    }

    @Override
    public void initCameraView() {
        super.initCameraView();
        initCamera();
    }

    /**
     * Fits a 4:3 portrait preview below a band of h pixels, with h being 136dp. Example: width
     * 1080, height 2340 and h 408 give cameraHeight 1440 (1080/3*4) and top 492.
     */
    void initCameraWidthAndHeight() {
        cameraParams = (RelativeLayout.LayoutParams) sfvCamera.getLayoutParams();
        int width = LocalDisplay.getScreenWidth(getActivity());
        int height = LocalDisplay.getScreenHeight();
        int h = LocalDisplay.dp2px(136.0f);
        int cameraHeight = (width / 3) * 4;
        int top = height - cameraHeight - h;
        if (top >= 0) {
            cameraParams.height = cameraHeight;
            cameraParams.width = width;
            // With top 492 and h 408, the margin is (492-408)/2+408 = 450, leaving 450 px below,
            // so the preview sits centred between two bands of at least h; when top is at most h,
            // the margin is top, leaving exactly h below.
            cameraParams.setMargins(0, top > h ? ((top - h) / 2) + h : top, 0, 0);
            guidPreview.updateSize(cameraParams.height, cameraParams.topMargin);
        } else {
            // camera quá cao
            cameraParams.height = height - h;
            cameraParams.width = (height - h) / 4 * 3;
            guidPreview.updateSize(cameraParams.height, 0);
        }
        sfvCamera.setLayoutParams(cameraParams);
    }

    @Override
    public void initParam() {
        super.initParam();
        this.skBarIso.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Maps the slider position back to an exposure index, e.g. position 12 with min -12
            // gives 0; the null check skips changes while the camera is released on pause.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mCamera != null) {
                    Camera.Parameters parameters = mCamera.getParameters();
                    parameters.setExposureCompensation(minExposure + progress);
                    mCamera.setParameters(parameters);
                    handlerHideExposure();
                }
            }
        });
    }

    @Override
    public void initView() {
        super.initView();
        this.sfvCamera = findViewById(R.id.camera_preview);
        this.sfvCamera.setSurfaceTextureListener(this);
        initCameraWidthAndHeight();
        this.txtTorch.setOnClickListener(view -> {
            onTorchButton(view);
        });
        this.txtEur.setOnClickListener(view -> {
            onIsoButton(view);
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onDestroy() {
        // Detaching the listener stops surface callbacks from reopening the camera after
        // destruction.
        this.sfvCamera.setSurfaceTextureListener(null);
        super.onDestroy();
    }

    public void onISOClick(View view) {
        if (this.llyIso.getVisibility() == View.VISIBLE) {
            this.llyIso.setVisibility(View.INVISIBLE);
        } else {
            this.llyIso.setVisibility(View.VISIBLE);
        }
        // Logs the slider position, not the compensation value itself.
        DratelorCamera.getInstance().logInfoCallback("Button_ISO", "{'isoSize':" + this.skBarIso.getProgress() + "}");
    }

    public void onPreviewFrame(byte[] data, Camera camera) {
        if (this.mStitchingCameraThread != null) {
            // Each frame's buffer is passed as-is to the stitching thread.
            this.mStitchingCameraThread.updateArrayByte(data);
        }
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        initCamera();
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false below tells TextureView not to release the texture itself, so it is
        // released here; the preview callback is cleared before stopping so no frame arrives
        // during teardown.
        surface.release();
        if (this.mCamera != null) {
            this.mCamera.setPreviewCallback(null);
            this.mCamera.stopPreview();
            this.mCamera.release();
            this.mCamera = null;
        }
        return false;
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (this.mCamera != null) {
            // The same computed orientation and 4:3 preview size as initCamera.
            this.mCamera.setDisplayOrientation(CameraUtils.getInstance().getCameraDisplayOrientation(getActivity(), Camera.CameraInfo.CAMERA_FACING_BACK));
            Camera.Size size = CameraUtils.getInstance().getPreviewSize4B3(this.mCamera.getParameters().getSupportedPreviewSizes());
            this.mCamera.getParameters().setPictureSize(size.width, size.height);
            // The image count is recomputed from the 4:3 preview size picked for the new surface
            // size.
            imageCount(size.width, size.height);
        }
    }

    public void onTorchClick(View v) {
        // The flag is flipped first, then enableFlash or disableFlash sets it again and updates
        // the button label.
        this.isOpenTorch = !this.isOpenTorch;
        if (this.isOpenTorch) {
            enableFlash();
        } else {
            disableFlash();
        }
        DratelorCamera.getInstance().logInfoCallback("Button_Torch", "{'isOpenTorch': " + this.isOpenTorch + "}");
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void pauseActivityCamera() {
        super.pauseActivityCamera();
        if (this.mCamera != null) {
            // Same teardown as when the surface is destroyed, except that the texture is kept for
            // resume.
            this.mCamera.setPreviewCallback(null);
            this.mCamera.stopPreview();
            this.mCamera.release();
            this.mCamera = null;
        }
    }

    @Override
    public void resumeActivityCamera() {
        super.resumeActivityCamera();
        // The camera was released on pause, so it is opened and configured again here, with the
        // torch back on if it was.
        initCamera();
        if (this.isOpenTorch) {
            enableFlash();
        }
    }
}
