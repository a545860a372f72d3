/*
 * A vertical LinearLayout that can draw its content rotated 90 degrees and tint it with an overlay
 * drawable. When the vertical flag is set, measuring swaps width and height, and drawing rotates
 * the children around the centre inside an offscreen layer. If an overlay drawable is set, an
 * outer layer collects the drawn content and the overlay is painted over it with SRC_IN, so the
 * tint follows the rotated content. setVertical redraws at once, but the overlay setter does not
 * invalidate.
 */
package com.xiaomi.misubscreenui.light.aod.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.xiaomi.misubscreenui.R;

public class RotateHorizontalLinearLayout extends LinearLayout {

    private boolean mIsVertical;

    public RotateHorizontalLinearLayout(Context context) {
        this(context, null);
    }

    public RotateHorizontalLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * rotated_is_vertical is read as the rotate flag, which defaults to false.
     */
    public RotateHorizontalLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.rotated_horizontal_view, 0, 0);
        mIsVertical = typedArray.getBoolean(R.styleable.rotated_horizontal_view_rotated_is_vertical, false);
        typedArray.recycle();
    }

    void init() {
        // Children always stack vertically, whatever the rotate flag says.
        setOrientation(LinearLayout.VERTICAL);
    }

    public void setVertical(boolean isVertical) {
        this.mIsVertical = isVertical;
        invalidate();
    }

    private Drawable mGradientOverlayDrawable;

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 交换宽高
        if (mIsVertical) {
            setMeasuredDimension(
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int cgOverlaySc = -1;
        if (mGradientOverlayDrawable != null) {
            cgOverlaySc = canvas.saveLayer(0.0F, 0.0F, getMeasuredWidth(), getMeasuredHeight(),
                    null);
        }

        int rotatedSc = -1;
        // 1 先将内容旋转后画到离屏缓存
        if (mIsVertical) {
            rotatedSc = canvas.saveLayer(new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight()), null);
            // Rotates about the centre, so the content turns a quarter turn clockwise in place.
            // For example, a 100 by 300 view turns about (50, 150).
            canvas.rotate(90, getMeasuredWidth() / 2f, getMeasuredHeight() / 2f);
        }

        super.dispatchDraw(canvas);

        // 2 恢复旋转图层
        if (mIsVertical) {
            // Restoring here ends the rotation before the overlay is drawn, so the overlay keeps
            // the unrotated bounds.
            canvas.restoreToCount(rotatedSc);
        }

        // 3 根据离屏缓存绘制渐变
        if (cgOverlaySc > 0) {
            mGradientOverlayDrawable.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            mGradientOverlayDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
            mGradientOverlayDrawable.draw(canvas);
            canvas.restoreToCount(cgOverlaySc);
        }
    }

    public Drawable getGradientOverlayDrawable() {
        return mGradientOverlayDrawable;
    }

    public void setGradientOverlayDrawable(Drawable gradientOverlayDrawable) {
        mGradientOverlayDrawable = gradientOverlayDrawable;
    }
}
