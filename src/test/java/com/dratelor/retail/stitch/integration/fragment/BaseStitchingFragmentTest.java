/*
 * Checks the storage guard in BaseStitchingFragment. It covers how romCount follows from the
 * available memory, the thresholds spaceStatus returns 0, 1 or 2 for, and the warning dialog that
 * appears after a photo when storage is low. The tests set romCount and ramCount directly, so
 * every threshold is measured against those fields.
 */
package com.dratelor.retail.stitch.integration.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.provider.Settings;
import android.view.View;

import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.integration.fragment.classic.ClassicScreen;
import com.dratelor.retail.stitch.utils.CameraConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class BaseStitchingFragmentTest {

    @Test
    public void spaceGuardsWarnByLeftoverPhotos() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 99 steps of 230 KiB plus 1023 extra bytes still yield a romCount of 99, so the leftover
        // bytes are dropped.
        memory.availMem = 99 * 230 * 1024L + 1023;
        shadowOf((ActivityManager) Device.present().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        CameraConfig config = new CameraConfig();
        config.setStitch(false);
        ClassicScreen screen = ClassicScreen.start(config);
        BaseStitchingFragment fragment = screen.fragment;
        assertEquals(99, fragment.romCount);
        assertEquals(2, fragment.spaceStatus(640, 480));

        fragment.romCount = 150;
        fragment.ramCount = 1200;
        // With romCount 150 and ramCount 1200, photo counts 50, 51, 100 and 101 give 0, 1, 1 and
        // 2.
        for (int[] c : new int[][]{{50, 0}, {51, 1}, {100, 1}, {101, 2}}) {
            assertEquals("photos " + c[0], c[1], fragment.spaceStatus(c[0]));
        }
        fragment.romCount = 5000;
        // With romCount 5000, the limits move: 199, 200, 1100 and 1101 give 0, 1, 1 and 2.
        for (int[] c : new int[][]{{199, 0}, {200, 1}, {1100, 1}, {1101, 2}}) {
            assertEquals("photos " + c[0], c[1], fragment.spaceStatus(c[0]));
        }

        byte[] frame = ClassicScreen.portrait((x, y) -> 128);
        // romCount 60 warns after one photo. The negative press returns false here, so the dialog
        // is cancelled by hand.
        fragment.romCount = 60;
        screen.take(frame, () -> screen.dialog() != null);
        assertEquals("Storage is almost full after 1 photos. Free some space in Settings.", screen.dialog());
        assertFalse(screen.press(R.id.negativeFrame));
        ShadowDialog.getLatestDialog().cancel();

        // At romCount 50 the negative button is visible. The positive one opens the internal
        // storage settings and finishes the screen.
        fragment.romCount = 50;
        screen.take(frame, () -> screen.dialog() != null);
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.negativeFrame).getVisibility());
        assertTrue(screen.press(R.id.positiveFrame));
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(screen.activity).getNextStartedActivity().getAction());
        assertTrue(screen.activity.isFinishing());
        screen.close();
    }
}
