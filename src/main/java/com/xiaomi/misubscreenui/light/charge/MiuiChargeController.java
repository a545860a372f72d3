package com.xiaomi.misubscreenui.light.charge;

import android.content.Context;

/**
 * Process-wide charge controller. BatteryController fetches it on each battery broadcast; the
 * sub screen draws no charge animation of its own, so it only holds the application context.
 */
public class MiuiChargeController {
    private static MiuiChargeController sInstance;
    private final Context mContext;

    private MiuiChargeController(Context context) {
        mContext = context;
    }

    public static synchronized MiuiChargeController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MiuiChargeController(context.getApplicationContext());
        }
        return sInstance;
    }
}
