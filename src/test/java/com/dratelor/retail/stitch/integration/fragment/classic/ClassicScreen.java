package com.dratelor.retail.stitch.integration.fragment.classic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dratelor.retail.stitch.CameraSensorListener;
import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.StitchingCameraCallback;
import com.dratelor.retail.stitch.integration.StitchingCameraActivity;
import com.dratelor.retail.stitch.utils.CameraConfig;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;

/**
 * The app's, the camera's and the user's part for the classic tests: starts the camera screen through DratelorCamera
 * as an app does, records the SDK callbacks, plays camera frames and taps the screen and its dialogs.
 */
public class ClassicScreen extends StitchingCameraCallback {
    public final List<String> taken = new CopyOnWriteArrayList<>();
    public final List<String> deleted = new CopyOnWriteArrayList<>();
    public final List<String> ended = new CopyOnWriteArrayList<>();
    public volatile JSONObject info;
    public ActivityController<StitchingCameraActivity> controller;
    public StitchingCameraActivity activity;
    public StitchingCameraFragment fragment;
    private boolean live;

    public static ClassicScreen start(CameraConfig config) throws Exception {
        // as in a new process: no sensor listener left registered by an earlier test's screen
        CameraSensorListener.getInstance().destroy();
        ClassicScreen screen = new ClassicScreen();
        DratelorCamera.getInstance().setStitchingCameraCallback(screen);
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        DratelorCamera.getInstance().startCameraStitching(app, config, 1);
        Intent intent = shadowOf(app).getNextStartedActivityForResult().intent;
        screen.controller = Robolectric.buildActivity(StitchingCameraActivity.class, intent).setup();
        screen.activity = screen.controller.get();
        idle();
        screen.fragment = (StitchingCameraFragment) screen.activity.getSupportFragmentManager().findFragmentById(R.id.main);
        return screen;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** NV21 640x480 from the back camera (sensor at 90 degrees) showing luma(x, y) of the upright 480x640 view. */
    public static byte[] portrait(IntBinaryOperator luma) {
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < 640 * 480; i++) {
            nv21[i] = (byte) luma.applyAsInt(479 - i / 640, i % 640);
        }
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        return nv21;
    }

    /** Column x of a shelf wider than the view, in 8 px blocks of random brightness. */
    public static int shelf(long seed, int x) {
        return 30 + new Random(seed * 7919 + x / 8).nextInt(190);
    }

    /** The shelf seen from offset: view column x shows shelf column offset + x. */
    public static byte[] shelfFrame(long seed, int offset) {
        return portrait((x, y) -> shelf(seed, offset + x));
    }

    public static int width(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap == null ? -1 : bitmap.getWidth();
    }

    /** Camera1 frames: a fresh copy of nv21 for each preview callback, as the camera sends them. */
    public Runnable camera(byte[] nv21) {
        return () -> shadowOf((Camera) ReflectionHelpers.getField(fragment, "mCamera")).invokePreviewCallback(nv21.clone());
    }

    public <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    public void tap(int id) {
        idle();
        view(id).performClick();
    }

    public String hint() {
        idle();
        return ((TextView) view(R.id.camera_photo_error)).getText().toString();
    }

    /** The message of the dialog on screen, or null. */
    public String dialog() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.message)).getText().toString() : null;
    }

    /** Taps a button (R.id.positiveFrame or R.id.negativeFrame) of the dialog on screen, if it is shown. */
    public boolean press(int button) {
        View view = ShadowDialog.getLatestDialog().findViewById(button);
        return view.getVisibility() == View.VISIBLE && view.performClick();
    }

    /** Takes a photo of the frame, as the user does, and waits until it is reported or until done holds. */
    public void take(byte[] nv21, BooleanSupplier done) throws InterruptedException {
        take(camera(nv21), done);
    }

    public void take(Runnable frame, BooleanSupplier done) throws InterruptedException {
        if (!live) {
            // the camera runs before the user can tap: the stitching thread first handles the init frame
            feedUntil(frame, () -> !view(R.id.camera_rollback).isEnabled());
            live = true;
        }
        tap(R.id.camera_take);
        feedUntil(frame, done);
    }

    @Override
    public void takeSinglePhotoCallback(String imgPath, int isStitching, String stitchingUUID, String picPathPrefix) {
        taken.add(imgPath);
    }

    @Override
    public void delPhotoCallback(String imgPaths) {
        deleted.add(imgPaths);
    }

    @Override
    public void endTakePhotoCallback(String photoPath, JSONObject stitchingInfo) {
        info = stitchingInfo;
        ended.add(photoPath);
    }

    /** Feeds frames until done holds (the stitching thread takes a frame whenever it is free). */
    public void feedUntil(Runnable frame, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            frame.run();
            Thread.sleep(3);
            idle();
        }
    }

    public void close() {
        controller.pause().stop().destroy();
        DratelorCamera.getInstance().setStitchingCameraCallback(null);
    }
}
