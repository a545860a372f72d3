/*
 * Alarm view: initdata inflates the alarm layout into this view, plays the open animation, and
 * shows the current time in a resource-defined pattern above the message text. An upward drag
 * scrolls the content with the finger; on release, a drag past mCloseDistance keeps scrolling
 * under a bounce Scroller and, once computeScroll sees it finish, asks the listener to fade the
 * view out, while a shorter drag scrolls back to the start. Downward drags leave the view alone.
 */
package com.xiaomi.misubscreenui.light.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.ILightView;
import com.xiaomi.misubscreenui.light.OnLightAnimationChangedListener;
import com.xiaomi.misubscreenui.model.LightMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmView extends FrameLayout implements ILightView {

    private Context mContext;
    /**
     * Upward drag, in pixels, that a release must exceed to close the view.
     */
    private int mCloseDistance = 150;
    private TextView mText, mTextInfo;
    private Scroller mScroller;
    private int mLastDownY = 0;
    private int mCurryY, mDelY;
    /**
     * Set when a long drag is released and consumed by computeScroll once the Scroller stops,
     * which is when the listener is told to fade out.
     */
    private boolean mCloseFlag = false;
    private OnLightAnimationChangedListener animationChangedListener;
    private LayoutInflater layoutInflater;

    public AlarmView(Context context) {
        this(context, null);
    }

    public AlarmView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        BounceInterpolator bounceInterpolator = new BounceInterpolator();
        mScroller = new Scroller(mContext, bounceInterpolator);
        // Keeps the system's force-dark mode from recoloring this view.
        setForceDarkAllowed(false);
    }

    @Override
    public void updata(LightMessage message) {

    }

    @Override
    public void release() {
        // Only asks the listener to fade out; inflated children and any running scroll are left as
        // they are.
        if (null != animationChangedListener) {
            animationChangedListener.fadeOutLightView();
        }
    }

    @Override
    public void initdata(LightMessage message) {
        if (layoutInflater != null) {
            // attachToRoot is true, so the layout's views become children of this view and
            // findViewById finds them.
            layoutInflater.inflate(R.layout.alarm_content_main, this, true);
            mText = findViewById(R.id.light_alarm_textview);
            mTextInfo = findViewById(R.id.light_alarminfo_textview);
        }
        // mText stays null when no inflater was obtained, and then nothing is animated or filled
        // in.
        if (mText != null) {
            //启动动画
            Animation ringViewOpenAnimation = AnimationUtils.loadAnimation(mContext, R.anim.ringview_open);
            startAnimation(ringViewOpenAnimation);
            @SuppressLint("SimpleDateFormat") SimpleDateFormat simple = new SimpleDateFormat(getResources().getString(R.string.aod_dual_togother));
            Date date = new Date();
            mText.setText(simple.format(date));
            mTextInfo.setText(message.msgText);
            mTextInfo.setSelected(true);
        }
    }

    @Override
    public void setOnAnimationChangedListener(OnLightAnimationChangedListener animationChangedListener) {
        this.animationChangedListener = animationChangedListener;
    }

    @Override
    public void setLightShown(boolean shown) {

    }

    /**
     * 启动回弹动画
     * 向下坐标为正，向上坐标为负
     *
     * @param start    动画起始位置
     * @param distance 移动距离
     * @param duration 动画持续时间
     */
    public void startBounceAnim(int start, int distance, int duration) {
        // Only y moves; invalidate leads to computeScroll, which steps the Scroller each frame.
        mScroller.startScroll(0, start, 0, distance, duration);
        invalidate();
    }

    /**
     * 处理拖动事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN://按下
                // Returning true claims the gesture so MOVE and UP arrive here.
                mLastDownY = (int) ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                //获取moveY
                mCurryY = (int) ev.getY();
                //计算偏移量
                mDelY = mCurryY - mLastDownY;
                //向上滑动时,View跟随向上移动
                if (mDelY < 0) {
                    // Positive scrollY moves content up: a finger 80 px above its start gives
                    // mDelY -80 and scrollTo(0, 80).
                    scrollTo(0, -mDelY);
                }
                break;
            case MotionEvent.ACTION_UP:
                //离开屏幕时,判断向上滑动的距离是否大于mCloseDistance
                mCurryY = (int) ev.getY();
                //计算偏移量
                mDelY = mCurryY - mLastDownY;
                if (mDelY < 0) {
                    // Example with mCloseDistance 150: released 200 px up, scrollY is 200 and the
                    // Scroller goes on to 350 in 450 ms with the close flag set; released 100 px
                    // up, it scrolls from 100 back to 0 in 1000 ms.
                    if (Math.abs(mDelY) > mCloseDistance) {
                        //如果大于范围，回弹到顶端
                        startBounceAnim(getScrollY(), mCloseDistance, 450);
                        //回弹完毕后需处理关闭事件
                        mCloseFlag = true;
                    } else {
                        //如果小于，回弹到初始位置
                        startBounceAnim(getScrollY(), -getScrollY(), 1000);
                        mCloseFlag = false;
                    }
                }
                break;
        }
        // DOWN has already returned true; MOVE and UP report whatever FrameLayout's default
        // handling returns.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        //判断Scroller是否执行完毕：
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            //通知View重绘-invalidate()->onDraw()->computeScroll()
            postInvalidate();
        } else {
            // Cleared before the callback so the fade is requested once, not on every later
            // computeScroll.
            if (mCloseFlag) {
                mCloseFlag = false;
                if (null != animationChangedListener) {
                    animationChangedListener.fadeOutLightView();
                }
            }
        }
    }
}
