/*
 * Float helper: min returns the smaller of two floats through Math.min.
 */
package com.xiaomi.misubscreenui.utils;

/**
 * Small math helpers.
 */
public final class MathUtils {

    private MathUtils() {
    }

    public static float min(float a, float b) {
        return Math.min(a, b);
    }
}
