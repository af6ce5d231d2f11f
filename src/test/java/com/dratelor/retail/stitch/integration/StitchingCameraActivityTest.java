/*
 * Starts StitchingCameraActivity from the intent that DratelorCamera builds. It checks permission
 * requests, which capture fragment each mode and the 4K probe select, the first-use and menu guide
 * popups, the task countdown, mode switching behind a confirmation dialog, and back-key handling.
 * Helpers take the newest dialog or popup, check it, and press its buttons. idle advances the main
 * looper by one second after each step so posted work settles before assertions. Device fixtures
 * have to be set before start, because the chosen fragment depends on them.
 */
package com.dratelor.retail.stitch.integration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.integration.fragment.classic.ClassicScreen;
import com.dratelor.retail.stitch.integration.fragment.classic.StitchingCamera1Fragment;
import com.dratelor.retail.stitch.integration.fragment.classic.StitchingCamera2Fragment;
import com.dratelor.retail.stitch.integration.view.OperationInstructionPopupWindow;
import com.dratelor.retail.stitch.utils.CameraConfig;
import com.dratelor.retail.stitch.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class StitchingCameraActivityTest {

    /**
     * Allowing mode selection lets the toolbar checkboxes and the mode popup switch modes in these
     * tests.
     */
    private static CameraConfig config(int mode) {
        CameraConfig config = new CameraConfig();
        config.setUserSelectedStitchingMode(mode);
        config.setAllowSelectStitchingMode(true);
        return config;
    }

    /** Starts the screen with the intent the SDK entry hands to the system. */
    private static StitchingCameraActivity start(CameraConfig config) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DratelorCamera.getInstance().startCameraStitching(host, config, 1);
        StitchingCameraActivity activity = Robolectric.buildActivity(StitchingCameraActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Fails unless the newest dialog is showing with the expected message, then presses the given
     * button and lets the result settle.
     */
    private static void answer(Activity activity, int message, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(button).performClick();
        idle();
    }

    /**
     * The cast is unchecked. A caller that expects the wrong popup type fails with a
     * ClassCastException at the point of use.
     */
    private static <T extends PopupWindow> T popup(Activity activity) {
        @SuppressWarnings("unchecked")
        T window = (T) shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return window;
    }

    private static void back(StitchingCameraActivity activity) {
        // In every use here the activity does not report the back key as consumed.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
    }

    @Test
    public void missingPermissionsAreRequestedAndADenialExitsWith99() throws Exception {
        // No Device fixture is applied, so permissions are missing. They are requested with code
        // 1. Denying one of the two shows the not_permission dialog, and confirming it ends the
        // screen with result 99.
        StitchingCameraActivity activity = start(config(2));

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES},
                request.requestedPermissions);
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        answer(activity, R.string.not_permission, R.id.positiveFrame);

        assertEquals(99, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theModeAndThe4KFlagPickTheFragment() throws Exception {
        Device.present();
        // Mode 1 selects the video StitchingCamera1Fragment and mode 2 the classic one. With the
        // 4K fixture, mode 3 gets the video StitchingCamera2Fragment and mode 2 the classic
        // StitchingCamera2Fragment.
        StitchingCameraActivity video = start(config(1));
        assertEquals(com.dratelor.retail.stitch.integration.fragment.video.StitchingCamera1Fragment.class,
                video.fragment.getClass());
        assertEquals(1, video.fragment.mode);
        assertTrue(((CheckBox) video.findViewById(R.id.vedio_take)).isChecked());
        StitchingCameraActivity classic = start(config(2));
        assertEquals(StitchingCamera1Fragment.class, classic.fragment.getClass());
        assertTrue(((CheckBox) classic.findViewById(R.id.classic_take)).isChecked());

        Device.present4K();
        StitchingCameraActivity freedom4K = start(config(3));
        assertEquals(com.dratelor.retail.stitch.integration.fragment.video.StitchingCamera2Fragment.class,
                freedom4K.fragment.getClass());
        assertEquals(3, freedom4K.fragment.mode);
        assertEquals(StitchingCamera2Fragment.class, start(config(2)).fragment.getClass());
    }

    @Test
    public void firstUseShowsTheGuideAndBackLeavesWhenNothingWasTaken() throws Exception {
        Device.present();
        CameraConfig config = config(3);
        config.setFirstUse(true);
        StitchingCameraActivity activity = start(config);

        // First use opens a three-page guide at once and clears the first-use flag in the
        // activity's config.
        OperationInstructionPopupWindow guide = popup(activity);
        assertEquals(3, ((ViewPager) guide.getContentView().findViewById(R.id.viewPaper)).getAdapter().getCount());
        assertFalse(activity.mCameraConfig.isFirstUse());

        // With no photo taken, back finishes the screen without asking.
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void taskCountdownShowsMinutesAndSecondsThenEndsWith99() throws Exception {
        Device.present();
        StitchingCameraActivity activity = start(config(2));
        View countdown = activity.findViewById(R.id.task_countdown);

        // Zero while no countdown is showing only hides the view and shows no dialog. 125 seconds
        // shows as "02:05", that is 2 * 60 + 5. Zero after a visible countdown opens the end
        // dialog, which the back key does not close.
        activity.showHideCountDownTime(0);
        assertEquals(View.GONE, countdown.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        activity.showHideCountDownTime(125);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals("02:05", ((TextView) activity.findViewById(R.id.task_countdown_time)).getText().toString());

        activity.showHideCountDownTime(0);
        assertEquals(View.GONE, countdown.getVisibility());
        Dialog end = ShadowDialog.getLatestDialog();
        end.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(end.isShowing());
        answer(activity, R.string.task_countdown_end, R.id.positiveFrame);
        assertEquals(99, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void modeChangesFromTheToolbarAndThePopupAfterConfirming() throws Exception {
        Device.present();
        StitchingCameraActivity activity = start(config(2));
        Object classic = activity.fragment;
        CheckBox videoBox = activity.findViewById(R.id.vedio_take);

        // The checkbox stays unchecked until the change is confirmed. After the positive button,
        // the video fragment in mode 1 is shown and the box is checked.
        videoBox.performClick();
        assertFalse(videoBox.isChecked());
        answer(activity, R.string.change_take_way, R.id.positiveFrame);
        assertEquals(com.dratelor.retail.stitch.integration.fragment.video.StitchingCamera1Fragment.class,
                activity.fragment.getClass());
        assertEquals(1, activity.fragment.mode);
        assertTrue(videoBox.isChecked());

        // The mode popup offers the classic mode as its first entry. Switching back reuses the
        // original classic fragment instance rather than building a new one.
        activity.findViewById(R.id.change_mode).performClick();
        TextView other = popup(activity).getContentView().findViewById(R.id.mode1);
        assertEquals(activity.getString(R.string.classic_take), other.getText().toString());
        other.performClick();
        answer(activity, R.string.change_take_way, R.id.positiveFrame);
        assertSame(classic, activity.fragment);
        assertEquals(2, activity.mode);
        assertTrue(((CheckBox) activity.findViewById(R.id.classic_take)).isChecked());
    }

    @Test
    public void menuOpensTheModeGuideAndTheTaskGuide() throws Exception {
        Device.present();
        // Constants.isFirstOpen is static and survives across tests, so it is reset here before
        // the guide is opened.
        Constants.isFirstOpen = false;
        CameraConfig config = config(2);
        config.setTaskGuidePath("task_guide.png");
        StitchingCameraActivity activity = start(config);

        TextView modeItem = openMenu(activity).findViewById(R.id.classic_take);
        assertEquals(activity.getString(R.string.op_instruction_classic), modeItem.getText().toString());
        modeItem.performClick();
        idle();
        OperationInstructionPopupWindow guide = popup(activity);
        ViewPager pages = guide.getContentView().findViewById(R.id.viewPaper);
        View confirm = guide.getContentView().findViewById(R.id.comfire);
        // The mode guide has three pages with an indicator. Confirm stays disabled until the last
        // page, index 2, is reached. Confirming sets isFirstOpen and closes the guide.
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(View.VISIBLE, guide.getContentView().findViewById(R.id.indicator).getVisibility());
        assertFalse(confirm.isEnabled());
        pages.setCurrentItem(2);
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        idle();
        assertTrue(Constants.isFirstOpen);
        assertFalse(guide.isShowing());

        // The task item shows because a task guide path was configured. It reuses the same popup
        // and pager, showing one page, no indicator and an enabled confirm.
        View taskItem = openMenu(activity).findViewById(R.id.task_take);
        assertEquals(View.VISIBLE, taskItem.getVisibility());
        taskItem.performClick();
        idle();
        assertEquals(1, pages.getAdapter().getCount());
        assertEquals(View.GONE, guide.getContentView().findViewById(R.id.indicator).getVisibility());
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        idle();

        // Reopening the mode guide rewinds it to page 0. Confirm is already enabled because
        // isFirstOpen is now true.
        openMenu(activity).findViewById(R.id.classic_take).performClick();
        idle();
        assertEquals(0, pages.getCurrentItem());
        assertTrue(confirm.isEnabled());
    }

    private static View openMenu(Activity activity) {
        activity.findViewById(R.id.menu).performClick();
        idle();
        return popup(activity).getContentView();
    }

    @Test
    public void backClosesTheEnlargedPanoramaThenAsksOnceAPhotoWasTaken() throws Exception {
        Device.present();
        // The frame has 640 * 480 * 3 / 2 bytes, one 640 x 480 luma plane plus half as much
        // chroma. take waits until one photo is recorded.
        ClassicScreen screen = ClassicScreen.start(config(2));
        StitchingCameraActivity activity = screen.activity;
        screen.take(new byte[640 * 480 * 3 / 2], () -> screen.taken.size() == 1);
        assertEquals(1, activity.fragment.takeCount);

        View big = activity.findViewById(R.id.show_big_panorama);
        // Tapping the preview enlarges the panorama and hides the toolbar. The first back only
        // closes the panorama, without a new dialog. With a photo taken, the second back asks with
        // back_page before finishing.
        activity.findViewById(R.id.camera_stitch_preview).performClick();
        idle();
        assertEquals(View.VISIBLE, big.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        Dialog before = ShadowDialog.getLatestDialog();
        back(activity);
        assertEquals(View.GONE, big.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertSame(before, ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());

        back(activity);
        assertNotEquals(before, ShadowDialog.getLatestDialog());
        answer(activity, R.string.back_page, R.id.positiveFrame);
        assertTrue(activity.isFinishing());
    }
}
