/*
 * Base for app notification cards built around a pop-out icon view. createNotificationView
 * inflates the shared layout and keeps the icon view, the constructor then runs the subclass
 * initViews to tune it, and initdata stores the message so the animation methods can check it.
 * Whether the message has an emoji icon decides which start method plays the pop-out:
 * startIconAnimation when it has none, startMessageAnimation, which also reveals and animates the
 * title and body text, when it has one.
 */
package com.xiaomi.misubscreenui.light.widget;

import android.animation.Animator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.model.LightMessage;

public abstract class CommonAppNotificationView extends BaseNotificationLayout implements LightNotificationView {

    protected PopOutAnimView mPopupAnimView;
    private LightMessage message;
    protected View mBaseNotificationContent;

    public CommonAppNotificationView(Context context) {
        super(context, null);

        // Subclass initViews bodies call methods on mPopupAnimView, so it must already be assigned
        // when the constructor reaches this line.
        initViews();
    }

    @Override
    public LightNotificationView createNotificationView(Context context){

        mBaseNotificationContent = LayoutInflater.from(context).inflate(R.layout.light_common_app_notification_view,null);
        mPopupAnimView = mBaseNotificationContent.findViewById(R.id.pop_out_view);
        mPopupAnimView.setLightColorsRes(-1);
        // Keeps the system's automatic dark-mode recoloring off for this view.
        setForceDarkAllowed(false);
        return this;
    }

    public View getAnimationView() {
        return mBaseNotificationContent;
    }
    @Override
    public void initdata(LightMessage message){
        // Stored before the base call so the animation methods can read the current message;
        // startIconAnimation reads it without a null check, so initdata must run first.
        this.message = message;
        super.initdata(message);
    }

    public void startIconAnimation() {
        if (message.emojiIcon == null) {
            mPopupAnimView.start();
        }
    }

    public void stopIconAnimation() {
        mPopupAnimView.pause();
        if (message != null && message.emojiIcon != null) {
        }
    }

    public void setAnimatorListener(Animator.AnimatorListener animatorListener) {
        mPopupAnimView.setAnimatorListener(animatorListener);
    }

    public void startMessageAnimation() {
        if (message != null && message.emojiIcon != null) {
            mTitleMsg.setVisibility(View.VISIBLE);
            mMsgText.setVisibility(View.VISIBLE);
            mTitleMsg.startAnimation(textAnimation);
            mMsgText.startAnimation(textAnimation);
            mPopupAnimView.start();
        }
    }

    /**
     * Only views whose layout params carry margins are changed, and requestLayout makes the new
     * margins take effect.
     */
    public void setMargins (View v, int l, int t, int r, int b){
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    public void setMarginStart(View v, int start){
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMarginStart(start);
            v.requestLayout();
        }
    }

    public abstract void initViews();

    public void onRelease() {

    }

    @Override
    public View createExtraView(Context context) {
        return null;
    }
}
