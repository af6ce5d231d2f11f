/*
 * Exposes a singleton entry point to a stitching camera screen. It also offers static helpers that
 * draw a text watermark band onto a saved image, and that format a JSON watermark description into
 * that text. The camera is launched in four steps: init stores the application context,
 * setStitchingCameraCallback registers the receiver, startCameraStitching normalizes the config,
 * probes 4K and video-stitching support, and starts StitchingCameraActivity with the results as
 * extras. The callback* and log* methods then forward events to the registered
 * StitchingCameraCallback, and each does nothing on that callback when none is set.
 */
package com.dratelor.retail.stitch;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;

import com.dratelor.retail.stitch.integration.StitchingCameraActivity;
import com.dratelor.retail.stitch.utils.CameraConfig;
import com.dratelor.retail.stitch.utils.CameraUtils;
import com.dratelor.retail.stitch.utils.JSONUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 对外暴露的接口，通过本类可以拍摄图片<br>
 *
 * @see StitchingCameraCallback
 */
public class DratelorCamera {
    private static String TAG = "DratelorCamera";
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static DratelorCamera mDratelorCamera;
    /**
     * Gates logDebugCallback; while false, debug messages are dropped entirely, both from the
     * callback and from Logcat.
     */
    private static boolean isDebug;

    /**
     * Holds the application context set by init; it stays null until init is called.
     */
    private Context mContext;
    /**
     * Target of every callback* method and of the logging methods; null means events are skipped.
     */
    private StitchingCameraCallback mStitchingCameraCallback = null;

    private DratelorCamera() {

    }

    /**
     * 给图片添加水印文字
     *
     * @param imagePath 图片路径
     * @param watermark 水印文字
     * @return 成功返回加了水印的图片路径，失败则返回null
     */
    public static String addWatermark(String imagePath, String watermark) {
        // Both arguments must be non-empty and the path must name an existing regular file;
        // otherwise the method logs and returns null. The source image is left untouched and the
        // result is written to a new file beside it.
        if (!TextUtils.isEmpty(imagePath) && !TextUtils.isEmpty(watermark)) {
            File file = new File(imagePath);
            if (file.exists() && file.isFile()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imagePath);
                // The decoded bitmap is copied as a mutable ARGB_8888 bitmap because a Canvas can
                // only draw into a mutable bitmap.
                Bitmap cpybitmap = myBitmap.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(cpybitmap);

                TextPaint textPaint = new TextPaint();
                textPaint.setColor(Color.WHITE);
                // The text size is in pixels, so the text looks relatively larger on small images
                // than on large ones.
                textPaint.setTextSize(55);
                textPaint.setFakeBoldText(true);

                // The wrap width is two thirds of the image width, already rounded down by the
                // integer division, so ceil changes nothing: a 1000 px wide image gives 666.
                int width = (int) Math.ceil(cpybitmap.getWidth() * 2 / 3);
                // The layout wraps the watermark into lines at that width, with a 1.3 line-spacing
                // multiplier; its height then sizes the background band below.
                StaticLayout textLayout = new StaticLayout(watermark, textPaint, width,
                        Layout.Alignment.ALIGN_NORMAL, 1.3f, 0.0f, false);
                Log.i(TAG, String.format("======= StaticLayout width : %s, height : %s",
                        textLayout.getWidth(), textLayout.getHeight()));

                Paint rectPaint = new Paint();
                rectPaint.setColor(Color.BLACK);
                // An alpha of 30 out of 255 makes the black band mostly transparent.
                rectPaint.setAlpha(30);

                // The band runs from (20,10) to (width-40, text height+100); the text is drawn
                // offset by 50,50 inside it.
                canvas.drawRoundRect(20, 10,
                        cpybitmap.getWidth() - 40, textLayout.getHeight() + 100, 15, 15, rectPaint);
                // save and restore scope the translate to this one draw, so the 50,50 offset does
                // not shift later drawing on the canvas.
                canvas.save();
                canvas.translate(50, 50);
                textLayout.draw(canvas);
                canvas.restore();

                // The new path is built by splitting on every dot and suffixing the piece before
                // the last one, so the path needs at least one dot: "/x/photo.jpg" becomes
                // "/x/photo_watermark.jpg".
                List<String> ret = new ArrayList<>(Arrays.asList(imagePath.split("\\.")));
                ret.set(ret.size() - 2, String.format("%s_watermark", ret.get(ret.size() - 2)));

                String filePath = String.join(".", ret);
                CameraUtils.saveBitmapToSDCard(cpybitmap, filePath);

                return filePath;
            }

            Log.i(TAG, String.format("image file %s not exists", imagePath));
            return null;
        }

        Log.i(TAG, String.format("invalid params, imagePath = %s, watermark = %s", imagePath, watermark));
        return null;
    }

    /**
     * Picks a 16:9 size, tested as (width / 16) * 9 == height with integer division. With
     * support4K it keeps only heights of at least 2160 and takes the one closest to 2160, that is
     * the smallest. Without it, it keeps heights below 2160 and takes the largest. Returns null
     * when nothing qualifies.
     */
    private Size getBestResolution(Size[] sizes, boolean support4K) {
        Size match = null;
        int minDiff = Integer.MAX_VALUE;
        for (Size size : sizes) {
            int height = size.getHeight();
            int width = size.getWidth();

            width = width / 16;
            int ratio = width * 9;

            // The test passes for 3840x2160, because 3840/16 = 240 and 240*9 = 2160, and for
            // 1920x1080, because 120*9 = 1080. It fails for 1920x1088.
            if (ratio == height) {
                if (support4K && height >= 2160 || !support4K && height < 2160) {
                    // The distance to 2160 ranks candidates: 3840x2160 scores 0 and 1920x1080
                    // scores 1080.
                    int diff = Math.abs(height - 2160);
                    if (diff < minDiff) {
                        minDiff = diff;
                        match = size;
                    }
                }

            }

        }
        return match;
    }

    /**
     * get DratelorCamera instance
     *
     * @return DratelorCamera instance
     */
    static public DratelorCamera getInstance() {
        // The instance is created on the first call and returned unchanged afterwards.
        if (mDratelorCamera == null) mDratelorCamera = new DratelorCamera();

        return mDratelorCamera;
    }

    /**
     * Renders sizes as "width:W,height:H," repeated, with a trailing comma. Two sizes give
     * "width:1920,height:1080,width:1280,height:720,". A null or empty array gives "", and below
     * API 21 nothing is appended.
     */
    public static String readSize(Size[] sizes) {
        if (sizes == null || sizes.length == 0) return "";
        StringBuffer strBuff = new StringBuffer();

        for (int i = 0; i < sizes.length; i++) {
            if (Build.VERSION.SDK_INT >= 21) {
                strBuff.append("width:");
                strBuff.append(sizes[i].getWidth());
                strBuff.append(",");
                strBuff.append("height:");
                strBuff.append(sizes[i].getHeight());
                strBuff.append(",");
            }
        }
        return strBuff.toString();
    }

    /**
     * Parses the JSON string into a CameraConfig with Gson, then normalizes it through the
     * CameraConfig overload.
     */
    private String validate(String cameraConfig) {
        Gson gson = new Gson();
        CameraConfig config = gson.fromJson(cameraConfig, CameraConfig.class);

        return validate(config);
    }

    /**
     * formatter json watermark to String
     *
     * @param jsonData watermark
     */
    private static String watermarkFormatter(JSONObject jsonData) {
        // Expects a "separator" object with "item" and "items" strings, plus a "data" array of
        // objects. Each key of those objects maps to an object holding "label" and "value".
        StringBuilder builder = new StringBuilder();

        try {
            JSONObject separator = (JSONObject) jsonData.get("separator");
            List<JSONObject> jsonObjects = new ArrayList<>();
            JSONArray data = jsonData.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                jsonObjects.add(data.getJSONObject(i));
            }

            // Only the first six data objects are used; the rest are dropped.
            if (jsonObjects.size() > 6) {
                jsonObjects = jsonObjects.subList(0, 6);
            }
            String item = (String) separator.get("item");
            String items = (String) separator.get("items");

            // An empty or absent item separator becomes ":". The items separator is appended after
            // every entry, including the last.
            item = TextUtils.isEmpty(item) ? ":" : item;

            for (JSONObject jsonObject : jsonObjects) {
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    JSONObject entry = (JSONObject) jsonObject.get(keys.next());
                    String label = (String) entry.get("label");
                    String value = (String) entry.get("value");

                    // Entries with an empty value are skipped, even if they have a label.
                    if (TextUtils.isEmpty(value)) {
                        continue;
                    }

                    // The label "Store" with value "12" and the default separator gives
                    // "Store:12". With an empty label, only "12" is written.
                    value = TextUtils.isEmpty(label) ? value : String.format("%s%s%s", label, item, value);
                    builder.append(value).append(items);
                }
            }

            return builder.toString();
        } catch (Exception e) {
            Log.i(TAG, String.format("Failed to parse watermark(JSONObject): %s", jsonData.toString()));
        }

        // A watermark that could not be parsed whole gives null, so no partial text is drawn.
        return null;
    }

    /**
     * 回调删除照片
     *
     * @param imagePath 图片路径
     */
    public void callbackDeleteCallback(String imagePath) {
        // The list is built only when a callback exists, so no JSON is produced for nobody.
        if (mStitchingCameraCallback == null)
            return;

        List<String> imagePaths = new ArrayList<>();
        imagePaths.add(imagePath);
        // A single path goes out in the same form as several, as a JSON array with one element.
        this.callbackDeleteCallback(imagePaths);
    }

    /**
     * 相机初始化失败
     *
     * @param message 错误信息
     */
    public void callbackInitFail(String message) {
        if (mStitchingCameraCallback != null)
            mStitchingCameraCallback.initFailCallback(message);
    }

    /**
     * 回调拍摄信息
     *
     * @param picPath       图片路径
     * @param stitchingInfo 拍摄信息
     */
    public void callbackStitchingInfo(String picPath, JSONObject stitchingInfo) {
        if (mStitchingCameraCallback != null)
            mStitchingCameraCallback.endTakePhotoCallback(picPath, stitchingInfo);
    }

    /**
     * 拍照成功
     */
    public void callbackTakePicture(String picPath, int isStitching, String stitchingUUID, String picPathPrefix) {
        if (mStitchingCameraCallback != null)
            mStitchingCameraCallback.takeSinglePhotoCallback(picPath, isStitching, stitchingUUID, picPathPrefix);
    }

    /**
     * @return true if device support 4K, or false
     */
    public boolean checkIfDeviceSupport4KResol(Context context) throws CameraAccessException {
        // Needs API 27 or higher. Each gate below returns false as soon as it fails, so the later
        // camera queries run only on devices that pass the cheaper checks.
        if (Build.VERSION.SDK_INT <= 26) {
            return false;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);

        // The memory figures are reported through logInfoCallback before the threshold is applied,
        // so they appear even when the check fails.
        this.logInfoCallback("SupportPreViewSize", "{'totalMem': " + mi.totalMem + ", " + mi.lowMemory + "}");

        // totalMem is in bytes and is converted to GiB. A 3 GiB device gives 3221225472 / 1024^3 =
        // 3.0, above 2.7, and passes; a 2 GiB device fails.
        if ((mi.totalMem / 1024.0 / 1024.0 / 1024.0) <= 2.7) {
            return false;
        }

        // Build.MODEL values in this list always get false, whatever their hardware reports.
        List<String> deviceFilter = new ArrayList<>();
        deviceFilter.add("PDBM00");
        deviceFilter.add("PBBM00");
        deviceFilter.add("LM-Q730");
        deviceFilter.add("LM-Q720");
        deviceFilter.add("SM-T807V");

        // device not support 4K
        if (deviceFilter.contains(Build.MODEL.trim()))
            return false;

        // The presence of this marker file on external storage turns 4K off.
        File file = new File("/sdcard/dratelor/2k");
        if (file.exists())
            return false;

        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Only camera id "0" is examined.
        String cameraId = Integer.toString(0);
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
        // getPreviewSize ranks the YUV_420_888 output sizes; the chosen size and both size lists
        // are then logged.
        Size resol = getPreviewSize(sizes);
        this.logInfoCallback("SupportPreViewSize", "{'Height': " + resol.getHeight() + "'Width':" + resol.getWidth() + ",'Sizes':" + readSize(sizes) + ", 'jpegSiz':" + readSize(map.getOutputSizes(ImageFormat.JPEG)) + "}");
        // The chosen size must reach 1920x1080 in either orientation: its longer side must be at
        // least 1920 and its shorter side at least 1080.
        if (Math.max(resol.getHeight(), resol.getWidth()) < 1920 || Math.min(resol.getHeight(), resol.getWidth()) < 1080)
            return false;

        int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (capabilities == null) {
            return false;
        }
        // binarySearch needs a sorted array; the result is true only if MANUAL_POST_PROCESSING is
        // listed.
        Arrays.sort(capabilities);
        int res = Arrays.binarySearch(capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING);

        // binarySearch returns a non-negative index only when the capability is present.
        return res >= 0;
    }

    /**
     * @return true if can open tag camera, or false
     */
    public boolean checkIfDeviceSupportVideoStitching(Activity activity) {
        // The result is true only when at least one of these holds: a game rotation vector sensor
        // or an accelerometer exists on API above 23, camera permission is granted, and camera 0
        // offers a 4:3 preview size. The 4:3 size may come from the legacy Camera API, or from
        // camera2 on API 27 and higher.
        boolean isSupportVideoStitching = false;

        int api = Build.VERSION.SDK_INT;
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> allSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);

        // Any single matching sensor is enough, and the loop stops at the first one.
        if (api > 23) {
            for (Sensor s : allSensors) {
                if (s.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR
                        || s.getType() == Sensor.TYPE_ACCELEROMETER) {
                    isSupportVideoStitching = true;
                    break;
                }
            }
        }

        this.logInfoCallback("isDeviceSupportVideoStitching", "{'SDK_INT': " + api + ", 'isSupport':" + isSupportVideoStitching + "}");
        if (!isSupportVideoStitching)
            return false;

        try {
            // Without the CAMERA permission the method returns false rather than requesting the
            // permission.
            if (api < 23 || activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            // The legacy camera is opened only to read its parameters, and it is released before
            // the camera2 fallback runs.
            Camera camera = Camera.open(0);

            Camera.Parameters parameters = camera.getParameters();
            Camera.Size previewSize4B3 = CameraUtils.getPreviewSize4B3(parameters.getSupportedPreviewSizes());
            camera.release();

            // A null 4:3 result from the legacy API gets a second chance through camera2's
            // YUV_420_888 sizes, but only on API 27 and higher.
            if (previewSize4B3 == null) {
                if (api <= 26) {
                    return false;
                }

                CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
                String cameraId = Integer.toString(0);
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
                if (!CameraUtils.havePreviewSize4B3(sizes)) {
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public Context getContext() {
        return this.mContext;
    }

    /**
     * Tries a 4K-class 16:9 size first, then a smaller 16:9 size, and finally falls back to the
     * first entry. The array must therefore be non-null and non-empty.
     */
    public Size getPreviewSize(final Size[] sizes) {
        // 获取最合适的分辨率

        Size match = getBestResolution(sizes, true);
        if (match == null) {
            match = getBestResolution(sizes, false);
        }
        if (match == null) match = sizes[0];

        return match;
    }

    public void init(Context applicationContext) {
        // The application context is stored, not the context passed in, so the long-lived
        // singleton never holds on to an Activity.
        this.mContext = applicationContext.getApplicationContext();
    }

    /**
     * 打印调试信息
     *
     * @param tag       tag
     * @param debugInfo info message
     */
    public void logDebugCallback(String tag, String debugInfo) {
        if (!isDebug)
            return;

        if (this.mStitchingCameraCallback != null) {
            this.mStitchingCameraCallback.logCallback(tag, debugInfo);
        }
        // When debugging is on, the message goes both to the callback, if set, and to Logcat at
        // verbose level.
        Log.v(tag, debugInfo);
    }

    /**
     * 打印信息
     *
     * @param tag       tag
     * @param debugInfo info
     */
    public void logInfoCallback(String tag, String debugInfo) {
        if (this.mStitchingCameraCallback != null) {
            this.mStitchingCameraCallback.logCallback(tag, debugInfo);
        }
        Log.v(tag, debugInfo);
    }

    /**
     * 设置实现了StitchingCameraCallback的类的实例
     *
     * @param stitchingCameraCallback 实现了StitchingCameraCallback的回调类
     * @see StitchingCameraCallback
     */
    public void setStitchingCameraCallback(StitchingCameraCallback stitchingCameraCallback) {
        this.mStitchingCameraCallback = stitchingCameraCallback;
        // The init message is logged right after assignment, so the new callback receives it as
        // its first logCallback.
        this.logInfoCallback("init", "SDK_Version=3.1.0");
    }

    /**
     * 启动化蝶相机<br>
     *
     * @param activity     activity
     * @param cameraConfig 设置拍摄相关配置的JSON字符串
     * @param requestCode  拍照请求码
     * @see com.dratelor.retail.stitch.utils.CameraConfig
     */
    public void startCameraStitching(Activity activity, String cameraConfig, int requestCode) throws Exception {
        Log.i(TAG, String.format("cameraConfig before ===> %s", cameraConfig));
        // validate(String) parses the JSON and normalizes the mode, stitch and mask fields; the
        // result is the re-serialized config.
        String finallyConfig = this.validate(cameraConfig);

        Log.i(TAG, String.format("cameraConfig after ===> %s", finallyConfig));
        if (TextUtils.isEmpty(finallyConfig))
            throw new Exception("CameraConfig is invalid");

        boolean isSupport4K = false;
        // The 4K probe runs only on Lollipop and higher, and a CameraAccessException leaves
        // isSupport4K false instead of aborting the launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                isSupport4K = this.checkIfDeviceSupport4KResol(activity.getApplicationContext());
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(activity, StitchingCameraActivity.class);
        // The normalized JSON and both capability flags travel as extras named "data",
        // "isDeviceSupportVideoStitching" and "isDeviceSupport4KResolution".
        intent.putExtra("data", finallyConfig);
        intent.putExtra("isDeviceSupportVideoStitching", this.checkIfDeviceSupportVideoStitching(activity));
        intent.putExtra("isDeviceSupport4KResolution", isSupport4K);

        // The result returns to the caller's onActivityResult under requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 启动化蝶相机<br>
     *
     * @param activity     activity
     * @param cameraConfig 设置拍摄相关配置
     * @param requestCode  拍照请求码
     * @see com.dratelor.retail.stitch.utils.CameraConfig
     */
    public void startCameraStitching(Activity activity, CameraConfig cameraConfig, int requestCode) throws Exception {
        Log.i(TAG, String.format("cameraConfig before ===> %s", new Gson().toJson(cameraConfig)));
        // validate writes the normalized fields back through the setters of the caller's
        // CameraConfig object, so that object is changed too.
        String finallyConfig = this.validate(cameraConfig);

        Log.i(TAG, String.format("cameraConfig after ===> %s", finallyConfig));
        if (TextUtils.isEmpty(finallyConfig))
            throw new Exception("CameraConfig is invalid");

        boolean isSupport4K = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                isSupport4K = this.checkIfDeviceSupport4KResol(activity.getApplicationContext());
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(activity, StitchingCameraActivity.class);
        intent.putExtra("data", finallyConfig);
        intent.putExtra("isDeviceSupportVideoStitching", this.checkIfDeviceSupportVideoStitching(activity));
        intent.putExtra("isDeviceSupport4KResolution", isSupport4K);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 添加自定义水印
     *
     * @param imagePath 原图路径
     * @param jsonData  要添加的水印
     * @return 加了水印的图片路径
     */
    public static String addWatermark(String imagePath, JSONObject jsonData) {
        // A watermark that cannot be formatted comes back as null, which the String overload then
        // logs as invalid params and answers with null.
        if (!TextUtils.isEmpty(imagePath) && jsonData != null) {
            String watermark = watermarkFormatter(jsonData);
            return DratelorCamera.addWatermark(imagePath, watermark);
        }

        Log.i(TAG, String.format("invalid params, imagePath = %s, watermark = %s", imagePath, jsonData));
        return null;
    }

    /**
     * check camera config, adjusting the stitch flag and mask style to the selected mode
     */
    private String validate(CameraConfig config) {
        // Order matters: the second step can clear stitch in mode 2, which keeps the third step
        // from setting mask 2. For example, mode 2, stitch on, mask 1 gives stitch off, mask 1.
        // Mode 3, stitch on, mask 0 gives mask 2.
        int stitchingMode = config.getUserSelectedStitchingMode();
        // isStitch is a Boolean that is unboxed in the expressions below.
        Boolean isStitch = config.isStitch();
        int maskStyle = config.getMaskStyle();

        // A mask of 0 becomes 1 when stitching is off; for example, mode 1, stitch off, mask 0
        // gives mask 1.
        maskStyle = maskStyle == 0 && !isStitch ? 1 : maskStyle;
        // In mode 2, a mask of 1 or 3 turns stitching off. A mask of 1 here may come from the
        // previous line.
        isStitch = stitchingMode == 2 && (maskStyle == 3 || maskStyle == 1) ? false : isStitch;

        // Stitching in mode 2 or 3 forces mask 2; all other cases keep the mask computed so far.
        maskStyle = stitchingMode == 2 && isStitch || stitchingMode == 3 && isStitch ? 2 : maskStyle;

        config.setUserSelectedStitchingMode(stitchingMode);
        config.setStitch(isStitch);
        config.setMaskStyle(maskStyle);

        // The returned JSON is built from the adjusted config.
        return new Gson().toJson(config);
    }

    /**
     * 回调删除照片
     *
     * @param imagePaths 图片路径
     */
    public void callbackDeleteCallback(List<String> imagePaths) {
        // The paths are sent as one JSON array string, serialized by the Gson instance that
        // JSONUtils provides.
        if (mStitchingCameraCallback != null)
            mStitchingCameraCallback.delPhotoCallback(JSONUtils.getGson().toJson(imagePaths));
    }

    /**
     * Gives the same "width:W,height:H," text as the Size[] overload, for legacy Camera.Size
     * lists. It returns "" for a null or empty list and appends nothing below API 21.
     */
    public static String readSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.size() == 0) return "";
        StringBuffer strBuff = new StringBuffer();

        for (int i = 0; i < sizes.size(); i++) {
            if (Build.VERSION.SDK_INT >= 21) {
                strBuff.append("width:");
                strBuff.append(sizes.get(i).width);
                strBuff.append(",");
                strBuff.append("height:");
                strBuff.append(sizes.get(i).height);
                strBuff.append(",");
            }
        }
        return strBuff.toString();
    }
}
