/*
 * Runs the signature AOD clock in one of two forms chosen by getLayoutResource: a plain background
 * image for a small clock with a named background, or a signature view with a horizontal time line
 * otherwise. getLayoutResource must run before bindView, which reads the chosen layout id to
 * decide which views to look up. The later calls act only on the views that were bound and do
 * nothing for the other form. updateTime formats the current time in the set time zone or the
 * default one, and releaseDrawable empties the image form.
 */
package com.xiaomi.misubscreenui.light.aod.widget;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.battery.BatteryMeterIconView;
import com.xiaomi.misubscreenui.light.aod.category.CategoryConstants;
import com.xiaomi.misubscreenui.light.aod.resource.AodDrawables;
import com.xiaomi.misubscreenui.light.aod.util.DrawableCache;
import com.xiaomi.misubscreenui.light.aod.util.Utils;
import com.xiaomi.misubscreenui.light.aod.view.SignatureAodView;
import com.xiaomi.misubscreenui.light.aod.view.VerticalTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class SignatureClock implements ISignatureAodClock {
    private View mSignatureContainer;
    private SignatureAodView mSignatureAodView;
    private TextView mTimeView;
    private int mSize;
    private TimeZone mTimeZone;
    private ImageView mImageView;
    private int mLayoutId;

    public SignatureClock(int size) {
        mSize = size;
    }

    @Override
    public int getLayoutResource(StyleInfo info) {
        // Only the small size with a non-empty background name gets the bitmap layout; every other
        // case, thumbnails included, gets the same signature layout.
        if ((CategoryConstants.SMALL == mSize) && (!TextUtils.isEmpty(info.getClockBgName()))) {
            mLayoutId = R.layout.aod_content_signature_bitmap;
        } else if (CategoryConstants.SMALL == mSize || CategoryConstants.THUMBNAIL == mSize) {
            mLayoutId = R.layout.aod_content_signature;
        } else {
            mLayoutId = R.layout.aod_content_signature;
        }
        return mLayoutId;
    }

    @Override
    public void bindView(View layoutView) {
        layoutView.findViewById(R.id.aod_battery_digital).setVisibility(View.GONE);
        // Only one set of views is looked up: the image for the bitmap layout, or the signature
        // container and time text for the other layout.
        if (mLayoutId == R.layout.aod_content_signature_bitmap) {
            mImageView = layoutView.findViewById(R.id.signature_image);
            ViewGroup.LayoutParams params = mImageView.getLayoutParams();
            params.width = Utils.getSmallViewWidth();
            params.height = Utils.getSmallViewHeight(mImageView.getContext());
        } else {
            mSignatureContainer = layoutView.findViewById(R.id.signature_container);
            // mSignatureAodView stays null unless the container is a SignatureAodView, and in that
            // case updateTime, getShowedContent, getTextFormat and update leave it alone.
            if (mSignatureContainer instanceof SignatureAodView) {
                mSignatureAodView = (SignatureAodView) mSignatureContainer;
                ViewGroup.LayoutParams params = mSignatureAodView.getLayoutParams();
                // A small clock inside a LinearLayout is pinned to the top start corner.
                if (params instanceof LinearLayout.LayoutParams && mSize == CategoryConstants.SMALL) {
                    ((LinearLayout.LayoutParams) params).gravity = Gravity.TOP | Gravity.START;
                }
            }
            mTimeView = layoutView.findViewById(R.id.clock_horizontal);
        }
    }

    @Override
    public void updateTime(boolean is24HourFormat) {
        if (mSignatureAodView != null) {
            mSignatureAodView.set24GradientColor(AodDrawables.get24GradientDrawableRes());
            // With no time zone given through setTimeZone, the device default is used.
            TimeZone timeZone = mTimeZone;
            if (timeZone == null) {
                timeZone = TimeZone.getDefault();
            }
            Calendar calendar = Calendar.getInstance();
            int id = is24HourFormat ? R.string.aod_dual_togother : R.string.aod_signature_12;
            String format = mSignatureAodView.getContext().getResources().getString(id);
            SimpleDateFormat sf = new SimpleDateFormat(format);
            sf.setTimeZone(timeZone);
            mTimeView.setText(sf.format(calendar.getTime()));
        }
    }

    @Override
    public void onInflateBatteryComplete() {
        if (mSignatureContainer != null) {
            // 向上查找到 aod_content_container 为止
            View aodBatteryView = (View) mSignatureContainer.getParent();
            while (aodBatteryView.getParent() != null && aodBatteryView.getParent() instanceof View && aodBatteryView.getId() != R.id.aod_content_container) {
                aodBatteryView = (View) aodBatteryView.getParent();
            }
            BatteryMeterIconView contentView = aodBatteryView.findViewById(R.id.aod_battery_icon);
            if (contentView != null) {
                contentView.setAlpha(0.6f);
            }
        }
    }

    @Override
    public void setTimeZone(TimeZone timeZone) {
        mTimeZone = timeZone;
    }

    @Override
    public void update(StyleInfo info, int size) {
        if (mSignatureAodView != null) {
            mSignatureAodView.update(info, size);
        } else if (mImageView != null) {
            // The background name is looked up to get a resource id, and the bitmap for that id is
            // taken from DrawableCache.
            int bgResId = AodDrawables.getDrawableDataByName(info.getClockBgName()).mResId;
            mImageView.setImageBitmap(DrawableCache.getInstance(mImageView.getContext()).getBitmap(bgResId, 0));
        }
    }

    @Override
    public String getShowedContent() {
        if (mSignatureAodView != null) {
            return mSignatureAodView.getShowContent();
        }
        return null;
    }

    @Override
    public VerticalTextView.TextFormat getTextFormat() {
        if (mSignatureAodView != null) {
            return mSignatureAodView.getShowTextFormat();
        }
        return null;
    }

    public SignatureAodView getView() {
        return mSignatureAodView;
    }

    @Override
    public void releaseDrawable() {
        // Both the bitmap and the drawable are cleared so that the view holds no image.
        if (mImageView != null) {
            mImageView.setImageBitmap(null);
            mImageView.setImageDrawable(null);
        }
    }
}
