/*
 * Holds one nullable value behind synchronized get and set, so threads read the latest value.
 */
package com.miui.miplay.audio.service.device;

import androidx.annotation.Nullable;

public class CacheResult<T> {
    @Nullable
    private T mData;

    public synchronized T get() {
        return mData;
    }

    public synchronized void set(T data) {
        mData = data;
    }
}
