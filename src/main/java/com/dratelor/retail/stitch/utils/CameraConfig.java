/*
 * Holds one capture task's camera settings as a Serializable bean: plan and scene ids,
 * model-detection switches, stitching mode and mask style, photo count limits, allowed angle
 * deviations, a task guide path and a group id. Some getters normalize stored values instead of
 * returning them raw: an angle at or below 0 reads as 45, and a max count of 0 reads as
 * Integer.MAX_VALUE. Every field is a primitive or a String, so default serialization carries the
 * whole config, including its per-instance random group id.
 */
package com.dratelor.retail.stitch.utils;

import java.io.Serializable;
import java.util.UUID;

/**
 * 用于配置相机的参数
 */

public class CameraConfig implements Serializable {

    private int planId;
    private int sceneId;
    /**
     * 是否执行模型检测
     */
    private boolean isUseModel = false;

    /**
     * 是否使用大角度模型
     */
    private boolean isUseLargeAngleModel = false;
    /**
     * 是否使用SKU尺寸模型
     */
    private boolean isUseSkuSizeModel = false;

    public int getPlanId() {
        return planId;
    }

    public int getSceneId() {
        return sceneId;
    }

    public boolean isUseLargeAngleModel() {
        return isUseLargeAngleModel;
    }

    public boolean isUseSkuSizeModel() {
        return isUseSkuSizeModel;
    }

    @Deprecated
    private boolean isUseNewSDK = false;

    /**
     * 是否允许用户选择拼接模式
     */
    private boolean isAllowSelectStitchingMode = false;


    /**
     * 拼接模式
     */
    private int userSelectedStitchingMode = 0;


    /**
     * 遮罩样式，默认0
     */
    private int maskStyle = 0;

    /**
     * 是否首次使用
     */
    private boolean isFirstUse = false;

    /**
     * 最大拍照张数，0表示不限制
     */
    private int stitchingMaxCount=0;
    /**
     * 最小拍照张数
     */
    private int stitchingMinCount=0;
    /**
     * 允许的角度偏差范围，不大于0时按45处理
     */
    private float allowRoll = 15;
    /**
     * Pitch and azimuth follow the roll rule: they default to 15, and their getters return 45 for
     * any value at or below 0.
     */
    private float allowPitch = 15;
    private float allowAzimuth = 15;

    /**
     * Only the read is mapped and the stored value is kept: setAllowRoll(-5) reads back 45, while
     * setAllowRoll(20) reads back 20.
     */
    public float getAllowRoll() {
        return (allowRoll<=0)?(45):allowRoll;
    }

    public void setAllowRoll(float allowRoll) {
        this.allowRoll = allowRoll;
    }

    public float getAllowPitch() {
        return (allowPitch<=0)?(45):allowPitch;
    }

    public void setAllowPitch(float allowPitch) {
        this.allowPitch = allowPitch;
    }

    public float getAllowAzimuth() {
        return (allowAzimuth<=0)?(45):allowAzimuth;
    }

    public void setAllowAzimuth(float allowAzimuth) {
        this.allowAzimuth = allowAzimuth;
    }

    /**
     * 一条任务的标识
     */
    private String groupId = UUID.randomUUID().toString();

    @Deprecated
    private boolean isStitch = true;

    /**
     * Runs after the field initializers, so the effective defaults are stitching mode 2 rather
     * than the 0 in its declaration, and a max count of Integer.MAX_VALUE. groupId already holds a
     * fresh random UUID here, so separate configs differ unless setGroupId is called.
     */
    public CameraConfig() {
        isUseNewSDK=false;
        userSelectedStitchingMode = 2;
        maskStyle = 0;
        isFirstUse = false;
        stitchingMaxCount=Integer.MAX_VALUE;
        stitchingMinCount=0;
        taskGuidePath=null;
        isAllowSelectStitchingMode=false;
    }

    @Deprecated
    public boolean isUseNewSDK() {
        return isUseNewSDK;
    }
    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }
    public void setPlanId(int planId) {
        this.planId = planId;
    }
    public void setUseLargeAngleModel(boolean useLargeAngleModel) {
        isUseLargeAngleModel = useLargeAngleModel;
    }

    public void setUseSkuSizeModel(boolean useSkuSizeModel) {
        isUseSkuSizeModel = useSkuSizeModel;
    }

    @Deprecated
    public void setUseNewSDK(boolean useNewSDK) {
        isUseNewSDK = useNewSDK;
    }

    public boolean isAllowSelectStitchingMode() {
        return isAllowSelectStitchingMode;
    }

    public void setAllowSelectStitchingMode(boolean allowSelectStitchingMode) {
        isAllowSelectStitchingMode = allowSelectStitchingMode;
    }

    public int getUserSelectedStitchingMode() {
        return userSelectedStitchingMode;
    }

    public void setUserSelectedStitchingMode(int userSelectedStitchingMode) {
        this.userSelectedStitchingMode = userSelectedStitchingMode;
    }

    public int getMaskStyle() {
        return maskStyle;
    }

    public void setMaskStyle(int maskStyle) {
        this.maskStyle = maskStyle;
    }

    public boolean isFirstUse() {
        return isFirstUse;
    }

    public void setFirstUse(boolean firstUse) {
        isFirstUse = firstUse;
    }
    /**
     * 0 still means unlimited when set later: setStitchingMaxCount(0) reads back 2147483647.
     * Negative values are returned unchanged.
     */
    public int getStitchingMaxCount() {
        return (stitchingMaxCount==0)?Integer.MAX_VALUE:stitchingMaxCount;
    }

    public  void  setStitchingMaxCount(int maxCount){
        stitchingMaxCount = maxCount;
    }

    /**
     * Returned without any normalization; 0 unless set.
     */
    public int getStitchingMinCount() {
        return stitchingMinCount;
    }

    public void setStitchingMinCount(int stitchingMinCount) {
        this.stitchingMinCount = stitchingMinCount;
    }
    /**
     * 任务指引路径
     */
    private String taskGuidePath;

    public String  getTaskGuidePath(){
        return taskGuidePath;
    }

    public void setTaskGuidePath(String path) {
        this.taskGuidePath=path;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * Replaces the random id generated at construction with the given value as it stands.
     */
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Deprecated flag that is true by default; no other member of this class reads it.
     */
    public boolean isStitch() {
        return isStitch;
    }

    public void setStitch(boolean stitch) {
        isStitch = stitch;
    }

    public boolean isUseModel() {
        return isUseModel;
    }

    public void setUseModel(boolean useModel) {
        isUseModel = useModel;
    }
}
