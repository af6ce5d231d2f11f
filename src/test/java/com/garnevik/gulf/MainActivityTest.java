/*
 * Tests MainActivity's bridge to Dart over the "cloboticschannel" method channel. Each test starts
 * a fresh activity, sends a method call through the engine's binary messenger, and records the
 * reply in an Answer. Capture requests start StitchingCameraActivity for result with a JSON
 * CameraConfig. The reply stays pending until the DratelorCamera singleton reports either the
 * photos and stitching info or a failure. The tests drive those camera callbacks directly and then
 * read the answer, so the reply must be delivered synchronously.
 */
package com.garnevik.gulf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.integration.StitchingCameraActivity;
import com.dratelor.retail.stitch.utils.CameraConfig;
import com.google.gson.Gson;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() {
        // Must run before the activity is built; the looper is idled afterwards so startup work
        // such as saving the token has happened.
        Device.present();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startSavesTheFcmTokenAndCreatesTheChannel() {
        // The token is stored where Flutter's shared_preferences plugin reads it: file
        // FlutterSharedPreferences, key prefixed with "flutter.".
        String token = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getString("flutter.fcmToken", "");
        assertFalse(token.isEmpty());
        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("coke_notification_channel");
        assertNotNull(channel);
        assertEquals("android.resource://" + activity.getPackageName() + "/raw/sound", channel.getSound().toString());
    }

    @Test
    public void captureRequestStartsTheCameraWithTheDartSettings() {
        Map<String, Object> args = new HashMap<>();
        args.put("userSelectedStitchingMode", 2);
        args.put("isAllowSelectStitchingMode", false);
        // A Long is passed on purpose: the min count must be accepted whether Dart sends an int or
        // a long.
        args.put("stitchingMinCount", 4L);
        args.put("stitchingMaxCount", 6);
        // A null answer means no reply yet; the call stays pending while the camera is open.
        assertNull(send("dratelorChannel", args).text);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(StitchingCameraActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getBooleanExtra("isDeviceSupportVideoStitching", false));
        assertFalse(started.intent.getBooleanExtra("isDeviceSupport4KResolution", true));
        // Formatted by config(): mode, whether selection is allowed, then min..max.
        assertEquals("2 false 4..6", config(started.intent));

        // With null arguments the defaults are mode 3, selection allowed and 2 to 3 photos.
        send("dratelorChannel", null);
        assertEquals("3 true 2..3", config(shadowOf(activity).getNextStartedActivityForResult().intent));
    }

    @Test
    public void otherMethodsAndFailedStartsAnswerErrors() {
        assertEquals("notImplemented", send("other", null).text);

        // Enough memory for the 4K probe to go on to camera2, which has no camera "0".
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4 GiB.
        memory.totalMem = 4L << 30;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // The failed start is answered at once and no screen is opened.
        assertEquals("error UNAVAILABLE", send("dratelorChannel", null).text);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // A camera that fails to start after the screen opened answers the pending call too.
        memory.totalMem = 1L << 30;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        Answer answer = send("dratelorChannel", null);
        DratelorCamera.getInstance().callbackInitFail("No supported preview size");
        assertEquals("error UNAVAILABLE", answer.text);
    }

    @Test
    public void captureEndSendsOnePayloadToDart() throws Exception {
        // The reply stays null until the stitching info arrives; the three photos alone do not
        // answer.
        Answer answer = send("dratelorChannel", null);
        DratelorCamera camera = DratelorCamera.getInstance();
        // The first photo has no pair, so its empty pair string is not parsed.
        camera.callbackTakePicture("/p/1.jpg", 1, "a", "");
        camera.callbackTakePicture("/p/2.jpg", 2, "b", "{\"image1Index\":0,\"image2Index\":1}");
        camera.callbackTakePicture("/p/3.jpg", 3, "c", "{\"image1Index\":1,\"image2Index\":2}");
        assertNull(answer.text);
        // The pair list comes from the photos' pair strings in photo order, not from this object's
        // empty "pair".
        camera.callbackStitchingInfo("/p/g_0.jpg", new JSONObject("{\"bestPov\":0,\"pair\":[]}"));
        JSONObject payload = new JSONObject(answer.text);
        JSONArray images = payload.getJSONArray("imagesMetaData");
        assertEquals(3, images.length());
        assertEquals("/p/3.jpg", images.getJSONObject(2).getJSONArray("imagePath").getString(0));
        JSONObject info = payload.getJSONObject("stitchingInfo");
        assertEquals(0, info.getInt("bestPov"));
        assertEquals("[{\"image1Index\":0,\"image2Index\":1},{\"image1Index\":1,\"image2Index\":2}]",
                info.getJSONArray("pair").toString());

        answer = send("dratelorChannel", null);
        // With stitchingInfoVersion 1, the payload's stitchingInfo is the parsed "info" string
        // rather than a built object.
        camera.callbackTakePicture("/p/v.jpg", 1, "d", "{\"stitchingInfoVersion\":1}");
        camera.callbackStitchingInfo("/p/preview.jpg",
                new JSONObject().put("stitchingInfoVersion", 1).put("info", "{\"frames\":7}"));
        payload = new JSONObject(answer.text);
        assertEquals(1, payload.getJSONArray("imagesMetaData").length());
        assertEquals("{\"frames\":7}", payload.getJSONObject("stitchingInfo").toString());
    }

    @Test
    public void cancelledCaptureShowsTheRetryToast() {
        send("dratelorChannel", null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("Survey request canceled,Please try again.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The call is sent through the engine as if from Dart; the returned Answer fills in whenever
     * MainActivity replies.
     */
    private Answer send(String method, Map<String, Object> args) {
        Answer answer = new Answer();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send("cloboticschannel", new MethodCall(method, args), answer);
        return answer;
    }

    /**
     * Reads back the Gson config that MainActivity put in the "data" extra, so one string
     * assertion covers all four settings.
     */
    private static String config(Intent intent) {
        CameraConfig c = new Gson().fromJson(intent.getStringExtra("data"), CameraConfig.class);
        return c.getUserSelectedStitchingMode() + " " + c.isAllowSelectStitchingMode() + " "
                + c.getStitchingMinCount() + ".." + c.getStitchingMaxCount();
    }

    /**
     * Keeps only the last reply: a success payload as a String, "error " plus the code, or
     * "notImplemented"; text stays null while no reply has come.
     */
    private static final class Answer implements MethodChannel.Result {
        String text;

        public void success(Object result) {
            text = (String) result;
        }

        public void error(String errorCode, String errorMessage, Object errorDetails) {
            text = "error " + errorCode;
        }

        public void notImplemented() {
            text = "notImplemented";
        }
    }
}
