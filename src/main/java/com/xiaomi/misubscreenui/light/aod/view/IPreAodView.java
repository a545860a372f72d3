/*
 * Lets a preview view receive style data and a size; the default update does nothing.
 */
package com.xiaomi.misubscreenui.light.aod.view;

import com.xiaomi.misubscreenui.light.aod.widget.StyleInfo;

public interface IPreAodView {
    default void update(StyleInfo data, int size) {
    }
}
