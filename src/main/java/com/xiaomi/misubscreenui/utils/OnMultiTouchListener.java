/*
 * Counts quick taps on a view and reports the total once the taps stop. A down records where the
 * finger landed, and an up that stays within 16 px of it counts as a tap. Taps within 200 px of
 * the sequence's first tap add to one count. Each tap restarts a 400 ms timer on the handler; when
 * it runs out with no newer tap, the count goes to onMultiTouch and, for two or three taps, to
 * onDoubleTouch or onThreeTouch before the state is cleared. A drag clears the count and cancels
 * any pending report.
 */
package com.xiaomi.misubscreenui.utils;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class OnMultiTouchListener implements View.OnTouchListener {
    public static final String TAG = "OnMultiTouchListener";
    private int mDownFocusX;
    private int mDownFocusY;
    /**
     * The no-argument constructor binds to the creating thread's looper, so reports run on that
     * thread.
     */
    private Handler mHandler = new Handler();
    public long mLastTouchTime = 0;
    /**
     * Anchor of the open tap sequence; -1 in both coordinates means no sequence is open.
     */
    private int mLastUpX = -1;
    private int mLastUpY = -1;
    private Runnable mRunnable = null;
    public AtomicInteger mTouchCount = new AtomicInteger(0);

    public boolean onTouch(final View view, final MotionEvent event) {
        // Subclasses see every event here before tap handling, and every path returns false, which
        // leaves the event to the view's own onTouchEvent.
        onTouchEvent(view, event);
        if (event.getAction() != MotionEvent.ACTION_UP) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.mDownFocusX = (int) event.getX();
                this.mDownFocusY = (int) event.getY();
            }
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        LogUtil.d(OnMultiTouchListener.class,"onTouch up  x:" + x + " y:" + y);
        // A squared distance under 256 means under 16 px. Down at (10,10) and up at (20,20) gives
        // 200, a tap; up at (22,22) gives 288, a drag.
        if (isCheckTouchMove(this.mDownFocusX, this.mDownFocusY, (int) event.getX(), (int) event.getY())) {
            if (this.mLastUpX == -1 && this.mLastUpY == -1) {
                this.mLastUpX = (int) event.getX();
                this.mLastUpY = (int) event.getY();
            } else if (!isCheckTouchDistance(this.mLastUpX, this.mLastUpY, (int) event.getX(), (int) event.getY())) {
                // A far tap starts a new sequence as its anchor.
                resetData();
                this.mLastUpX = (int) event.getX();
                this.mLastUpY = (int) event.getY();
            }
            final long currentTimeMillis = System.currentTimeMillis();
            this.mLastTouchTime = currentTimeMillis;
            this.mTouchCount.incrementAndGet();
            // Cancels the previous tap's report, so only the last tap in a burst can report.
            removeCallback();
            // The framework recycles the event after dispatch, so the delayed report gets a copy.
            final MotionEvent upEvent = MotionEvent.obtain(event);
            this.mRunnable = new Runnable() {
                public void run() {
                    // A later tap overwrites mLastTouchTime, so a runnable that escaped removal
                    // still stays silent.
                    if (currentTimeMillis == OnMultiTouchListener.this.mLastTouchTime) {
                        OnMultiTouchListener.this.onMultiTouch(view, upEvent, OnMultiTouchListener.this.mTouchCount.get());
                        // Other counts, such as four taps, reach only onMultiTouch.
                        if (OnMultiTouchListener.this.mTouchCount.get() == 2) {
                            OnMultiTouchListener.this.onDoubleTouch(view, upEvent);
                            LogUtil.d(OnMultiTouchListener.class, "double touch");
                        } else if (OnMultiTouchListener.this.mTouchCount.get() == 3) {
                            OnMultiTouchListener.this.onThreeTouch(view, upEvent);
                            LogUtil.d(OnMultiTouchListener.class, "three touch");
                        }
                        OnMultiTouchListener.this.resetData();
                    }
                }
            };
            this.mHandler.postDelayed(this.mRunnable, getMultiTouchInterval());
            return false;
        } else {
            // A drag ends the sequence outright, with no report for taps already counted.
            resetData();
            removeCallback();
            return false;
        }
    }

    public void onTouchEvent(View view, MotionEvent event) {
    }

    public void removeCallback() {
        if (this.mRunnable != null) {
            this.mHandler.removeCallbacks(this.mRunnable);
            this.mRunnable = null;
        }
    }

    public void resetData() {
        this.mTouchCount.set(0);
        this.mLastUpX = -1;
        this.mLastUpY = -1;
    }

    private boolean isCheckTouchDistance(int x1, int y1, int x2, int y2) {
        return ((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2)) < getTapSlopSquare();
    }

    private boolean isCheckTouchMove(int x1, int y1, int x2, int y2) {
        return ((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2)) < getMoveSquare();
    }

    public int getTapSlopSquare() {
        return 40000;
    }

    public int getMoveSquare() {
        return 256;
    }

    public int getMultiTouchInterval() {
        return 400;
    }

    public abstract void onDoubleTouch(View view, MotionEvent motionEvent);

    public abstract void onMultiTouch(View view, MotionEvent motionEvent, int touchCount);

    public abstract void onThreeTouch(View view, MotionEvent motionEvent);
}
