/*
 * Callback told, as an int event, each time a light window's state changes.
 */
package com.xiaomi.misubscreenui.light;

public interface ILightWindowListener {

    void onStateChanged(int event);
}
