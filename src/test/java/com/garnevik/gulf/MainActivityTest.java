package com.garnevik.gulf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startSavesTheFcmTokenAndCreatesTheChannel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        String token = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getString("flutter.fcmToken", "");
        assertFalse(token.isEmpty());
        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("coke_notification_channel");
        assertNotNull(channel);
        assertEquals("android.resource://" + activity.getPackageName() + "/raw/sound", channel.getSound().toString());
    }
}
