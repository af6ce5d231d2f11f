/*
 * An image view that keeps its own Matrix for zoom and pan. fitImage resets it to show the whole
 * drawable centred whenever the drawable or the view size changes. Every touch goes to a scale
 * detector and a gesture detector: pinching scales around the focus point, keeping mScale between
 * 1 and MAX_SCALE, and scrolling translates. After each change, applyMatrix shifts the matrix so
 * the image is centred or fills the view edge to edge. mScale measures zoom relative to the fitted
 * image, not the matrix's absolute scale.
 */
package com.dratelor.retail.stitch.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 全屏大图: shows the image fitted to the view; two fingers zoom (1x to 5x), one finger pans the
 * zoomed image, and a single tap goes to the click listener.
 */
public class PinchImageView extends AppCompatImageView {

    private static final float MAX_SCALE = 5f;

    private Matrix mMatrix;
    private float mScale = 1f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public PinchImageView(Context context) {
        this(context, null);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the new total zoom, then turns it back into a step. At mScale 4 with a
                // detector factor of 1.5, 6 clamps to 5, so the step is 1.25 and mScale ends at 5.
                float factor = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor())) / mScale;
                mScale *= factor;
                // Scaling around the focus keeps the point between the fingers in place.
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scroll distances are old minus new position, so they are negated to move the
                // image with the finger; applyMatrix undoes the move along any side where the
                // image fits in the view.
                mMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Passing through performClick makes a set OnClickListener fire.
                return performClick();
            }
        });
        // The view has no size yet, so this installs an identity matrix; onSizeChanged does the
        // real fit.
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable resets the zoom to the fitted state.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Back to 1x: the whole image centred in the view.
     */
    private void fitImage() {
        mMatrix = new Matrix();
        mScale = 1f;
        Drawable drawable = getDrawable();
        if (drawable != null && getWidth() > 0 && getHeight() > 0) {
            // CENTER scales by the smaller ratio, e.g. a 2000x1000 image in a 1000x1000 view
            // becomes 1000x500 with its top at 250.
            mMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(mMatrix);
    }

    /**
     * Keeps the image on screen: centred along a side where it is smaller than the view, and
     * with no gap at the edges where it is larger.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Turns the drawable bounds into where they now lie on screen.
        mMatrix.mapRect(rect);
        mMatrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    private static float offset(float start, float end, int size) {
        if (end - start <= size) {
            // The image fits, so it is moved until its middle lands at size/2, e.g. start 100, end
            // 300, size 600 gives +100, placing it at 200..400.
            return (size - start - end) / 2;
        }
        // The image is larger, so a gap at the start is closed first, else a gap at the end; both
        // cannot happen at once.
        return start > 0 ? -start : end < size ? size - end : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and returning true keeps the rest of the gesture coming
        // to this view.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }
}
