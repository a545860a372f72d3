/*
 * Resolves the active always-on-display category and builds its style info. The category name is
 * read from CategoryPrefs under AOD_CATEGORY_NAME, and CategoryConstants supplies a default when
 * it is unset; getClockStyleInfo passes that name to CategoryFactory.
 */
package com.xiaomi.misubscreenui.light.aod;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.misubscreenui.light.aod.category.CategoryConstants;
import com.xiaomi.misubscreenui.light.aod.category.CategoryFactory;
import com.xiaomi.misubscreenui.light.aod.util.CategoryPrefs;
import com.xiaomi.misubscreenui.light.aod.widget.StyleInfo;

/**
 * 设置中心
 */
public class AODSettings {
	private static final String TAG = AODSettings.class.getSimpleName();

	/**
	 * 保存当前Aod分类名的键
	 */
	public static final String AOD_CATEGORY_NAME = "aod_category_name";

	public static final String POWER_SAVE_MODE = "POWER_SAVE_MODE_OPEN";

	public static final String EXTREME_POWER_SAVE_MODE = "EXTREME_POWER_MODE_ENABLE";


	/**
	 * This private constructor means the class is used only through its static members.
	 */
	private AODSettings() {
		// No-op
	}

	/**
	 * 获取当前的Aod信息
	 */
	public static StyleInfo getClockStyleInfo(Context context) {
		String categoryName = AODSettings.getAodCategoryName(context);
		return CategoryFactory.createStyleInfo(context, categoryName);
	}

	/**
	 * 获取当前的Aod分类名，未设置时返回默认分类名
	 */
	public static String getAodCategoryName(Context context) {
		String categoryName = CategoryPrefs.getString(context, AOD_CATEGORY_NAME, "");
		// TextUtils.isEmpty catches both null and the empty-string fallback, so an unset key
		// resolves to the default category.
		if (TextUtils.isEmpty(categoryName)) {
			categoryName = CategoryConstants.getDefaultCategoryName(context);
		}
		return categoryName;
	}
}
