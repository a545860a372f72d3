/*
 * Inflates an always-on-display clock into a container view at a fixed size and forwards
 * time-format changes to it. The last AodContainerView given to inflateView is remembered, so
 * handleUpdateTime does nothing until an inflate has succeeded.
 */
package com.xiaomi.misubscreenui.light.aod;

import android.view.View;

import com.xiaomi.misubscreenui.light.aod.category.CategoryFactory;
import com.xiaomi.misubscreenui.light.aod.view.AodContainerView;
import com.xiaomi.misubscreenui.light.aod.widget.IAodClock;
import com.xiaomi.misubscreenui.light.aod.widget.StyleInfo;

public class AODStyleController {
	private int mSize;
	private AodContainerView mAodContainerView;

	public AODStyleController(int size) {
		this.mSize = size;
	}

	/**
	 * @param parent 父容器
	 * @param categoryName 对应的Category
	 * @param style 对应的Style
	 * @return 返回动态锁屏的对象
	 */
	public IAodClock inflateView(View parent, String categoryName, String style) {
		StyleInfo info = CategoryFactory.createStyleInfo(parent.getContext(), categoryName, style);
		return inflateView(parent, info);
	}

	public IAodClock inflateView(View parent, StyleInfo styleInfo) {
		// A parent that is not an AodContainerView returns null and keeps any container remembered
		// from an earlier call.
		if (parent instanceof AodContainerView) {
			mAodContainerView = (AodContainerView) parent;
			return mAodContainerView.update(styleInfo, mSize);
		}
		return null;
	}

	public
	void handleUpdateTime(boolean is24Hour) {
		if (mAodContainerView != null) {
			mAodContainerView.handleUpdateTime(is24Hour);
		}
	}
}
