/*
 * Holds a lazily created single instance that exposes native entry points: initialisation, a
 * string query, and a run that takes the shared input and output data objects. The native library
 * is loaded when the class is first initialised.
 */
package com.dratelor.retail.zhiwei.IMStitchGSDKLib;

public class IMStitchGSDKLib {

    private static IMStitchGSDKLib m_instance = null;

    // 单例
    public static IMStitchGSDKLib getInstance() {
        if (null == m_instance) {
            m_instance = new IMStitchGSDKLib();
        }
        return m_instance;
    }

    // 初始化函数
    public native int initLib();

    public native String stringFromJNI();

    public native int nativeRunInterface(InOutPutData.InputData inputData, InOutPutData.OutputData outputData);

    static String TAG = "WiCvCamLib";

    // 实际执行函数
    public int runWiCvCamLib()
    {
        // 0. 获得输入输出数据
        InOutPutData.InputData m_inputData = InOutPutData.getInstance().m_inputData;
        InOutPutData.OutputData m_outputData = InOutPutData.getInstance().m_outputData;

        return 0;
    }

    // 加载链接库
    static {
        // Runs at class initialisation, so the library is loaded before any native method can be
        // called.
        System.loadLibrary("IMStitchGSDKLibJNI");
    }
}
