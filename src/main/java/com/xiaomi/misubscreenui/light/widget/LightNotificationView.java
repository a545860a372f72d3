/*
 * Contract for getting a card's animated view, starting and stopping its icon animation, and
 * listening to that animation.
 */
package com.xiaomi.misubscreenui.light.widget;

import android.animation.Animator;
import android.view.View;

public interface LightNotificationView {

    public View getAnimationView();

    void startIconAnimation();

    void stopIconAnimation();

    void setAnimatorListener(Animator.AnimatorListener animatorListener);
}
