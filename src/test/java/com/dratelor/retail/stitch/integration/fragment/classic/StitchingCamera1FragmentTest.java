/*
 * Robolectric tests of the Camera1 classic screen, driven through ClassicScreen as an app and its
 * user would. One test takes two overlapping shelf photos and follows the panorama's width as it
 * grows, then rolls the second photo back and finishes with a result. The other taps the torch,
 * ISO slider, menu and cancel without feeding any frames. Each test assigns screen, and tearDown
 * closes it so no callback stays on the DratelorCamera singleton.
 */
package com.dratelor.retail.stitch.integration.fragment.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.utils.CameraConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class StitchingCamera1FragmentTest {
    ClassicScreen screen;

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void takeStitchRollbackAndFinish() throws Exception {
        Device.present();
        CameraConfig config = new CameraConfig();
        screen = ClassicScreen.start(config);
        // The panorama file the wait conditions poll: group id plus "_0.jpg" in the "clo_pictures"
        // external files directory; width() gives -1 until it decodes.
        String pano = screen.activity.getExternalFilesDir("clo_pictures") + File.separator + config.getGroupId() + "_0.jpg";

        byte[] first = ClassicScreen.shelfFrame(1, 0);
        // The expected widths fit a quarter of the shelf columns covered: one 480-column view
        // gives 120, and after the second photo 480 + 240 columns give 180.
        screen.take(first, () -> screen.taken.size() == 1 && ClassicScreen.width(pano) == 120);
        Bitmap photo = BitmapFactory.decodeFile(screen.taken.get(0));
        assertEquals(640, photo.getHeight());
        for (int x : new int[]{4, 240, 470}) {
            // Neutral chroma leaves red at (luma - 16) * 1.164, the limited-range conversion,
            // within 12; a shelf value of 100 expects about 97.8. Columns 4, 240 and 470 fall in
            // different 8 px blocks, so a shifted or mirrored photo would not match.
            assertEquals((ClassicScreen.shelf(1, x) - 16) * 1.164, Color.red(photo.getPixel(x, 320)), 12);
        }
        assertEquals(View.VISIBLE, screen.view(R.id.camera_stitch_preview).getVisibility());

        byte[] second = ClassicScreen.shelfFrame(1, 240);
        // The second view starts 240 columns on, sharing half of the first; feeding it until the
        // shutter is enabled again lets the next take go through.
        screen.feedUntil(screen.camera(second), () -> screen.view(R.id.camera_take).isEnabled());
        screen.take(second, () -> screen.taken.size() == 2 && ClassicScreen.width(pano) == 180);

        screen.tap(R.id.camera_rollback);
        // The rollback is carried out while frames flow: the delete callback gets a JSON array
        // holding the second photo's path, and the panorama falls back to 120.
        screen.feedUntil(screen.camera(second), () -> screen.deleted.size() == 1 && ClassicScreen.width(pano) == 120);
        assertEquals("[\"" + screen.taken.get(1) + "\"]", screen.deleted.get(0));

        screen.tap(R.id.camera_finish);
        screen.feedUntil(screen.camera(second), () -> screen.activity.isFinishing());
        assertEquals(pano, screen.ended.get(0));
        assertEquals(0.5, screen.info.getDouble("resize"), 1e-6);
        assertEquals(Activity.RESULT_OK, shadowOf(screen.activity).getResultCode());
        assertEquals(pano, shadowOf(screen.activity).getResultIntent().getStringExtra("stitchingPath"));
    }

    @Test
    public void torchIsoSliderMenuAndCancel() throws Exception {
        shadowOf(Device.present().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        screen = ClassicScreen.start(new CameraConfig());
        Camera camera = ReflectionHelpers.getField(screen.fragment, "mCamera");
        TextView torch = screen.view(R.id.txt_torch);
        screen.tap(R.id.txt_torch);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // The label names the next action: with the torch on it reads "Torch off".
        assertEquals("Torch off", torch.getText().toString());
        screen.tap(R.id.txt_torch);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals("Torch on", torch.getText().toString());

        screen.tap(R.id.txtEur);
        assertEquals(View.VISIBLE, screen.view(R.id.seekBar_iso_layout).getVisibility());
        screen.tap(R.id.txtEur);
        assertEquals(View.INVISIBLE, screen.view(R.id.seekBar_iso_layout).getVisibility());

        screen.tap(R.id.img_menu);
        // idle() runs only tasks due now; advancing the clock a second also lets the menu's timed
        // changes finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, screen.view(R.id.ll_menu).getVisibility());
        assertEquals(View.VISIBLE, screen.view(R.id.img_close_menu).getVisibility());
        screen.tap(R.id.img_close_menu);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, screen.view(R.id.ll_menu).getVisibility());

        screen.tap(R.id.camera_cancel);
        // Cancel needs no frames: the activity finishes at once with RESULT_CANCELED.
        assertTrue(screen.activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.activity).getResultCode());
    }
}
