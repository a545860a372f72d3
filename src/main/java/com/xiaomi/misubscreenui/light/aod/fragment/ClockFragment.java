/*
 * Lets the user pick a clock layout for the linear time-text category in the large size. The
 * constructor loads the saved style. initData lists the preset JSON strings from the style's
 * preset and highlights the one that matches the current style. Picking a preset copies only its
 * vertical flag into the current style, then redraws the preview and re-syncs the color selection.
 */
package com.xiaomi.misubscreenui.light.aod.fragment;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.category.CategoryConstants;
import com.xiaomi.misubscreenui.light.aod.category.LinearTimeCategoryInfo;
import com.xiaomi.misubscreenui.light.aod.view.AodContainerView;
import com.xiaomi.misubscreenui.light.aod.view.ClockPanelSelectView;
import com.xiaomi.misubscreenui.light.aod.widget.StyleInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClockFragment extends BaseFragment {
    private TextView mPanelTitleTv;
    private ClockPanelSelectView mClockPanelSelectView;

    public ClockFragment(AodContainerView clockContainer, Context context) {
        super(clockContainer);
        mSize = CategoryConstants.LARGE;
        mCategory = CategoryConstants.CATEGORY_LINEAR_TIMETEXT;
        // This must run in the constructor, because BaseFragment.onAttach calls initConfig on
        // mStyleInfo.
        generateStyleInfo(context);
    }

    @Override
    protected void initData() {
        // Each preset parameter is a JSON string of a LinearTimeCategoryInfo. If the array is
        // null, the title and the list are left untouched.
        String[] styleParas = mStyleInfo.getPresetStyle().mStyleParameters;
        if (styleParas != null) {
            List<String> data = new ArrayList<>(styleParas.length);
            Collections.addAll(data, styleParas);
            mPanelTitleTv.setText(mContext.getString(mStyleInfo.getPresetStyle().mTitleResId));
            mClockPanelSelectView.setData(CategoryConstants.CATEGORY_LINEAR_TIMETEXT, data);
            int position = findClockStyleByStyleInfo(data, mStyleInfo);
            mClockPanelSelectView.setItemSelected(position);
            mClockPanelSelectView.smoothScrollToPosition(position);
        }
    }

    /**
     * The loop does not stop at a match, so the last matching preset wins. If presets 0 and 2 both
     * match, 2 is returned; if none match, 0 is returned.
     */
    private int findClockStyleByStyleInfo(List<String> styles, StyleInfo styleInfo) {
        if (styles == null) {
            return 0;
        }

        int position = 0;
        int len = styles.size();
        for (int i = 0; i < len; i++) {
            String style = styles.get(i);
            if (compareStyleParameter(style, styleInfo)) {
                position = i;
            }
        }
        return position;

    }

    private boolean compareStyleParameter(String style, StyleInfo styleInfo) {
        // The preset is parsed into the same runtime class as the current style so that
        // compareToForPresetStyle compares like with like.
        StyleInfo tempStyleInfo = mGson.fromJson(style, styleInfo.getClass());
        return tempStyleInfo.compareToForPresetStyle(styleInfo);
    }

    @Override
    protected void initView(View view) {
        mPanelTitleTv = view.findViewById(R.id.panel_select_title);
        mClockPanelSelectView = view.findViewById(R.id.clock_panel_select_view);
        mClockPanelSelectView.setOnItemClickListener(this::onClockSelected);
    }

    public void onClockSelected(int position, String categoryName, String style) {
        // The cast holds because the constructor fixes the category to linear time-text, which
        // sCategoryMap maps to LinearTimeCategoryInfo.
        LinearTimeCategoryInfo oldStyle = (LinearTimeCategoryInfo) mStyleInfo;
        LinearTimeCategoryInfo newStyle = mGson.fromJson(style, LinearTimeCategoryInfo.class);
        // Only the orientation is taken from the chosen preset; its other fields are not copied
        // into mStyleInfo.
        if (oldStyle.isVertical() != newStyle.isVertical()) {
            oldStyle.setVertical(newStyle.isVertical());
        }
        updateStyleInfoForPreview();
        // The color selection is re-synced without animation, and only once onActivityCreated has
        // filled the color list.
        if (mColorSelectView.getData() != null && mColorSelectView.getData().size() > 0) {
            updateColorSelectState(mColorSelectView.getData(), mStyleInfo, false);
        }
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_clock;
    }

}
