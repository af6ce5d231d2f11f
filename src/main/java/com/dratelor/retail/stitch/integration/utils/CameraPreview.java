package com.dratelor.retail.stitch.integration.utils;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * TextureView for the Camera2 preview. It owns the Camera2Proxy once init is called and measures
 * to the ratio given by setAspectRatio; otherwise it is a plain TextureView (Camera1 path).
 */
public class CameraPreview extends TextureView {
    private Camera2Proxy mCameraProxy;
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public CameraPreview(Context context) {
        this(context, null);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init(Activity activity) {
        mCameraProxy = new Camera2Proxy(activity);
    }

    public Camera2Proxy getCameraProxy() {
        return mCameraProxy;
    }

    /**
     * Measures the view to width:height (only the ratio counts)
     */
    public void setAspectRatio(int width, int height) {
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mRatioWidth == 0 || mRatioHeight == 0) return;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // the largest size of the ratio that fits
        if (width < height * mRatioWidth / mRatioHeight) {
            setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
        } else {
            setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
        }
    }
}
