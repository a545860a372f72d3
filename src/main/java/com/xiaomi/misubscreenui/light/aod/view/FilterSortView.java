package com.xiaomi.misubscreenui.light.aod.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Segmented tab bar: its TabView children are the segments, the filtered one is drawn selected.
 */
public class FilterSortView extends LinearLayout {

    public FilterSortView(Context context) {
        this(context, null);
    }

    public FilterSortView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Moves the selected highlight to tab.
     */
    public void setFilteredTab(TabView tab) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TabView) {
                child.setSelected(child == tab);
            }
        }
    }

    /**
     * One segment. A click also moves the highlight to it.
     */
    public static class TabView extends TextView {

        public TabView(Context context) {
            this(context, null);
        }

        public TabView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setClickable(true);
        }

        @Override
        public boolean performClick() {
            if (getParent() instanceof FilterSortView) {
                ((FilterSortView) getParent()).setFilteredTab(this);
            }
            return super.performClick();
        }
    }
}
