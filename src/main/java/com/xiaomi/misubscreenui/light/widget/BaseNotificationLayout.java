/*
 * Abstract base for notification cards: the three-argument constructor inflates a layout, then
 * asks the subclass for a LightNotificationView and an optional extra view and adds both to the
 * animation container. initdata sets the title text, fades the text in and starts the icon
 * animation; when that animator ends, LightAnimationHelper.requestHide applies the 5-second
 * minimum before fading out. setOnAnimationChangedListener creates the helper, so it has to be
 * called before initdata, release or the end of the icon animation. An upward swipe past 150 px
 * scrolls further and then calls release().
 */
package com.xiaomi.misubscreenui.light.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.ILightView;
import com.xiaomi.misubscreenui.light.OnLightAnimationChangedListener;
import com.xiaomi.misubscreenui.light.utils.LightAnimationHelper;
import com.xiaomi.misubscreenui.model.LightMessage;
import com.xiaomi.misubscreenui.utils.AnimationUtils;
import com.xiaomi.misubscreenui.utils.LogUtil;

public abstract class BaseNotificationLayout extends FrameLayout implements ILightView {

    private FrameLayout mAnimViewContainer;
    protected Context mContext;
    protected TextView mTitleMsg, mMsgText, secondaryTitleView, secondaryMsgView;

    protected OnLightAnimationChangedListener animationChangedListener;
    private int mCloseDistance = 150;
    private int mLastDownY = 0;
    private int mCurryY, mDelY;
    private boolean mCloseFlag = false;
    private Scroller mScroller;

    protected AnimationSet textAnimation;
    /**
     * Created by the subclass in setupViews; the icon animation and its end listener run through
     * it.
     */
    private LightNotificationView notificationView;

    protected LightAnimationHelper animationHelper;
    private Animator.AnimatorListener animatorListener;
    protected LayoutInflater layoutInflater;

    public BaseNotificationLayout(@NonNull Context context) {
        this(context, null);
    }

    public BaseNotificationLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, R.layout.light_base_notification_content);
    }

    public BaseNotificationLayout(@NonNull Context context, @Nullable AttributeSet attrs, int layoutId) {
        super(context, attrs);
        // Runs when the icon animator ends and relies on animationHelper already existing.
        animatorListener = new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
                animationHelper.requestHide();
                LogUtil.d(BaseNotificationLayout.class, "onAnimationEnd");
            }
        };
        mContext = context;
        layoutInflater = LayoutInflater.from(mContext);
        // Inflates into this view so setupViews can look the named views up inside it.
        layoutInflater.inflate(layoutId, this, true);
        BounceInterpolator bounceInterpolator = new BounceInterpolator();
        mScroller = new Scroller(mContext, bounceInterpolator);
        // setupViews calls the overridable createNotificationView and createExtraView from the
        // constructor, so a subclass override runs before that subclass's own field initializers
        // and constructor body.
        setupViews();
    }

    public BaseNotificationLayout(@NonNull Context context, @Nullable AttributeSet attrs, int layoutId, int defStyleAttr) {
        // Only calls super: no layout is inflated, and the views, Scroller, animator listener and
        // notificationView stay null.
        super(context, attrs, defStyleAttr);
    }

    private void setupViews() {
        mAnimViewContainer = findViewById(R.id.anim_view_container);
        mTitleMsg = findViewById(R.id.base_anim_single_tv);
        mMsgText = findViewById(R.id.msgtext_base_anim_single_tv);

        textAnimation = AnimationUtils.createFadeInAnimationSet();
        textAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                LogUtil.d(BaseNotificationLayout.class, "text anim start");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                LogUtil.d(BaseNotificationLayout.class, "text anim end");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The subclass's animation view fills the container; an extra view, if any, is added after
        // it and so drawn on top.
        notificationView = createNotificationView(mContext);
        mAnimViewContainer.addView(notificationView.getAnimationView(),
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        extraView = createExtraView(mContext);
        if (extraView != null) {
            mAnimViewContainer.addView(extraView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void initdata(LightMessage message) {
        // The title is always the generic new-message string here; a subclass that wants the real
        // title sets it after calling this.
        mTitleMsg.setText(mContext.getString(R.string.notification_new_message));
        // With both an extra view and an emoji icon, the text views are left untouched and no text
        // animation runs.
        if (extraView == null || message.emojiIcon == null) {
            // True unless a subclass overrides it; INVISIBLE hides the title but keeps its space,
            // and mMsgText is not changed in that branch.
            if (getShowSingleText()) {
                mTitleMsg.setVisibility(View.VISIBLE);
                mMsgText.setVisibility(VISIBLE);
                // Both views share one AnimationSet, so setTextAnimationStartOffset delays both.
                mTitleMsg.startAnimation(textAnimation);
                mMsgText.startAnimation(textAnimation);
            } else {
                mTitleMsg.setVisibility(View.INVISIBLE);
            }
        }

        // The listener is attached before the animation starts so its end reaches requestHide.
        notificationView.setAnimatorListener(animatorListener);
        notificationView.startIconAnimation();

        // Stamps the start time that the 5-second minimum counts from.
        animationHelper.start();
    }

    @Override
    public void release() {
        // Cancels any deferred hide first, then stops the icon animation, then asks the listener
        // to fade out.
        animationHelper.release();
        notificationView.stopIconAnimation();
        if (null != animationChangedListener) {
            animationChangedListener.fadeOutLightView();
        }
    }

    @Override
    public void setOnAnimationChangedListener(OnLightAnimationChangedListener animationChangedListener) {
        this.animationChangedListener = animationChangedListener;
        // A new helper on each call, bound to this listener.
        animationHelper = new LightAnimationHelper(animationChangedListener);
    }

    public void setTextAnimationStartOffset(int offset) {
        if (textAnimation != null) {
            textAnimation.setStartOffset(offset);
        }
    }

    public boolean getShowSingleText() {
        return true;
    }

    @Override
    public void updata(LightMessage message) {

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
                mLastDownY = (int) ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                //获取moveY
                mCurryY = (int) ev.getY();
                //计算偏移量
                mDelY = mCurryY - mLastDownY;
                //向上滑动时,View跟随向上移动
                if (mDelY < 0) {
                    scrollTo(0, -mDelY);
                }
                break;
            case MotionEvent.ACTION_UP:
                //离开屏幕时,判断向上滑动的距离是否大于mCloseDistance
                mCurryY = (int) ev.getY();
                //计算偏移量
                mDelY = mCurryY - mLastDownY;
                if (mDelY < 0) {
                    // Same thresholds as AlarmView: beyond 150 px up the scroll continues 150 px
                    // further in 450 ms, otherwise it returns to 0 in 1000 ms.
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
            if (mCloseFlag) {
                mCloseFlag = false;
                // A finished close swipe goes through release(), so a pending hide is cancelled
                // and the icon animation stopped before the fade-out.
                release();
            }
        }
    }

    public abstract LightNotificationView createNotificationView(Context context);

    /**
     * Assigned in setupViews during construction; null when createExtraView is not overridden.
     */
    private View extraView;

    /**
     * 默认没有扩展View，如果UI子类需要扩展的特殊样式，需要重写该方法动态创建
     */
    public View createExtraView(Context context) {
        return null;
    }
}
