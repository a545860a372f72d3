/*
 * Custom view that draws a ring progress indicator: a full background circle, with an arc over it
 * whose sweep is progress divided by max times 360 degrees. Colours, stroke width and start angle
 * come from XML attributes at construction and then configure the two paints. onSizeChanged fixes
 * the arc rectangle inside the padding, and onDraw rotates the canvas to the start angle before
 * drawing both arcs. setMax and setProgress store their values and request a redraw.
 */
package com.xiaomi.misubscreenui.light.widget.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.xiaomi.misubscreenui.R;

/**
 * 音频时长圆环进度条
 */
public class CircleProgressBar extends View {
    private static final int DEFAULT_PROGRESS = 0;
    private static final int DEFAULT_MAX = 240 * 1000;
    private static final int PROGRESS_STROKE_WIDTH = 1;
    /**
     * drawArc measures 0 degrees at the 3 o'clock position, so rotating by -90 makes the arc begin
     * at 12 o'clock.
     */
    private static final int DEFAULT_START_DEGREE = -90;
    private static final float DEFAULT_TOTAL_DEGREE = 360;
    private static final String PROGRESS_START_COLOR = "#000000";
    private static final String PROGRESS_BACKGROUND_COLOR = "#FFFFFF";
    private int mProgressStartColor;
    private int mProgressBackgroundColor;
    private int mProgressStrokeWidth;
    private int mProgressStartDegree;
    private float mCenterX;
    private float mCenterY;
    private int mProgress = DEFAULT_PROGRESS;
    private int mMax = DEFAULT_MAX;

    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mProgressRectF = new RectF();
    private RectF mBoundRectF = new RectF();
    private Paint mProgressBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
        initPaint();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
        // 进度开始的颜色，默认黑色
        mProgressStartColor = typedArray.getInt(R.styleable.CircleProgressBar_progressStartColor, Color.parseColor(PROGRESS_START_COLOR));
        // 进度条背景色，默认白色
        mProgressBackgroundColor = typedArray.getInt(R.styleable.CircleProgressBar_progressBackgroundColor, Color.parseColor(PROGRESS_BACKGROUND_COLOR));
        // 进度宽度，默认1
        mProgressStrokeWidth = typedArray.getDimensionPixelSize(R.styleable.CircleProgressBar_progressStrokeWidth, dp2px(getContext(), PROGRESS_STROKE_WIDTH));
        // 进度角度
        mProgressStartDegree = typedArray.getInt(R.styleable.CircleProgressBar_progressStartDegree, DEFAULT_START_DEGREE);
        // The TypedArray must be recycled after reading so its storage can be reused.
        typedArray.recycle();
    }

    private static int dp2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 1 dp at density 2.75 gives
        // 3.25, so 3 px.
        return (int) (dp * density + 0.5f);
    }

    private void initPaint() {
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setColor(mProgressStartColor);
        mProgressPaint.setStrokeWidth(mProgressStrokeWidth);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);

        mProgressBackgroundPaint.setStyle(Paint.Style.STROKE);
        mProgressBackgroundPaint.setColor(mProgressBackgroundColor);
        mProgressBackgroundPaint.setStrokeWidth(mProgressStrokeWidth);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        mBoundRectF.left = getPaddingLeft();
        mBoundRectF.top = getPaddingTop();
        mBoundRectF.right = w - getPaddingRight();
        mBoundRectF.bottom = h - getPaddingBottom();
        mCenterX = mBoundRectF.centerX();
        mCenterY = mBoundRectF.centerY();
        mProgressRectF.set(mBoundRectF);
        // The stroke is centred on the oval's edge, so insetting by half the stroke keeps it
        // inside the bounds. The shift halves with integer rounding, so a 5 px stroke insets 2 px.
        mProgressRectF.inset(mProgressStrokeWidth >> 1, mProgressStrokeWidth >> 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Rotating about the centre turns the whole drawing, so angle 0 of both arcs sits at the
        // configured start degree.
        canvas.rotate(mProgressStartDegree, mCenterX, mCenterY);
        drawProgress(canvas);
        canvas.restore();
    }

    private void drawProgress(Canvas canvas) {
        // 绘制背景
        canvas.drawArc(mProgressRectF, 0,
                DEFAULT_TOTAL_DEGREE, false, mProgressBackgroundPaint);
        // 绘制进度
        float degree = DEFAULT_TOTAL_DEGREE * mProgress / mMax;
        // The multiplication is done in float, so the division is not integer division: progress
        // 60000 of the default max 240000 gives 90 degrees.
        canvas.drawArc(mProgressRectF, 0, degree, false, mProgressPaint);
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setProgress(int progress) {
        // No clamping happens here, and the value is used as given on the next draw.
        mProgress = progress;
        invalidate();
    }
}
