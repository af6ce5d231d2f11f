/*
 * Declares a native image stitcher whose code loads from the ImageStitcherJni library when the
 * class initializes. Every method is native: it takes model and config paths and grid settings at
 * init, byte frames in track, sensor float arrays and Bitmap pairs, and mostly returns int codes.
 */
package com.dratelor.cvml;

import android.graphics.Bitmap;

public class ImageStitcher {
    public native int init(String dir, String yolo_dir, String config_path, boolean useGPU, boolean reverse, int resizeWidth, int column, int rows, int diff_threshold);

    public native int start(String output, boolean reverse);

    public native int track(byte[] y_data);
    public native float[] getTrackingStatus();
    public native int updateSensor(float[] sensor_inputs);

    public native int stitch(Bitmap top, Bitmap bottom);

    public native int deleteLastImage(Bitmap newTop, Bitmap newBottom);

    public native String getLastImagePath();

    public native void endRow();

    public native void stop();

    public native void free();

    public native String errorMessage(int id);

    static {
        System.loadLibrary("ImageStitcherJni");
    }
}
