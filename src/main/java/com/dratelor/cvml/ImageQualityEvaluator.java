package com.dratelor.cvml;

import android.graphics.Bitmap;

/**
 * Java side of the ImageQualityEvaluatorJni library; init must succeed before evaluate is called.
 */
public class ImageQualityEvaluator {

    public native boolean init(String yoloModelPath, String yoloConfigJsonPath, String unetModelPath);

    /**
     * @param bitmap   input image
     * @param maxAngle max angle of goods
     * @param minRatio min ratio of goods
     * @return Array of float: result code, SKU boxes and line segments
     */
    public native float[] evaluate(Bitmap bitmap, float maxAngle, float minRatio);

    static {
        // Runs once at class load, so every native method below is bound before first use.
        System.loadLibrary("ImageQualityEvaluatorJni");
    }

    /**
     * Codes -1 and any unlisted value both read as unknown.
     */
    public String describeResult(int ret) {
        if (ret == -1) {
            return "Unknown";
        }
        if (ret == 0) {
            return "OK";
        }
        if (ret == 1) {
            return "Low Foreground Ratio";
        }
        if (ret == 2) {
            return "Large Angle";
        }

        return "Unknown Error";
    }
}
