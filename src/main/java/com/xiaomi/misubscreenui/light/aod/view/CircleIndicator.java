/*
 * Follows a ViewPager2. setViewPager moves the page callback to the new pager and recounts, the
 * callback moves the highlight on page selection, and the adapter observer recounts when items
 * change. Measuring wraps the dots unless the parent's spec limits it, and drawing centres the row
 * or column in whatever size the view gets. The observer is only handed out here, so the caller
 * registers it on the adapter.
 */
package com.xiaomi.misubscreenui.light.aod.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Page indicator for a ViewPager2: one dot per page, the current page drawn solid. The dots run
 * along the pager's orientation. Without a pager it draws nothing.
 */
public class CircleIndicator extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The dot radius of 3dp and gap of 6dp are converted to pixels once, from the display density.
     */
    private final float mRadius;
    private final float mGap;
    private ViewPager2 mViewPager;
    private int mCount;
    private int mCurrent;

    private final ViewPager2.OnPageChangeCallback mPageCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            mCurrent = position;
            invalidate();
        }
    };

    private final RecyclerView.AdapterDataObserver mDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            refresh();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            refresh();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            refresh();
        }
    };

    public CircleIndicator(Context context) {
        this(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mRadius = 3 * density;
        mGap = 6 * density;
    }

    public void setViewPager(ViewPager2 viewPager) {
        // The callback is removed from the old pager first so that pager no longer moves this
        // indicator.
        if (mViewPager != null) {
            mViewPager.unregisterOnPageChangeCallback(mPageCallback);
        }
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.registerOnPageChangeCallback(mPageCallback);
        }
        // This also runs for a null pager, which drops the count to 0 so nothing is drawn.
        refresh();
    }

    /**
     * Item count changes reach this view only if the caller registers this observer; otherwise the
     * count stays as it was until the next setViewPager.
     */
    public RecyclerView.AdapterDataObserver getAdapterDataObserver() {
        return mDataObserver;
    }

    private void refresh() {
        RecyclerView.Adapter<?> adapter = mViewPager == null ? null : mViewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        // The current page is clamped into the new count: page 5 with 3 items gives 2, and an
        // empty adapter gives 0.
        mCurrent = mViewPager == null ? 0 : Math.min(mViewPager.getCurrentItem(), Math.max(count - 1, 0));
        // Only a count change alters the measured size, so a relayout is requested just then; a
        // new current page needs only a redraw.
        if (count != mCount) {
            mCount = count;
            requestLayout();
        }
        invalidate();
    }

    private boolean isVertical() {
        return mViewPager != null && mViewPager.getOrientation() == ViewPager2.ORIENTATION_VERTICAL;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wrap the dots: their row (or column) length by one dot's thickness.
        int length = mCount <= 0 ? 0 : (int) Math.ceil(mCount * (2 * mRadius + mGap) - mGap);
        int thickness = mCount <= 0 ? 0 : (int) Math.ceil(2 * mRadius);
        boolean vertical = isVertical();
        // resolveSize lets an exact or smaller parent spec win over the wrapped size. At density
        // 2, three dots wrap to 60x12 horizontally (radius 6, gap 12: 3*24-12).
        setMeasuredDimension(resolveSize(vertical ? thickness : length, widthMeasureSpec),
                resolveSize(vertical ? length : thickness, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCount <= 0) {
            return;
        }
        boolean vertical = isVertical();
        float step = 2 * mRadius + mGap;
        float length = mCount * step - mGap;
        // The dots are centred along the axis. At density 2 with width 100 and length 60, the
        // first centre is at 20+6=26 and each next one is 24px further.
        float start = ((vertical ? getHeight() : getWidth()) - length) / 2 + mRadius;
        // The dots sit on the view's centre line across the axis.
        float cross = (vertical ? getWidth() : getHeight()) / 2f;
        for (int i = 0; i < mCount; i++) {
            float along = start + i * step;
            // Current page: solid white; others: dim grey.
            mPaint.setColor(i == mCurrent ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(vertical ? cross : along, vertical ? along : cross, mRadius, mPaint);
        }
    }
}
