/*
 * Shows a horizontal battery row: an icon plus a percentage label that follows battery changes. On
 * attach it registers itself as a callback with the app-wide BatteryController, and on detach it
 * unregisters. onFinishInflate must find both child views before any callback arrives, because
 * onBatteryLevelChanged writes to them. Every reading redraws the icon. Only a reading whose level
 * or charging state differs from the cached one refreshes the accessibility text and the label.
 */
package com.xiaomi.misubscreenui.light.aod.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.SubScreenUiApplication;
import com.xiaomi.misubscreenui.light.aod.battery.BatteryController;
import com.xiaomi.misubscreenui.light.aod.battery.BatteryMeterIconView;
import com.xiaomi.misubscreenui.light.aod.battery.BatteryStatus;

public class AODBatteryMeterView extends GradientLinearLayout implements BatteryController.BatteryStateChangeCallback {
    private Context mContext;
    private BatteryMeterIconView mBatteryIconView;
    private TextView mBatteryTextDigitView;
    private BatteryController mBatteryController;
    /**
     * -1 means no reading has arrived yet; calling update() before the first callback would show
     * "-1%".
     */
    private int mLevel = -1;
    private boolean mCharging;

    public AODBatteryMeterView(Context context) {
        this(context, null);
    }

    public AODBatteryMeterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AODBatteryMeterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mBatteryIconView = findViewById(R.id.aod_battery_icon);
        mBatteryTextDigitView = findViewById(R.id.aod_battery_digital);
        mBatteryIconView.setForThirdPart(true);
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false lets the framework apply alpha to this row without an offscreen layer.
        return false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The controller is fetched on each attach, and the same instance is used by
        // onDetachedFromWindow to unregister.
        mBatteryController = SubScreenUiApplication.getBatteryController();
        mBatteryController.addCallback(this);
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mBatteryController.removeCallback(this);
    }

    @Override
    public void onBatteryLevelChanged(BatteryStatus batteryStatus) {
        int level = batteryStatus.getLevel();
        boolean isCharge = batteryStatus.isCharging();
        // The fast-charge flag is true when any of the three quick-charge variants is set, for
        // example a status with only isSuperQuickCharge() true. The other three flags are always
        // passed as false.
        mBatteryIconView.update(level, false, false,
                (batteryStatus.isQuickCharge()) || batteryStatus.isSuperQuickCharge() || batteryStatus.isSuperSuperQuickCharge(),
                batteryStatus.isCharging(), false);
        // The label and content description change only when the level or charging state differs
        // from the cached one. mLevel starts at -1, so the first reading always sets them.
        if (level != mLevel || isCharge != mCharging) {
            mLevel = level;
            mCharging = isCharge;
            mBatteryIconView.setContentDescription(
                    getContext().getResources().getQuantityString(isCharge
                                    ? R.plurals.accessibility_battery_level_charging
                                    : R.plurals.accessibility_battery_level,
                            level, level));
            update();
        }
    }

    public void update() {
        // Builds the label from the cached level, for example mLevel 57 gives "57%".
        mBatteryTextDigitView.setText(String.valueOf(mLevel) + "%");
        invalidate();
    }

}
