/*
 * Stands in for libImageStitcherJni, the native video stitcher behind com.dratelor.cvml.ImageStitcher,
 * which can't be had. A plain stand-in run under Robolectric: it tracks the view by the shift of the
 * frame's downscaled brightness against the last stitched frame, saves each stitched frame as a JPEG
 * and lays the frames out at their tracked positions (no feature matching, no blending).
 */
package nativestubs;

import android.graphics.Bitmap;

import com.dratelor.cvml.ImageStitcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Calls must run in order: init checks the sizes and stores the preview size, start creates the
 * output folder and clears the saved images, and each track call then keeps a copy of the luma
 * frame and its shift from the last saved image. getTrackingStatus reports that shift as a
 * 29-value array, and stitch or endRow turn the current frame into a new image. start, track and
 * stitch return 310 when called out of that order, and stitch returns 201 when there is no frame
 * or, after the first image, the view was lost. Each image that is added is saved as a numbered
 * img_ JPEG. Then the bitmaps last passed to stitch or deleteLastImage are redrawn, the top one
 * with every image and the bottom one with the current row, and info.json and preview.jpg are
 * rewritten. deleteLastImage refuses to remove the first image and clears the frame, so a new
 * track call is needed before the next stitch.
 */
@Implements(value = ImageStitcher.class, isInAndroidSdk = false)
public class ShadowImageStitcher {
    // A stitch is due once the view has moved this share of the frame since the last stitched one.
    private static final float STEP = 0.35f;
    // Frames are matched at most this many cells wide; kept copies have at most this longest side.
    private static final int BINS = 64;
    private static final int THUMB = 480;

    private static class Shot {
        String path;
        int row, column, w, h, tw, th;
        float x, y;
        int[] thumb;
        float[][] small;
        float[] sensor;
    }

    private final List<Shot> shots = new ArrayList<>();
    private int previewWidth, previewHeight;
    private boolean initialised, started, reverse;
    private File output;
    private int row, column, seq;
    private byte[] frame;
    private int fw, fh;
    private float[][] small;
    private float moveX, moveY, dirX, dirY;
    private boolean tracked;
    private float[] sensor = new float[0];
    private Bitmap lastTop, lastBottom;

    // The capture thread passes the panorama size (the bitmaps it hands to stitch), then the preview
    // height and width.
    @Implementation
    protected synchronized int init(String dir, String yoloDir, String configPath, boolean useGPU, boolean reverse,
                                    int panoWidth, int panoHeight, int previewHeight, int previewWidth) {
        initialised = false;
        if (panoWidth <= 0 || panoHeight <= 0) {
            return 302;
        }
        if (previewWidth <= 0 || previewHeight <= 0) {
            return 303;
        }
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        initialised = true;
        return 0;
    }

    @Implementation
    protected synchronized int start(String output, boolean reverse) {
        if (!initialised) {
            return 310;
        }
        if (output == null || output.isEmpty()) {
            return 300;
        }
        File dir = new File(output);
        dir.mkdirs();
        if (!dir.isDirectory()) {
            return 300;
        }
        this.output = dir;
        this.reverse = reverse;
        shots.clear();
        row = 0;
        column = 0;
        frame = null;
        resetDirection();
        started = true;
        return writeFiles() ? 0 : 301;
    }

    @Implementation
    protected synchronized int track(byte[] yData) {
        if (!started) {
            return 310;
        }
        if (yData == null || !frameSize(yData.length)) {
            return 303;
        }
        frame = yData.clone();
        small = small(frame, fw, fh);
        moveX = 0;
        moveY = 0;
        tracked = false;
        if (!shots.isEmpty()) {
            float[] m = match(small, last().small);
            moveX = m[0] * fw / small[0].length;
            moveY = m[1] * fh / small.length;
            // A weak correlation at the best shift means the view was lost.
            tracked = m[2] >= 0.5f;
        }
        return 0;
    }

    // [0] valid, [1] status, [2] stitch flag, [3] progress, [4..6] w, h, radius, [7,8] view centre,
    // [9..16] last stitched frame, [17..24] current view, [25,26] dot, [27,28] target.
    @Implementation
    protected synchronized float[] getTrackingStatus() {
        float[] s = new float[29];
        if (frame == null) {
            return s;
        }
        boolean first = shots.isEmpty();
        float moved = Math.max(Math.abs(moveX) / fw, Math.abs(moveY) / fh) / STEP;
        s[0] = 1;
        s[1] = first || tracked ? 0 : 1;
        s[2] = first || (tracked && moved >= 1) ? 1 : 0;
        s[3] = first || !tracked ? 0 : Math.min(1, moved);
        s[4] = fw;
        s[5] = fh;
        s[6] = Math.min(fw, fh) / 6f;
        s[7] = moveX + fw / 2f;
        s[8] = moveY + fh / 2f;
        float[] corners = {0, 0, fw, 0, fw, fh, 0, fh};
        for (int i = 0; i < 8; i++) {
            s[9 + i] = corners[i];
            s[17 + i] = corners[i] + (i % 2 == 0 ? moveX : moveY);
        }
        s[25] = s[7];
        s[26] = s[8];
        s[27] = fw / 2f + dirX * STEP * fw;
        s[28] = fh / 2f + dirY * STEP * fh;
        return s;
    }

    @Implementation
    protected synchronized int updateSensor(float[] sensorInputs) {
        sensor = sensorInputs == null ? new float[0] : sensorInputs.clone();
        return 0;
    }

    @Implementation
    protected synchronized int stitch(Bitmap top, Bitmap bottom) {
        if (!started) {
            return 310;
        }
        if (top == null || bottom == null || !top.isMutable() || !bottom.isMutable()) {
            return 302;
        }
        if (frame == null || (!shots.isEmpty() && !tracked)) {
            return 201;
        }
        if (!shots.isEmpty()) {
            boolean alongX = Math.abs(moveX) / fw >= Math.abs(moveY) / fh;
            dirX = alongX ? Math.signum(moveX) : 0;
            dirY = alongX ? 0 : Math.signum(moveY);
        }
        lastTop = top;
        lastBottom = bottom;
        return addShot(shots.isEmpty() ? 0 : last().x + moveX, shots.isEmpty() ? 0 : last().y + moveY);
    }

    @Implementation
    protected synchronized int deleteLastImage(Bitmap newTop, Bitmap newBottom) {
        if (shots.size() <= 1) {
            return 203;
        }
        Shot gone = shots.remove(shots.size() - 1);
        new File(gone.path).delete();
        row = last().row;
        column = last().column + 1;
        frame = null;
        resetDirection();
        lastTop = newTop;
        lastBottom = newBottom;
        redraw();
        return writeFiles() ? 0 : 301;
    }

    @Implementation
    protected synchronized String getLastImagePath() {
        return shots.isEmpty() ? "" : last().path;
    }

    // Closes the row; the current frame becomes the first image of the next one, placed where it was
    // tracked, or below the row's first image when tracking was lost.
    @Implementation
    protected synchronized void endRow() {
        if (!started || shots.isEmpty() || frame == null) {
            return;
        }
        Shot rowStart = last();
        for (Shot shot : shots) {
            if (shot.row == rowStart.row) {
                rowStart = shot;
                break;
            }
        }
        float x = tracked ? last().x + moveX : rowStart.x;
        float y = tracked ? last().y + moveY : rowStart.y + rowStart.h;
        row++;
        column = 0;
        resetDirection();
        addShot(x, y);
    }

    @Implementation
    protected synchronized void stop() {
        started = false;
        frame = null;
    }

    @Implementation
    protected synchronized void free() {
        stop();
        initialised = false;
        shots.clear();
        lastTop = null;
        lastBottom = null;
    }

    @Implementation
    protected String errorMessage(int id) {
        switch (id) {
            case 0: return "OK";
            case 201: return "Failed to stitch images";
            case 203: return "Cannot delete first image";
            case 300: return "Invalid directory";
            case 301: return "Fail to save image";
            case 302: return "Invalid panorama image size";
            case 303: return "Invalid preview size";
            case 310: return "Start task before initialize SDK";
            default:
                return (id >= 300 ? "Fatal error " : id >= 200 ? "Task error " : id > 0 ? "Warning " : "Unknown code ") + id;
        }
    }

    private Shot last() {
        return shots.get(shots.size() - 1);
    }

    private void resetDirection() {
        dirX = reverse ? -1 : 1;
        dirY = 0;
    }

    // Saves the current frame as the next image at (x, y) in frame pixels, then redraws and rewrites the files.
    private int addShot(float x, float y) {
        Shot shot = new Shot();
        shot.path = new File(output, String.format("img_%03d.jpg", seq++)).getAbsolutePath();
        shot.row = row;
        shot.column = column++;
        shot.x = x;
        shot.y = y;
        shot.w = fw;
        shot.h = fh;
        float ts = Math.min(1f, (float) THUMB / Math.max(fw, fh));
        shot.tw = Math.max(1, Math.round(fw * ts));
        shot.th = Math.max(1, Math.round(fh * ts));
        shot.thumb = argb(frame, fw, fh, shot.tw, shot.th);
        shot.small = small;
        shot.sensor = sensor;
        if (!saveJpeg(argb(frame, fw, fh, fw, fh), fw, fh, shot.path)) {
            return 301;
        }
        shots.add(shot);
        moveX = 0;
        moveY = 0;
        redraw();
        return writeFiles() ? 0 : 301;
    }

    private boolean frameSize(int len) {
        fw = previewWidth;
        fh = previewHeight;
        if (fw * fh == len || fw * fh * 3 / 2 == len) {
            return true;
        }
        // Not the size given to init: read it as a 4:3 NV21 frame.
        int luma = len * 2 / 3;
        fh = (int) Math.round(Math.sqrt(luma * 0.75));
        fw = fh > 0 ? luma / fh : 0;
        return fw > 0 && fh > 0;
    }

    // Mean brightness of f x f cells, so that the longer side has at most BINS cells.
    private static float[][] small(byte[] y, int w, int h) {
        int f = Math.max(1, (Math.max(w, h) + BINS - 1) / BINS);
        float[][] out = new float[Math.max(1, h / f)][Math.max(1, w / f)];
        for (int r = 0; r < out.length * f && r < h; r++) {
            for (int c = 0; c < out[0].length * f && c < w; c++) {
                out[r / f][c / f] += (y[r * w + c] & 0xff) / (float) (f * f);
            }
        }
        return out;
    }

    // Shift {sx, sy} in cells (smallest first on ties) for which cur[y][x] best correlates with
    // ref[y + sy][x + sx] over at least half of each side, and that correlation.
    private static float[] match(float[][] cur, float[][] ref) {
        int h = Math.min(cur.length, ref.length);
        int w = Math.min(cur[0].length, ref[0].length);
        float[] best = {0, 0, -2};
        for (int ky = 0; ky <= h; ky++) {
            int sy = (ky % 2 == 0 ? 1 : -1) * ((ky + 1) / 2);
            if (Math.abs(sy) > h / 2) {
                break;
            }
            for (int kx = 0; kx <= w; kx++) {
                int sx = (kx % 2 == 0 ? 1 : -1) * ((kx + 1) / 2);
                if (Math.abs(sx) > w / 2) {
                    break;
                }
                double a = 0, b = 0, aa = 0, bb = 0, ab = 0;
                int n = 0;
                for (int y = Math.max(0, -sy); y < h && y + sy < h; y++) {
                    for (int x = Math.max(0, -sx); x < w && x + sx < w; x++) {
                        float p = cur[y][x];
                        float q = ref[y + sy][x + sx];
                        a += p;
                        b += q;
                        aa += p * p;
                        bb += q * q;
                        ab += p * q;
                        n++;
                    }
                }
                double va = aa - a * a / n;
                double vb = bb - b * b / n;
                float ncc = va * vb > 1e-6 ? (float) ((ab - a * b / n) / Math.sqrt(va * vb)) : -1;
                if (ncc > best[2] + 1e-4f) {
                    best = new float[]{sx, sy, ncc};
                }
            }
        }
        return best;
    }

    // NV21 (or luma only, drawn grey) to ARGB pixels, sampled down to tw x th.
    private static int[] argb(byte[] nv21, int w, int h, int tw, int th) {
        boolean chroma = nv21.length >= w * h * 3 / 2;
        int[] out = new int[tw * th];
        for (int ty = 0; ty < th; ty++) {
            for (int tx = 0; tx < tw; tx++) {
                int sx = tx * w / tw;
                int sy = ty * h / th;
                int yv = nv21[sy * w + sx] & 0xff;
                int r = yv, g = yv, b = yv;
                if (chroma) {
                    int i = w * h + (sy / 2) * w + (sx & ~1);
                    int v = (nv21[i] & 0xff) - 128;
                    int u = (nv21[i + 1] & 0xff) - 128;
                    r = yv + Math.round(1.402f * v);
                    g = yv - Math.round(0.344f * u + 0.714f * v);
                    b = yv + Math.round(1.772f * u);
                }
                out[ty * tw + tx] = 0xff000000 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
            }
        }
        return out;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static boolean saveJpeg(int[] pixels, int w, int h, String path) {
        Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            return false;
        } finally {
            bitmap.recycle();
        }
    }

    // Scale and offset {s, ox, oy} that fit the frames of list, centred, into width x height.
    private static float[] fit(List<Shot> list, int width, int height) {
        float[] box = bounds(list);
        float s = Math.min(width / (box[2] - box[0]), height / (box[3] - box[1]));
        return new float[]{s, (width - (box[2] - box[0]) * s) / 2 - box[0] * s, (height - (box[3] - box[1]) * s) / 2 - box[1] * s};
    }

    private static float[] bounds(List<Shot> list) {
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (Shot shot : list) {
            box[0] = Math.min(box[0], shot.x);
            box[1] = Math.min(box[1], shot.y);
            box[2] = Math.max(box[2], shot.x + shot.w);
            box[3] = Math.max(box[3], shot.y + shot.h);
        }
        return box;
    }

    // The frames of list drawn at their positions, later ones over earlier ones, on black.
    private static int[] render(List<Shot> list, int width, int height) {
        int[] out = new int[width * height];
        Arrays.fill(out, 0xff000000);
        if (list.isEmpty()) {
            return out;
        }
        float[] m = fit(list, width, height);
        for (Shot shot : list) {
            int x0 = Math.round(m[1] + shot.x * m[0]);
            int y0 = Math.round(m[2] + shot.y * m[0]);
            int x1 = Math.max(x0 + 1, Math.round(m[1] + (shot.x + shot.w) * m[0]));
            int y1 = Math.max(y0 + 1, Math.round(m[2] + (shot.y + shot.h) * m[0]));
            for (int y = Math.max(0, y0); y < Math.min(height, y1); y++) {
                for (int x = Math.max(0, x0); x < Math.min(width, x1); x++) {
                    out[y * width + x] = shot.thumb[(y - y0) * shot.th / (y1 - y0) * shot.tw + (x - x0) * shot.tw / (x1 - x0)];
                }
            }
        }
        return out;
    }

    // The whole panorama into the top bitmap, the current row into the bottom one.
    private void redraw() {
        List<Shot> currentRow = new ArrayList<>();
        for (Shot shot : shots) {
            if (shot.row == row) {
                currentRow.add(shot);
            }
        }
        draw(lastTop, shots);
        draw(lastBottom, currentRow);
    }

    private static void draw(Bitmap dst, List<Shot> list) {
        if (dst != null && dst.isMutable()) {
            int w = dst.getWidth();
            int h = dst.getHeight();
            dst.setPixels(render(list, w, h), 0, w, 0, 0, w, h);
        }
    }

    // info.json: {"preview", "width", "height", "rows", "images": [{"index", "path", "row", "column",
    // "x", "y", "width", "height" (its place in preview.jpg, pixels), "sensor"}]}, and preview.jpg.
    private boolean writeFiles() {
        File preview = new File(output, "preview.jpg");
        try {
            JSONObject info = new JSONObject();
            JSONArray images = new JSONArray();
            int width = 0;
            int height = 0;
            if (shots.isEmpty()) {
                preview.delete();
            } else {
                float[] box = bounds(shots);
                float ts = (float) last().tw / last().w;
                width = Math.max(1, Math.round((box[2] - box[0]) * ts));
                height = Math.max(1, Math.round((box[3] - box[1]) * ts));
                float[] m = fit(shots, width, height);
                for (int i = 0; i < shots.size(); i++) {
                    Shot shot = shots.get(i);
                    JSONObject image = new JSONObject();
                    image.put("index", i);
                    image.put("path", shot.path);
                    image.put("row", shot.row);
                    image.put("column", shot.column);
                    image.put("x", Math.round(m[1] + shot.x * m[0]));
                    image.put("y", Math.round(m[2] + shot.y * m[0]));
                    image.put("width", Math.round(shot.w * m[0]));
                    image.put("height", Math.round(shot.h * m[0]));
                    JSONArray values = new JSONArray();
                    for (float v : shot.sensor) {
                        values.put((double) v);
                    }
                    image.put("sensor", values);
                    images.put(image);
                }
                if (!saveJpeg(render(shots, width, height), width, height, preview.getAbsolutePath())) {
                    return false;
                }
            }
            info.put("preview", preview.getAbsolutePath());
            info.put("width", width);
            info.put("height", height);
            info.put("rows", shots.isEmpty() ? 0 : last().row + 1);
            info.put("images", images);
            try (OutputStream out = new FileOutputStream(new File(output, "info.json"))) {
                out.write(info.toString().getBytes("UTF-8"));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
