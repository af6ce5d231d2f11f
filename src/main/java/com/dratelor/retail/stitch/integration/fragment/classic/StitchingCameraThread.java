/*
 * Runs a worker loop that takes camera frames one at a time and either feeds them to the native
 * stitching library or, when stitching is off, handles them directly. Camera callbacks call
 * updateArrayByte or updateImageData, which store the frame in mYUVBytes, hand over any pending
 * take, rollback or finish request, and wake the loop. Frames that arrive while isProcessing is
 * set are dropped, but their request code is kept in pendingUnitImage. Each pass reports hints,
 * errors and saved images back to the fragment and the SDK callbacks, while mImages and
 * bestPovIndex track the saved images across passes. setRotate must run before frames arrive,
 * since the sizes it sets drive rotation, saving and the native input.
 */
package com.dratelor.retail.stitch.integration.fragment.classic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.media.Image;

import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.utils.CameraUtils;
import com.dratelor.retail.stitch.utils.JSONUtils;
import com.dratelor.retail.stitch.utils.YuvUtils;
import com.dratelor.retail.zhiwei.IMStitchGSDKLib.IMStitchGSDKLib;
import com.dratelor.retail.zhiwei.IMStitchGSDKLib.InOutPutData;
import com.google.gson.Gson;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * camera data FOR every frame
 */
public class StitchingCameraThread implements Runnable {

    /**
     * Request codes sent to the native library as isUnitImage and read back from its output;
     * IMAGE_PREVIEW (0) is also the value pendingUnitImage is reset to.
     */
    public static final int IMAGE_PREVIEW = 0;
    public static final int IMAGE_TAKE = 1;
    public static final int IMAGE_ROLLBACK = 2;
    public static final int IMAGE_INIT = 3;
    public static final int IMAGE_FINISH = 4;
    /**
     * Buffer format code passed to the native library in bufferFormat for every frame.
     */
    public static final int IM_BUFFER_FORMAT_YUV420_NV21 = 2;

    /**
     * Formats the timestamp attached to each native call as curTime.
     */
    public SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    StitchingCameraFragment mFragment;
    /**
     * Cleared by destroy(); the loop checks it before each pass and before waiting.
     */
    boolean isRunning = true;
    /**
     * Request code for the frame being processed, copied from pendingUnitImage when a frame is
     * accepted.
     */
    int mCurrentUnitImage = 0;
    /**
     * Gate set by the update methods when a frame is accepted and cleared at the end of each pass;
     * while it is set, new frames are dropped.
     */
    Boolean isProcessing = false;
    /**
     * Latest accepted frame in NV21 layout, written by the camera callback and read by the loop,
     * and reused across frames once allocated.
     */
    byte[] mYUVBytes = null;
    byte[] rowData = null;
    byte[] rotateBytes = null;

    /**
     * Pass counter incremented after every pass; it is sent to the native library as the frame
     * index and UUID and also ends the names of saved files.
     */
    int mCurrentCallBackIndex = 0;
    int mImageWidth = 0;
    int mImageHeight = 0;

    /**
     * Portrait-oriented sizes derived by setRotate: the width is the shorter side and the height
     * is the longer one.
     */
    int mJNIInputWidth = 0;
    int mJNIInputHeight = 0;

    String mJNILogPath = "";
    /**
     * Paths of saved images in shooting order; its size is the image count reported to the
     * fragment and the callbacks.
     */
    List<String> mImages = new ArrayList<>();
    private String mBasePath = "";
    int mRotate = 0;

    int currentTaskId = 0;
    String groupId = "";
    /**
     * Positions in mImages of images the native library marked as the best point of view; only the
     * last entry is used when finishing.
     */
    List<Integer> bestPovIndex = new ArrayList<>();
    boolean isStitching = true;
    boolean isEnableDetect = false;

    public StitchingCameraThread(StitchingCameraFragment mFragment, String jniLogPath, int currentTaskId, String groupId, String basePath, boolean isStitching, boolean isEnableDetect) {
        this.mJNILogPath = jniLogPath;
        this.mFragment = mFragment;
        this.mBasePath = basePath;
        this.currentTaskId = currentTaskId;
        this.groupId = groupId;
        this.isStitching = isStitching;
        this.isEnableDetect = isEnableDetect;
    }

    /**
     * Copies the Y, then V, then U plane buffers end to end into mYUVBytes, which is allocated on
     * the first call from that image's plane sizes and reused afterwards. A JPEG image yields a
     * fresh copy of its single plane, and any other format yields an empty array.
     */
    public byte[] YUV_420_888toNV21(Image image) {
        if (image.getFormat() == ImageFormat.YUV_420_888) {
            ByteBuffer bufferY = image.getPlanes()[0].getBuffer();
            ByteBuffer bufferU = image.getPlanes()[1].getBuffer();
            ByteBuffer bufferV = image.getPlanes()[2].getBuffer();
            int bufferYSize = bufferY.remaining();
            int bufferUSize = bufferU.remaining();
            int bufferVSize = bufferV.remaining();

            if (null == mYUVBytes) {
                mYUVBytes = new byte[bufferYSize + bufferUSize + bufferVSize];
            }
            bufferY.get(mYUVBytes, 0, bufferYSize);
            bufferV.get(mYUVBytes, bufferYSize, bufferVSize);
            bufferU.get(mYUVBytes, bufferYSize + bufferVSize, bufferUSize);
            return mYUVBytes;
        } else if (image.getFormat() == ImageFormat.JPEG) {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();  //convert bytes from jpeg ByteBuffer
            byte[] bytes = new byte[buffer.capacity()];
            buffer.get(bytes);
            return bytes;
        }
        return new byte[0];
    }

    /**
     * Asks the SDK to delete every saved image and then forgets them; does nothing when no image
     * has been saved.
     */
    public void clearAllImages() {
        if (mImages.size() > 0) {
            DratelorCamera.getInstance().callbackDeleteCallback(mImages);
            mImages.clear();
            return;
        }
    }

    /**
     * Wakes the loop so it sees isRunning is false, leaves, and drops its buffers.
     */
    public void destroy() {
        this.isRunning = false;
        this.mFragment = null;
        notifyThread();
    }

    /**
     * Returns true once the image count has reached the stitching maximum, so no more photos may
     * be taken.
     */
    public boolean haveToStopTake() {
        if (mFragment.haveToStopTake(mImages.size())) {
            String tips = String.format(mFragment.getString(R.string.stitching_max_count_tip), mImages.size()).replace("\n", "");
            return true;
        }
        return false;
    }

    /**
     * Delegates to the fragment with the current image count.
     */
    public boolean haveToTake() {
        return mFragment.haveToTake(mImages.size());
    }

    /**
     * notify() must hold this object's monitor, hence the synchronized block; it wakes the loop
     * waiting in waitThread().
     */
    public void notifyThread() {
        synchronized (this) {
            try {
                notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Handles a non-preview result of a successful native call, using the panorama and homography
     * returned in data.
     */
    public void processKeyFrame(int currentUnitImage, InOutPutData.OutputData data) {
        if (currentUnitImage == IMAGE_TAKE) {
            // Allocated once with the frame's length, since rotation keeps the byte count and only
            // swaps width and height.
            if (rotateBytes == null) {
                rotateBytes = new byte[mYUVBytes.length];
            }
            // remember which image is the best point of view
            if (data.currentImageFrameIndex == data.currentBestPovFrameIndex) {
                // The size before the add below is the position the new image will take, for
                // example 0 for the first image.
                bestPovIndex.add(mImages.size());
            }
            YuvUtils.rotateNV21(mYUVBytes, mImageWidth, mImageHeight, rotateBytes, mRotate);
            // The name is a random UUID, an underscore and the pass counter, so a take on pass 12
            // ends in _12.jpg.
            String imagePathStr = java.util.UUID.randomUUID().toString() + "_"
                    + mCurrentCallBackIndex + ".jpg";
            // Saved with the portrait sizes from setRotate, which match the rotated buffer.
            File file = CameraUtils.saveYUVDataToSDCard(mBasePath, rotateBytes, mJNIInputWidth, mJNIInputHeight,
                    imagePathStr);
            mImages.add(file.toString());
            mFragment.callbackTakeImage(file.toString(),
                    data.currentPanoramaImage,
                    data.currentPanormaImageWidth,
                    data.currentPanormaImageHeight,
                    mImages.size(),
                    true);
            JSONObject jsonObject = new JSONObject();
            // From the second image on, describes the pair formed by the last two images, with the
            // native homography serialized through Gson; after the third image the indices are 1
            // and 2. For the first image the object stays empty and an empty string is sent.
            if (mImages.size() > 1) {
                try {
                    jsonObject.put("image1Index", mImages.size() - 2);
                    jsonObject.put("image2Index", mImages.size() - 1);
                    jsonObject.put("pixelCorrespondence", new JSONArray());
                    jsonObject.put("homography", new JSONArray(new Gson().toJson(data.currentHomography)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // With detection enabled, the image goes to the fragment's detectModel instead of the
            // SDK take-picture callback; each call gets a new random UUID.
            if (!isEnableDetect) {
                DratelorCamera.getInstance().callbackTakePicture(file.getPath(), mImages.size(),
                        java.util.UUID.randomUUID().toString(),
                        jsonObject.length() > 0 ? jsonObject.toString() : "");
            } else {
                mFragment.detectModel(file.getPath(), mImages.size(),
                        java.util.UUID.randomUUID().toString(),
                        jsonObject.length() > 0 ? jsonObject.toString() : "", currentTaskId);
            }
        } else if (currentUnitImage == IMAGE_ROLLBACK) {
            // Removes the newest image after asking the SDK to delete it, doing the lookup and
            // removal while holding the mImages lock.
            synchronized (mImages) {
                DratelorCamera.getInstance().callbackDeleteCallback(mImages.get(mImages.size() - 1));
                mImages.remove(mImages.size() - 1);
            }
            // Drops the last best-view entry when it points at the image just removed: with three
            // images and entries [0, 2], the rollback leaves two images, and since 2 >= 2 the
            // entry goes.
            if (!bestPovIndex.isEmpty() && bestPovIndex.get(bestPovIndex.size() - 1) >= mImages.size()) {
                bestPovIndex.remove(bestPovIndex.size() - 1);
            }
            mFragment.callbackRollback(mImages.size(),
                    data.currentPanoramaImage,
                    data.currentPanormaImageWidth,
                    data.currentPanormaImageHeight,
                    "");
        } else if (currentUnitImage == IMAGE_FINISH) {
            JSONObject stitchJson = new JSONObject();
            try {
                int povIndex = 0;
                // The best view is the most recently recorded one, or 0 when none was recorded.
                if (bestPovIndex.size() <= 0) {
                    povIndex = 0;
                } else {
                    povIndex = bestPovIndex.get(bestPovIndex.size() - 1);
                }
                stitchJson.put("bestPov", povIndex);
                // Scale that brings the longer side to 320 pixels; with an input 1920 high this is
                // 320/1920, about 0.167.
                stitchJson.put("resize", (double) 320 / mJNIInputHeight);
                stitchJson.put("retryHomo", 0);
                stitchJson.put("pair", new JSONArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The output path joins the base path, group id and task id, so group g and task 7
            // give the base path followed by g_7.jpg.
            String stitchingPath = mBasePath + groupId + "_" + currentTaskId + ".jpg";
            DratelorCamera.getInstance().callbackStitchingInfo(stitchingPath, stitchJson);

            // Returns the task id and output path to the calling activity and closes it, which
            // ends the capture.
            Intent i = new Intent();
            i.putExtra("data", currentTaskId);
            i.putExtra("stitchingPath", stitchingPath);
            mFragment.getActivity().setResult(Activity.RESULT_OK, i);
            mFragment.getActivity().finish();
        }
    }

    /**
     * Request code waiting for the next accepted frame; the update methods write it even when they
     * drop the frame, so a take, rollback or finish request made while the loop is busy is applied
     * to the next frame.
     */
    int pendingUnitImage = 0;

    @Override
    public void run() {
        while (this.isRunning) {
            try {
                // A pass woken before any frame was stored does nothing and falls through to the
                // finally block.
                if (mYUVBytes != null) {
                    if (mCurrentUnitImage != IMAGE_PREVIEW) {
                        // The take button stays disabled while a request frame is handled, and is
                        // re-enabled below only when at least one image exists.
                        mFragment.takePictureEnable(false);
                    }
                    if (isStitching) {
                        // One input and one output object are filled per pass; the output carries
                        // the hint state, frame indices, homography and panorama used below.
                        InOutPutData.InputData bean = InOutPutData.getInstance().createInputData();
                        InOutPutData.OutputData outData = InOutPutData.getInstance().createOutputData();
                        if (bean != null) {
                            bean.orientation = mRotate;
                            bean.bufferFormat = IM_BUFFER_FORMAT_YUV420_NV21;
                            bean.bufferWidth = mJNIInputWidth;
                            bean.bufferHeight = mJNIInputHeight;
                            bean.imgbuffer = mYUVBytes;
                            bean.curIndexFrame = mCurrentCallBackIndex;
                            bean.isUnitImage = mCurrentUnitImage;
                            bean.curTime = sdf.format(new Date());
                            bean.logPath = mJNILogPath;
                            bean.curIndexUUID = mCurrentCallBackIndex + "";
                        }
                        // Take requests get extra start and end info logs around the native call,
                        // while every call gets debug logs.
                        if (bean.isUnitImage == IMAGE_TAKE) {
                            DratelorCamera.getInstance().logInfoCallback("TakeStart", "");
                        }
                        DratelorCamera.getInstance().logDebugCallback("JNIStart", JSONUtils.getJSONString("isUnitImage", bean.isUnitImage));
                        int resultInt = IMStitchGSDKLib.getInstance().nativeRunInterface(bean, outData);
                        DratelorCamera.getInstance().logDebugCallback("JNIEnd",
                                JSONUtils.getJSONString("isUnitImage", bean.isUnitImage,
                                        "UUID", bean.curIndexUUID,
                                        "resultInt", resultInt,
                                        "BasePOV", outData.currentBestPovFrameIndex,
                                        "index", outData.currentImageFrameIndex,
                                        "hintStatus", outData.currentHintStatus,
                                        "hintLine", outData.isValidHintLines,
                                        "hintOverlap", outData.currentHintOverlap,
                                        "Homography", new Gson().toJson(outData.currentHomography)));
                        if (bean.isUnitImage == IMAGE_TAKE) {
                            DratelorCamera.getInstance().logInfoCallback("TakeEnd",
                                    JSONUtils.getJSONString("isUnitImage", bean.isUnitImage,
                                            "UUID", bean.curIndexUUID,
                                            "resultInt", resultInt,
                                            "BasePOV", outData.currentBestPovFrameIndex,
                                            "index", outData.currentImageFrameIndex,
                                            "hintStatus", outData.currentHintStatus,
                                            "hintLine", outData.isValidHintLines,
                                            "hintOverlap", outData.currentHintOverlap,
                                            "Homography", new Gson().toJson(outData.currentHomography)));
                        }
                        mFragment.callbackOverlapArea(outData);
                        // A non-zero result means the native call failed: a failed take shows an
                        // error tip, any other failure is reported with its code, and the photo
                        // control is disabled either way.
                        if (resultInt != 0) {
                            if (outData.isUnitImage == IMAGE_TAKE) {
                                mFragment.dismissModelLoading();
                                // The first failed take always shows the first tip; later ones
                                // show the other tip and open the menu when the fragment supports
                                // selection, because isFirstTakeError is cleared after the first
                                // failure.
                                mFragment.callbackSensorError(
                                        !isFirstTakeError && mFragment.isSupportSelected ?
                                                mFragment.getString(R.string.take_error_tip_more) :
                                                mFragment.getString(R.string.take_error_tip_first));
                                if (!isFirstTakeError && mFragment.isSupportSelected) {
                                    mFragment.autoOpenMenu();
                                }
                                isFirstTakeError = false;
                            } else {
                                mFragment.callbackJNIError(resultInt);
                            }
                            mFragment.enableJNIPhoto(false);
                        } else {
                            if (outData.isUnitImage != IMAGE_PREVIEW) {   //拍照，后续流程
                                processKeyFrame(outData.isUnitImage, outData);
                            } else {
                                // A preview frame enables the photo control when the hint status
                                // is not 1 and either no image exists yet or the hint lines are
                                // valid with an overlap of at least 40; with one image and an
                                // overlap of 35 it stays disabled.
                                if (outData.currentHintStatus != 1
                                        && (mImages.size() <= 0
                                        || (outData.isValidHintLines == 1
                                        && outData.currentHintOverlap >= 40))) {
                                    mFragment.enableJNIPhoto(true);
                                } else {
                                    mFragment.enableJNIPhoto(false);
                                }
                            }
                        }
                    } else {
                        // Without stitching, the request is handled locally with no native call,
                        // and the photo control is enabled on every pass.
                        if (mCurrentUnitImage != IMAGE_PREVIEW) { //拍照，后续流程
                            processKeyFrame(mCurrentUnitImage);
                        }
                        mFragment.enableJNIPhoto(true);
                    }
                    if (mCurrentUnitImage != IMAGE_PREVIEW && mImages.size() > 0) {
                        mFragment.takePictureEnable(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every pass, including passes with no frame yet. It advances the frame
                // index and reopens the gate so the next frame can be accepted, then sleeps until
                // notified. Reopening and waiting hold the monitor that notifyThread() takes, so a
                // frame or destroy() arriving in between wakes the wait instead of being lost.
                mCurrentCallBackIndex += 1;
                synchronized (this) {
                    isProcessing = false;
                    if (this.isRunning) {
                        waitThread();
                    }
                }
            }
        }
        // The buffers are released only after the loop exits.
        mYUVBytes = null;
        rowData = null;
        rotateBytes = null;
    }


    /**
     * Handles take, rollback and finish requests when stitching is off, so there is no panorama or
     * homography and the callbacks get null and zero sizes.
     */
    public void processKeyFrame(int currentUnitImage) {
        if (currentUnitImage == IMAGE_TAKE) {
            if (rotateBytes == null) {
                rotateBytes = new byte[mYUVBytes.length];
            }
            YuvUtils.rotateNV21(mYUVBytes, mImageWidth, mImageHeight, rotateBytes, mRotate);
            String imagePathStr = java.util.UUID.randomUUID().toString() + "_" + mCurrentCallBackIndex + ".jpg";
            File file = CameraUtils.saveYUVDataToSDCard(mBasePath, rotateBytes, mJNIInputWidth, mJNIInputHeight, imagePathStr);
            mImages.add(file.toString());
            mFragment.callbackTakeImage(file.toString(), null, 0, 0, mImages.size(), false);
            if (!isEnableDetect) {
                DratelorCamera.getInstance().callbackTakePicture(file.getPath(), mImages.size(), java.util.UUID.randomUUID().toString(), "");
            } else {
                mFragment.detectModel(file.getPath(), mImages.size(), java.util.UUID.randomUUID().toString(), "", currentTaskId);
            }
        } else if (currentUnitImage == IMAGE_ROLLBACK) {
            synchronized (mImages) {
                DratelorCamera.getInstance().callbackDeleteCallback(mImages.get(mImages.size() - 1));
                mImages.remove(mImages.size() - 1);
            }
            // Reports the path of the new last image, or an empty string when none is left.
            mFragment.callbackRollback(mImages.size(), null, 0, 0,
                    mImages.size() > 0 ? mImages.get(mImages.size() - 1) : "");
        } else if (currentUnitImage == IMAGE_FINISH) {
            JSONObject stitchJson = new JSONObject();
            try {
                int povIndex = 0;
                // Nothing in this method adds to bestPovIndex.
                if (bestPovIndex.size() <= 0) {
                    povIndex = 0;
                } else {
                    povIndex = bestPovIndex.get(bestPovIndex.size() - 1);
                }
                stitchJson.put("bestPov", povIndex);
                stitchJson.put("resize", (double) 320 / mJNIInputHeight);
                stitchJson.put("retryHomo", 0);  //内部重算次数
                stitchJson.put("pair", new JSONArray());  //内部的H
            } catch (Exception e) {
                e.printStackTrace();
            }

            String stitchingPath = mBasePath + groupId + "_" + currentTaskId + ".jpg";
            DratelorCamera.getInstance().callbackStitchingInfo(stitchingPath, stitchJson);

            Intent i = new Intent();
            i.putExtra("data", currentTaskId);
            i.putExtra("stitchingPath", stitchingPath);
            mFragment.getActivity().setResult(Activity.RESULT_OK, i);
            mFragment.getActivity().finish();
        }
    }

    /**
     * YUV420SP数据byte打回调到页面
     */
    public void updateArrayByte(byte[] bytes, int currentUnitImage) {
        // Records a non-preview request even when the frame is dropped, then claims the gate, so
        // only the caller that claims it goes on to store the frame.
        synchronized (this) {
            if (currentUnitImage != IMAGE_PREVIEW) {
                pendingUnitImage = currentUnitImage;
            }
            if (isProcessing) {
                return;
            } else {
                isProcessing = true;
            }
        }
        // The pending request is handed to this frame and reset to preview, so it is applied once.
        this.mYUVBytes = bytes;
        this.mCurrentUnitImage = pendingUnitImage;
        pendingUnitImage = 0;
        notifyThread();
    }


    /**
     * 所见即所得，YUV420SP数据image打回调到页面
     */
    public void updateImageData(Image image, int currentUnitImage) {
        // Works like updateArrayByte, but converts the Image to NV21 inside the lock, reusing
        // mYUVBytes and rowData as buffers; images with fewer than three planes are skipped
        // without claiming the gate.
        synchronized (this) {
            if (currentUnitImage != IMAGE_PREVIEW) {
                pendingUnitImage = currentUnitImage;
            }
            if (isProcessing) {
                return;
            } else {
                if (image.getPlanes() == null || image.getPlanes().length < 3) {
                    return;
                }
                isProcessing = true;
                this.mYUVBytes = CameraUtils.YUV_420_888toNV21_v2(mYUVBytes, rowData, image);
            }
        }
        this.mCurrentUnitImage = pendingUnitImage;
        pendingUnitImage = 0;
        notifyThread();
    }

    /* call this to make thread wait. */
    public void waitThread() {
        // Blocks until notifyThread() is called; run() calls this while already holding the
        // monitor, which Java allows because monitors are reentrant.
        synchronized (this) {
            try {
                wait();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the frame rotation and sensor size; the native input always uses the longer side as
     * its height, so 1920x1080 gives 1080 wide and 1920 high.
     */
    public void setRotate(int rotate, int width, int height) {
        mRotate = rotate;
        mImageWidth = width;
        mImageHeight = height;
        mJNIInputHeight = Math.max(mImageHeight, mImageWidth);
        mJNIInputWidth = Math.min(mImageHeight, mImageWidth);
    }

    /**
     * True until the first failed take, and decides which error tip is shown.
     */
    boolean isFirstTakeError = true;

}
