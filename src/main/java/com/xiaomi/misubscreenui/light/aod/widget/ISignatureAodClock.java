/*
 * Adds to the clock contract the text format and the content string that a signature clock shows.
 */
package com.xiaomi.misubscreenui.light.aod.widget;

import com.xiaomi.misubscreenui.light.aod.view.VerticalTextView;

public interface ISignatureAodClock extends IAodClock {
    VerticalTextView.TextFormat getTextFormat();

    String getShowedContent();
}
