/*
 * Lets a CoordinatorLayout child slide vertically between two tops using a ViewDragHelper.
 * onLayoutChild recomputes both tops from the laid-out size and pins the sheet to the one matching
 * its state. The touch callbacks feed gestures to the drag helper, whose callback clamps movement,
 * reports slide progress and, on release, picks a target state and settles toward it.
 * setStateInternal is the single place the state changes and the callback is told, and it ignores
 * repeats. Touches before the first layout are not intercepted, since the drag helper and view
 * reference are created there.
 */
package com.xiaomi.misubscreenui.light.widget.telephoneview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.math.MathUtils;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.google.android.material.R;

import java.lang.ref.WeakReference;

/**
 * A sheet pulled down from the top of a CoordinatorLayout, the mirror of BottomSheetBehavior.
 * Collapsed, only its bottom peek (app:behavior_peekHeight) shows; dragged down it settles
 * expanded (state 3) or back collapsed (state 4), and reports each state to its callback.
 */
public class TopSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    public abstract static class TopSheetCallback {
        public abstract void onStateChanged(@NonNull View topSheet, int newState);

        /** slideOffset runs from 0 (collapsed) to 1 (expanded); isOpening is null when still. */
        public abstract void onSlide(@NonNull View topSheet, float slideOffset, @Nullable Boolean isOpening);
    }

    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;

    private final int peekHeight;
    private int state = STATE_COLLAPSED;
    // Tops of the sheet when collapsed and when expanded
    private int collapsedTop;
    private int expandedTop;
    private ViewDragHelper dragHelper;
    private WeakReference<V> viewRef;
    private TopSheetCallback callback;
    private boolean ignoreEvents;

    public TopSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the peek height from the Material bottom-sheet attribute set, so layouts set it
        // with app:behavior_peekHeight; when absent it is 0 and the collapsed sheet sits fully
        // above the parent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BottomSheetBehavior_Layout);
        peekHeight = a.getDimensionPixelSize(R.styleable.BottomSheetBehavior_Layout_behavior_peekHeight, 0);
        a.recycle();
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> TopSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof TopSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with TopSheetBehavior");
        }
        return (TopSheetBehavior<V>) behavior;
    }

    public void setTopSheetCallback(TopSheetCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
        // Kept so a sheet caught mid-drag or settling stays where it was after the parent lays it
        // out again.
        int savedTop = child.getTop();
        parent.onLayoutChild(child, layoutDirection);
        int height = child.getHeight();
        // Example: a parent 2000 px tall, a sheet 800 px and a peek of 100 px give expandedTop
        // min(0, 1200) = 0 and collapsedTop min(0, 100 − 800) = −700, a 700 px range. A sheet
        // taller than the parent gets a negative expandedTop, so its bottom meets the parent's
        // bottom.
        expandedTop = Math.min(0, parent.getHeight() - height);
        // The min keeps collapsedTop at or above the parent's top minus nothing lower than
        // expandedTop allows; a sheet shorter than its peek gets both tops equal and cannot move.
        collapsedTop = Math.min(expandedTop, peekHeight - height);
        if (state == STATE_EXPANDED) {
            ViewCompat.offsetTopAndBottom(child, expandedTop - child.getTop());
        } else if (state == STATE_COLLAPSED) {
            ViewCompat.offsetTopAndBottom(child, collapsedTop - child.getTop());
        } else {
            ViewCompat.offsetTopAndBottom(child, savedTop - child.getTop());
        }
        // Created once and reused across later layouts.
        if (dragHelper == null) {
            dragHelper = ViewDragHelper.create(parent, dragCallback);
        }
        // Refreshed on each layout; tryCaptureView compares the touched view against it.
        viewRef = new WeakReference<>(child);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        if (!child.isShown() || dragHelper == null) {
            ignoreEvents = true;
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Decided once per gesture: a touch that starts outside the sheet is ignored until the
            // next ACTION_DOWN.
            ignoreEvents = !parent.isPointInChildBounds(child, (int) event.getX(), (int) event.getY());
        }
        return !ignoreEvents && dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        if (!child.isShown() || dragHelper == null) {
            return false;
        }
        if (!ignoreEvents) {
            // Keeps feeding the helper after interception so the drag moves the sheet and the
            // release velocity is tracked.
            dragHelper.processTouchEvent(event);
        }
        return !ignoreEvents;
    }

    private void setStateInternal(int newState) {
        // Repeated states are swallowed, so the callback sees each change once.
        if (state == newState) {
            return;
        }
        state = newState;
        V sheet = viewRef == null ? null : viewRef.get();
        if (sheet != null && callback != null) {
            callback.onStateChanged(sheet, newState);
        }
    }

    private final ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            return viewRef != null && viewRef.get() == child;
        }

        @Override
        public void onViewDragStateChanged(int dragState) {
            // Only the start of a drag is reported here; settling and final states come from
            // onViewReleased and SettleRunnable.
            if (dragState == ViewDragHelper.STATE_DRAGGING) {
                setStateInternal(STATE_DRAGGING);
            }
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            // Skipped when the range is zero, which avoids dividing by zero.
            if (callback != null && expandedTop > collapsedTop) {
                // With the example tops, a top of −350 gives (−350 + 700) / 700 = 0.5; isOpening
                // is true while moving down (dy > 0).
                float offset = (top - collapsedTop) / (float) (expandedTop - collapsedTop);
                callback.onSlide(changedView, offset, dy == 0 ? null : dy > 0);
            }
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            int target;
            // A mostly vertical release goes by fling direction, however slow; a release with no
            // velocity has equal magnitudes and falls to the position test.
            if (Math.abs(yvel) > Math.abs(xvel)) {
                // A fling down opens the sheet, a fling up closes it
                target = yvel > 0 ? STATE_EXPANDED : STATE_COLLAPSED;
            } else {
                int top = releasedChild.getTop();
                // The nearer top wins: a top of −200 is 200 px from expanded and 500 px from
                // collapsed, so it expands; an exact midpoint collapses.
                target = expandedTop - top < top - collapsedTop ? STATE_EXPANDED : STATE_COLLAPSED;
            }
            int targetTop = target == STATE_EXPANDED ? expandedTop : collapsedTop;
            // settleCapturedViewAt returns false when the sheet already sits at the target, so the
            // state is set at once.
            if (dragHelper.settleCapturedViewAt(releasedChild.getLeft(), targetTop)) {
                setStateInternal(STATE_SETTLING);
                ViewCompat.postOnAnimation(releasedChild, new SettleRunnable(releasedChild, target));
            } else {
                setStateInternal(target);
            }
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            // Keeps the sheet between its two tops, while the horizontal clamp pins left so it
            // moves only vertically.
            return MathUtils.clamp(top, collapsedTop, expandedTop);
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            return child.getLeft();
        }

        @Override
        public int getViewVerticalDragRange(@NonNull View child) {
            // Zero for a sheet that cannot move.
            return expandedTop - collapsedTop;
        }
    };

    private class SettleRunnable implements Runnable {
        private final View view;
        private final int targetState;

        SettleRunnable(View view, int targetState) {
            this.view = view;
            this.targetState = targetState;
        }

        @Override
        public void run() {
            // Advances the settle animation one frame and reposts itself until the helper reports
            // it is done, then sets the final state.
            if (dragHelper != null && dragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(view, this);
            } else {
                setStateInternal(targetState);
            }
        }
    }
}
