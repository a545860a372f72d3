package com.xiaomi.misubscreenui;

import com.xiaomi.misubscreenui.light.LightMessageManager;
import com.xiaomi.misubscreenui.light.LightPhoneStateWindowManager;
import com.xiaomi.misubscreenui.light.LightWindowManager;
import com.xiaomi.misubscreenui.light.aod.battery.BatteryController;
import com.xiaomi.misubscreenui.light.widget.music.MusicController;
import com.xiaomi.misubscreenui.manager.DeviceManager;
import com.xiaomi.misubscreenui.manager.SettingsManager;
import com.xiaomi.misubscreenui.utils.OrientationChecker;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplayManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The host's Application: makes Robolectric's device a "star" device, with the phone's displays
 * (id 2 is the 126x294 px rear screen), before the app sets itself up. Each start is a new process
 * on the phone, so the app's singletons from an earlier start (Robolectric keeps statics) go.
 */
public class StarApplication extends SubScreenUiApplication {
    @Override
    public void onCreate() {
        for (Class<?> c : new Class<?>[]{LightMessageManager.class, LightWindowManager.class,
                LightPhoneStateWindowManager.class, SettingsManager.class, DeviceManager.class,
                OrientationChecker.class, BatteryController.class, MusicController.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    try {
                        f.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        ShadowBuild.setDevice("star");
        ShadowDisplayManager.addDisplay("");
        ShadowDisplayManager.addDisplay("w126dp-h294dp-mdpi");
        super.onCreate();
    }
}
