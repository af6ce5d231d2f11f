package com.dratelor.retail.zhiwei.IMStitchGSDKLib;

import android.graphics.Color;

/**
 * Data passed to and from IMStitchGSDKLib.nativeRunInterface. The native side reads and writes
 * the fields by name, so names and types must stay as they are.
 */
public class InOutPutData {

    private static InOutPutData m_instance = null;

    public InputData m_inputData;
    public OutputData m_outputData;

    // 单例
    public static synchronized InOutPutData getInstance() {
        if (null == m_instance) {
            m_instance = new InOutPutData();
        }
        return m_instance;
    }

    /**
     * Returns a fresh input object for one frame and remembers it as m_inputData.
     */
    public InputData createInputData() {
        m_inputData = new InputData();
        return m_inputData;
    }

    /**
     * Returns a fresh output object for one frame and remembers it as m_outputData.
     */
    public OutputData createOutputData() {
        m_outputData = new OutputData();
        return m_outputData;
    }

    public static class InputData {
        public int orientation;
        public int bufferFormat;
        public int bufferWidth;
        public int bufferHeight;
        public byte[] imgbuffer;
        public int curIndexFrame;
        public int isUnitImage;
        public String curTime;
        public String logPath;
        public String curIndexUUID;
    }

    public static class OutputData {
        public int isUnitImage;
        public int currentImageFrameIndex;
        public int currentBestPovFrameIndex;
        // RGB, 3 bytes a pixel, row-major
        public byte[] currentPanoramaImage;
        public int currentPanormaImageWidth;
        public int currentPanormaImageHeight;
        // 3x3 row-major
        public float[] currentHomography;
        public int currentHintStatus;
        public int isValidHintLines;
        // percent 0..100
        public float currentHintOverlap;
        public float currentHintLinesWidth;
        public float currentHintLinesHeight;
        public float currentHintP1x, currentHintP1y;
        public float currentHintP2x, currentHintP2y;
        public float currentHintP3x, currentHintP3y;
        public float currentHintP4x, currentHintP4y;

        /**
         * Colour of the overlap polygon: green when the hint lines are valid with at least 40
         * overlap (the shutter rule of the capture thread), red otherwise.
         */
        public int getColor() {
            return isValidHintLines == 1 && currentHintOverlap >= 40 ? Color.GREEN : Color.RED;
        }
    }
}
