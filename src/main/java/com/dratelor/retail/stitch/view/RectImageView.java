/*
 * Fills a four-cornered polygon over the view. The corners arrive as eight floats, alternating x
 * and y in source-image coordinates, and xRate and yRate scale them to screen pixels. init() reads
 * the full display size and takes the shorter side as width and the longer as height, a portrait
 * frame. setRate divides that frame by the source size, and updateRect stores the corners and
 * color and requests a redraw. Until setRate runs both rates are 0, so every corner lands at the
 * origin.
 */
package com.dratelor.retail.stitch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 画框视图
 */
public class RectImageView extends AppCompatImageView {

    /**
     * Null means nothing is drawn; otherwise onDraw reads indices 0 through 7.
     */
    float[] outputDataRect = null;

    Paint mPaint;

    float xRate = 0;
    float yRate = 0;
    private float mAndroidPreviewImageWidth;
    private float mAndroidPreviewImageHeight;

    Path coverPath = new Path();

    public RectImageView(Context context) {
        this(context, null);
    }

    public RectImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RectImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * 初始化画笔以及控件尺寸
     */
    public void init() {
        // 画笔样式
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(15);
        mPaint.setAntiAlias(true);

        //获取屏幕尺寸
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();

        // getRealMetrics, available from API 17, measures the whole display including system bars.
        // Older versions fall back to getMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(displayMetrics);
        } else {
            display.getMetrics(displayMetrics);
        }

        mAndroidPreviewImageWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        mAndroidPreviewImageHeight = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (outputDataRect != null) {
            // Cleared first so that corners from the previous update do not stay in the path.
            coverPath.reset();
            //画框的多边形
            coverPath.moveTo(outputDataRect[0] * xRate, outputDataRect[1] * yRate);
            coverPath.lineTo(outputDataRect[2] * xRate, outputDataRect[3] * yRate);
            coverPath.lineTo(outputDataRect[4] * xRate, outputDataRect[5] * yRate);
            coverPath.lineTo(outputDataRect[6] * xRate, outputDataRect[7] * yRate);
            coverPath.close();
            canvas.drawPath(coverPath, mPaint);
        }
    }

    /**
     * 设置比率
     *
     * @param w w
     * @param h h
     */
    public void setRate(float w, float h) {
        // For example, a 1080x2340 display and a 720x1280 source give xRate 1.5 and yRate about
        // 1.83. A source x of 100 is then drawn at 150.
        this.xRate = mAndroidPreviewImageWidth / w;
        this.yRate = mAndroidPreviewImageHeight / h;
    }

    /**
     * 更新画框
     *
     * @param data  画框的数据
     * @param color 画框的颜色
     */
    public void updateRect(float[] data, int color) {
        // The caller's array is kept, not copied, so later changes to it appear at the next
        // redraw.
        this.outputDataRect = data;
        mPaint.setColor(color);
        invalidate();
    }
}
