/*
 * Drives camera "0" through the Camera2 API, with a preview that feeds an optional SurfaceTexture
 * and a YUV ImageReader. The constructor reads the characteristics once and picks the preview
 * size. openCamera reads the ratio, listener and texture when it opens the camera and builds the
 * session, so set them first. openCamera starts a HandlerThread that runs the device and session
 * callbacks, the reader listener and the repeating-request updates. onOpened calls startPreview,
 * and onConfigured there stores the session and calls updatePreview. A semaphore made for each
 * open lets releaseCamera wait for a pending open before it closes everything and stops the
 * thread.
 */
package com.dratelor.retail.stitch.integration.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Camera2 wrapper for camera "0": a repeating preview request to the preview surface and to a
 * YUV_420_888 ImageReader whose frames go to the listener set by setImageAvailableListener.
 * Preview size, sensor orientation and exposure range come from the characteristics, so they are
 * known before the camera is opened.
 */
public class Camera2Proxy {
    private final Activity mActivity;
    private final CameraManager mManager;
    private final String mCameraId = "0";
    /**
     * Null when the lookup in the constructor failed; choosePreviewSize, startPreview and
     * getRangeExposure each check for this and fall back.
     */
    private CameraCharacteristics mCharacteristics;
    // Sensor orientation in degrees; 90 when the characteristics don't say
    public int mSensorOrientation = 90;
    /**
     * Size of both the preview buffer and the ImageReader; setRatio recomputes it, but the reader
     * only takes it in openCamera.
     */
    private Size mPreviewSize;
    private int mRatioWidth = 16;
    private int mRatioHeight = 9;

    private SurfaceTexture mPreviewTexture;
    /**
     * Kept so that openCamera can attach it to each new reader.
     */
    private ImageReader.OnImageAvailableListener mImageListener;
    /**
     * Exposure compensation index that updatePreview puts into the request.
     */
    private int mExposure;
    private boolean mTorch;

    /**
     * Non-null from openCamera until releaseCamera, so it serves as the open flag for both.
     */
    private HandlerThread mThread;
    private Handler mHandler;
    // Released when the current open attempt ends
    private volatile Semaphore mOpening;
    /**
     * Volatile because the camera thread writes it and releaseCamera reads it on the caller's
     * thread.
     */
    private volatile CameraDevice mCamera;
    private volatile CameraCaptureSession mSession;
    /**
     * Created in startPreview and kept, so updatePreview can rebuild the repeating request with
     * new settings.
     */
    private CaptureRequest.Builder mRequest;
    private ImageReader mReader;
    private Surface mSurface;

    public Camera2Proxy(Activity activity) {
        mActivity = activity;
        mManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            mCharacteristics = mManager.getCameraCharacteristics(mCameraId);
            Integer orientation = mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (orientation != null) mSensorOrientation = orientation;
        } catch (Exception e) {
            // no camera "0": the fallbacks below apply
            e.printStackTrace();
        }
        // With no characteristics this falls back to 1920x1080 for the default 16:9.
        mPreviewSize = choosePreviewSize();
    }

    /**
     * Prefers the w:h ratio for preview and reader sizes (default 16:9)
     */
    public void setRatio(int w, int h) {
        // Both must be non-zero, since choosePreviewSize divides by each.
        mRatioWidth = w;
        mRatioHeight = h;
        mPreviewSize = choosePreviewSize();
    }

    /**
     * Same rule as DratelorCamera.getPreviewSize, for any ratio: a YUV size of the ratio whose
     * height is nearest 2160, heights of 2160 or more first, else the first size.
     */
    private Size choosePreviewSize() {
        Size[] sizes = null;
        StreamConfigurationMap map = mCharacteristics == null ? null
                : mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map != null) sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
        if (sizes == null || sizes.length == 0) {
            // Height 1080 and width from the ratio, e.g. 4:3 gives 1080*4/3 = 1440, so 1440x1080.
            return new Size(1080 * mRatioWidth / mRatioHeight, 1080);
        }
        Size match = null;
        int best = Integer.MAX_VALUE;
        for (Size size : sizes) {
            // integer division, as in DratelorCamera
            if (size.getWidth() / mRatioWidth * mRatioHeight != size.getHeight()) continue;
            // Heights below 2160 get a 1000000 penalty, so any size at 2160 or above wins:
            // 3840x2160 scores 0 and 1920x1080 scores 1001080.
            int score = Math.abs(size.getHeight() - 2160) + (size.getHeight() < 2160 ? 1000000 : 0);
            // Strict less-than keeps the first of equally scored sizes.
            if (score < best) {
                best = score;
                match = size;
            }
        }
        // When no size has the ratio, the first listed size is used whatever its ratio.
        return match != null ? match : sizes[0];
    }

    public Size getPreviewSize() {
        return mPreviewSize;
    }

    public void setPreviewSurface(SurfaceTexture surfaceTexture) {
        mPreviewTexture = surfaceTexture;
    }

    public void setImageAvailableListener(ImageReader.OnImageAvailableListener listener) {
        mImageListener = listener;
        // A reader that is already open switches to the new listener at once; otherwise openCamera
        // attaches it.
        if (mReader != null) mReader.setOnImageAvailableListener(listener, mHandler);
    }

    /**
     * Opens the camera and starts the preview; does nothing without the CAMERA permission or when
     * already open
     */
    public void openCamera() {
        if (mThread != null) return;
        // Returns silently, so the caller has to get the permission before calling.
        if (mActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        mThread = new HandlerThread("Camera2Proxy");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        // At most 3 images can be held at once, so the listener has to close each image it
        // acquires or frames stop.
        mReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.YUV_420_888, 3);
        mReader.setOnImageAvailableListener(mImageListener, mHandler);
        // Captured so that the callbacks use this open's reader even if mReader changes later.
        final ImageReader reader = mReader;
        // no permit until the open attempt ends; releaseCamera waits for it
        final Semaphore opening = new Semaphore(0);
        // Marks this attempt: releaseCamera sets mOpening to null, so each callback compares it
        // against its own semaphore.
        mOpening = opening;
        try {
            mManager.openCamera(mCameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // A mismatch means releaseCamera ran first, so the new device is closed rather
                    // than stored.
                    if (mOpening != opening) {
                        // released meanwhile
                        camera.close();
                        return;
                    }
                    mCamera = camera;
                    startPreview(camera, reader);
                    // The session is still being configured here, so releaseCamera may find no
                    // session; onConfigured then closes the late session through its mCamera
                    // check.
                    opening.release();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // A disconnect is handled like an error: close the device, clear it, release
                    // the permit.
                    onError(camera, 0);
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    // Clears mCamera only when it holds this device, so a late callback leaves
                    // another device alone.
                    if (mCamera == camera) mCamera = null;
                    // Ends a failed open, so releaseCamera does not wait the full timeout.
                    opening.release();
                }
            }, mHandler);
        } catch (Exception e) {
            // openCamera can throw before any callback; the permit is released first so that the
            // wait in releaseCamera returns at once.
            e.printStackTrace();
            opening.release();
            releaseCamera();
        }
    }

    private void startPreview(CameraDevice camera, ImageReader reader) {
        try {
            mRequest = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            List<Surface> surfaces = new ArrayList<>();
            if (mPreviewTexture != null) {
                // Gives the preview stream the same size as the reader frames.
                mPreviewTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                mSurface = new Surface(mPreviewTexture);
                surfaces.add(mSurface);
            }
            // The reader surface is added in every case, so the listener gets frames even without
            // a preview texture.
            surfaces.add(reader.getSurface());
            for (Surface surface : surfaces) mRequest.addTarget(surface);
            int[] afModes = mCharacteristics == null ? null
                    : mCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (afModes != null) {
                for (int mode : afModes) {
                    // Continuous-picture autofocus is set only when the camera lists it; otherwise
                    // the template's AF mode stays.
                    if (mode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                        mRequest.set(CaptureRequest.CONTROL_AF_MODE, mode);
                    }
                }
            }
            camera.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // A release after onOpened clears mCamera, so a session configured afterwards
                    // is closed here.
                    if (mCamera != camera) {
                        // released meanwhile
                        session.close();
                        return;
                    }
                    mSession = session;
                    // The first repeating request already carries the exposure and torch values
                    // set before the camera opened.
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // mSession stays null, so updatePreview and the setters do nothing and no
                    // frames arrive.
                    session.close();
                }
            }, mHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies exposure and torch to the repeating request (camera thread)
     */
    private void updatePreview() {
        // Read once into a local, because releaseCamera on another thread may clear mSession.
        CameraCaptureSession session = mSession;
        if (session == null || mRequest == null) return;
        mRequest.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mExposure);
        mRequest.set(CaptureRequest.FLASH_MODE, mTorch ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
        try {
            // Replaces the repeating request with one built from the current builder, so settings
            // last until changed.
            session.setRepeatingRequest(mRequest.build(), null, mHandler);
        } catch (Exception e) {
            // session closed meanwhile
            e.printStackTrace();
        }
    }

    private void postUpdate() {
        // Copied because releaseCamera may clear mHandler. Before open or after release the update
        // is dropped, but the stored values still reach the next session.
        Handler handler = mHandler;
        if (handler != null) handler.post(this::updatePreview);
    }

    /**
     * Closes session, device and reader; safe when not open and when called twice
     */
    public void releaseCamera() {
        if (mThread == null) return;
        try {
            // wait for a pending open, so its device is closed too
            mOpening.tryAcquire(2500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mOpening = null;
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        if (mCamera != null) {
            mCamera.close();
            mCamera = null;
        }
        if (mReader != null) {
            mReader.close();
            mReader = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        // quitSafely lets messages already queued, such as a posted updatePreview, run first; they
        // find mSession null and return.
        mThread.quitSafely();
        mThread = null;
        mHandler = null;
    }

    /**
     * @return {min, max} exposure compensation
     */
    public int[] getRangeExposure() {
        Range<Integer> range = mCharacteristics == null ? null
                : mCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        // Gives {0, 0} when the characteristics or the range are missing.
        return range == null ? new int[]{0, 0} : new int[]{range.getLower(), range.getUpper()};
    }

    public int getProgressExposure() {
        return mExposure;
    }

    public void setExposure(int exposure) {
        // Stored at once and applied later on the camera thread, so getProgressExposure may return
        // a value not yet in effect.
        mExposure = exposure;
        postUpdate();
    }

    public void setTorchMode(boolean on) {
        mTorch = on;
        postUpdate();
    }
}
