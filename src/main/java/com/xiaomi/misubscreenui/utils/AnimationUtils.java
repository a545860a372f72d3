/*
 * Builds a fade-in animation: alpha goes from 0 to 1 over 500 ms along a cubic ease curve. It is
 * wrapped in a set that waits 300 ms before starting.
 */
package com.xiaomi.misubscreenui.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.PathInterpolator;

public class AnimationUtils {
    public static AnimationSet createFadeInAnimationSet() {
        PathInterpolator interpolator = new PathInterpolator(0.3f, 0f, 0.7f, 1f);
        AlphaAnimation animation = new AlphaAnimation(0f, 1);
        animation.setDuration(500);
        animation.setInterpolator(interpolator);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(animation);
        animationSet.setStartOffset(300);
        return animationSet;
    }
}
