/*
 * Adds popup setup and touch-end hooks on top of ILightView.
 */
package com.xiaomi.misubscreenui.light.widget;

import com.xiaomi.misubscreenui.light.ILightView;

public interface ILightTouchView extends ILightView{
    void setupPopupView();
    void onTouchEnd();
}
