/*
 * Notification card that hosts an animated bell view instead of a pop-out icon.
 * createNotificationView inflates a layout holding a NormalNotificationView and keeps both, and
 * the listener and animation calls are passed on to that inner view. As in the pop-out cards,
 * initdata stores the message and its emoji icon decides which start method plays the bell:
 * startIconAnimation when there is none, and startMessageAnimation, which also reveals and
 * animates the title and body text, when there is one.
 */
package com.xiaomi.misubscreenui.light.widget;

import android.animation.Animator;
import android.content.Context;
import android.view.View;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.model.LightMessage;

public class NormalNotificationAnimView extends BaseNotificationLayout  implements LightNotificationView {
    public static String TAG = "NormalMessageAnimView";
    private LightMessage message;
    private View contentView;
    private NormalNotificationView notificationView;
    public NormalNotificationAnimView(Context context) {
        super(context);
    }

    @Override
    public LightNotificationView createNotificationView(Context context) {
        // With a null root the attach flag has no effect, so the inflated tree stays detached and
        // is returned later by getAnimationView.
        contentView = layoutInflater.inflate(R.layout.light_normal_notification,null, true);
        notificationView = contentView.findViewById(R.id.normal_notification_view);
        return this;
    }

    @Override
    public void setAnimatorListener(Animator.AnimatorListener animatorListener) {
        notificationView.setAnimatorListener(animatorListener);
    }

    @Override
    public View getAnimationView() {
        return contentView;
    }

    public void initdata(LightMessage message) {
        this.message = message;
        super.initdata(message);
    }

    public void startIconAnimation() {
        if (message.emojiIcon == null) {
            notificationView.startAnimation();
        }
    }

    public void stopIconAnimation() {
        // Cancelling makes the bell view return its drawing fields to their rest values.
        notificationView.cancelAnimation();
        if (message != null && message.emojiIcon != null) {
        }
    }

    public void startMessageAnimation() {
        if (message != null && message.emojiIcon != null) {
            mTitleMsg.setVisibility(View.VISIBLE);
            mMsgText.setVisibility(View.VISIBLE);
            mTitleMsg.startAnimation(textAnimation);
            mMsgText.startAnimation(textAnimation);
            notificationView.startAnimation();
        }
    }

    public void onRelease() {
    }

    @Override
    public View createExtraView(Context context) {
        return null;
    }
}
