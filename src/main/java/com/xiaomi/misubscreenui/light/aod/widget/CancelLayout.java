/*
 * Implements a press-and-hold control: holding the inner icon layout enlarges it, hides the label
 * and fills a progress bar, and reaching the bar's maximum reports completion through
 * OnTouchState. Touches count only while PowerUtils.isSuperSaveModeOn reports true. The touch
 * listener sets the isTouch flag and resets the counter. start and stop manage one static
 * scheduler that ticks every 30 ms, and each tick is handed to the main-looper handler, which
 * advances the counter and checks for the end. Releasing early, or the window becoming hidden,
 * resets the counter and stops the scheduler.
 */
package com.xiaomi.misubscreenui.light.aod.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.utils.LogUtil;
import com.xiaomi.misubscreenui.utils.PowerUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CancelLayout extends RelativeLayout {
    /**
     * Static, so one scheduler is shared by every CancelLayout instance; it is null whenever no
     * count is running, and start relies on that to avoid creating a second one.
     */
    private static ScheduledExecutorService scheduler;
    private OnTouchState mOnTouchState;
    private RelativeLayout mLayout;
    private Context mContext = null;
    private ProgressBar progressbar;
    private TextView textView;
    /**
     * True only between a down and an up, cancel or finish; ticks advance the counter only while
     * it is set.
     */
    private boolean isTouch;
    /**
     * Number of ticks counted during the current hold; each tick copies it into the progress bar
     * and compares it with the bar's maximum.
     */
    private int mCurrentProgress;
    /**
     * Bound to the main looper, so ticks that fire on the scheduler's pool thread update the
     * fields and views on the UI thread.
     */
    private Handler mHandler;

    public CancelLayout(Context context) {
        super(context);
        mOnTouchState = null;
        isTouch = false;
        mCurrentProgress = 0;
        mHandler = new Handler(Looper.getMainLooper());
        initView(context);
    }

    public CancelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mOnTouchState = null;
        isTouch = false;
        mCurrentProgress = 0;
        mHandler = new Handler(Looper.getMainLooper());
        initView(context);
    }

    public CancelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mOnTouchState = null;
        isTouch = false;
        mCurrentProgress = 0;
        mHandler = new Handler(Looper.getMainLooper());
        initView(context);
    }

    public void setOnTouchState(OnTouchState onTouchState) {
        mOnTouchState = onTouchState;
    }

    /**
     * The touch listener goes on the inner icon layout, not on this view, so only touches on that
     * area drive the hold.
     */
    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_cancel, this);
        mContext = context;
        mLayout = view.findViewById(R.id.cancel_ic_layout);
        progressbar = view.findViewById(R.id.cancel_progressbar);
        textView = view.findViewById(R.id.tv_cancel);
        mCurrentProgress = 0;
        progressbar.setProgress(mCurrentProgress);
        mLayout.setOnTouchListener(onTouchListener);
    }

    /**
     * Once the window stops being visible, the count is dropped and the scheduler stopped, so a
     * hold cannot finish while hidden.
     */
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != View.VISIBLE) {
            mCurrentProgress = 0;
            isTouch = false;
            stop();
        }
    }

    private void start() {
        // Skipped when a scheduler already exists; restart calls stop first, so a new press always
        // gets a fresh one.
        if (scheduler == null) {
            scheduler = Executors.newScheduledThreadPool(1);
            // The first tick comes after 20 ms, then one every 30 ms. With a bar maximum of 100,
            // the hundredth tick, and so the finish, comes about 20 + 99 × 30 = 2990 ms after the
            // press.
            scheduler.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    // Counted on the main looper with the view work and the finish check, where
                    // touches reset the count.
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (isTouch) {
                                mCurrentProgress++;
                            }
                            LogUtil.i(CancelLayout.class, " " + mCurrentProgress);
                            progressbar.setProgress(mCurrentProgress);
                            if (mCurrentProgress >= progressbar.getMax()) {
                                LogUtil.i(CancelLayout.class, "onFinsh " + mCurrentProgress);
                                // The count is reset and the scheduler stopped before the
                                // callback, so the listener sees an idle control.
                                mCurrentProgress = 0;
                                isTouch = false;
                                stop();
                                mOnTouchState.onFinsh();
                            }
                        }
                    });
                }
            }, 20, 30, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Nulling the field after shutdown lets the next start build a new scheduler, since a
     * shut-down executor cannot take new tasks.
     */
    private void stop() {
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
            scheduler = null;
        }
    }

    private void restart() {
        stop();
        start();
    }

    OnTouchListener onTouchListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // When the check is false every event is ignored, yet the true return still consumes
            // it.
            if (PowerUtils.isSuperSaveModeOn(mContext)) {
                switch (event.getAction()) {
                // Down: enlarge the icon, swap the label for the progress bar and start counting
                // from zero.
                case MotionEvent.ACTION_DOWN:
                    mCurrentProgress = 0;
                    isTouch = true;
                    // 1.51 is the pressed scale; up and cancel set it back to 1.0.
                    mLayout.setScaleX(1.51f);
                    mLayout.setScaleY(1.51f);
                    textView.setVisibility(View.INVISIBLE);
                    progressbar.setVisibility(View.VISIBLE);
                    // Passing false tells the listener the label is hidden while the hold runs; up
                    // and cancel pass true.
                    mOnTouchState.onChangeState(false);
                    restart();
                    break;
                // Up or cancel: releasing before max restores the label and drops all progress.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mCurrentProgress = 0;
                    isTouch = false;
                    mLayout.setScaleX(1.0f);
                    mLayout.setScaleY(1.0f);
                    textView.setVisibility(View.VISIBLE);
                    progressbar.setVisibility(View.INVISIBLE);
                    mOnTouchState.onChangeState(true);
                    stop();
                    break;
                }
            }
            return true;
        }
    };

    /**
     * onChangeState reports whether the label is showing, and onFinsh fires once the count reaches
     * the bar's maximum.
     */
    public interface OnTouchState {
        void onChangeState(boolean show);

        void onFinsh();
    }
}
