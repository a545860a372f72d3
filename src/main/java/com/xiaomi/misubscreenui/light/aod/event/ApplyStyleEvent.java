/*
 * Carries the StyleInfo that a listener should apply.
 */
package com.xiaomi.misubscreenui.light.aod.event;

import com.xiaomi.misubscreenui.light.aod.widget.StyleInfo;

public class ApplyStyleEvent {
    public StyleInfo mStyleInfo;

    public ApplyStyleEvent(StyleInfo styleInfo) {
        this.mStyleInfo = styleInfo;
    }

}
