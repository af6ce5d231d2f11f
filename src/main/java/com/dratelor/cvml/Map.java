/*
 * A custom ImageView that draws a guidance map from a float array pushed in by setData. It draws a
 * circle or progress arc at the view center and a line from a dot to an optional target, and sends
 * movement hints through an optional SdkActionCallback. Each onDraw scales the data to fit the
 * canvas around a given center.
 */
package com.dratelor.cvml;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.utils.LocalDisplay;

public class Map extends ImageView {
    /**
     * Polygon segments kept while trail capture is on; once set, only the vertical-hint branch
     * replaces them.
     */
    float[] referencePoints;
    int pathColor;
    int warningColor;
    int normalColor;
    int mode;
    private float dotRadius;

    public void updateSize(int width, int height) {
    }

    /**
     * Both constructors set the same defaults: an 8 dp dot, no callback or trail capture, fixed
     * colors and mode 1.
     */
    public Map(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotRadius = LocalDisplay.dp2px(8);
        callback = null;
        captureTrail = false;
        referencePoints = null;
        pathColor = Color.parseColor("#FF00d054");
        warningColor = Color.parseColor("#FFE42C26");
        normalColor = Color.parseColor("#FF0E6EFF");
        mode = 1;
        initPaints();
    }

    public Map(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dotRadius = LocalDisplay.dp2px(8);
        callback = null;
        captureTrail = false;
        referencePoints = null;
        pathColor = Color.parseColor("#FF00d054");
        warningColor = Color.parseColor("#FFE42C26");
        normalColor = Color.parseColor("#FF0E6EFF");
        mode = 1;
        initPaints();
    }

    /**
     * Field initializers run before the constructor body, so strokePaint exists when initPaints
     * sets its width; fillPaint is replaced there.
     */
    private Paint strokePaint = new Paint();
    private Paint fillPaint = new Paint();
    private SdkActionCallback callback;
    private boolean captureTrail;

    private float[] mapData;

    public void initPaints() {
        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#FF48B2FF"));
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(LocalDisplay.dp2px(3));
        strokePaint.setStrokeWidth(LocalDisplay.dp2px(3));
    }

    public void setData(float[] data, boolean trailCaptured) {
        mapData = data;
        captureTrail = trailCaptured;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mapData == null) {
            return;
        }

        // Element 0 is a validity flag; any value but 1 sends the missing-data hint with mode 1
        // and skips the map.
        if ((int) mapData[0] != 1) {
            if (callback != null) {
                callback.hintCallback(getContext().getString(R.string.missing_tips), 1);
            }
            return;
        }

        // Header: 1 status, 2 percentage, 3 progress, 4-5 width and height, 6 radius, 7-8 center.
        // From index 9 come x,y pairs: four frame corners, four polygon corners, the dot and an
        // optional target.
        int status = (int) mapData[1];
        float percentage = mapData[2];
        float progress = mapData[3];

        strokePaint.setStyle(Paint.Style.STROKE);
        float w = mapData[4];
        float h = mapData[5];
        float radius = mapData[6];
        float dx = mapData[7];
        float dy = mapData[8];

        // Fits 1.5 times the data size into the canvas; a 1080x1920 canvas with w=400, h=300 gives
        // min(1.8, 4.27) = 1.8.
        float scale = Math.min(canvas.getWidth() / (w * 1.5f), canvas.getHeight() / (h * 1.5f));

        // Putting (dx, dy) on the canvas center makes polygon_cx and polygon_cy equal half the
        // canvas width and height.
        float originX = 0.5f * canvas.getWidth() - (dx * scale);
        float originY = 0.5f * canvas.getHeight() - (dy * scale);
        float polygon_cx = dx * scale + originX;
        float polygon_cy = dy * scale + originY;

        // store Frame
        int idx = 9;
        float[] rect = new float[16];
        // Each corner starts segment i and ends segment i-1, wrapping to 3 for corner 0, so the 16
        // floats form four closed x1,y1,x2,y2 segments.
        for (int i = 0; i < 4; ++i) {
            float x = mapData[idx++] * scale + originX;
            float y = mapData[idx++] * scale + originY;

            rect[i * 4 + 0] = x;
            rect[i * 4 + 1] = y;
            rect[(i == 0 ? 3 : i - 1) * 4 + 2] = x;
            rect[(i == 0 ? 3 : i - 1) * 4 + 3] = y;
        }

        // polygon
        float[] polygons = new float[16];
        for (int i = 0; i < 4; ++i) {
            float x = mapData[idx++] * scale + originX;
            float y = mapData[idx++] * scale + originY;

            polygons[i * 4 + 0] = x;
            polygons[i * 4 + 1] = y;
            polygons[(i == 0 ? 3 : i - 1) * 4 + 2] = x;
            polygons[(i == 0 ? 3 : i - 1) * 4 + 3] = y;
        }
        if (captureTrail && referencePoints == null) {
            referencePoints = polygons;
        }

        strokePaint.setColor(pathColor);
        float dot_x = mapData[idx++] * scale + originX;
        float dot_y = mapData[idx++] * scale + originY;

        // A target exists only if two more values follow the dot.
        if (idx + 1 < mapData.length) {
            float to_x = mapData[idx++] * scale + originX;
            float to_y = mapData[idx++] * scale + originY;

            canvas.drawLine(dot_x, dot_y, to_x, to_y, fillPaint);
            canvas.drawCircle(to_x, to_y, dotRadius, fillPaint);

            strokePaint.setColor(fillPaint.getColor());
            if (callback != null) {
                // The larger gap picks the axis; isAtTarget is checked first, and only if it is
                // false does the gap's sign pick the direction.
                if (Math.abs(dot_x - to_x) > Math.abs(dot_y - to_y)) {
                    if (isAtTarget()) {
                        callback.hintCallback(getContext().getString(R.string.hint_move_dot), 0);
                    } else if (dot_x > to_x) {
                        callback.hintCallback(getContext().getString(R.string.hint_move_left), 0);
                    } else {
                        callback.hintCallback(getContext().getString(R.string.hint_move_right), 0);
                    }
                } else {
                    if (isAtTarget()) {
                        callback.hintCallback(getContext().getString(R.string.hint_move_dot), 0);
                    } else if (dot_y < to_y) {
                        callback.hintCallback(getContext().getString(R.string.hint_move_down), 0);
                    } else {
                        callback.hintCallback(getContext().getString(R.string.hint_move_up), 0);
                    }
                    if (captureTrail) {
                        referencePoints = polygons;
                    }
                }
            }
        }

        // The arc starts at 3 o'clock and sweeps 360*progress degrees, e.g. 90 for 0.25; this
        // drawArc overload needs API 21.
        if (progress > 0) {
            float r = radius * scale;
            float left = polygon_cx - r;
            float top = polygon_cy - r;
            float right = polygon_cx + r;
            float bottom = polygon_cy + r;

            strokePaint.setColor(pathColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                canvas.drawArc(left, top, right, bottom, 0, 360 * progress, false, strokePaint);
            }
        } else {

            // With no progress, a full circle shows status: 0 uses normalColor, anything else
            // warningColor.
            if (status == 0) {

                strokePaint.setColor(normalColor);
            } else {

                strokePaint.setColor(warningColor);
            }
            canvas.drawCircle(polygon_cx, polygon_cy, radius * scale, strokePaint);
        }
    }


    private boolean isAtTarget() {
        return true;
    }

    public void setSDKActionCallback(SdkActionCallback sdkActionCallback) {
        this.callback = sdkActionCallback;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
