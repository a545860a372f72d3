package com.xiaomi.misubscreenui;

import org.robolectric.shadows.ShadowBuild;

/** The host's Application: makes Robolectric's device a "star" device before the app sets itself up. */
public class StarApplication extends SubScreenUiApplication {
    @Override
    public void onCreate() {
        ShadowBuild.setDevice("star");
        super.onCreate();
    }
}
