/*
 * Robolectric tests of the stitching screen in mode 3, where a capture thread tracks camera frames
 * and stitches photos as the phone moves. start() installs a callback that records photo paths,
 * counts and the final info, launches the screen through DratelorCamera as an app does and finds
 * the capture thread. feed() hands that thread one frame and, through its JMX wait count, waits
 * until the frame is handled before the test asserts. Frames are cut from one random scene so that
 * shifted cuts overlap, and the tests cover tracking, rollback, a new row and finish, the Camera2
 * YUV path, stitcher start codes, map drawing and shutter gating.
 */
package com.dratelor.retail.stitch.integration.fragment.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.Image;
import android.os.Looper;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dratelor.cvml.ImageStitcher;
import com.dratelor.retail.stitch.CameraSensorListener;
import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.StitchingCameraCallback;
import com.dratelor.retail.stitch.integration.StitchingCameraActivity;
import com.dratelor.retail.stitch.integration.utils.ErrorMessage;
import com.dratelor.retail.stitch.utils.CameraConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class StitchingCameraFragmentTest {
    /**
     * Filled by the SDK callbacks and read by the test; copy-on-write lists let a read run while a
     * callback adds.
     */
    final List<String> taken = new CopyOnWriteArrayList<>();
    /**
     * The count argument of each photo callback, in order; the main test shows it is the number of
     * photos held after the take, so a rollback makes it repeat.
     */
    final List<Integer> counts = new CopyOnWriteArrayList<>();
    final List<String> deleted = new CopyOnWriteArrayList<>();
    String prefix, endPath;
    JSONObject endInfo;
    ActivityController<StitchingCameraActivity> controller;
    StitchingCameraActivity activity;
    StitchingCameraFragment fragment;
    /**
     * The capture thread feed() synchronises with; start() picks it.
     */
    Thread worker;
    /**
     * Random scene built by the first frame() call, twice the frame's width and height, so later
     * cuts overlap earlier ones where their ranges meet.
     */
    byte[] scene;
    int sceneWidth;

    void start(int minCount) throws Exception {
        // A fresh process has no sensor listener singleton left over from another screen.
        CameraSensorListener.getInstance().destroy();
        DratelorCamera.getInstance().setStitchingCameraCallback(new StitchingCameraCallback() {
            @Override
            public void takeSinglePhotoCallback(String path, int count, String uuid, String picPathPrefix) {
                taken.add(path);
                counts.add(count);
                prefix = picPathPrefix;
            }

            @Override
            public void delPhotoCallback(String paths) {
                deleted.add(paths);
            }

            @Override
            public void endTakePhotoCallback(String path, JSONObject info) {
                endPath = path;
                endInfo = info;
            }
        });
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CameraConfig config = new CameraConfig();
        // Stitching mode 3 with the given minimum; start(2) below makes finishing with one photo
        // refused.
        config.setUserSelectedStitchingMode(3);
        config.setStitchingMinCount(minCount);
        DratelorCamera.getInstance().startCameraStitching(host, config, 1);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(StitchingCameraActivity.class, intent).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (StitchingCameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main);
        // Scans each live thread's stack for a StitchingCameraThread frame; of several, the
        // highest id is the newest since Java thread ids grow, so an older capture thread is
        // passed over.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals(StitchingCameraThread.class.getName())
                        && (worker == null || t.getId() > worker.getId())) {
                    worker = t;
                }
            }
        }
    }

    // The camera screen is a singleton's listener and owns a capture thread: close it as the system would.
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    // An NV21 frame of w x h cut at (x, y) from a random scene twice as large (flat chroma).
    byte[] frame(int x, int y, int w, int h) {
        // Example: a first call frame(0, 0) at 640x480 makes a 1280x960 scene, and frame(240, 240)
        // then copies rows 240-719, columns 240-879. Later cuts must fit inside the scene the
        // first call sized.
        if (scene == null) {
            sceneWidth = w * 2;
            scene = new byte[sceneWidth * h * 2];
            new Random(7).nextBytes(scene);
        }
        byte[] f = new byte[w * h * 3 / 2];
        // The whole frame starts at 128, so the chroma part after the luma rows stays neutral.
        Arrays.fill(f, (byte) 128);
        for (int r = 0; r < h; r++) {
            System.arraycopy(scene, (y + r) * sceneWidth + x, f, r * w, w);
        }
        return f;
    }

    byte[] frame(int x, int y) {
        return frame(x, y, 640, 480);
    }

    // Delivers a frame as the camera does and waits until the capture thread has handled it and waits again.
    void feed(Runnable deliver) throws Exception {
        ThreadMXBean mx = ManagementFactory.getThreadMXBean();
        // Waits up to 10 s (2000 x 5 ms) for the thread to be parked, then records how often it
        // has waited.
        for (int i = 0; i < 2000 && worker.getState() != Thread.State.WAITING; i++) {
            Thread.sleep(5);
        }
        long waits = mx.getThreadInfo(worker.getId()).getWaitedCount();
        deliver.run();
        // Up to 20 s until the wait count has grown and the thread is waiting again: it woke,
        // handled the frame and went back to wait. Neither loop fails on time-out; the assertions
        // after feed decide.
        for (int i = 0; i < 4000 && (mx.getThreadInfo(worker.getId()).getWaitedCount() == waits
                || worker.getState() != Thread.State.WAITING); i++) {
            Thread.sleep(5);
        }
        // Runs the UI updates the thread posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void feed(byte[] nv21) throws Exception {
        // Camera1 only: the cast fails on a Camera2 device profile.
        Camera camera = ((StitchingCamera1Fragment) fragment).mCamera;
        feed(() -> shadowOf(camera).invokePreviewCallback(nv21));
    }

    ShadowLegacyCanvas drawMap() {
        // A 720x960 recording canvas: guidPreview draws onto it and the shadow keeps its circles
        // and lines for the asserts.
        Canvas canvas = new Canvas();
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        shadow.setWidth(720);
        shadow.setHeight(960);
        fragment.guidPreview.draw(canvas);
        return shadow;
    }

    void slideToFinish() {
        // An UP event far past the slider's width (x 5000) completes the slide; 300 ms of clock
        // lets its follow-up posts run.
        fragment.mFinishView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5000, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    // Hints within 800 ms (wall clock) of one at the same or a higher level are dropped: start each step afresh.
    void sensor(int type, float... values) {
        fragment.lastHintTime = 0;
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(values).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Size jpegSize(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Decodes bounds only, allocating no pixels; on a failed decode BitmapFactory leaves -1 in
        // both sizes.
        BitmapFactory.decodeFile(path, bounds);
        return new Size(bounds.outWidth, bounds.outHeight);
    }

    String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void videoCaptureStitchesTrackedFramesAndFinishesWithPreview() throws Exception {
        Device.present();
        start(0);
        // An identity rotation quaternion (x, y, z, w = 0, 0, 0, 1) gives the screen an
        // orientation before capture.
        sensor(Sensor.TYPE_ROTATION_VECTOR, 0, 0, 0, 1);
        fragment.imgTake.performClick();
        assertTrue(fragment.mStitchingCameraThread.isStart());

        // The first frame after take only wakes the capture thread; the next one is tracked and stitched.
        feed(frame(0, 0));
        feed(frame(0, 0));
        assertEquals(1, taken.size());
        // The prefix handed to each photo callback is a JSON string carrying the info version.
        assertEquals("{\"stitchingInfoVersion\":1}", prefix);
        assertEquals(fragment.getString(R.string.continue_move), hint());
        assertEquals("Photos taken: 1", fragment.txtGuidHint.getText().toString());
        assertEquals(View.VISIBLE, fragment.txtLinefeed.getVisibility());
        // A second tap while capturing must not restart the session (the final info still holds photo 1).
        fragment.imgTake.performClick();
        feed(frame(120, 0));
        // Shifted 120 columns the frame is tracked but makes no new photo; 240 columns makes the
        // second one.
        assertEquals(1, taken.size());
        // Part of the way: the map draws the progress arc instead of the ring (the canvas records circles only).
        assertEquals(1, drawMap().getCirclePaintHistoryCount());
        feed(frame(240, 0));
        assertEquals(2, taken.size());
        byte[] elsewhere = new byte[640 * 480 * 3 / 2];
        // Seeded noise shares nothing with the scene, so tracking is lost.
        new Random(3).nextBytes(elsewhere);
        feed(elsewhere);
        // View lost: warning ring; the target lies right, the way the last stitch moved.
        fragment.lastHintTime = 0;
        ShadowLegacyCanvas map = drawMap();
        // Circle 1 carries the warning color; the first line's stop x exceeds its start x, so it
        // points right.
        assertEquals(0xFFE42C26, map.getDrawnCircle(1).paint.getColor());
        assertTrue(map.getDrawnLine(0).stopX > map.getDrawnLine(0).startX);
        assertEquals("Move the phone until the dot reaches the target", hint());

        // Low free memory (photos it holds): the rollback warns of the photos left.
        int memoryCount = ReflectionHelpers.getField(fragment, "romCount");
        ReflectionHelpers.setField(fragment, "romCount", 60);
        fragment.imgRollback.performClick();
        feed(frame(240, 0));
        int maxCount = ReflectionHelpers.getField(fragment, "maxCount");
        assertEquals((maxCount - 1) + " photos left", fragment.txtErrHintOrig.getText().toString());
        ReflectionHelpers.setField(fragment, "romCount", memoryCount);
        // The rollback removed photo 2: its path is the first entry of the JSON array passed to
        // the delete callback, and its file is gone.
        assertEquals(taken.get(1), new JSONArray(deleted.get(0)).getString(0));
        assertFalse(new File(taken.get(1)).exists());
        // Starts a new row; the lower cuts at y 240 give photos counted 2 and 3, the 2 repeating
        // because the rollback left one photo held.
        fragment.txtLinefeed.performClick();
        feed(frame(0, 240));
        feed(frame(240, 240));
        assertEquals(Arrays.asList(1, 2, 2, 3), counts);
        assertEquals("Photos taken: 3", fragment.txtGuidHint.getText().toString());
        // No free storage (photos it holds): the frame is not taken and the red bar says so.
        int storageCount = ReflectionHelpers.getField(fragment, "ramCount");
        // With ramCount at 0 the frame is refused; the value is restored right after.
        ReflectionHelpers.setField(fragment, "ramCount", 0);
        feed(frame(240, 240));
        assertEquals(View.VISIBLE, fragment.txtErrHintOrig.getVisibility());
        assertEquals("No room for more photos, please finish", fragment.txtErrHintOrig.getText().toString());
        ReflectionHelpers.setField(fragment, "ramCount", storageCount);

        slideToFinish();
        // The slide shows the finish button and hides the new-row button.
        assertEquals(View.VISIBLE, fragment.imgFinish.getVisibility());
        assertEquals(View.GONE, fragment.txtLinefeed.getVisibility());
        fragment.imgFinish.performClick();
        assertEquals(1, endInfo.getInt("stitchingInfoVersion"));
        // The callback info nests the stitch info as a JSON string under "info".
        JSONObject info = new JSONObject(endInfo.getString("info"));
        assertEquals(2, info.getInt("rows"));
        JSONArray images = info.getJSONArray("images");
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < images.length(); i++) {
            paths.add(images.getJSONObject(i).getString("path"));
            assertEquals(9, images.getJSONObject(i).getJSONArray("sensor").length());
        }
        // The rolled-back photo 2 is absent, and each image keeps 9 sensor values.
        assertEquals(Arrays.asList(taken.get(0), taken.get(2), taken.get(3)), paths);
        assertTrue(endPath.endsWith("/preview.jpg"));
        // The preview JPEG has the size the info reports.
        assertEquals(new Size(info.getInt("width"), info.getInt("height")), jpegSize(endPath));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(endPath, shadowOf(activity).getResultIntent().getStringExtra("stitchingPath"));
        assertTrue(activity.isFinishing());
        // Each preview comes from the panorama itself: none from Glide's disk cache, where the one
        // panorama bitmap would key every shot alike and bring back an earlier one.
        assertFalse(new File(activity.getCacheDir(), "image_manager_disk_cache").exists());
    }

    // Robolectric's ImageReader delivers images without planes, so the YUV_420_888 image the camera would
    // hand to onImageAvailable is built here (padded rows, interleaved chroma) and given to the capture thread.
    static Image yuv(byte[] nv21, int w, int h) {
        // Each row is padded by 32 bytes; Y rows are copied one by one to r * stride.
        int stride = w + 32;
        ByteBuffer y = ByteBuffer.allocate(stride * h);
        ByteBuffer uv = ByteBuffer.allocate(stride * h / 2);
        for (int r = 0; r < h; r++) {
            y.position(r * stride);
            y.put(nv21, r * w, w);
        }
        // NV21 chroma follows the luma as V,U pairs at half height; each pair goes to the same row
        // and column of the padded buffer with U first. Example at w 1440: i 1440 lies in chroma
        // row 1, so at = 1472.
        for (int i = 0; i < w * h / 2; i += 2) {
            int at = i / w * stride + i % w;
            uv.put(at, nv21[w * h + i + 1]);
            uv.put(at + 1, nv21[w * h + i]);
        }
        // U is the buffer from 0 and V a slice from 1, both with pixel stride 2 over the same
        // bytes, giving the interleaved chroma layout.
        ByteBuffer[] buffers = {y, uv, ((ByteBuffer) uv.duplicate().position(1)).slice()};
        Image.Plane[] planes = new Image.Plane[3];
        for (int i = 0; i < 3; i++) {
            ByteBuffer buffer = buffers[i];
            int pixelStride = i == 0 ? 1 : 2;
            planes[i] = new Image.Plane() {
                public int getRowStride() {
                    return stride;
                }

                public int getPixelStride() {
                    return pixelStride;
                }

                public ByteBuffer getBuffer() {
                    return buffer;
                }
            };
        }
        return new Image() {
            public int getFormat() {
                return 35;
            }

            public int getWidth() {
                return w;
            }

            public int getHeight() {
                return h;
            }

            public long getTimestamp() {
                return 0;
            }

            public int getTransform() {
                return 0;
            }

            public int getScalingMode() {
                return 0;
            }

            public Image.Plane[] getPlanes() {
                return planes;
            }

            // close does nothing, so one Image can be handed over more than once, as first is
            // below.
            public void close() {
            }
        };
    }

    @Test
    public void camera2CaptureOpensTheProxyAtFourThirdsAndStitchesYuvImages() throws Exception {
        Device.present4K();
        start(0);
        StitchingCamera2Fragment camera2 = (StitchingCamera2Fragment) fragment;
        // On the 4K profile the proxy picks a 1440x1080 (4:3) preview.
        assertEquals(new Size(1440, 1080), camera2.mCameraProxy.getPreviewSize());
        // The window hands the preview its surface once laid out, as on a device.
        camera2.mCameraView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 960);
        // The capture session appears later; waits up to 2 s (400 x 5 ms) for it.
        for (int i = 0; i < 400 && ReflectionHelpers.getField(camera2.mCameraProxy, "mSession") == null; i++) {
            Thread.sleep(5);
        }
        assertNotNull(ReflectionHelpers.getField(camera2.mCameraProxy, "mSession"));
        fragment.imgTake.performClick();
        assertTrue(fragment.mStitchingCameraThread.isStart());

        Image first = yuv(frame(0, 0, 1440, 1080), 1440, 1080);
        // Moved 529 columns right within the 2880-wide scene sized by this test's first cut.
        Image moved = yuv(frame(529, 0, 1440, 1080), 1440, 1080);
        // As with Camera1 frames, the first image only wakes the capture thread, the second is
        // stitched as photo 1 and the moved one gives photo 2.
        for (Image image : new Image[]{first, first, moved}) {
            // Hands the image straight to the capture thread, skipping the ImageReader.
            feed(() -> fragment.mStitchingCameraThread.updateImageData(image));
        }
        assertEquals(Arrays.asList(1, 2), counts);
        // The saved photo keeps the full 1440x1080 image size.
        assertEquals(new Size(1440, 1080), jpegSize(taken.get(1)));
    }

    // A stitcher whose session start answers with a given code.
    static class Answering extends ImageStitcher {
        final int code;
        /**
         * Set by free(), so tests can tell whether the session released its stitcher.
         */
        boolean freed;

        Answering(int code) {
            this.code = code;
        }

        @Override
        public int start(String output, boolean reverse) {
            return code;
        }

        @Override
        public void free() {
            freed = true;
        }
    }

    // Starts a capture session on the live screen with the given stitcher (hints afresh, as in sensor()).
    boolean begin(Answering stitcher) {
        fragment.lastHintTime = 0;
        // A new capture thread bound to the live fragment; it is not started as a thread here,
        // only asked to start a session.
        StitchingCameraThread thread = new StitchingCameraThread(fragment, 0, "g",
                activity.getCacheDir().getPath(), stitcher, true);
        thread.startCameraTakePhoto();
        return thread.isStart();
    }

    String hint() {
        // Removes each 图 character before comparing with string resources.
        return fragment.txtErrHint.getText().toString().replace("图", "");
    }

    @Test
    public void startCodesKeepTheSessionOrShowHintTipOrFatalDialog() throws Exception {
        Device.present();
        start(0);
        assertTrue(begin(new Answering(0)));
        // A warning without a freedom-mode text lets the session run.
        assertTrue(begin(new Answering(ErrorMessage.WARN_OUTSIDE_ROI_FOR_SHOOTING)));
        // A movement warning stops the session with the not_move hint.
        assertFalse(begin(new Answering(ErrorMessage.WARN_MOVING_TOO_FAST)));
        assertEquals(fragment.getString(R.string.not_move), hint());
        assertFalse(begin(new Answering(ErrorMessage.TASK_EXCEED_MAX_IMAGE_NUMBER)));
        assertEquals(fragment.getString(R.string.exceed_max_image_number), hint());
        Answering task = new Answering(ErrorMessage.TASK_FAILED_TO_STITCH);
        assertFalse(begin(task));
        assertEquals(fragment.getString(R.string.take_error_tip_more), hint());
        // A non-fatal failure leaves the stitcher unfreed, while the fatal code below frees it.
        assertFalse(task.freed);
        // A direction warning shows the direction tip instead of a text hint.
        assertFalse(begin(new Answering(ErrorMessage.WARN_DISTANCE_TOO_FAR)));
        assertEquals(View.VISIBLE, fragment.rlPhoneTip.getVisibility());
        assertEquals(fragment.getString(R.string.direction_after), fragment.txtTip.getText().toString());
        assertEquals(View.GONE, fragment.txtErrHint.getVisibility());
        assertEquals(null, ShadowDialog.getLatestDialog());

        Answering fatal = new Answering(ErrorMessage.FATAL_INVALID_DIRECTORY);
        assertFalse(begin(fatal));
        assertTrue(fatal.freed);
        assertEquals(fragment.getString(R.string.invalid_directory), dialogText());
        // The dialog's positive button finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveFrame).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapWithoutCallbackDrawsLostTrackingQuietly() throws Exception {
        Device.present();
        start(0);
        // As after onDestroy, when a tracker result posted earlier is still drawn.
        fragment.guidPreview.setSDKActionCallback(null);
        // Drawing must not throw; the test asserts nothing beyond reaching its end.
        fragment.guidPreview.setData(new float[]{0}, false);
        drawMap();
    }

    @Test
    public void tiltDisablesTheShutterOnlyBeforeCapture() throws Exception {
        Device.present();
        start(0);
        sensor(Sensor.TYPE_MAGNETIC_FIELD, 0, -30, -20);
        // Gravity (6.3, 7.5, 0) leans about 40 degrees sideways (atan 6.3/7.5) at a magnitude near
        // g: shutter off, perpendicular hint and vertical image shown.
        sensor(Sensor.TYPE_GRAVITY, 6.3f, 7.5f, 0);
        assertFalse(fragment.imgTake.isEnabled());
        assertEquals(fragment.getString(R.string.perpendicular), hint());
        assertEquals(View.VISIBLE, fragment.imgVerticalHint.getVisibility());
        sensor(Sensor.TYPE_GRAVITY, 0, 9.81f, 0);
        assertTrue(fragment.imgTake.isEnabled());
        // The same lean forward, in z, also disables the shutter.
        sensor(Sensor.TYPE_GRAVITY, 0, 7.5f, 6.3f);
        assertFalse(fragment.imgTake.isEnabled());
        sensor(Sensor.TYPE_GRAVITY, 0, 9.81f, 0);
        fragment.imgTake.performClick();
        // Once capture has begun the lean no longer disables the shutter.
        sensor(Sensor.TYPE_GRAVITY, 6.3f, 7.5f, 0);
        assertTrue(fragment.imgTake.isEnabled());
    }

    @Test
    public void finishBelowTheMinimumIsRefusedAndRollingBackTheOnlyPhotoEndsTheSession() throws Exception {
        Device.present();
        start(2);
        fragment.imgTake.performClick();
        feed(frame(0, 0));
        feed(frame(0, 0));
        assertEquals(1, taken.size());
        slideToFinish();
        // Finishing with one photo, below the minimum of 2, shows the formatted tip, keeps the
        // finish button hidden and leaves the session running.
        assertEquals(String.format(fragment.getString(R.string.stitching_min_count_tip), 2), dialogText());
        assertNotEquals(View.VISIBLE, fragment.imgFinish.getVisibility());
        assertTrue(fragment.mStitchingCameraThread.isStart());

        // Rolling back the only photo deletes it and ends the session, bringing the shutter back
        // and hiding the new-row button.
        fragment.imgRollback.performClick();
        assertEquals(taken.get(0), new JSONArray(deleted.get(0)).getString(0));
        assertFalse(fragment.mStitchingCameraThread.isStart());
        assertEquals(View.VISIBLE, fragment.imgTake.getVisibility());
        assertEquals(View.GONE, fragment.txtLinefeed.getVisibility());
    }
}
