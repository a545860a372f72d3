/*
 * Provides the shared base for the AOD style-editing fragments. Each subclass constructor sets
 * mCategory and mSize, then calls generateStyleInfo, so mStyleInfo exists before onAttach calls
 * initConfig on it. onCreateView inflates the subclass layout, wires the color picker, the
 * color-along-time switch and the widget switches, then calls initView. onActivityCreated sets
 * isInit, loads data if the fragment is visible, and fills the color list. Every edit changes
 * mStyleInfo and redraws the shared AodContainerView preview through updateStyleInfoForPreview.
 */
package com.xiaomi.misubscreenui.light.aod.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.category.CategoryConstants;
import com.xiaomi.misubscreenui.light.aod.category.LinearTimeCategoryInfo;
import com.xiaomi.misubscreenui.light.aod.category.OnelineCategoryInfo;
import com.xiaomi.misubscreenui.light.aod.category.TextStyleCategoryInfo;
import com.xiaomi.misubscreenui.light.aod.resource.AodDrawables;
import com.xiaomi.misubscreenui.light.aod.resource.DrawableData;
import com.xiaomi.misubscreenui.light.aod.util.CategoryPrefs;
import com.xiaomi.misubscreenui.light.aod.view.AodContainerView;
import com.xiaomi.misubscreenui.light.aod.view.SlidingButtonWithMainSubTitle;
import com.xiaomi.misubscreenui.light.aod.view.SunSelector;
import com.xiaomi.misubscreenui.light.aod.view.WidgetSwitcherGroup;
import com.xiaomi.misubscreenui.light.aod.widget.ColorSelectView;
import com.xiaomi.misubscreenui.light.aod.widget.IAodClock;
import com.xiaomi.misubscreenui.light.aod.widget.StyleInfo;
import com.xiaomi.misubscreenui.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseFragment extends Fragment {
    /**
     * Maps a category key to the StyleInfo subclass that Gson builds in generateStyleInfo. The
     * static block at the end fills it with three categories.
     */
    public static final Map<String, Class<?>> sCategoryMap = new ArrayMap<>();
    protected final String TAG = this.getClass().getSimpleName();
    protected String mCategory;
    protected ColorSelectView mColorSelectView;
    protected Context mContext;
    protected WidgetSwitcherGroup mSlidingViews;
    protected StyleInfo mStyleInfo;
    protected AodContainerView mClockContainer;
    protected SlidingButtonWithMainSubTitle mChangeColorAlongTimeSb;
    /**
     * This is the size that updateStyleInfoForPreview passes to mClockContainer.update. Each
     * subclass sets it in its constructor.
     */
    protected int mSize;
    /**
     * This is true only from onActivityCreated until onDestroyView, and loadDataIfReady uses it to
     * decide whether initData may touch the views.
     */
    protected boolean isInit = false;
    protected Gson mGson = new Gson();

    public BaseFragment(AodContainerView clockContainer) {
        this.mClockContainer = clockContainer;
    }

    public String getmCategory() {
        return mCategory;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        // mStyleInfo must not be null here, which is why subclass constructors call
        // generateStyleInfo.
        mStyleInfo.initConfig(mContext);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without a parent, so it is not attached here. The fragment
        // framework adds the returned view to the container itself.
        View view = inflater.inflate(layoutId(), null);
        mSlidingViews = view.findViewById(R.id.widget_group);
        mColorSelectView = view.findViewById(R.id.color_select_view);
        mColorSelectView.setOnItemClickListener(this::onColorSelect);
        mChangeColorAlongTimeSb = view.findViewById(R.id.changecolor_switch_container);
        // Turning the switch stores the flag, refreshes the sunrise time, redraws the preview and
        // dims or restores the color picker, in that order.
        mChangeColorAlongTimeSb.init(mContext.getResources().getString(R.string.color_change_with_time_title),
                mContext.getResources().getString(R.string.color_change_with_time_description), new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        mStyleInfo.setChangeColorAlongTime(isChecked);
                        SunSelector.updateSunRiseTime(mContext);
                        updateStyleInfoForPreview();
                        updateColorSelectorState(isChecked);
                    }
                });
        // The text-style category always has color-along-time turned off when its view is created,
        // by running the same steps as unchecking the switch.
        if (mStyleInfo instanceof TextStyleCategoryInfo) {
            mStyleInfo.setChangeColorAlongTime(false);
            SunSelector.updateSunRiseTime(mContext);
            updateStyleInfoForPreview();
            updateColorSelectorState(false);
        }
        configSelectView();
        initView(view);
        return view;
    }

    /**
     * The container rebuilds the clock from the current style and size, and the time is then
     * redrawn in the device's 12- or 24-hour format. The clock object from update is returned to
     * callers.
     */
    protected IAodClock updateStyleInfoForPreview() {
        IAodClock iAodClock = mClockContainer.update(mStyleInfo, mSize);
        mClockContainer.handleUpdateTime(DateFormat.is24HourFormat(mContext));
        return iAodClock;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This is set before loadDataIfReady so initData may run now that the views from
        // onCreateView exist.
        isInit = true;
        loadDataIfReady();
        // Index 0 is always aod_pure_color_1, and findDrawableIndexByName falls back to that
        // index. The one-line category gets a second pure color before the gradients.
        List<DrawableData> drawableDataList = new ArrayList<>();
        drawableDataList.add(AodDrawables.getDrawableDataByName("aod_pure_color_1"));
        if (mStyleInfo instanceof OnelineCategoryInfo) {
            drawableDataList.add(AodDrawables.getDrawableDataByName("aod_pure_color_21"));
        }
        drawableDataList.addAll(AodDrawables.getGradientDrawables());
        mColorSelectView.setDrawableData(drawableDataList);
        mStyleInfo.setColorName(mStyleInfo.getColorName());
        // This selects the saved color with a scroll animation, and falls back to the first entry
        // when the name is unknown.
        updateColorSelectState(drawableDataList, mStyleInfo, true);
        updateColorSelectorState(mStyleInfo.isChangeColorAlongTime());
        mChangeColorAlongTimeSb.setChecked(mStyleInfo.isChangeColorAlongTime());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can fire before the views exist. loadDataIfReady ignores it until isInit is set.
        loadDataIfReady();
    }

    private void loadDataIfReady() {
        if (!isInit) {
            return;
        }
        // initData runs on each call where the views exist and the fragment is visible, so
        // becoming visible again reloads the data.
        if (getUserVisibleHint()) {
            initData();
        }
    }

    protected abstract void initData();

    protected abstract void initView(View view);

    protected abstract int layoutId();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, visibility changes skip initData until the next onActivityCreated rebuilds
        // the views.
        isInit = false;
    }

    protected void generateStyleInfo(Context context) {
        // The saved JSON for this category, or CategoryConstants.DEFAULT_PARAM if none is stored,
        // is parsed into the class registered for mCategory in sCategoryMap.
        String jsonStyleInfo = CategoryPrefs.getString(context, mCategory, CategoryConstants.DEFAULT_PARAM);
        mStyleInfo = (StyleInfo) mGson.fromJson(jsonStyleInfo, sCategoryMap.get(mCategory));
    }

    /**
     * Index 0 covers both a match on the first entry and no match at all. In both cases
     * onColorSelect applies entry 0, so a stored name of "x" that is not in the list becomes
     * aod_pure_color_1 and the preview is redrawn.
     */
    protected void updateColorSelectState(List<DrawableData> data, StyleInfo styleInfo, boolean hasAnimation) {
        int selectId = findDrawableIndexByName(data, styleInfo.getColorName());
        mColorSelectView.setItemSelected(selectId);
        if (hasAnimation) {
            mColorSelectView.smoothScrollToPosition(mColorSelectView.getSelection());
        }
        if (selectId == 0) {
            onColorSelect(0, data.get(0));
        }
    }

    /**
     * Nothing happens when the name is empty or unchanged, which avoids rebuilding the preview for
     * nothing.
     */
    public void onColorSelect(int index, DrawableData data) {
        String oldColorName = mStyleInfo.getColorName();
        if (!TextUtils.isEmpty(data.mName) && !data.mName.equals(oldColorName)) {
            LogUtil.d(BaseFragment.class, "onColorSelect: " + data.mName);
            mStyleInfo.setColorName(data.mName);
            updateStyleInfoForPreview();
        }
    }

    /**
     * A legacy color name is first mapped through translateColorNameFromOldVersion when that
     * returns a non-empty name. The search returns the first match, and returns 0 for a null list
     * or no match.
     */
    private int findDrawableIndexByName(List<DrawableData> list, String name) {
        if (list == null) {
            return 0;
        }
        String translatedName = AodDrawables.translateColorNameFromOldVersion(name);
        if (!TextUtils.isEmpty(translatedName)) {
            name = translatedName;
        }
        int size = list.size();
        for (int i = 0; i < size; i++) {
            DrawableData data = list.get(i);
            if (data.mName.equals(name)) {
                return i;
            }
        }
        return 0;
    }

    public StyleInfo getStyleInfo() {
        return mStyleInfo;
    }

    public int getmSize() {
        return mSize;
    }

    public void configSelectView() {
        // The switches are set up only when the style supports at least one widget. The listener
        // routes by widget id and updates both the StyleInfo and the preview container.
        if (mStyleInfo.supportBatteryIcon() || mStyleInfo.supportNotificationIcon() || mStyleInfo.supportDateAndTime()) {
            mSlidingViews.enableByStyleInfo(mStyleInfo);
            mSlidingViews.update(mStyleInfo);
            mSlidingViews.setCheckChangeListener((id, isChecked) -> {
                if (id == WidgetSwitcherGroup.WIDGET_BATTERY) {
                    mStyleInfo.switchOnBatteryIcon(isChecked);
                    mClockContainer.showBatteryIcon(isChecked);
                } else if (id == WidgetSwitcherGroup.WIDGET_NOTIFICATION) {
                    mStyleInfo.switchOnNotificationIcon(isChecked);
                    mClockContainer.showNotificationIcon(isChecked);
                } else if (id == WidgetSwitcherGroup.WIDGET_DATE_TIME) {
                    mStyleInfo.switchOnDateAndTime(isChecked);
                    mClockContainer.showDateAndTime(isChecked);
                }
            });
        }
    }

    protected void updateColorSelectorState(boolean isChangeColorAlongTime) {
        // While color-along-time is on, the picker is shown at 40% opacity and cannot be tapped.
        if (isChangeColorAlongTime) {
            mColorSelectView.setAlpha(0.4f);
            mColorSelectView.setEnabled(false);
        } else {
            mColorSelectView.setAlpha(1.0f);
            mColorSelectView.setEnabled(true);
        }
    }

    static {
        // A new StyleInfo category needs an entry here, or generateStyleInfo has no class to parse
        // its JSON into.
        sCategoryMap.put(CategoryConstants.CATEGORY_LINEAR_TIMETEXT, LinearTimeCategoryInfo.class);
        sCategoryMap.put(CategoryConstants.CATEGORY_ONELINE, OnelineCategoryInfo.class);
        sCategoryMap.put(CategoryConstants.CATEGORY_TEXTSTYLE, TextStyleCategoryInfo.class);
    }
}
