/*
 * Extracts the colors and stops of a linear gradient from a vector drawable resource and turns
 * them into a LinearGradient fitted to a rectangle. It also builds hue-rotation color filters.
 * Hidden framework members are resolved by reflection in the static initializer and again at each
 * resource entry point. Only handles still null are retried, so one failed lookup does not block
 * the others. Data flows from getShader(Context, int, Rect) through getShaderConfig into a
 * ShaderConfig, and from there into getShader(ShaderConfig, Rect).
 */
package com.xiaomi.misubscreenui.light.aod.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ShaderUtils {

    private static Class sGradientColorClass;

    private static Method sGradientColorGetShaderMethod;

    private static Field sGradientColorsField;

    private static Field sGradientPositionsField;

    private static Field sGradientColorLongsField;

    private static Field sVFullPathFillColorField;

    private static Method sVectorDrawableCreateMethod;

    private static Method sVectorDrawableGetObjectMethod;

    private static Class sVFullPathClass;

    private static Field sVfullPathShaderField;
    public static final int SHADER_MODE = 0;

    public static final int ANIM_MODE = 1;


    private static ColorMatrix sColorMatrix = new ColorMatrix();

    static {
        initVectorDrawableCreateMethod();
    }

    /**
     * Each block runs only while its handle is null, so repeated calls cost little and retry
     * earlier failures. A failure is printed and leaves the handle null, which getShaderConfig
     * later meets as a NullPointerException.
     */
    private static void initVectorDrawableCreateMethod() {
        if (sVectorDrawableGetObjectMethod == null){
            try {
                // getTargetByName returns the node with the given name from the drawable's tree.
                // getShaderConfig uses it to find the gradient path.
                sVectorDrawableGetObjectMethod = VectorDrawable.class.getDeclaredMethod("getTargetByName", String.class);
                sVectorDrawableGetObjectMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        if(sVectorDrawableCreateMethod == null) {
            try {
                // create is public and static, so getMethod finds it and invoke can be given a
                // null receiver.
                sVectorDrawableCreateMethod = VectorDrawable.class.getMethod("create", Resources.class, int.class);
                sVectorDrawableCreateMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        if (sVFullPathClass == null) {
            try {
                // The canonical name plus "$VFullPath" forms the binary name of the nested class,
                // which is the form Class.forName needs.
                sVFullPathClass = Class.forName(VectorDrawable.class.getCanonicalName() + "$VFullPath");
                sVFullPathFillColorField = sVFullPathClass.getDeclaredField("mFillColors");
                sVFullPathFillColorField.setAccessible(true);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
        if (sGradientColorClass == null) {
            try {
                sGradientColorClass = Class.forName("android.content.res.GradientColor");
                sGradientColorGetShaderMethod = sGradientColorClass.getMethod("getShader");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

        }
        // The colors field differs by API level, so it is resolved separately.
        initGradientColorFields();
        if (sGradientPositionsField == null) {
            try {
                // This field is read on every successful extraction, whatever the API level.
                sGradientPositionsField = LinearGradient.class.getDeclaredField("mPositions");
                sGradientPositionsField.setAccessible(true);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
    }

    private static void initGradientColorFields() {
        // On Q and later the gradient keeps its colors as longs in mColorLongs, and on P as ints
        // in mColors. Below P neither handle is set, so getShaderConfig finds no colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (sGradientColorLongsField == null) {
                try {
                    sGradientColorLongsField = LinearGradient.class.getDeclaredField("mColorLongs");
                    sGradientColorLongsField.setAccessible(true);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            if (sGradientColorsField == null) {
                try {
                    sGradientColorsField = LinearGradient.class.getDeclaredField("mColors");
                    sGradientColorsField.setAccessible(true);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when the resource yields no colors.
     */
    public static LinearGradient getShader(Context context, int resId, Rect rect) {
        initVectorDrawableCreateMethod();
        ShaderConfig shaderConfig = getShaderConfig(context, resId);
        return getShader(shaderConfig, rect);
    }

    /**
     * The gradient runs from the top-right corner to the bottom-left corner. For example, Rect(0,
     * 0, 100, 50) gives a line from (100, 0) to (0, 50). CLAMP repeats the end colors outside that
     * line. Returns null for a null config or an empty color array, and rect must not be null.
     */
    public static LinearGradient getShader(ShaderConfig shaderConfig, Rect rect) {
        if (shaderConfig != null) {
            if (shaderConfig.mColors != null && shaderConfig.mColors.length > 0) {
                return new LinearGradient(rect.right, rect.top, rect.left, rect.bottom, shaderConfig.mColors, shaderConfig.mPositions, Shader.TileMode.CLAMP);
            }
        }
        return null;
    }

    /**
     * Always returns a non-null config. Any reflection failure leaves its arrays null, and so does
     * a drawable without a path named "gradient_vector_path".
     */
    public static ShaderConfig getShaderConfig(Context context, int resId) {
        initVectorDrawableCreateMethod();
        ShaderConfig config = new ShaderConfig();
        try {
            // Passing null as the receiver works because create is static. A handle that was not
            // found, or a drawable without the named path, ends in the NullPointerException below.
            VectorDrawable vd = (VectorDrawable) sVectorDrawableCreateMethod.invoke(null, context.getResources(), resId);
            Object vpath = sVectorDrawableGetObjectMethod.invoke(vd, "gradient_vector_path");
            if (sVFullPathFillColorField != null) {
                // The path's fill color object is passed to GradientColor.getShader, which builds
                // the framework shader for it.
                Shader shader = (Shader) sGradientColorGetShaderMethod.invoke(sVFullPathFillColorField.get(vpath));
                if (shader instanceof LinearGradient) {
                    // Starting from empty arrays lets a handle that was never resolved read as "no
                    // colors" in the checks below.
                    int[] colorsFromShader = new int[0];
                    long[] longColors = new long[0];
                    if (sGradientColorsField != null) {
                        colorsFromShader = (int[]) sGradientColorsField.get(shader);
                    }
                    if (sGradientColorLongsField != null) {
                        longColors = (long[]) sGradientColorLongsField.get(shader);
                    }
                    // Long colors are used only when the int array is empty. Each is converted
                    // with Color.valueOf(long).toArgb(), which gives a packed sRGB int.
                    if (longColors != null && longColors.length > 0 && (colorsFromShader == null || colorsFromShader.length == 0)) {
                        colorsFromShader = new int[longColors.length];
                        for (int i = 0; i < colorsFromShader.length; i++) {
                            colorsFromShader[i] = Color.valueOf(longColors[i]).toArgb();
                        }
                    }
                    if (colorsFromShader != null && colorsFromShader.length > 0) {
                        config.mColors = colorsFromShader;
                        // A null positions array is accepted by LinearGradient and spreads the
                        // colors evenly.
                        config.mPositions = (float[]) sGradientPositionsField.get(shader);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return config;
    }


    /**
     * Alters hue
     *
     * @param cm    ColorMatrix
     * @param value hue rotation in degrees, clamped to [-180, 180]
     * @return filter built from the altered ColorMatrix
     */
    static public ColorMatrixColorFilter adjustHue(ColorMatrix cm, float value) {
        // Resetting first makes the result depend only on value, not on what cm held before.
        cm.reset();
        // Clamps to [-180, 180] degrees and converts to radians. For example, 90 becomes 0.5π and
        // 270 clamps to 180, which becomes π.
        value = cleanValue(value, 180f) / 180f * (float) Math.PI;
        // A zero angle leaves cm as the identity, so colors pass through unchanged.
        if (value == 0) {
            return new ColorMatrixColorFilter(cm);
        }
        float cosVal = (float) Math.cos(value);
        float sinVal = (float) Math.sin(value);
        // These luminance weights are the fixed point of the rotation. At angle 0 the first entry
        // is lumR + (1 - lumR) = 1 and the others cancel to 0, giving the identity.
        float lumR = 0.213f;
        float lumG = 0.715f;
        float lumB = 0.072f;
        // The first three rows mix red, green and blue. The alpha row and all offsets stay as in
        // the identity.
        float[] mat = new float[]
                {
                        lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                        lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                        lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                        0f, 0f, 0f, 1f, 0f,
                        0f, 0f, 0f, 0f, 1f};


        // Because cm was just reset, the concatenation leaves cm equal to mat.
        cm.postConcat(new ColorMatrix(mat));
        return new ColorMatrixColorFilter(cm);
    }


    /**
     * Clamps value to [-limit, limit], for example cleanValue(200, 180) = 180.
     */
    protected static float cleanValue(float value, float limit) {
        return Math.min(limit, Math.max(-limit, value));
    }

    public @interface IShaderMode {
    }


    /**
     * Holds gradient colors and their stop positions. mHsv stays null until rgb2HsvArray is
     * called.
     */
    public static class ShaderConfig {
        public int[] mColors;
        public float[] mPositions;
        public float[][] mHsv;


        public ShaderConfig(int[] colors, float[] positions) {
            mColors = colors;
            mPositions = positions;
        }

        public ShaderConfig() {

        }

        /**
         * Each row receives hue in [0, 360) and saturation and value in [0, 1]. When there are no
         * colors, mHsv keeps its previous value.
         */
        public void rgb2HsvArray() {
            if (mColors != null && mColors.length > 0) {
                mHsv = new float[mColors.length][3];
                for (int i = 0; i < mColors.length; i++) {
                    Color.colorToHSV(mColors[i], mHsv[i]);
                }
            }
        }
    }


}
