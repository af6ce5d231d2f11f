/*
 * Implements a slide-to-finish control: the finger's x position moves a round knob along a
 * pill-shaped track, and releasing near the right end asks the SDK callback to finish taking
 * pictures. The touch handler records the position and triggers a redraw. onDraw clamps the knob
 * between its start and end positions and draws the outline, knob, arrow bitmap and count.
 * setStatus recolours both paints, and setCount precomputes the text baseline offset used when
 * drawing the count.
 */
package com.dratelor.retail.stitch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.dratelor.cvml.SdkActionCallback;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.utils.LocalDisplay;

public class StopImageView extends AppCompatImageView {
    //充足 中等 不足
    public static final int STATUS_SUFFICIENT = 0;
    public static final int STATUS_LESS = 1;
    public static final int STATUS_INSUFFICIENT = 2;

    private float moveToX = 0;
    int width = 0;
    int height = LocalDisplay.dp2px(50);
    int circleRadius = 10;
    Paint mPaint = null;
    Paint mTextPaint = null;
    SdkActionCallback mSDKActionCallback = null;
    int count = 0;
    int status = STATUS_SUFFICIENT;
    float distance;
    private Bitmap arrowBitmap; //表示箭头的bitmap
    private Rect arrowSrcRect; //表示箭头的源图片范围
    private RectF arrowDesRect; //表示箭头的目标图片范围
    private int arrowBitWidth; //bitmap的宽
    private int arrowBitHeight; //bitmap的高
    boolean showArrow = true;

    /**
     * Records x on every event so onDraw can follow the finger, and returns true so later move and
     * up events keep arriving. On release, the end counts as reached within circleRadius plus 3dp
     * of width; for example, width 500, radius 20 and 3dp = 9px give a threshold of 471.
     */
    private boolean handleSliderTouch(View v, MotionEvent event) {
        moveToX = event.getX();
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (moveToX >= width -circleRadius - LocalDisplay.dp2px(3)) {
                if (mSDKActionCallback != null) {
                    boolean bret = mSDKActionCallback.finishTakePicture();
                    // A refused finish snaps the knob back to its start, just as an early release
                    // does.
                    if(!bret) {
                        moveToX = 0;
                    }
                }

            } else {
                moveToX = 0;
            }
        }
        invalidate();
        return true;
    }

    public StopImageView(Context context) {
        super(context);
        init();
    }

    public StopImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StopImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void initBitmap() {
        Drawable drawable = getResources().getDrawable(R.mipmap.ic_button_arrow);
        arrowBitmap = ((BitmapDrawable)drawable).getBitmap();
        arrowBitWidth = arrowBitmap.getWidth();
        arrowBitHeight = arrowBitmap.getHeight();
    }

    /**
     * A status outside the three constants leaves both colours unchanged.
     */
    private void refreshPaint() {
        switch (status){
            case STATUS_SUFFICIENT:
                mPaint.setColor(Color.parseColor("#ffffff"));
                mTextPaint.setColor(Color.parseColor("#48b2ef"));
                break;
            case STATUS_LESS:
                mPaint.setColor(Color.parseColor("#ffb433"));
                mTextPaint.setColor(Color.parseColor("#ffffff"));
                break;
            case STATUS_INSUFFICIENT:
                mPaint.setColor(Color.parseColor("#e42c26"));
                mTextPaint.setColor(Color.parseColor("#FFFFFF"));
                break;
        }
    }

    public void init() {
        initBitmap();
        // This is only a starting width, since onDraw replaces it whenever layout params exist.
        width = LocalDisplay.getScreenWidth(getContext()) / 2;
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(LocalDisplay.dp2px(2));
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.BLUE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setStrokeWidth(LocalDisplay.dp2px(15));
        mTextPaint.setTextSize(LocalDisplay.dp2px(25));
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        setOnTouchListener((v, event) -> handleSliderTouch(v, event));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ViewGroup.LayoutParams lp = this.getLayoutParams();
        if(lp != null) {
            // Sizes are re-read from the layout params on each draw, so they must be pixel sizes.
            // The knob radius leaves 5dp between the knob and the track's top and bottom.
            width = lp.width - LocalDisplay.dp2px(2);
            height = lp.height - LocalDisplay.dp2px(7);
            circleRadius = (height - LocalDisplay.dp2px(10))/2;
        }
        mPaint.setStyle(Paint.Style.STROKE);
        RectF rectF = new RectF(LocalDisplay.dp2px(3), LocalDisplay.dp2px(3), width, height);
        // Corner radii equal to the height round the ends fully, giving the pill shape.
        canvas.drawRoundRect(rectF, height, height,mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        // The knob's resting centre. The code below keeps it from moving left of this point or
        // right of the end position, even when the finger goes beyond either.
        float x = lp.height / 2 - LocalDisplay.dp2px(1.5f);
        if(moveToX >= width -lp.height/2 + LocalDisplay.dp2px(4.5f)) {
            x = width - lp.height/2 + LocalDisplay.dp2px(4.5f);
        } else {
            if(moveToX > x) {
                x = moveToX;
            }
        }
        float y = lp.height / 2 - LocalDisplay.dp2px(1.5f);
        canvas.drawCircle(x, y, circleRadius, mPaint);
        if(showArrow) {
            if (arrowSrcRect == null) {
                arrowSrcRect = new Rect(0, 0, arrowBitWidth, arrowBitHeight);
            }

            // Built only on the first draw, from the knob position at that time. It centres the
            // arrow in the gap between the knob's right edge and the track end, so it stays put as
            // the knob moves.
            if (arrowDesRect == null) {
                float marginLeft = (width - x - circleRadius) / 2;
                arrowDesRect = new RectF(marginLeft + x + circleRadius - arrowBitWidth / 2, y - arrowBitHeight / 2,
                        marginLeft + x + circleRadius - arrowBitWidth / 2 + arrowBitWidth,
                        y + arrowBitHeight / 2);
            }

            canvas.drawBitmap(arrowBitmap, arrowSrcRect, arrowDesRect, mPaint);
        }
        if(count != 0) {
            RectF r = new RectF(x - circleRadius, y - circleRadius, x + circleRadius, y + circleRadius);
            // Adding distance to the centre turns it into a baseline that vertically centres the
            // digits on the knob.
            float baseline = r.centerY() + distance;
            canvas.drawText(count + "", r.centerX(), baseline, mTextPaint);
        }
    }

    public void setCount(int count) {
        this.count = count;
        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        // Half the text height minus the descent. For example, top -30 and bottom 8 give 19 - 8 =
        // 11 pixels below the centre.
        distance = (fontMetrics.bottom - fontMetrics.top)/2 - fontMetrics.bottom;
        invalidate();
    }

    public void setSDKActionCallback(SdkActionCallback mSDKActionCallback) {
        this.mSDKActionCallback = mSDKActionCallback;
    }

    public void setStatus(int status) {
        this.status = status;
        refreshPaint();
        invalidate();
    }
}
