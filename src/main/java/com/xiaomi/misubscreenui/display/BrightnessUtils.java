package com.xiaomi.misubscreenui.display;

/**
 * Converts between linear brightness and the slider's gamma space (0..65535), using the
 * hybrid log-gamma curve that brightness sliders use.
 */
public class BrightnessUtils {

    public static final int GAMMA_SPACE_MIN = 0;
    public static final int GAMMA_SPACE_MAX = 65535;

    // Hybrid log-gamma constants.
    private static final float R = 0.5f;
    private static final float A = 0.17883277f;
    private static final float B = 0.28466892f;
    private static final float C = 0.55991073f;

    /**
     * Maps a slider position in gamma space to a linear brightness between min and max.
     */
    public static float convertGammaToLinearFloat(int val, float min, float max) {
        float normalizedVal = (float) (val - GAMMA_SPACE_MIN) / (GAMMA_SPACE_MAX - GAMMA_SPACE_MIN);
        float ret;
        if (normalizedVal <= R) {
            ret = (normalizedVal / R) * (normalizedVal / R);
        } else {
            ret = (float) Math.exp((normalizedVal - C) / A) + B;
        }
        // HLG is normalized to the range [0, 12].
        float normalizedRet = Math.max(0f, Math.min(12f, ret));
        return min + (max - min) * (normalizedRet / 12f);
    }

    /**
     * Maps a linear brightness between min and max to a slider position in gamma space.
     */
    public static int convertLinearToGammaFloat(float val, float min, float max) {
        float normalizedVal = Math.max(0f, (val - min) / (max - min)) * 12f;
        float ret;
        if (normalizedVal <= 1f) {
            ret = (float) Math.sqrt(normalizedVal) * R;
        } else {
            ret = A * (float) Math.log(normalizedVal - B) + C;
        }
        return Math.round(GAMMA_SPACE_MIN + (GAMMA_SPACE_MAX - GAMMA_SPACE_MIN) * ret);
    }
}
