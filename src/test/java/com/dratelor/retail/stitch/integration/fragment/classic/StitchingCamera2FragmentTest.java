/*
 * Robolectric test of the Camera2 classic screen on a 4K device profile. The YuvImage shadow gives
 * each ImageReader image the planes held in its static field. The test hands the preview a
 * surface, checks the exposure slider, posts frames to the proxy's reader surface until a photo
 * and a 90-wide panorama appear, checks the upright photo's colors and finishes.
 */
package com.dratelor.retail.stitch.integration.fragment.classic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;
import android.view.TextureView;
import android.widget.SeekBar;

import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.integration.utils.Camera2Proxy;
import com.dratelor.retail.stitch.utils.CameraConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

import testing.Device;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StitchingCamera2FragmentTest.YuvImage.class)
public class StitchingCamera2FragmentTest {
    ClassicScreen screen;

    /** The camera's part Robolectric lacks: the YUV planes of an ImageReader image, Y, U and V, one byte a sample. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class YuvImage extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Written by the test thread and read wherever the reader's images are read; volatile
         * makes the write visible there. It must be set before the first frame is posted, since
         * getPlanes indexes it directly.
         */
        static volatile byte[][] planes;

        @Implementation
        protected Image.Plane[] getPlanes() {
            Image.Plane[] out = new Image.Plane[3];
            for (int i = 0; i < 3; i++) {
                byte[] bytes = planes[i];
                // Planar layout with one byte a sample: for 3840x2160 the Y stride is 3840 and the
                // U and V strides 1920, matching a Y array of 3840*2160 bytes and chroma arrays a
                // quarter of that.
                int stride = i == 0 ? getWidth() : getWidth() / 2;
                out[i] = new Image.Plane() {
                    public int getRowStride() {
                        return stride;
                    }

                    public int getPixelStride() {
                        return 1;
                    }

                    public ByteBuffer getBuffer() {
                        // A fresh wrap on each call starts at position 0, so a reader that
                        // consumed an earlier buffer still sees the whole plane.
                        return ByteBuffer.wrap(bytes);
                    }
                };
            }
            return out;
        }
    }

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void takeAndFinishThroughCamera2() throws Exception {
        Device.present4K();
        CameraConfig config = new CameraConfig();
        screen = ClassicScreen.start(config);
        TextureView preview = screen.view(R.id.camera_preview);
        // the system's part: the preview surface becomes available
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        Camera2Proxy proxy = ((StitchingCamera2Fragment) screen.fragment).mCameraProxy;
        SeekBar exposure = screen.view(R.id.seekBar_iso);
        assertEquals(8, exposure.getMax());
        assertEquals(4, exposure.getProgress());
        exposure.setProgress(6);
        // Progress 4 of 8 is the middle, so progress 6 maps to exposure 6 - 4 = 2.
        assertEquals(2, proxy.getProgressExposure());

        // 3840x2160 reddish frames, upper half of the sensor bright: the right half of the upright view
        byte[] y = new byte[3840 * 2160];
        // The first 1080 sensor rows are bright (200) and the last 1080 dark (50); U at 128 and V
        // at 170 give the reddish tint.
        Arrays.fill(y, 0, y.length / 2, (byte) 200);
        Arrays.fill(y, y.length / 2, y.length, (byte) 50);
        byte[] u = new byte[y.length / 4];
        byte[] v = u.clone();
        Arrays.fill(u, (byte) 128);
        Arrays.fill(v, (byte) 170);
        YuvImage.planes = new byte[][]{y, u, v};
        Runnable frame = () -> {
            // Locking and posting a canvas on the reader's surface makes Robolectric queue an
            // image on the ImageReader, whose planes the shadow supplies.
            Surface surface = ((ImageReader) ReflectionHelpers.getField(proxy, "mReader")).getSurface();
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
        };
        String pano = screen.activity.getExternalFilesDir("clo_pictures") + File.separator + config.getGroupId() + "_0.jpg";
        screen.take(frame, () -> screen.taken.size() == 1 && ClassicScreen.width(pano) == 90);
        Bitmap photo = BitmapFactory.decodeFile(screen.taken.get(0));
        // The 3840x2160 sensor image is turned upright, so the photo is 2160 wide and 3840 tall.
        assertEquals(3840, photo.getHeight());
        // At x 540 the upright photo shows the dark half: red = 1.164*(50-16) + 1.596*(170-128),
        // about 39.6 + 67.0 = 107, and green = 39.6 - 0.813*42, about 5; at x 1620 the bright half
        // gives green 1.164*184 - 34.1, about 180.
        assertEquals(107, Color.red(photo.getPixel(540, 1920)), 12);
        assertEquals(5, Color.green(photo.getPixel(540, 1920)), 12);
        assertEquals(180, Color.green(photo.getPixel(1620, 1920)), 12);

        screen.tap(R.id.camera_finish);
        // Finishing completes only while frames keep arriving, so they are fed until the activity
        // is finishing.
        screen.feedUntil(frame, () -> screen.activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.activity).getResultCode());
        assertEquals(pano, screen.ended.get(0));
    }
}
