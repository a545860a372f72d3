/*
 * Pairs a resource id with a name used as its lookup key, plus an optional url for file-backed
 * entries.
 */
package com.xiaomi.misubscreenui.light.aod.resource;

public class DrawableData {
    public final int mResId;
    public final String mName;
    private String url;

    public DrawableData(int resId, String name) {
        mResId = resId;
        mName = name;
    }

    /**
     * The name is the id in decimal, so 42 gives "42".
     */
    public DrawableData(int resId) {
        this.mResId = resId;
        mName = resId + "";
    }

    public DrawableData(int resId, String name, String url) {
        this.mResId = resId;
        this.mName = name;
        this.url = url;
    }

    public String getUrl() {
        return url;

    }

    public void setUrl(String url) {
        this.url = url;

    }
}
