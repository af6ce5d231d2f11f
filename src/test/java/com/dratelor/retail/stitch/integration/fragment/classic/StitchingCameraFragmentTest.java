/*
 * Robolectric tests of the classic Camera1 screen's checks around taking photos: the SKU size
 * model asking about small goods, the shutter following overlap with the previous photo, minimum
 * and maximum photo counts, and throttled shake and tilt hints. Frames are synthetic upright views
 * built with ClassicScreen.portrait, and sensor readings reach the screen's listeners through the
 * SensorManager shadow.
 */
package com.dratelor.retail.stitch.integration.fragment.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.utils.CameraConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;

import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class StitchingCameraFragmentTest {
    ClassicScreen screen;

    @After
    public void tearDown() {
        screen.close();
    }

    /** Goods (dark) on a light shelf, from x0,y0 to x1,y1 of the upright view. */
    static byte[] goods(int x0, int y0, int x1, int y1) {
        // Luma 40 inside the half-open rectangle [x0, x1) x [y0, y1) and 200 elsewhere; small
        // below is an 80x80 block, large a 400x480 one.
        return ClassicScreen.portrait((x, y) -> x >= x0 && x < x1 && y >= y0 && y < y1 ? 40 : 200);
    }

    boolean takeEnabled() {
        // Idles the main looper first so pending UI posts have set the shutter's state.
        ClassicScreen.idle();
        return screen.view(R.id.camera_take).isEnabled();
    }

    @Test
    public void qualityCheckAcceptsGoodPhotosAndAsksAboutSmallGoods() throws Exception {
        Device.present();
        CameraConfig config = new CameraConfig();
        config.setStitch(false);
        config.setUseSkuSizeModel(true);
        screen = ClassicScreen.start(config);
        byte[] small = goods(200, 280, 280, 360);
        byte[] large = goods(40, 80, 440, 560);
        // The model loads while frames flow, so the large-goods frame is fed until loading ends.
        screen.feedUntil(screen.camera(large), () -> screen.fragment.isLoadModelEnd);
        assertTrue(screen.fragment.isInitModelSuccess);

        // Small goods open the "Products too small" dialog before any photo is reported; the
        // negative button keeps the photo and reports it.
        screen.take(small, () -> screen.dialog() != null);
        assertEquals("Products too small", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText());
        assertTrue(screen.taken.isEmpty());
        screen.press(R.id.negativeFrame);
        assertEquals(1, screen.taken.size());

        screen.take(small, () -> screen.dialog() != null);
        // The positive button discards the new photo: it goes to the delete callback without ever
        // being reported, so taken stays at one and the first photo's path is not among the
        // deleted.
        screen.press(R.id.positiveFrame);
        screen.feedUntil(screen.camera(small), () -> screen.deleted.size() == 1);
        assertEquals(1, screen.taken.size());
        assertFalse(screen.deleted.get(0).contains(screen.taken.get(0)));

        screen.take(large, () -> screen.taken.size() == 2);
        assertNull(screen.dialog());
    }

    @Test
    public void shutterFollowsOverlapAndFailedTakesShowHints() throws Exception {
        Device.present();
        screen = ClassicScreen.start(new CameraConfig());
        byte[] first = ClassicScreen.shelfFrame(1, 0);
        screen.take(first, () -> screen.taken.size() == 1);
        screen.feedUntil(screen.camera(first), this::takeEnabled);

        View overlap = screen.view(R.id.show_overlapping_image);
        // Offset 320 leaves 160 of 480 columns shared with the first photo: the shutter disables
        // and the overlap image shows; offset 200 shares 280 columns and re-enables it.
        screen.feedUntil(screen.camera(ClassicScreen.shelfFrame(1, 320)), () -> !takeEnabled());
        assertEquals(View.VISIBLE, overlap.getVisibility());
        screen.feedUntil(screen.camera(ClassicScreen.shelfFrame(1, 200)), this::takeEnabled);
        byte[] elsewhere = ClassicScreen.shelfFrame(2, 0);
        // A different seed shares no content, so the shutter disables and the overlap image is
        // hidden.
        screen.feedUntil(screen.camera(elsewhere), () -> !takeEnabled());
        assertEquals(View.GONE, overlap.getVisibility());

        // Taking anyway reports no photo and leaves a mismatch hint.
        screen.take(elsewhere, () -> screen.hint().startsWith("The photo did not match"));
        assertEquals(1, screen.taken.size());
        // A 1000-byte buffer, far shorter than the 460800 bytes of a 640x480 NV21 frame, is fed
        // until the too-little-overlap hint shows.
        byte[] cut = new byte[1000];
        screen.feedUntil(screen.camera(cut), () -> screen.hint().equals("Too little overlap with the previous photo"));
        assertFalse(takeEnabled());
    }

    @Test
    public void countLimitsStopTakeAndFinish() throws Exception {
        Device.present();
        CameraConfig config = new CameraConfig();
        config.setStitch(false);
        config.setStitchingMinCount(2);
        config.setStitchingMaxCount(2);
        screen = ClassicScreen.start(config);
        byte[] frame = goods(0, 0, 240, 640);
        screen.take(frame, () -> screen.taken.size() == 1);
        // Without stitching the photo is still turned upright: goods on the left, shelf on the right.
        Bitmap photo = BitmapFactory.decodeFile(screen.taken.get(0));
        assertEquals((40 - 16) * 1.164, Color.red(photo.getPixel(100, 320)), 12);
        assertEquals((200 - 16) * 1.164, Color.red(photo.getPixel(400, 320)), 12);
        screen.tap(R.id.camera_finish);
        assertEquals("Take at least 2 photos", screen.dialog());
        // The "Take at least 2 photos" dialog has no visible negative button, so press returns
        // false; the positive one closes it and mJNIFrameUnit stays 0.
        assertFalse(screen.press(R.id.negativeFrame));
        assertTrue(screen.press(R.id.positiveFrame));
        assertEquals(0, screen.fragment.mJNIFrameUnit);

        screen.take(frame, () -> screen.taken.size() == 2);
        // With the maximum of 2 reached, the shutter opens a dialog instead of taking a third
        // photo.
        screen.tap(R.id.camera_take);
        assertEquals("At most 2 photos can be taken.\nPlease finish.", screen.dialog());
        assertEquals(0, screen.fragment.mJNIFrameUnit);
        screen.press(R.id.positiveFrame);

        screen.tap(R.id.camera_finish);
        screen.feedUntil(screen.camera(frame), () -> screen.activity.isFinishing());
        assertEquals(2, screen.taken.size());
    }

    @Test
    public void shakeAndTiltHintsAreThrottled() throws Exception {
        SensorManager sensors = (SensorManager) Device.present().getSystemService(Context.SENSOR_SERVICE);
        screen = ClassicScreen.start(new CameraConfig());
        float g = 9.81f;
        // Rotation of 0.5 rad/s about x counts as shaking: the hint shows and the shutter stays
        // disabled until a still reading.
        send(sensors, Sensor.TYPE_GYROSCOPE, 0.5f, 0, 0);
        assertEquals("Hold the phone steady", screen.hint());
        assertFalse(takeEnabled());
        send(sensors, Sensor.TYPE_GYROSCOPE, 0, 0, 0);
        assertTrue(takeEnabled());
        send(sensors, Sensor.TYPE_MAGNETIC_FIELD, 0, -30, -20);
        // Gravity at 30 degrees in the screen plane (sin 30 = 0.5, cos 30 = 0.866) shows the left
        // guide turned 330 degrees and disables the shutter, while the hint still reads the shake
        // text that came moments before.
        send(sensors, Sensor.TYPE_GRAVITY, g / 2, g * 0.866f, 0);
        assertEquals(View.VISIBLE, screen.view(R.id.camera_guid_left).getVisibility());
        assertTrue(screen.view(R.id.camera_guid_left).getWidth() > 0);
        assertEquals(330, screen.view(R.id.camera_anim_guid).getRotation(), 0.1);
        assertFalse(takeEnabled());
        assertEquals("Hold the phone steady", screen.hint());

        // 1600 ms of wall clock passes the hint throttle, so the forward tilt below replaces the
        // shake hint.
        Thread.sleep(1600);
        send(sensors, Sensor.TYPE_GRAVITY, 0, g * 0.866f, g / 2);
        assertEquals(View.VISIBLE, screen.view(R.id.camera_anim_guid_above).getVisibility());
        assertEquals("Hold the phone upright and level", screen.hint());
        // Upright gravity hides the guide layout and re-enables the shutter.
        send(sensors, Sensor.TYPE_GRAVITY, 0, g, 0);
        assertEquals(View.GONE, screen.view(R.id.camera_anim_guid_layout).getVisibility());
        assertTrue(takeEnabled());
    }

    static void send(SensorManager sensors, int type, float... values) {
        // Builds an event for the default sensor of that type, delivers it to each registered
        // listener and idles so the UI reflects it.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(type)).setValues(values).build());
        ClassicScreen.idle();
    }
}
