package com.xiaomi.misubscreenui.light.aod;

import android.view.View;

import com.xiaomi.misubscreenui.light.aod.category.CategoryFactory;
import com.xiaomi.misubscreenui.light.aod.view.AodContainerView;
import com.xiaomi.misubscreenui.light.aod.widget.IAodClock;
import com.xiaomi.misubscreenui.light.aod.widget.StyleInfo;

public class AODStyleController {
	private int mSize;
	private AodContainerView mAodContainerView;

	public AODStyleController(int mSize) {
		this.mSize = mSize;
	}

	/**
	 * @param mParent 父容器
	 * @param mCategoryName 对应的Category
	 * @param mStyle 对应的Style
	 * @return 返回动态锁屏的对象
	 */
	public IAodClock inflateView(View mParent, String mCategoryName, String mStyle) {
		StyleInfo info = CategoryFactory.createStyleInfo(mParent.getContext(), mCategoryName, mStyle);
		return inflateView(mParent, info);
	}

	public IAodClock inflateView(View mParent, StyleInfo mStyleInfo) {
		// Only an AodContainerView can be updated. For any other parent this returns null and
		// keeps the container remembered from an earlier call.
		if (mParent instanceof AodContainerView) {
			mAodContainerView = (AodContainerView) mParent;
			return mAodContainerView.update(mStyleInfo, mSize);
		}
		return null;
	}

	public
	void handleUpdateTime(boolean is24Hour) {
		// Nothing happens until inflateView has succeeded at least once with an AodContainerView.
		if (mAodContainerView != null) {
			mAodContainerView.handleUpdateTime(is24Hour);
		}
	}
}
