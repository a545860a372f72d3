package com.xiaomi.misubscreenui.utils;

/**
 * Reflection helpers that swallow failures: a missing class or method gives the default value.
 */
public class ReflectUtils {

    public static Class<?> getClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            LogUtil.w(ReflectUtils.class, "class not found " + className);
            return null;
        }
    }

    /**
     * Calls method on recv (null for static) and returns its result, or def on any failure.
     */
    @SuppressWarnings("unchecked")
    public static <T> T invokeObject(Class<?> cls, Object recv, String method, Class<T> ret, T def,
                                     Class<?>[] types, Object... args) {
        if (cls == null) {
            return def;
        }
        try {
            Object result = ReflectHelper.invokeMethodOnWithTypes(cls, recv, method, types, args);
            return result == null ? def : (T) result;
        } catch (Exception e) {
            LogUtil.w(ReflectUtils.class, "invoke " + method + " failed: " + e);
            return def;
        }
    }

    public static <T> T invokeObject(Class<?> cls, Object recv, String method, Class<T> ret,
                                     Class<?>[] types, Object... args) {
        return invokeObject(cls, recv, method, ret, null, types, args);
    }
}
