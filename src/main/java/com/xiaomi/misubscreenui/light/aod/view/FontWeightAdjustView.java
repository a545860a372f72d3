/*
 * Draws a row of evenly spaced points and lets the user pick one by tapping or dragging, reporting
 * it as a weight index. onLayout computes each point's x centre, onDraw paints the chosen one as a
 * big circle with a small centre, and onTouchEvent snaps the choice to the point nearest the
 * finger. The stored index is in on-screen left-to-right order; under a right-to-left default
 * locale, setCurrentPointIndex and the listener mirror it, so callers work with the logical index.
 */
package com.xiaomi.misubscreenui.light.aod.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.xiaomi.misubscreenui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FontWeightAdjustView extends View {
    private int mBigPointColor;
    private int mSmallPointColor;
    private int mBigPointCenterColor;
    private float mPointsRadius;
    private float mBigPointsRadius;
    private Paint mPointPaint;
    /**
     * Default of 6 points with the second one selected. setPointCount requests the layout that
     * places the new points.
     */
    private int mPointCount = 6;
    /**
     * On-screen left-to-right index, not the logical weight.
     */
    private int mCurrentPointIndex = 1;
    private float mPointsY;
    private int mTouchSlop;
    private float mTouchDownX;
    /**
     * Empty until the first layout; onDraw and findNearestPoint read mPointCount entries from it.
     */
    private List<Float> mPointsXList = new ArrayList<>();
    private FontWeightChangeListener mListener;

    public FontWeightAdjustView(Context context) {
        super(context);
        init(null, 0);
    }

    public void setPointCount(int count) {
        if (count > 0) {
            mPointCount = count;
            requestLayout();
        }
    }

    public FontWeightAdjustView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public FontWeightAdjustView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        mBigPointColor = getResources().getColor(R.color.font_size_view_big_color, null);
        mSmallPointColor = getResources().getColor(R.color.font_size_view_small_color, null);
        mBigPointCenterColor = getResources().getColor(R.color.font_size_view_big_center_color, null);
        mPointsRadius = getResources().getDimension(R.dimen.font_size_view_small_radius);
        mBigPointsRadius = getResources().getDimension(R.dimen.font_size_view_big_radius);

        mPointPaint = new Paint();
        mPointPaint.setAntiAlias(true);
        mPointPaint.setStyle(Paint.Style.FILL);
        mPointPaint.setStrokeWidth(0);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    protected void onLayout(boolean change, int left, int top, int right, int bottom) {
        super.onLayout(change, left, top, right, bottom);
        mPointsY = getHeight() / 2;
        // Centres run from height/2 to width - height/2 with integer spacing, e.g. width 500,
        // height 50 and 6 points give space 90 and centres 25, 115, 205, 295, 385, 475.
        float space = (getWidth() - getHeight()) / (mPointCount - 1);
        mPointsXList.clear();
        for (int i = 0; i < mPointCount; i++) {
            float leftX = getHeight() / 2 + space * i;
            mPointsXList.add(leftX);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i< mPointCount; i++) {
            if (i == mCurrentPointIndex) {
                mPointPaint.setColor(mBigPointColor);
                canvas.drawCircle(mPointsXList.get(i), mPointsY, mBigPointsRadius, mPointPaint);

                mPointPaint.setColor(mBigPointCenterColor);
                canvas.drawCircle(mPointsXList.get(i), mPointsY, mPointsRadius, mPointPaint);
            } else {
                mPointPaint.setColor(mSmallPointColor);
                canvas.drawCircle(mPointsXList.get(i), mPointsY, mPointsRadius, mPointPaint);
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchDownX = event.getX();
                findNearestPoint(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Past the touch slop the parent is asked not to intercept, so a horizontal drag
                // inside a scrolling container keeps reaching this view.
                if (Math.abs(event.getX() - mTouchDownX) > mTouchSlop) {
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                findNearestPoint(event);
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                // Other actions, such as ACTION_CANCEL, are left unconsumed.
                return false;
        }
        return true;
    }

    private void findNearestPoint(MotionEvent event) {
        int nearestIndex = 0;
        // Strict < keeps the lower index on a tie, e.g. a touch exactly midway between points 1
        // and 2 selects 1.
        float minDistance = Integer.MAX_VALUE;
        for (int i = 0; i < mPointCount; i++) {
            float distance = Math.abs(event.getX() - mPointsXList.get(i));
            if (distance < minDistance) {
                minDistance = distance;
                nearestIndex = i;
            }
        }
        // The listener and redraw run only when the nearest point changes.
        if (nearestIndex != mCurrentPointIndex) {
            mCurrentPointIndex = nearestIndex;
            if (mListener != null) {
                // Under RTL the visual index is mirrored, e.g. with 6 points visual 1 is reported
                // as 4.
                mListener.onWeightChange(isRtl()? mPointCount -1 - mCurrentPointIndex : mCurrentPointIndex);
            }
            invalidate();
        }
    }

    /**
     * Takes a logical index and, unlike touch selection, does not call the listener.
     */
    public void setCurrentPointIndex(int point) {
        mCurrentPointIndex = point;
        if(isRtl()){
            mCurrentPointIndex = mPointCount -1 -point;
        }
        invalidate();
    }

    private boolean isRtl(){
        // Direction comes from the default locale, not from this view's layout direction.
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public interface FontWeightChangeListener {
        void onWeightChange(int newWeight);
    }

    public void setFontWeightChangeListener(FontWeightChangeListener l) {
        mListener = l;
    }
}
