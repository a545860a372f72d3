/*
 * Contract for views that start an animation, optionally reporting to a listener, and can clear
 * it; the no-argument form passes null.
 */
package com.xiaomi.misubscreenui.light.aod.widget;

import android.animation.AnimatorListenerAdapter;

public interface IAnimatable {

    void startAnimation(AnimatorListenerAdapter listenerAdapter);

    void clearAnimationView();

    default void startAnimation() {
        startAnimation(null);
    }

}
