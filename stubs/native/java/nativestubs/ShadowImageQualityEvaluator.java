/*
 * Stands in for libImageQualityEvaluatorJni, the native image quality check behind
 * com.dratelor.cvml.ImageQualityEvaluator, which can't be had. A plain stand-in run under Robolectric:
 * no models are run; goods are the regions that differ from the picture's border colour, found on a
 * coarse grid, and the lines are fitted to the top and bottom edges of those regions.
 */
package nativestubs;

import android.graphics.Bitmap;

import com.dratelor.cvml.ImageQualityEvaluator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(value = ImageQualityEvaluator.class, isInAndroidSdk = false)
public class ShadowImageQualityEvaluator {
    // The longer side of the picture is cut into this many grid cells.
    private static final int GRID = 32;

    private boolean ready, skuModel, angleModel;

    // An empty model path means that model is not used; the config must read as JSON.
    @Implementation
    protected boolean init(String yoloModelPath, String yoloConfigJsonPath, String unetModelPath) {
        ready = false;
        try {
            String text = new String(Files.readAllBytes(new File(yoloConfigJsonPath).toPath()), StandardCharsets.UTF_8);
            Object json = new JSONTokener(text).nextValue();
            if (!(json instanceof JSONObject || json instanceof JSONArray)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        skuModel = yoloModelPath != null && !yoloModelPath.isEmpty();
        angleModel = unetModelPath != null && !unetModelPath.isEmpty();
        if ((skuModel && !new File(yoloModelPath).isFile()) || (angleModel && !new File(unetModelPath).isFile())) {
            return false;
        }
        ready = true;
        return true;
    }

    // {code, n, n x {fill, x1, y1, x2, y2}, m, m x {angle, x1, y1, x2, y2}}, coordinates as fractions.
    @Implementation
    protected float[] evaluate(Bitmap bitmap, float maxAngle, float minRatio) {
        if (!ready || bitmap == null) {
            return new float[]{-1, 0, 0};
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);

        // Mean border colour, and how much the border itself varies.
        float[] border = new float[3];
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            if (i < w || i >= px.length - w || i % w == 0 || i % w == w - 1) {
                for (int c = 0; c < 3; c++) {
                    border[c] += (px[i] >> (16 - 8 * c)) & 0xff;
                }
                n++;
            }
        }
        for (int c = 0; c < 3; c++) {
            border[c] /= n;
        }
        float spread = 0;
        for (int i = 0; i < px.length; i++) {
            if (i < w || i >= px.length - w || i % w == 0 || i % w == w - 1) {
                spread += distance(px[i], border) / n;
            }
        }
        float threshold = Math.max(40, 3 * spread);

        // A cell is foreground when most of its pixels differ from the border colour.
        int cell = Math.max(1, (Math.max(w, h) + GRID - 1) / GRID);
        int gw = (w + cell - 1) / cell;
        int gh = (h + cell - 1) / cell;
        int[] count = new int[gw * gh];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (distance(px[y * w + x], border) > threshold) {
                    count[(y / cell) * gw + x / cell]++;
                }
            }
        }
        boolean[] fg = new boolean[gw * gh];
        for (int i = 0; i < fg.length; i++) {
            int cw = Math.min(cell, w - (i % gw) * cell);
            int ch = Math.min(cell, h - (i / gw) * cell);
            fg[i] = count[i] * 2 > cw * ch;
        }

        // SKUs: bounding boxes of connected foreground cells (single cells are noise).
        List<float[]> skus = new ArrayList<>();
        int[] top = new int[gw];
        int[] bottom = new int[gw];
        Arrays.fill(top, -1);
        Arrays.fill(bottom, -1);
        int[] label = new int[gw * gh];
        for (int start = 0; start < fg.length; start++) {
            if (!fg[start] || label[start] != 0) {
                continue;
            }
            List<Integer> cells = new ArrayList<>();
            ArrayDeque<Integer> todo = new ArrayDeque<>();
            todo.push(start);
            label[start] = 1;
            int x0 = gw, y0 = gh, x1 = 0, y1 = 0;
            while (!todo.isEmpty()) {
                int i = todo.pop();
                int x = i % gw;
                int y = i / gw;
                cells.add(i);
                x0 = Math.min(x0, x);
                y0 = Math.min(y0, y);
                x1 = Math.max(x1, x);
                y1 = Math.max(y1, y);
                int[] next = {x > 0 ? i - 1 : -1, x < gw - 1 ? i + 1 : -1, y > 0 ? i - gw : -1, y < gh - 1 ? i + gw : -1};
                for (int j : next) {
                    if (j >= 0 && fg[j] && label[j] == 0) {
                        label[j] = 1;
                        todo.push(j);
                    }
                }
            }
            if (cells.size() < 2) {
                continue;
            }
            for (int i : cells) {
                int x = i % gw;
                int y = i / gw;
                top[x] = top[x] < 0 ? y : Math.min(top[x], y);
                bottom[x] = Math.max(bottom[x], y + 1);
            }
            skus.add(new float[]{(float) cells.size() / ((x1 - x0 + 1) * (y1 - y0 + 1)),
                    (float) x0 * cell / w, (float) y0 * cell / h,
                    Math.min(1f, (float) (x1 + 1) * cell / w), Math.min(1f, (float) (y1 + 1) * cell / h)});
        }

        // Union of the SKU boxes and its share of the picture.
        float ux0 = 1, uy0 = 1, ux1 = 0, uy1 = 0;
        for (float[] sku : skus) {
            ux0 = Math.min(ux0, sku[1]);
            uy0 = Math.min(uy0, sku[2]);
            ux1 = Math.max(ux1, sku[3]);
            uy1 = Math.max(uy1, sku[4]);
        }
        float ratio = skus.isEmpty() ? 0 : (ux1 - ux0) * (uy1 - uy0);

        // Lines along the top and bottom edges of the goods, fitted over the grid columns.
        List<float[]> lines = new ArrayList<>();
        if (!skus.isEmpty()) {
            lines.add(edge(top, cell, w, h, ux0, ux1));
            lines.add(edge(bottom, cell, w, h, ux0, ux1));
        }
        float angle = 0;
        for (float[] line : lines) {
            angle = Math.max(angle, Math.abs(line[0]));
        }

        int code = skuModel && ratio < minRatio ? 1 : angleModel && angle > maxAngle ? 2 : 0;
        float[] out = new float[3 + 5 * (skus.size() + lines.size())];
        int idx = 0;
        out[idx++] = code;
        out[idx++] = skus.size();
        for (float[] sku : skus) {
            System.arraycopy(sku, 0, out, idx, 5);
            idx += 5;
        }
        out[idx++] = lines.size();
        for (float[] line : lines) {
            System.arraycopy(line, 0, out, idx, 5);
            idx += 5;
        }
        return out;
    }

    private static float distance(int color, float[] ref) {
        float d = 0;
        for (int c = 0; c < 3; c++) {
            d += Math.abs(((color >> (16 - 8 * c)) & 0xff) - ref[c]);
        }
        return d;
    }

    // Least-squares line through the edge row of each column that has goods (y in pixels against x),
    // as {angle in degrees, x1, y1, x2, y2} across the union from ux0 to ux1.
    private static float[] edge(int[] rows, int cell, int w, int h, float ux0, float ux1) {
        float sx = 0, sy = 0, sxx = 0, sxy = 0;
        int n = 0;
        for (int x = 0; x < rows.length; x++) {
            if (rows[x] >= 0) {
                float cx = (x + 0.5f) * cell;
                float cy = Math.min(h, rows[x] * cell);
                sx += cx;
                sy += cy;
                sxx += cx * cx;
                sxy += cx * cy;
                n++;
            }
        }
        float slope = n > 1 && n * sxx - sx * sx != 0 ? (n * sxy - sx * sy) / (n * sxx - sx * sx) : 0;
        float b = n > 0 ? (sy - slope * sx) / n : 0;
        float xa = ux0 * w;
        float xb = ux1 * w;
        return new float[]{(float) Math.toDegrees(Math.atan(slope)), ux0, clamp((b + slope * xa) / h), ux1, clamp((b + slope * xb) / h)};
    }

    private static float clamp(float v) {
        return Math.max(0, Math.min(1, v));
    }
}
