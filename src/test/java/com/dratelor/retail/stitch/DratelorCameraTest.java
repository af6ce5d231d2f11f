/*
 * Exercises the DratelorCamera singleton under Robolectric. It covers starting the stitching
 * screen for a result with a config given as an object or as JSON, and the normalisation applied
 * before the config is sent as Gson JSON in the "data" extra. It also covers the 4K and
 * video-stitching capability probes and both addWatermark overloads. Device fixtures from the
 * testing package set the simulated hardware before each probe, and the fourK helper swaps the
 * characteristics of camera "0" to vary one condition at a time. Because the singleton is shared,
 * each test sets the device state it relies on.
 */
package com.dratelor.retail.stitch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import com.dratelor.retail.stitch.integration.StitchingCameraActivity;
import com.dratelor.retail.stitch.utils.CameraConfig;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import testing.Device;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DratelorCameraTest {
    /**
     * A mid grey makes both a darkening band and white text visible as a change in one channel.
     */
    private static final int GRAY = 0xFF808080;

    private final DratelorCamera camera = DratelorCamera.getInstance();

    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Uses the JSON overload and parses the "data" extra of the started intent back into a
     * CameraConfig. Tests therefore see the values after validation, not the ones they passed in.
     */
    private CameraConfig start(Activity activity, String json) throws Exception {
        camera.startCameraStitching(activity, json, 1);
        return new Gson().fromJson(shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("data"),
                CameraConfig.class);
    }

    /**
     * Writes a uniform 600 x 400 grey JPEG at quality 95 to the application cache and returns its
     * path. Each call overwrites the same file.
     */
    private static String photo() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(GRAY);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shelf.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getPath();
    }

    @Test
    public void startsTheCameraScreenForTheResultWithTheValidatedConfigAndTheProbes() throws Exception {
        // present4K is set before the activity is built, and the assertions below expect both
        // probe flags to come out true in the intent extras.
        Device.present4K();
        Activity activity = activity();
        CameraConfig config = new CameraConfig();
        config.setUserSelectedStitchingMode(3);
        camera.startCameraStitching(activity, config, 7);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(StitchingCameraActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getBooleanExtra("isDeviceSupport4KResolution", false));
        assertTrue(started.intent.getBooleanExtra("isDeviceSupportVideoStitching", false));
        CameraConfig sent = new Gson().fromJson(started.intent.getStringExtra("data"), CameraConfig.class);
        // Mode 3 with the default mask style is sent with style 2, and the caller's group id is
        // passed through unchanged.
        assertEquals(2, sent.getMaskStyle());
        assertEquals(config.getGroupId(), sent.getGroupId());

        // An empty JSON string throws, and the assertNull shows that no activity was queued for
        // it.
        assertThrows(Exception.class, () -> camera.startCameraStitching(activity, "", 8));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void validationSetsTheStitchFlagAndMaskStyleForTheMode() throws Exception {
        Device.present();
        Activity activity = activity();
        // {mode, stitch, mask} in, {stitch, mask} out
        int[][] cases = {{2, 0, 0, 0, 1}, {2, 1, 3, 0, 3}, {2, 1, 0, 1, 2}, {3, 1, 5, 1, 2}, {1, 1, 0, 1, 0}};
        // Each row reads as follows. Mode 2 with stitch off and mask 0 leaves stitch off and sets
        // mask 1. Mode 2 with stitch on and mask 3 turns stitch off and keeps 3. Mode 2 with
        // stitch on and mask 0 keeps stitch on with mask 2. Mode 3 replaces mask 5 with 2. Mode 1
        // keeps stitch on and mask 0.
        for (int[] c : cases) {
            // %b writes the JSON literal true or false.
            CameraConfig sent = start(activity, String.format("{\"userSelectedStitchingMode\":%d,\"isStitch\":%b,"
                    + "\"maskStyle\":%d}", c[0], c[1] == 1, c[2]));
            String name = Arrays.toString(c);
            assertEquals(name, c[0], sent.getUserSelectedStitchingMode());
            assertEquals(name, c[3] == 1, sent.isStitch());
            assertEquals(name, c[4], sent.getMaskStyle());
        }
    }

    @Test
    public void configLimitsReadZeroCountAsUnlimitedAndNonPositiveAnglesAs45() throws Exception {
        Device.present();
        // A count of 0 becomes Integer.MAX_VALUE. Roll 0 and pitch -5 both become 45. The positive
        // azimuth of 10 is kept.
        CameraConfig sent = start(activity(), "{\"stitchingMaxCount\":0,\"allowRoll\":0,\"allowPitch\":-5,\"allowAzimuth\":10}");
        assertEquals(Integer.MAX_VALUE, sent.getStitchingMaxCount());
        assertEquals(45, sent.getAllowRoll(), 0);
        assertEquals(45, sent.getAllowPitch(), 0);
        assertEquals(10, sent.getAllowAzimuth(), 0);
        // An empty object yields mode 2 and roll 15, and each start gets its own group id, so the
        // two configs differ.
        CameraConfig defaults = start(activity(), "{}");
        assertEquals(2, defaults.getUserSelectedStitchingMode());
        assertEquals(15, defaults.getAllowRoll(), 0);
        assertFalse(defaults.getGroupId().equals(sent.getGroupId()));
    }

    /**
     * Registers only YUV_420_888 output sizes and the given capability array for camera "0". It
     * then runs the probe on top of whatever memory and model the Device fixture left in place.
     */
    private boolean fourK(Application app, int[] capabilities, Size... sizes) throws Exception {
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            map.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf(characteristics).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, capabilities);
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Removing first replaces any camera "0" registered earlier, so the helper can be called
        // several times in one test.
        shadowOf(manager).removeCamera("0");
        shadowOf(manager).addCamera("0", characteristics);
        return camera.checkIfDeviceSupport4KResol(app);
    }

    @Test
    public void fourKProbeNeedsMemoryAnAllowedModelAFullHdPreviewAndBackwardCompatibility() throws Exception {
        Application app = Device.present();
        // The plain device fails the probe and the 4K device passes. The model LM-Q730 is then
        // rejected even on the 4K device.
        assertFalse(camera.checkIfDeviceSupport4KResol(app));
        Device.present4K();
        assertTrue(camera.checkIfDeviceSupport4KResol(app));
        ShadowBuild.setModel("LM-Q730");
        assertFalse(camera.checkIfDeviceSupport4KResol(app));
        ShadowBuild.setModel("Phone");
        // the preview size is the 16:9 one, not the largest
        assertFalse(fourK(app, new int[]{0, 2}, new Size(1280, 720), new Size(4032, 3024)));
        // A single 3840 x 2160 size with capabilities {0, 1} is rejected. 1280 x 720 plus 1920 x
        // 1080 with {3, 2, 0} is accepted.
        assertFalse(fourK(app, new int[]{0, 1}, new Size(3840, 2160)));
        assertTrue(fourK(app, new int[]{3, 2, 0}, new Size(1280, 720), new Size(1920, 1080)));
    }

    @Test
    public void videoProbeNeedsAGameRotationOrAccelerometerSensorAndTheCameraPermission() {
        Activity activity = activity();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // A rotation-vector sensor alone does not pass. An accelerometer still fails until the
        // camera permission is granted, and only then does the probe return true.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        assertFalse(camera.checkIfDeviceSupportVideoStitching(activity));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        assertFalse(camera.checkIfDeviceSupportVideoStitching(activity));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(camera.checkIfDeviceSupportVideoStitching(activity));
    }

    @Test
    public void watermarkWritesACopyWithADarkBandAndWhiteText() throws Exception {
        String path = photo();
        // The marked copy goes next to the source with "_watermark" before the extension, and the
        // source file is left in place.
        String marked = DratelorCamera.addWatermark(path, "Store 42");

        assertEquals(path.replace("shelf.jpg", "shelf_watermark.jpg"), marked);
        Bitmap original = BitmapFactory.decodeFile(path);
        Bitmap copy = BitmapFactory.decodeFile(marked);
        // The corner pixel shifts by more than 8 levels, which is the dark band. The pixel at
        // (500, 300) stays within 4 levels, so the band does not reach it. Some pixel on row 80
        // between x 50 and 299 goes above 200, which is the white text.
        assertTrue(Math.abs(level(original.getPixel(30, 30)) - level(copy.getPixel(30, 30))) > 8);
        assertEquals(level(original.getPixel(500, 300)), level(copy.getPixel(500, 300)), 4);
        int brightest = 0;
        for (int x = 50; x < 300; x++) {
            brightest = Math.max(brightest, level(copy.getPixel(x, 80)));
        }
        assertTrue(brightest > 200);

        // The result is null for an empty path, for empty text, and for a file that cannot be
        // read.
        assertNull(DratelorCamera.addWatermark("", "Store 42"));
        assertNull(DratelorCamera.addWatermark(path, ""));
        assertNull(DratelorCamera.addWatermark(path + ".missing.jpg", "Store 42"));
    }

    /**
     * Takes the low byte, the blue channel. On grey pixels it stands for the brightness.
     */
    private static int level(int pixel) {
        return pixel & 0xff;
    }

    /**
     * Builds one array element shaped as {key: {label, value}}.
     */
    private static JSONObject entry(String key, String label, String value) throws Exception {
        return new JSONObject().put(key, new JSONObject().put("label", label).put("value", value));
    }

    @Test
    public void jsonWatermarkWritesUpToSixEntriesAsLabelItemValueItems() throws Exception {
        String path = photo();
        JSONArray data = new JSONArray();
        data.put(entry("store", "Store", "42"));
        data.put(entry("note", "Note", ""));
        data.put(entry("aisle", "", "A7"));
        data.put(entry("shelf", "Shelf", "3"));
        data.put(entry("user", "User", "kim"));
        data.put(entry("day", "Day", "Mon"));
        data.put(entry("time", "Time", "9:30"));
        // The first six entries are considered, so "time" is left out. "note" has an empty value
        // and is dropped. "aisle" has an empty label and shows its value alone. The other entries
        // appear as Label:value, each followed by " | ". The byte-for-byte match shows the JSON
        // overload renders the same string as the text overload.
        JSONObject json = new JSONObject().put("separator", new JSONObject().put("item", "").put("items", " | "))
                .put("data", data);

        byte[] fromJson = Files.readAllBytes(new File(DratelorCamera.addWatermark(path, json)).toPath());
        byte[] fromText = Files.readAllBytes(new File(
                DratelorCamera.addWatermark(path, "Store:42 | A7 | Shelf:3 | User:kim | Day:Mon | ")).toPath());
        assertArrayEquals(fromText, fromJson);
    }
}
