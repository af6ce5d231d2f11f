/*
 * An image view that draws a white spinner arc when it has no drawable, and otherwise shows just
 * its image; any turning comes from an animation started elsewhere.
 */
package com.dratelor.retail.stitch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 加载进度视图: an image turned by the rotation animation the caller starts. Without an image it
 * draws a three-quarter ring itself.
 */
public class CustomProgressbar extends AppCompatImageView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CustomProgressbar(Context context) {
        this(context, null);
    }

    public CustomProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null) {
            // The stroke is a tenth of the shorter side, e.g. 4 px on a 40x60 view. The arc box is
            // inset by one stroke on every side, so the line and its round caps stay inside the
            // view.
            float stroke = Math.min(getWidth(), getHeight()) / 10f;
            mPaint.setStrokeWidth(stroke);
            // Starts at -90, which is 12 o'clock, and sweeps 270 degrees clockwise, leaving the
            // quarter from 9 to 12 o'clock open.
            canvas.drawArc(stroke, stroke, getWidth() - stroke, getHeight() - stroke, -90, 270, false, mPaint);
        }
    }
}
