/*
 * Runs the panorama stitching preview on camera2 through a Camera2Proxy taken from a CameraPreview
 * TextureView. Frames reach onImageAvailable from an ImageReader and are handed to the stitching
 * thread. The camera is opened once the preview surface is available, released on pause and
 * destroy, and reopened on resume. An exposure slider and a torch button control the camera
 * through the proxy.
 */
package com.dratelor.retail.stitch.integration.fragment.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.integration.utils.Camera2Proxy;
import com.dratelor.retail.stitch.integration.utils.CameraPreview;
import com.dratelor.retail.stitch.utils.LocalDisplay;

/*
* sử dụng SurfaceTextureView
* */
public class StitchingCamera2Fragment extends StitchingCameraFragment implements TextureView.SurfaceTextureListener, ImageReader.OnImageAvailableListener {
    /**
     * Obtained from mCameraView in initView; every camera operation in this class goes through it.
     */
    Camera2Proxy mCameraProxy;
    CameraPreview mCameraView;
    RelativeLayout.LayoutParams cameraParams = null;

    public StitchingCamera2Fragment() {
        // Required empty public constructor
    }

    private void onTorchButton(View view) {
        onTorchClick(view);
    }

    private void onIsoButton(View view) {
        onISOClick(view);
    }

    @Override
    public void initCameraView() {
        super.initCameraView();
    }

    void initCameraWidthAndHeight() {
        // Uses the same 4:3 portrait sizing as the legacy variant: full width with a margin
        // centring the preview between bands of 136dp, or full height minus that band when the
        // width does not fit.
        cameraParams = (RelativeLayout.LayoutParams) mCameraView.getLayoutParams();
        int width = LocalDisplay.getScreenWidth(getActivity());
        int height = LocalDisplay.getScreenHeight();
        int h = LocalDisplay.dp2px(136.0f);
        int cameraHeight = (width / 3) * 4;
        int top = height - cameraHeight - h;
        if (top >= 0) {
            cameraParams.height = cameraHeight;
            cameraParams.width = width;
            cameraParams.setMargins(0, top > h ? ((top - h) / 2) + h : top, 0, 0);
            guidPreview.updateSize(cameraParams.height, cameraParams.topMargin);
        } else {
            // camera quá cao
            cameraParams.height = height - h;
            cameraParams.width = (height - h) / 4 * 3;
            guidPreview.updateSize(cameraParams.height, 0);
        }
        mCameraView.setLayoutParams(cameraParams);
    }

    @Override
    public void initEvent() {
        super.initEvent();
        this.skBarIso.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Slider position to exposure index, e.g. position 12 with min -12 gives 0.
                int exposure = minExposure + progress;
                mCameraProxy.setExposure(exposure);
                handlerHideExposure();
            }
        });

    }

    @Override
    public void initParam() {
        super.initParam();
        // Reads mCameraProxy, so it relies on initView having run first; range[0] is the minimum
        // and range[1] the maximum.
        int[] range = mCameraProxy.getRangeExposure();
        minExposure = range[0];
        maxExposure = range[1];
        progressExposure = mCameraProxy.getProgressExposure();
        skBarIso.setMax(maxExposure - minExposure);
        skBarIso.setProgress(minExposure < 0 ? Math.abs(minExposure) + progressExposure : progressExposure - minExposure);
    }

    @Override
    public void initView() {
        super.initView();
        mCameraView = findViewById(R.id.camera_preview);
        mCameraView.setSurfaceTextureListener(this);
        initCameraWidthAndHeight();
        // The view must be initialised before its proxy is fetched; the proxy is then set to a 4:3
        // ratio and to deliver frames to this fragment.
        mCameraView.init(getActivity());
        mCameraProxy = mCameraView.getCameraProxy();
        mCameraProxy.setRatio(4, 3);
        mCameraProxy.setImageAvailableListener(this);
        txtTorch.setOnClickListener(view -> {
            onTorchButton(view);
        });
        txtEur.setOnClickListener(view -> {
            onIsoButton(view);
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The camera is released and both listeners are detached, so no frame or surface callback
        // arrives after destruction.
        mCameraProxy.releaseCamera();
        mCameraView.setSurfaceTextureListener(null);
        mCameraProxy.setImageAvailableListener(null);
    }

    public void onISOClick(View view) {
        if (this.llyIso.getVisibility() == View.VISIBLE) {
            this.llyIso.setVisibility(View.INVISIBLE);
        } else {
            this.llyIso.setVisibility(View.VISIBLE);
        }
        DratelorCamera.getInstance().logInfoCallback("Button_ISO2", "{'isoSize':" + this.skBarIso.getProgress() + "}");
    }


    @Override
    public void onImageAvailable(ImageReader reader) {
        if (reader == null) {
            return;
        }
        Image image = null;
        try {
            // acquireLatestImage drops older queued frames; an IllegalStateException, thrown when
            // too many images are already held, is treated as no image.
            image = reader.acquireLatestImage();
        } catch (IllegalStateException e) {
        }
        if (image == null) return;
        try {
            if (mStitchingCameraThread != null) {
                mStitchingCameraThread.updateImageData(
                        image
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing returns the buffer to the reader, so the image is valid only during the
            // updateImageData call; without it the reader runs out of buffers.
            if (image != null) image.close();
        }
    }


    public void onPause() {
        super.onPause();
        // Released on every pause; resumeActivityCamera opens it again.
        if (mCameraProxy != null) {
            mCameraProxy.releaseCamera();
        }
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The preview surface is set before openCamera so the session has a target when the camera
        // opens.
        mCameraProxy.setPreviewSurface(surface);
        if (checkPermission()) {
            mCameraProxy.openCamera();
        }
        // The flag is set even when permission is missing and the camera was not opened.
        isInitSuccess=true;

        if (this.mStitchingCameraThread != null && checkPermission()) {
            boolean isGyro = ((SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) != null;
            mStitchingCameraThread.init(isGyro, mPano.getWidth(), mPano.getHeight(),
                    mCameraProxy.getPreviewSize().getWidth(), mCameraProxy.getPreviewSize().getHeight());
        }
        imageCount(mCameraProxy.getPreviewSize().getWidth(), mCameraProxy.getPreviewSize().getHeight());
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the surface itself.
        return true;
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }


    public void onTorchClick(View v) {
        this.isOpenTorch = !this.isOpenTorch;
        mCameraProxy.setTorchMode(this.isOpenTorch);
        // The label names the action the next tap performs: "close" while the torch is on.
        txtTorch.setText(getString(this.isOpenTorch ? R.string.btn_close_frash : R.string.btn_open_frash));
        DratelorCamera.getInstance().logInfoCallback("Button_Torch2", "{'isOpenTorch': " + this.isOpenTorch + "}");
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void resumeActivityCamera() {
        super.resumeActivityCamera();
        if(mCameraView==null){
            return;
        }
        // If the surface is still available, onSurfaceTextureAvailable will not fire again, so the
        // camera is reopened directly; otherwise the listener is re-registered so the camera opens
        // when the surface arrives.
        if (mCameraView.isAvailable()) {
            //resume Camera.
            if(mCameraProxy==null){
                return;
            }
            mCameraProxy.openCamera();
        } else {
            try {
                mCameraView.setSurfaceTextureListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
