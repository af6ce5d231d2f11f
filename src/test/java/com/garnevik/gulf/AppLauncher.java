/*
 * Runs the app end to end under Robolectric and prints what happens instead of asserting. It
 * starts MainActivity, sends a capture request on the Flutter channel as the Dart side would, and
 * prints the reply, the stored FCM token and the settings JSON. It then builds the requested
 * camera screen from the intent MainActivity started and walks its view tree. Optional system
 * properties only matter when "mode" is set.
 */
package com.garnevik.gulf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratelor.retail.stitch.integration.StitchingCameraActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stitch.bridge.FcmTokenStore;
import testing.Device;

/**
 * Starts the app in its host: mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 * [-Dmode=2 -Dmin=2 -Dmax=4 -Dselectable=true]. Plays the Dart side's capture request, brings up the camera
 * screen the app asked for and prints the stored FCM token and what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() {
        Device.present();
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted to the main looper during startup before the channel is used.
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Object> args = null;
        // Without "mode" the arguments stay null and MainActivity falls back to its own defaults.
        if (System.getProperty("mode") != null) {
            args = new HashMap<>();
            // Integer.getInteger reads the system property; min and max default to 2 and 3 when
            // not given.
            args.put("userSelectedStitchingMode", Integer.getInteger("mode"));
            args.put("isAllowSelectStitchingMode", Boolean.parseBoolean(System.getProperty("selectable", "true")));
            args.put("stitchingMinCount", Integer.getInteger("min", 2));
            args.put("stitchingMaxCount", Integer.getInteger("max", 3));
        }
        // Method name "dratelorChannel" on channel "cloboticschannel" is the capture request; its
        // reply may only arrive later, once capture ends or fails.
        app.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send("cloboticschannel", new MethodCall("dratelorChannel", args), new MethodChannel.Result() {
                    public void success(Object result) {
                        System.out.println("Dart receives: " + result);
                    }

                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        System.out.println("Dart receives error " + errorCode + ": " + errorMessage + " " + errorDetails);
                    }

                    public void notImplemented() {
                        System.out.println("Dart receives: not implemented");
                    }
                });
        System.out.println("FCM token: " + new FcmTokenStore(app).getToken());
        // Expects the capture request to have started an activity for result; the camera screen is
        // rebuilt from that same intent.
        Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
        System.out.println("Camera request: " + request.getStringExtra("data"));
        Activity screen = Robolectric.buildActivity(StitchingCameraActivity.class, request).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(screen.getWindow().getDecorView());
    }

    /**
     * Depth-first walk that skips a view and its whole subtree when it is not shown; a clickable
     * view is printed by its resource entry name, and only if it has an id.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view.isClickable() && view.getId() != View.NO_ID) {
            System.out.println("button: " + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
