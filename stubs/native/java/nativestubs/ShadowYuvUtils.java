// Stand-in for the native library libDratelorCamera (YuvUtils), which can't be had: a Robolectric shadow.
package nativestubs;

import com.dratelor.retail.stitch.utils.YuvUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library libDratelorCamera behind YuvUtils: a plain Robolectric shadow,
 * run under Robolectric, with the one method the code calls (rotateNV21).
 */
@Implements(value = YuvUtils.class, isInAndroidSdk = false)
public class ShadowYuvUtils {

    /**
     * Rotates an NV21 frame of width x height clockwise by 0, 90, 180 or 270 degrees into out
     * (height x width for 90 and 270). out is written while data is read, as a native rotation does,
     * so it must be another array.
     */
    @Implementation
    protected static void rotateNV21(byte[] data, int width, int height, byte[] out, int mode) {
        int size = width * height;
        if (data == null || out == null || width <= 0 || height <= 0
                || data.length < size * 3 / 2 || out.length < size * 3 / 2) {
            return;
        }
        int deg = (mode % 360 + 360) % 360;
        byte[] src = data;
        boolean swap = deg == 90 || deg == 270;
        int ow = swap ? height : width;
        int oh = swap ? width : height;
        for (int y = 0; y < oh; y++) {
            for (int x = 0; x < ow; x++) {
                out[y * ow + x] = src[at(x, y, width, height, deg)];
            }
        }
        // VU pairs: a (width/2) x (height/2) plane of 2-byte samples after the Y plane
        int cw = width / 2, ch = height / 2;
        int ocw = swap ? ch : cw, och = swap ? cw : ch;
        for (int y = 0; y < och; y++) {
            for (int x = 0; x < ocw; x++) {
                int s = size + 2 * at(x, y, cw, ch, deg);
                int d = size + 2 * (y * ocw + x);
                out[d] = src[s];
                out[d + 1] = src[s + 1];
            }
        }
    }

    /**
     * Index in a w x h source plane of the pixel that lands at (x, y) after turning the plane
     * clockwise by deg.
     */
    static int at(int x, int y, int w, int h, int deg) {
        switch (deg) {
            case 90:
                return (h - 1 - x) * w + y;
            case 180:
                return (h - 1 - y) * w + (w - 1 - x);
            case 270:
                return x * w + (w - 1 - y);
            default:
                return y * w + x;
        }
    }
}
