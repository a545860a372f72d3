/*
 * Callbacks a card view uses to report its animation state back.
 */
package com.xiaomi.misubscreenui.light;

public interface OnLightAnimationChangedListener {
	/**
	 * 所有动画结束回调
	 */
	void onLightAnimationIdle();
	/**
	 * 淡出动画
	 */
	void fadeOutLightView();

}
