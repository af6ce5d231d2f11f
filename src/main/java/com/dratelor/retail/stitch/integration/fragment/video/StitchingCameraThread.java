/*
 * Runs a worker loop that passes camera preview frames to an ImageStitcher, tracks each frame and
 * stitches a new image when tracking reports it is ready. updateArrayByte and updateImageData
 * store a frame only while stitching is on and no frame is being processed, then wake the loop,
 * which waits on this object's monitor between passes. startCameraTakePhoto turns stitching on;
 * stopFinishTakePhoto and deleteFirstPhoto turn it off; destroy ends the loop. Stitcher codes are
 * grouped by range: 300 or more (or any app error text) is fatal, 200 to 299 is a task error, and
 * any other positive code is a warning. Accepted image paths collect in mImages and are reported
 * through DratelorCamera callbacks; rollbackClick and lineFeed set flags that the loop acts on in
 * a later pass.
 */
package com.dratelor.retail.stitch.integration.fragment.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.Image;
import android.os.Build;
import android.util.Log;

import com.dratelor.cvml.ImageStitcher;
import com.dratelor.retail.stitch.CameraSensorListener;
import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.integration.utils.ErrorMessage;
import com.dratelor.retail.stitch.utils.CameraUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 拼接拍摄线程：处理预览帧的追踪、拼接与拍摄管理
 *
 */
public class StitchingCameraThread implements Runnable {

    /**
     * Set true under this monitor before tracking starts; while it is true, both frame setters
     * drop incoming frames.
     */
    Boolean isProcessing = false;
    /**
     * Latest frame handed to the stitcher; the converters write into it and reuse it.
     */
    byte[] data = null;
    /**
     * Passed with data to the CameraUtils converter; cleared when the loop ends.
     */
    byte[] rowData = null;
    /**
     * Paths of accepted images in capture order; its size drives the capture limits, space status
     * and rollback.
     */
    List<String> mImages = new ArrayList<>();
    boolean isStartStitching = false;
    boolean isRunThread = true;
    /**
     * Any non-empty text here makes hasFatalError true, whatever mSdkError holds.
     */
    String mAppError = "";
    /**
     * Set by lineFeed; lets a frame with infos[0] == 1 end the row through endRow; cleared once an
     * image is accepted.
     */
    boolean lineFeeding = false;
    /**
     * Set by rollbackClick when there are two or more images; the loop deletes the last image and
     * clears it.
     */
    boolean rollback = false;
    /**
     * Makes init run only once until imageFinish clears it.
     */
    boolean initSuccess = false;
    /**
     * Holds the panoWidth given to init.
     */
    int previewWidth;
    int previewHeight;
    /**
     * When true, the next code 201 shows the first-time tip and this flag is cleared.
     */
    boolean isFirstTakeError = false;
    StitchingCameraFragment mFragment;
    ImageStitcher mStitcher;
    ErrorMessage mErrorMessage;
    String mBasePath;
    int currentTaskId;
    String groupId;
    /**
     * Last code returned by the stitcher; 0 or less counts as no error.
     */
    int mSdkError;
    boolean isFreedom = false;

    public StitchingCameraThread(StitchingCameraFragment fragment,
                                 int taskId,
                                 String groupId,
                                 String basePath,
                                 ImageStitcher stitcher,
                                 boolean isFreedom) {
        this.mFragment = fragment;
        this.mBasePath = basePath;
        this.currentTaskId = taskId;
        this.groupId = groupId;
        this.mStitcher = stitcher;
        this.isFreedom = isFreedom;
        mErrorMessage = new ErrorMessage(mStitcher, fragment);
    }

        /**
         * 判断是否为需要引导移动方向的错误
         */
    private boolean isActionError() {
        // Codes 104, 105 and 107 to 112 return true; for these, processError shows only direction
        // guidance and no text hint.
        boolean isAction;
        switch (mSdkError){
            case 104:
            case 105:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
                //支持移动方向的情况出现
                isAction = true;
                break;
                default:isAction = false;
        }
        Log.e("message", "isActionError " + isAction + " mSdkError" + mSdkError);
        return isAction;
    }


    /**
     * Picks one branch by code range and reports it. Fatal: uses mAppError if set, otherwise the
     * mapped text; frees the stitcher, turns stitching off and shows a dialog. Task error: uses
     * the 201 tip or the mapped text, sent at level 2. Warning: guides the direction and sends
     * level 1 text unless it is an action error. Returns true only when no message was produced,
     * for example code 0; code 105 with mapped text returns false.
     */
    private boolean processError() {
        String message = null;
        if (hasFatalError()) {
            if (mAppError.isEmpty()) {
                message = mErrorMessage.errorMessage(mSdkError);
            } else {
                message = mAppError;
            }
            mStitcher.free();
            isStartStitching = false;

            mFragment.showFatalDialogHintUser("", message);
            Log.e("message", "hasFatalError msg" + message);
            DratelorCamera.getInstance().logInfoCallback("hasFatalError", message);
        } else if (hasTaskError()) {
            message = stitchingFailMessage();
            if (message == null){
                message = mErrorMessage.errorMessage(mSdkError);
            }
            if (message != null) {
                //拍摄失败
                mFragment.callbackHintUser(message, 2);
            }
            Log.e("message", "hasTaskError msg" + message);
        } else if (hasWarning()) {
            message = mErrorMessage.errorMessage(mSdkError);
            mFragment.hintGuidMoveDirection(mSdkError);
            if (!isActionError() && message != null) {
                mFragment.callbackHintUser(message, 1);
            }
        }else {
            mFragment.hintGuidMoveDirection(mSdkError);
        }

        return message == null;
    }

    /**
     * Uses the same ranges as processError but only builds the message. On a fatal error it frees
     * the stitcher but leaves isStartStitching and the UI alone. It returns null when the code is
     * 0 or less and there is no app error.
     */
    private String processErrorResult() {
        String message = null;
        if (hasFatalError()) {
            if (mAppError.isEmpty()) {
                message = mErrorMessage.errorMessage(mSdkError);
            } else {
                message = mAppError;
            }
            mStitcher.free();

            Log.e("message", "hasFatalError msg" + message);
        } else if (hasTaskError()) {
            message = mErrorMessage.errorMessage(mSdkError);
            Log.e("message", "hasTaskError msg" + message);
        } else if (hasWarning()) {
            message = mErrorMessage.errorMessage(mSdkError);
        }

        return message;
    }

    private void stopTakePhoto() {
        mStitcher.stop();
        mFragment.updateJNIResult(null, false);
    }


    public byte[] YUV_420_888toNV21(Image image) {
        // Y is copied first, then the whole V buffer, then the U buffer, giving NV21's Y-then-VU
        // order. For example, a 640x480 frame gives ySize 307200.
        if (image.getFormat() == ImageFormat.YUV_420_888) {
            ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
            ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
            ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();
            int ySize = yBuffer.remaining();
            int uSize = uBuffer.remaining();
            int vSize = vBuffer.remaining();
            // Allocated once, sized from the first frame; later frames overwrite the same array.
            if (data == null) {
                data = new byte[ySize + uSize + vSize];
            }
            yBuffer.get(data, 0, ySize);
            vBuffer.get(data, ySize, vSize);
            uBuffer.get(data, ySize + vSize, uSize);
            return data;
        } else if (image.getFormat() == ImageFormat.JPEG) {
            // JPEG copies the whole plane 0 buffer by its capacity into a new array; any other
            // format returns an empty array.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.capacity()];
            buffer.get(bytes);
            return bytes;
        }
        return new byte[]{};
    }


    public boolean canTakeImage() {
        return mImages.size() == 0;
    }

    /**
     * The whole list goes to the delete callback before it is emptied; an empty list triggers no
     * callback.
     */
    public void clearAllImages() {
        if (mImages.size() > 0) {
            DratelorCamera.getInstance().callbackDeleteCallback(mImages);
            mImages.clear();
        }
    }

    /**
     * Needs at least one image, since get(0) fails on an empty list; removes it, stops stitching
     * and puts the UI back in its start state.
     */
    public void deleteFirstPhoto() {
        DratelorCamera.getInstance().callbackDeleteCallback(mImages.get(0));
        mImages.remove(0);
        isStartStitching = false;
        stopTakePhoto();
        mFragment.enableLineFeed(false);
        mFragment.showOrHideBottomButton(2);
        mFragment.clearPreview();
        mFragment.spaceStatus(0);
        mFragment.updateJNIResult(null, false);
    }

    /**
     * Clears the flag before notifying so the woken loop exits; the loop's finally touches
     * mFragment only while isRunThread is true.
     */
    public void destroy() {
        isRunThread = false;
        mFragment = null;
        notifyThread();
    }

    /**
     * Copies the asset into the cache directory under the same name, overwriting any old copy.
     * Both streams close even if a read or write fails. Returns the absolute path, or the initial
     * empty path on IOException.
     */
    public String getAssetsCacheFile(Context context, String assetFileName) {
        String path = "";
        File cacheFile = new File(context.getCacheDir(), assetFileName);
        try {
            InputStream inputStream = context.getAssets().open(assetFileName);
            try {
                FileOutputStream outputStream = new FileOutputStream(cacheFile);
                try {
                    byte[] buffer = new byte[1024];
                    int length = 0;
                    while ((length = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }
                } finally {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return path;
        }

        path = cacheFile.getAbsolutePath();
        return path;
    }

    public boolean hasFatalError() {
        // Examples: 300 and above is fatal, 250 is a task error, 150 is a warning, and 0 or a
        // negative code is none of these.
        return mSdkError >= 300 || !mAppError.isEmpty();
    }

    public boolean hasTaskError() {
        return !hasFatalError() && mSdkError >= 200;
    }

    public boolean hasWarning() {
        return !hasFatalError() && !hasTaskError() && mSdkError > 0;
    }

    /**
     * Returns true when the fragment reports the limit for the current count; while stitching is
     * off it also sends a null hint at level 2.
     */
    public boolean haveToStopTake() {
        if (mFragment.haveToStopTake(mImages.size())) {
            if (isStart()) {
                String tips = mFragment.getString(R.string.stitching_max_count_tip);
                String body = String.format(tips, mImages.size()).replaceAll("\n", "");
            } else {
                mFragment.callbackHintUser(null, 2);
            }
            return true;
        }
        return false;
    }

    public boolean haveToTake() {
        return mFragment.haveToTake(mImages.size());
    }


    /**
     * Reads info.json as text and wraps it with version 1. It reports basePath/preview.jpg through
     * the callback and returns it with the task id as an OK result before closing the activity.
     * Clearing initSuccess lets the next init run again.
     */
    public void imageFinish() {
        String infoString = readInfo();
        JSONObject json = new JSONObject();
        try {
            json.put("stitchingInfoVersion", 1);
            json.put("info", infoString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String previewPath = mBasePath + "/preview.jpg";
        DratelorCamera.getInstance().callbackStitchingInfo(previewPath, json);
        Intent resultIntent = new Intent();
        resultIntent.putExtra("data", currentTaskId);
        resultIntent.putExtra("stitchingPath", previewPath);
        mFragment.getActivity().setResult(Activity.RESULT_OK, resultIntent);
        mFragment.getActivity().finish();
        initSuccess = false;
    }

    /**
     * previewHeight is stored even on the early returns. initSuccess is set even when the
     * stitcher's init fails, so a failed init is not retried until imageFinish.
     */
    public void init(boolean isGyro, int panoWidth, int panoHeight, int previewWidth, int previewHeight) {
        this.previewHeight = previewHeight;
        this.previewWidth = panoWidth;
        if (mStitcher == null) {
            return;
        }
        if (initSuccess) {
            return;
        }
        // Frees any earlier stitcher state before it is initialised again.
        mStitcher.free();

        // The stitcher takes the preview height before the preview width.
        mSdkError = mStitcher.init("", "", "", isGyro, withGravity(),
                panoWidth, panoHeight,previewHeight, previewWidth);
        initSuccess = true;
        // A non-zero code shows the failure dialog; 0 tells the sensor listener that the SDK is
        // ready.
        if (mSdkError != 0) {
            mFragment.sdkInitFailDialog();
        }
        else {
            CameraSensorListener.getInstance().sdkInitCompleted();
        }
    }

    public boolean isStart() {
        return isStartStitching;
    }

    public void lineFeed() {
        lineFeeding = true;
    }

    /**
     * notify needs the monitor that waitThread waits on, so it runs inside a block synchronised on
     * this object.
     */
    public void notifyThread() {
        synchronized (this) {
            try {
                this.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sizes the buffer from available() and reads once; returns null if the file cannot be opened
     * or read.
     */
    String readInfo() {
        String content = null;
        try {
            FileInputStream inputStream = new FileInputStream(mBasePath + "/info.json");
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            content = new String(buffer);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * With one image it is deleted at once; otherwise the loop deletes the last one on its next
     * pass that has frame data.
     */
    public void rollbackClick() {
        if (mImages.size() == 1) {
            deleteFirstPhoto();
            return;
        }
        rollback = true;
    }

    @Override
    public void run() {

        // Every continue goes through the finally block, which waits for the next notify, so each
        // pass handles at most one frame.
        while (isRunThread) {
            try {
                if (!isStartStitching) {
                    mFragment.updateJNIResult(null, false);
                    isProcessing = false;
                    waitThread();
                    continue;
                }
                //当前线程没有数据 获取数据
                if (data == null) {
                    isProcessing = false;
                    continue;
                }
                //通过回退方式删除最后的图片
                if (rollback) {
                    DratelorCamera.getInstance().callbackDeleteCallback(mStitcher.getLastImagePath());
                    mSdkError = mStitcher.deleteLastImage(mFragment.mPano, mFragment.mPanoRoi);
                    mImages.remove(mImages.size() - 1);
                    mFragment.updateImageInfo(mImages.size(), mFragment.spaceStatus(mImages.size()));
                    rollback = false;
                    continue;
                }
                if (haveToStopTake()) {
                    mFragment.updateJNIResult(null, false);
                    continue;
                }
                // Raised under the monitor that updateArrayByte and updateImageData hold, so no frame
                // is written into data once tracking starts on it.
                synchronized (this) {
                    isProcessing = true;
                }
                // Status 2 means the preview is full: the count is shown with status 2 and
                // tracking is skipped.
                int preStatus = mFragment.spaceStatus(mImages.size());

                //满屏 提示用户 减少图片
                if (preStatus == 2) {
                    mFragment.updateImageInfo(mImages.size(), 2);
                    continue;
                }
//追踪状态确认 消息提示
                mSdkError = mStitcher.track(data);
                processError();

                // 致命错误：等待一次后结束线程
                if (hasFatalError()) {
                    return;
                }
                if (hasTaskError()) {
                    continue;
                }

                float[] infos = mStitcher.getTrackingStatus();
                // Stitches only when both infos[0] and infos[2] are 1; for example {1, x, 0}
                // stitches only while lineFeeding is set.
                boolean doStitch = (int) infos[0] == 1 && (int) infos[2] == 1;

                if (!doStitch && (int) infos[0] == 1 && lineFeeding) {
                    doStitch = true;
                }
                updateLineFeed(infos);
                mFragment.updateJNIResult(infos, false);

                if (doStitch) {
                    Log.e("message", "start");
                    if (lineFeeding == false) {
                        // endRow leaves mSdkError as the tracking code, so the next processError
                        // checks that code again.
                        mSdkError = mStitcher.stitch(mFragment.mPano, mFragment.mPanoRoi);
                    } else {
                        mStitcher.endRow();
                    }

                    // Only a pass with no error message counts as a capture; otherwise the image
                    // is not added.
                    boolean status = processError();
                    if (status) {
                        mFragment.startTakePicture();
                        Log.e("message", "mSdkError=" + mSdkError);
                        String msg = processErrorResult();
                        mFragment.finishTakePicture(msg);
                        Log.e("message", "stop");
                        mFragment.updateJNIResult(infos, true);
                        Log.i("message", mStitcher.getLastImagePath());

                        JSONObject object = new JSONObject();
                        try {
                            object.put("stitchingInfoVersion", 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The path is added before the callback so the reported count includes the
                        // new image; each capture gets a new random id and the JSON string with
                        // its version field.
                        mImages.add(mStitcher.getLastImagePath());
                        DratelorCamera.getInstance().callbackTakePicture(mStitcher.getLastImagePath(),
                                                          mImages.size(), UUID.randomUUID().toString(),
                                                          object.length() > 0 ? object.toString() : "");
                        mFragment.updateImageInfo(mImages.size(), mFragment.spaceStatus(mImages.size()));
                        lineFeeding = false;

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (!isStartStitching && isRunThread) {
                    mFragment.updateJNIResult(null, false);
                }
                isProcessing = false;
                if (isRunThread) {
                    waitThread();
                }
            }
        }
        // Frame buffers are released only after destroy ends the loop normally.
        data = null;
        rowData = null;
    }

    /**
     * Runs only while stopped. The flag is raised before start so processError's fatal branch can
     * clear it; any message, even a warning, leaves stitching off.
     */
    public void startCameraTakePhoto() {
        Log.e("message", "startOrStopTakePhoto isStartStitching" + isStartStitching);
        if (!isStartStitching) {
            stopTakePhoto();
            isStartStitching = true;
            mSdkError = mStitcher.start(mBasePath, isFreedom);
            isStartStitching = processError();

        }
    }

    /**
     * Only code 201 gets a custom tip; for any other code the caller falls back to the mapped
     * message.
     */
    String stitchingFailMessage() {
        if (mSdkError != 201) {
            return null;
        }
        if (isFirstTakeError) {
            isFirstTakeError = false;
            return mFragment.getString(R.string.take_error_tip_first);
        } else {
            return mFragment.getString(R.string.take_error_tip_more);
        }
    }

    public void stopFinishTakePhoto() {
        // Turned off first so the loop stops handling frames before the stitcher is stopped.
        isStartStitching = false;
        stopTakePhoto();
        mFragment.takeCompleted();
        mFragment.enableLineFeed(false);
    }

    /**
     * Synchronised with the isProcessing update in run, so a frame is dropped rather than swapped
     * in while tracking. It stores the caller's array reference.
     */
    public synchronized void updateArrayByte(byte[] data) {
        if (!isStartStitching) {
            return;
        }
        if (isProcessing) {
            return;
        }
        this.data = data;
        notifyThread();
    }

    /**
     * Frames with fewer than three planes are dropped; the current buffers go to the converter and
     * its result becomes data.
     */
    public synchronized void updateImageData(Image image) {
        if (!isStartStitching) {
            return;
        }
        if (isProcessing) {
            return;
        }
        if (image.getPlanes() == null || image.getPlanes().length < 3) {
            return;
        }

        this.data = CameraUtils.YUV_420_888toNV21_v2(this.data, this.rowData, image);
        notifyThread();
    }

    public void updateLineFeed(float[] status) {
        boolean enabled = false;
        // The line-feed control is enabled only while infos[0] equals 1.
        if (status[0] == 1) {
            enabled = true;
        }
        mFragment.enableLineFeed(enabled);
    }

    /**
     * Blocks the loop until notifyThread; an interrupt is logged and the method returns.
     */
    public void waitThread() {
        synchronized (this) {
            try {
                // Checked under the monitor that destroy()'s notify takes, so a destroy just before
                // the wait ends the loop instead of leaving it waiting.
                if (isRunThread) {
                    this.wait();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only on API 23 or later when an accelerometer is listed; on older releases it
     * is always false. init passes the result to the stitcher.
     */
    boolean withGravity() {
        boolean hasAccelerometer = false;
        SensorManager sm = (SensorManager) mFragment.getContext().getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sm.getSensorList(Sensor.TYPE_ALL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Iterator<Sensor> iterator = sensors.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getType() == Sensor.TYPE_ACCELEROMETER) {
                    hasAccelerometer = true;
                    break;
                }
            }
        }
        return hasAccelerometer;
    }
}
