/*
 * Contract for a view that renders LightMessage data: initial fill, later updates, visibility, an
 * animation-change listener and release.
 */
package com.xiaomi.misubscreenui.light;

import com.xiaomi.misubscreenui.model.LightMessage;

public interface ILightView {

    void initdata(LightMessage lightMessage);

    void updata(LightMessage lightMessage);

    void setLightShown(boolean shown);

    void setOnAnimationChangedListener(OnLightAnimationChangedListener onAnimationChangedListener);

    void release();

}
