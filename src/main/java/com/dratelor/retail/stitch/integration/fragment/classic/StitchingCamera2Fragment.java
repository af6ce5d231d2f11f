/*
 * Runs the same stitching capture screen on camera2, delegating camera control to a Camera2Proxy
 * taken from the CameraPreview view. initView wires the view, the proxy and the image listener.
 * initParam reads the exposure range from that proxy to set up the slider, and initEvent maps
 * slider moves back to exposure values. Once the preview surface is available the camera is
 * opened, and each delivered Image goes to the inherited stitching thread and is then closed. The
 * camera is released on pause and destroy, and reopened by resumeActivityCamera.
 */
package com.dratelor.retail.stitch.integration.fragment.classic;

import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.view.TextureView;
import android.view.View;
import android.widget.SeekBar;

import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.integration.utils.Camera2Proxy;
import com.dratelor.retail.stitch.integration.utils.CameraPreview;
import com.dratelor.retail.stitch.utils.LocalDisplay;

/**
 * @Description:
 * Camera2实现的拍照Fragment
 */
public class StitchingCamera2Fragment extends StitchingCameraFragment implements TextureView.SurfaceTextureListener, ImageReader.OnImageAvailableListener {
    CameraPreview mCameraView;
    Camera2Proxy mCameraProxy;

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

    @Override
    public void initEvent() {
        super.initEvent();
        skBarIso.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The slider position maps back to exposure as min + progress; for example, min
                // -12 and progress 15 give 3.
                int exposure = minExposure + progress;
                mCameraProxy.setExposure(exposure);
                handlerHideExposure();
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
     * 初始化的操作
     */
    @Override
    public void initParam() {
        super.initParam();
        // This dereferences mCameraProxy, so initView must already have run; index 0 is the
        // minimum and index 1 the maximum.
        int[] exposureRange = mCameraProxy.getRangeExposure();
        minExposure = exposureRange[0];
        maxExposure = exposureRange[1];
        progressExposure = mCameraProxy.getProgressExposure();

        skBarIso.setMax(maxExposure - minExposure);
        // Both branches compute current - min. For example, range [-6, 6] with current 2 gives max
        // 12 and progress 8.
        skBarIso.setProgress(minExposure < 0 ? Math.abs(minExposure) + progressExposure : progressExposure - minExposure);
    }

    /**
     * 初始化控件
     */
    @Override
    public void initView() {
        super.initView();
        mCameraView = findViewById(R.id.camera_preview);
        mCameraView.setSurfaceTextureListener(this);
        mCameraView.init(getActivity());
        mCameraProxy = mCameraView.getCameraProxy();
        mCameraProxy.setImageAvailableListener(this);

        // 设置手电筒点击监听器
        txtTorch.setOnClickListener(view -> onTorchButtonClick(view));
        // 设置ISO点击监听器
        txtEur.setOnClickListener(view -> handleIsoClick(view));
    }

    /**
     * fragment destroy
     */
    @Override
    public void onDestroy() {
        // The camera is released and both listeners are detached, so no further surface or image
        // callback reaches this fragment.
        super.onDestroy();
        mCameraProxy.releaseCamera();
        mCameraView.setSurfaceTextureListener(null);
        mCameraProxy.setImageAvailableListener(null);
    }

    /**
     * ISO按钮点击
     * @param view
     */
    public void onISOClick(View view) {
        // 判断ISO参数显示框的可见性，如果目前是可见的，则将其隐藏
        if (llyIso.getVisibility() == View.VISIBLE) {
            llyIso.setVisibility(View.INVISIBLE);
        } else {
            // 判断ISO参数显示框的可见性，如果目前是不可见的，则将其显示
            llyIso.setVisibility(View.VISIBLE);
        }
        // 记录按钮操作日志
        DratelorCamera.getInstance().logInfoCallback("Button_ISO2", "{'isoSize':"+skBarIso.getProgress()+"}");
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        if (reader == null) {
            return;
        }
        Image image = null;
        // acquireLatestImage discards older queued images and returns only the newest. It throws
        // IllegalStateException when too many images are already held, and that case is treated
        // like having no image.
        try {
            // 获取最新的图像
            image = reader.acquireLatestImage();
        } catch (IllegalStateException e) {
            // 获取失败时按无图像处理
        }

        if (image == null) {
            return;
        }

        // The image is closed in finally even if the stitching thread throws, since unclosed
        // images hold the reader's limited buffers and block new frames.
        try {
            if (mStitchingCameraThread != null) {
                mStitchingCameraThread.updateImageData(image, mJNIFrameUnit);
                mJNIFrameUnit = StitchingCameraThread.IMAGE_PREVIEW;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing here pairs with resumeActivityCamera, which opens the camera again.
        if (mCameraProxy != null) {
            mCameraProxy.releaseCamera();
        }
    }

    /**
     * SurfaceTexture Available
     *
     * @param surface
     * @param width
     * @param height
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The surface reaches the proxy before openCamera, so the preview has a target. Preview
        // size and sensor orientation are read from the proxy afterwards.
        mCameraProxy.setPreviewSurface(surface);
        if (checkPermission()) {
            mCameraProxy.openCamera();
        }
        isInitSuccess = true;
        // The aspect ratio follows the screen size, not the width and height passed to this
        // callback.
        mCameraView.setAspectRatio(LocalDisplay.getScreenWidth(getActivity()), LocalDisplay.getScreenHeight(getActivity()));
        if (mStitchingCameraThread != null) {
            mStitchingCameraThread.setRotate(mCameraProxy.mSensorOrientation
                    , mCameraProxy.getPreviewSize().getWidth(), mCameraProxy.getPreviewSize().getHeight());
        }
        imageCount(mCameraProxy.getPreviewSize().getWidth(), mCameraProxy.getPreviewSize().getHeight());
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself; the camera is
        // released in onPause and onDestroy instead.
        return true;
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
        isOpenTorch = !isOpenTorch;
        if (isOpenTorch) {
            mCameraProxy.setTorchMode(true);
        } else {
            mCameraProxy.setTorchMode(false);
        }
        txtTorch.setText(isOpenTorch ? getString(R.string.btn_close_frash) : getString(R.string.btn_open_frash));
        // 打印日志
        DratelorCamera.getInstance().logInfoCallback("Button_Torch2", "{'isOpenTorch': " + isOpenTorch + "}");

    }

    /**
     * resumeActivityCamera
     */
    @Override
    public void resumeActivityCamera() {
        super.resumeActivityCamera();
        if (mCameraView == null) {
            return;
        }
        // If the texture still exists and setup has run, the camera reopens directly and the
        // stitching thread gets rotation and size again. Otherwise the listener is re-registered,
        // so onSurfaceTextureAvailable opens the camera once the texture appears.
        if (mCameraView.isAvailable()) {
            if (mCameraProxy != null && isInitSuccess) {
                mCameraProxy.openCamera();
                if (mStitchingCameraThread != null) {
                    mStitchingCameraThread.setRotate(mCameraProxy.mSensorOrientation
                            , mCameraProxy.getPreviewSize().getWidth(), mCameraProxy.getPreviewSize().getHeight());
                }
            }
        } else {
            try {
                mCameraView.setSurfaceTextureListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
