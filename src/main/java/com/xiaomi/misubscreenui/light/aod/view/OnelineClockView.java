/*
 * Holds the style data and size for a one-line clock preview. update keeps only
 * OnelineCategoryInfo data and ignores any other type, which leaves the earlier state as it was.
 * setSize records the size and looks up the clock text view.
 */
package com.xiaomi.misubscreenui.light.aod.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.category.OnelineCategoryInfo;
import com.xiaomi.misubscreenui.light.aod.widget.StyleInfo;

public class OnelineClockView extends RelativeLayout implements IPreAodView {

    private TextView mClockHorizontal;
    private OnelineCategoryInfo mOnelineCategoryInfo;
    private int mSize;

    public OnelineClockView(Context context) {
        super(context);
    }

    public OnelineClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void update(StyleInfo data, int size) {
        if (!(data instanceof OnelineCategoryInfo)) return;
        mSize = size;
        mOnelineCategoryInfo = (OnelineCategoryInfo) data;
    }

    public void setSize(int size) {
        mSize = size;
        // The lookup needs the children to exist, so call this after inflation.
        mClockHorizontal = findViewById(R.id.clock_horizontal);
    }


}
