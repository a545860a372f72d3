/*
 * Touch listener that turns the sub screen off on a double touch by calling the device manager
 * singleton with the application context; the three-touch and multi-touch callbacks do nothing.
 */
package com.xiaomi.misubscreenui.utils;

import android.view.MotionEvent;
import android.view.View;

import com.xiaomi.misubscreenui.manager.DeviceManager;

public class SleepScreenTouchListener extends OnMultiTouchListener {

    @Override
    public void onDoubleTouch(View v, MotionEvent event) {
        DeviceManager.sInstance(v.getContext().getApplicationContext()).letSubScreenOff();
    }

    @Override
    public void onThreeTouch(View v, MotionEvent event) {
    }

    @Override
    public void onMultiTouch(View v, MotionEvent event, int touchCount) {

    }
}
