// Stand-in for the native classic stitching library libIMStitchGSDKLibJNI, which can't be had: a Robolectric shadow.
package nativestubs;

import com.dratelor.retail.zhiwei.IMStitchGSDKLib.IMStitchGSDKLib;
import com.dratelor.retail.zhiwei.IMStitchGSDKLib.InOutPutData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native classic stitching library libIMStitchGSDKLibJNI: a plain Robolectric
 * shadow, run under Robolectric. It keeps a small copy of every taken frame, estimates the
 * horizontal shift of the current frame against the last taken one from their column brightness
 * profiles, and lays the taken frames out by those shifts into a small RGB panorama.
 */
@Implements(value = IMStitchGSDKLib.class, isInAndroidSdk = false)
public class ShadowIMStitchGSDKLib {

    static final int TAKE = 1, ROLLBACK = 2, INIT = 3, FINISH = 4;
    static final int FORMAT_NV21 = 2;
    // result codes: unusable buffer, unsupported format, nothing to roll back, no overlap with the last photo
    static final int ERR_INPUT = 1, ERR_FORMAT = 2, ERR_ROLLBACK = 3, ERR_NO_OVERLAP = 4;
    // long side of the kept frames, in pixels
    static final int SMALL = 160;
    // largest mean column difference still taken as a match
    static final float MAX_COST = 12f;

    static class Frame {
        int index, step, w, h, x;
        byte[] rgb;
        float[] profile;
        float sharpness;
    }

    private final List<Frame> frames = new ArrayList<>();

    @Implementation
    protected int initLib() {
        frames.clear();
        return 0;
    }

    @Implementation
    protected String stringFromJNI() {
        return "classic stitching stand-in, " + frames.size() + " frame(s) kept";
    }

    @Implementation
    protected int nativeRunInterface(InOutPutData.InputData in, InOutPutData.OutputData out) {
        if (in == null || out == null) {
            return ERR_INPUT;
        }
        out.isUnitImage = in.isUnitImage;
        out.currentImageFrameIndex = in.curIndexFrame;
        int w = in.bufferWidth, h = in.bufferHeight;
        if (in.bufferFormat != FORMAT_NV21) {
            return ERR_FORMAT;
        }
        if (w <= 0 || h <= 0 || ((w | h) & 1) != 0 || in.imgbuffer == null
                || in.imgbuffer.length < w * h * 3 / 2) {
            return ERR_INPUT;
        }
        if (in.isUnitImage == INIT) {
            frames.clear();
        }
        Frame cur = shrink(in);
        Frame last = frames.isEmpty() ? null : frames.get(frames.size() - 1);
        Integer shift = last == null ? null : match(last, cur);

        // hints: the part of the current view that the last photo also shows; status 0 fine,
        // 1 the last photo is out of sight, 2 too little overlap (under 40 percent)
        out.currentHintLinesWidth = w;
        out.currentHintLinesHeight = h;
        out.currentHomography = new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        if (last != null && shift != null) {
            float k = (float) w / cur.w;
            float x0 = Math.max(0, -shift) * k, x1 = (cur.w - Math.max(0, shift)) * k;
            out.currentHintOverlap = 100f * (cur.w - Math.abs(shift)) / cur.w;
            out.isValidHintLines = 1;
            out.currentHintStatus = out.currentHintOverlap < 40 ? 2 : 0;
            out.currentHintP1x = x0;
            out.currentHintP2x = x1;
            out.currentHintP3x = x1;
            out.currentHintP3y = h;
            out.currentHintP4x = x0;
            out.currentHintP4y = h;
            out.currentHomography[2] = shift * k;
        } else {
            out.currentHintStatus = last == null ? 0 : 1;
        }

        if (in.isUnitImage == TAKE) {
            if (last != null && shift == null) {
                return ERR_NO_OVERLAP;
            }
            cur.x = last == null ? 0 : last.x + shift;
            frames.add(cur);
        } else if (in.isUnitImage == ROLLBACK) {
            if (frames.isEmpty()) {
                return ERR_ROLLBACK;
            }
            frames.remove(frames.size() - 1);
        }
        Frame best = null;
        for (Frame f : frames) {
            if (best == null || f.sharpness > best.sharpness) {
                best = f;
            }
        }
        out.currentBestPovFrameIndex = best == null ? -1 : best.index;
        if (in.isUnitImage == TAKE || in.isUnitImage == ROLLBACK || in.isUnitImage == FINISH) {
            panorama(out);
        }
        if (in.isUnitImage == FINISH) {
            frames.clear();
        }
        return 0;
    }

    /**
     * Turns the frame upright (portrait, by in.orientation clockwise) and samples it down to
     * SMALL pixels on the long side: RGB pixels, column mean luma, mean horizontal gradient.
     */
    static Frame shrink(InOutPutData.InputData in) {
        int deg = (in.orientation % 360 + 360) % 360;
        boolean swap = deg == 90 || deg == 270;
        int rw = swap ? in.bufferHeight : in.bufferWidth, rh = swap ? in.bufferWidth : in.bufferHeight;
        Frame f = new Frame();
        f.index = in.curIndexFrame;
        f.step = Math.max(1, Math.max(in.bufferWidth, in.bufferHeight) / SMALL);
        f.w = in.bufferWidth / f.step;
        f.h = in.bufferHeight / f.step;
        f.rgb = new byte[f.w * f.h * 3];
        f.profile = new float[f.w];
        byte[] b = in.imgbuffer;
        float grad = 0;
        for (int y = 0; y < f.h; y++) {
            int prev = -1;
            for (int x = 0; x < f.w; x++) {
                int i = ShadowYuvUtils.at(x * f.step, y * f.step, rw, rh, deg);
                int c = rw * rh + (i / rw / 2) * rw + ((i % rw) & ~1);
                int l = b[i] & 0xff, v = (b[c] & 0xff) - 128, u = (b[c + 1] & 0xff) - 128;
                int o = (y * f.w + x) * 3;
                f.rgb[o] = clamp(l + 1.402f * v);
                f.rgb[o + 1] = clamp(l - 0.344f * u - 0.714f * v);
                f.rgb[o + 2] = clamp(l + 1.772f * u);
                f.profile[x] += l / (float) f.h;
                if (prev >= 0) {
                    grad += Math.abs(l - prev);
                }
                prev = l;
            }
        }
        f.sharpness = grad / (f.w * f.h);
        return f;
    }

    static byte clamp(float v) {
        return (byte) Math.max(0, Math.min(255, Math.round(v)));
    }

    /**
     * Shift s (small pixels) with cur column x showing last column x + s, keeping at least a
     * quarter of the width in common; small shifts win ties. Null when nothing matches.
     */
    static Integer match(Frame last, Frame cur) {
        if (last.w != cur.w || last.h != cur.h) {
            return null;
        }
        int n = cur.w, max = n - Math.max(1, n / 4);
        Integer best = null;
        float bestCost = MAX_COST;
        for (int k = 0; k <= 2 * max; k++) {
            int s = (k + 1) / 2 * (k % 2 == 0 ? -1 : 1);
            float cost = 0;
            int from = Math.max(0, -s), to = Math.min(n, n - s);
            for (int x = from; x < to; x++) {
                cost += Math.abs(cur.profile[x] - last.profile[x + s]);
            }
            cost /= to - from;
            if (best == null ? cost <= bestCost : cost < bestCost - 1e-3f) {
                best = s;
                bestCost = cost;
            }
        }
        return best;
    }

    /**
     * Lays the kept frames out at their positions (later ones on top) into one RGB image.
     */
    void panorama(InOutPutData.OutputData out) {
        if (frames.isEmpty()) {
            out.currentPanoramaImage = null;
            out.currentPanormaImageWidth = 0;
            out.currentPanormaImageHeight = 0;
            return;
        }
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE, h = 0;
        for (Frame f : frames) {
            min = Math.min(min, f.x);
            max = Math.max(max, f.x + f.w);
            h = Math.max(h, f.h);
        }
        int w = max - min;
        byte[] rgb = new byte[w * h * 3];
        for (Frame f : frames) {
            for (int y = 0; y < f.h; y++) {
                System.arraycopy(f.rgb, y * f.w * 3, rgb, (y * w + f.x - min) * 3, f.w * 3);
            }
        }
        out.currentPanoramaImage = rgb;
        out.currentPanormaImageWidth = w;
        out.currentPanormaImageHeight = h;
    }
}
