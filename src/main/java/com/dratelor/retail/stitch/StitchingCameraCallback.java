package com.dratelor.retail.stitch;

import android.util.Log;

import org.json.JSONObject;

/**
 * Every method has a default body, so a subclass overrides only the events it needs.
 */
public abstract class StitchingCameraCallback {

    /**
     * 回调信息
     *
     * @param tag 信息Tag
     * @param msg 消息内容
     */
    public void logCallback(String tag, String msg) {
        // logInfoCallback also writes to logcat, so this default logs each message twice.
        Log.v(tag, msg);
    }

    /**
     * 单击拍照完毕
     *
     * @param imgPath 图片路径
     */
    public void takeSinglePhotoCallback(String imgPath, int isStitching, String stitchingUUID, String picPathPrefix) {
    }

    /**
     * 拍照结束
     *
     * @param photoPath     拍摄的图片路径
     * @param stitchingInfo 拍摄信息
     */
    public void endTakePhotoCallback(String photoPath, JSONObject stitchingInfo) {
    }

    /**
     * 退出相机初始化异常
     *
     * @param exitMsg exitMsg
     */
    public void initFailCallback(String exitMsg) {
    }

    /**
     * 删除照片
     *
     * @param imgPaths imgPaths
     */
    public void delPhotoCallback(String imgPaths) {
    }
}
