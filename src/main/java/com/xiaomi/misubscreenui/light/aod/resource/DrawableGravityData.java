/*
 * Alignment option whose name is its gravity value as decimal text, plus a string resource id
 * describing it.
 */
package com.xiaomi.misubscreenui.light.aod.resource;

public class DrawableGravityData extends DrawableData {
    public int gravity;
    public final int mAlignNameForAnalytic;

    public DrawableGravityData(int resId, int gravity, int alignNameForAnalytic) {
        super(resId, gravity + "");
        this.gravity = gravity;
        mAlignNameForAnalytic = alignNameForAnalytic;
    }
}
