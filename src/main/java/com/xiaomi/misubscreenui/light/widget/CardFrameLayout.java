/*
 * Card container that can be swiped sideways once fling is enabled: a horizontal move past touch
 * slop is taken from the children, the card follows the finger by translation in screen
 * coordinates, and on release a fast horizontal fling or a move past half the width calls
 * cardFlingListener, while anything else puts the card back. setOnTouchListener is redirected so
 * the listener observes every event at dispatch.
 */
package com.xiaomi.misubscreenui.light.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.xiaomi.misubscreenui.utils.LogUtil;

public class CardFrameLayout extends FrameLayout {
    /**
     * Screen position of the last DOWN, set by startDrag.
     */
    private float x1, y1;
    private float translateX, translateY;
    private int pointerId = -1;
    private VelocityTracker velocityTracker;

    /**
     * False by default: until setFlingEnalbe(true), touches get FrameLayout's own handling and the
     * card never moves.
     */
    private boolean flingEnabled = false;
    private OnTouchListener touchListener;

    public CardFrameLayout(Context context) {
        this(context, null);
    }

    public CardFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CardFlingListener cardFlingListener;

    public interface CardFlingListener {
        void onCardFling(View view);
    }

    public void reset() {
        LogUtil.d(CardFrameLayout.class, "reset");
        // getX/getY include the layout position, and setX/setY(0) put the card at its parent's
        // origin rather than only clearing translation; nothing happens if it is already there.
        if (getX() != 0 || getY() != 0) {
            translateX = 0;
            translateY = 0;
            setX(translateX);
            setY(translateY);
            requestLayout();
        }
    }

    /**
     * The touch listener sees each touch before the card content does, whichever view takes it.
     */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        // Kept out of View's own listener slot: onTouch is called from dispatchTouchEvent and its
        // return value is ignored, so the listener cannot consume events.
        touchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            touchListener.onTouch(this, ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Takes a sideways drag over from the card; vertical drags stay with the card.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // DOWN can reach both this and onTouchEvent; startDrag recycles any earlier tracker,
            // so a second call just restarts the drag.
            startDrag(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && flingEnabled) {
            float dx = Math.abs(ev.getRawX() - x1);
            // Example with a slop of 8 px: 20 px sideways and 5 px down intercepts; 20 px sideways
            // and 30 px down does not.
            return dx > ViewConfiguration.get(getContext()).getScaledTouchSlop() && dx > Math.abs(ev.getRawY() - y1);
        }
        return false;
    }

    /**
     * Follows the drag; on release a fast or long sideways move counts as a fling, anything else
     * springs back.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startDrag(ev);
        }
        // With fling off, or no tracker since the last DOWN, the event keeps FrameLayout's result.
        if (!flingEnabled || velocityTracker == null) {
            return handled;
        }
        // Raw coordinates: the local ones shift as the view moves.
        MotionEvent raw = MotionEvent.obtain(ev);
        raw.setLocation(ev.getRawX(), ev.getRawY());
        velocityTracker.addMovement(raw);
        raw.recycle();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                translateX = ev.getRawX() - x1;
                translateY = ev.getRawY() - y1;
                setTranslationX(translateX);
                setTranslationY(translateY);
                break;
            case MotionEvent.ACTION_UP:
                ViewConfiguration config = ViewConfiguration.get(getContext());
                // Velocities in pixels per second, capped at the platform's maximum fling speed.
                velocityTracker.computeCurrentVelocity(1000, config.getScaledMaximumFlingVelocity());
                float velocityX = Math.abs(velocityTracker.getXVelocity());
                boolean fling = velocityX > config.getScaledMinimumFlingVelocity() && velocityX > Math.abs(velocityTracker.getYVelocity());
                // Example with a 300 px wide card: released 160 px sideways, it goes to the
                // listener even when slow; released 100 px sideways without a fast horizontal
                // fling, it springs back. With no listener it always springs back.
                if ((fling || Math.abs(translateX) > getWidth() / 2f) && cardFlingListener != null) {
                    cardFlingListener.onCardFling(this);
                } else {
                    reset();
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                reset();
                endDrag();
                break;
        }
        // Consumes every event while fling is on, so the rest of the gesture keeps arriving here.
        return true;
    }

    private void startDrag(MotionEvent ev) {
        x1 = ev.getRawX();
        y1 = ev.getRawY();
        translateX = 0;
        translateY = 0;
        endDrag();
        velocityTracker = VelocityTracker.obtain();
    }

    private void endDrag() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    public void setOnCardFlingListener(CardFlingListener listener) {
        cardFlingListener = listener;
    }

    public void setFlingEnalbe(boolean flingEnalbe) {
        this.flingEnabled = flingEnalbe;
    }
}
