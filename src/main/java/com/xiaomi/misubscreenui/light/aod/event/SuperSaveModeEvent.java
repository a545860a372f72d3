package com.xiaomi.misubscreenui.light.aod.event;

/**
 * Event carrying whether the super power-save mode is turned on or off.
 */
public class SuperSaveModeEvent {
    private final boolean mOpen;

    public SuperSaveModeEvent(boolean open) {
        this.mOpen = open;
    }

    public boolean isOpen() {
        return mOpen;
    }
}
