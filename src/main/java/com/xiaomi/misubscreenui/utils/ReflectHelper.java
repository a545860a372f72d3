/*
 * Calls methods and reads or writes fields by name through reflection. Method lookups use
 * getMethod, so only public methods are found, inherited ones included; static calls resolve the
 * class by name first. Field access uses getDeclaredField, and the name-only variants walk up the
 * superclass chain until some class declares the field. Setters report failure as false and
 * getters as NoSuchFieldException, while null required arguments throw IllegalArgumentException.
 */
package com.xiaomi.misubscreenui.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectHelper {

    public static Object invokeMethod(Object instance, String funcName, Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Looks up the method on the instance's runtime class, so the instance must not be null.
        return invokeMethodOn(instance.getClass(), instance, funcName, args);
    }

    public static Object invokeMethodOn(Class<?> clazz, Object instance, String funcName, Object[] args) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        if (args == null || args.length == 0) {
            Method method = clazz.getMethod(funcName);
            method.setAccessible(true);
            return method.invoke(instance);
        }
        // Each parameter type is its argument's runtime class. No argument may be null, and a
        // parameter declared as a primitive or as a supertype is not matched: passing Integer 5
        // looks for an Integer parameter, not an int. The WithTypes variants cover those cases.
        Method method = clazz.getMethod(funcName, getParameterTypes(args));
        method.setAccessible(true);
        return method.invoke(instance, args);
    }

    public static Object invokeStaticMethod(String className, String funcName, Object[] args) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class<?> clazz = Class.forName(className);
        // The Class object stands in as the receiver; Method.invoke ignores the receiver of a
        // static method.
        return invokeMethodOn(clazz, clazz, funcName, args);
    }

    public static Object invokeMethodWithTypes(Object instance, String funcName, Class<?>[] types, Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return invokeMethodOnWithTypes(instance.getClass(), instance, funcName, types, args);
    }

    public static Object invokeMethodOnWithTypes(Class<?> clazz, Object instance, String funcName, Class<?>[] types, Object[] args) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // With no arguments, types is ignored and the no-argument overload is called.
        if (args == null || args.length == 0) {
            Method method = clazz.getMethod(funcName);
            method.setAccessible(true);
            return method.invoke(instance);
        }
        Method method = clazz.getMethod(funcName, types);
        method.setAccessible(true);
        return method.invoke(instance, args);
    }

    public static Object invokeStaticMethodWithTypes(String className, String funcName, Class<?>[] types, Object[] args) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class<?> clazz = Class.forName(className);
        return invokeMethodOnWithTypes(clazz, clazz, funcName, types, args);
    }

    private static Class<?>[] getParameterTypes(Object[] args) {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = args[i].getClass();
        }
        return types;
    }

    /**
     * value may be null. A missing field, a type mismatch or an access failure all come back as
     * false.
     */
    public static boolean setDeclaredField(Object instance, Class<?> clazz, String fieldName, Object value) {
        if (instance == null || clazz == null || fieldName == null) {
            throw new IllegalArgumentException("parameter can not be null!");
        }
       try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(instance, value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean setFieldValue(Object instance, String fieldName, Object value) {
        if (instance == null || fieldName == null) {
            throw new IllegalArgumentException("parameter can not be null!");
        }
        return trySetField(instance, instance.getClass(), fieldName, value);
    }

    private static boolean trySetField(Object instance, Class<?> clazz, String fieldName, Object value) {
        // Walks clazz and its superclasses; the first declaring class wins.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            if (setDeclaredField(instance, c, fieldName, value)) {
                return true;
            }
        }
        return false;
    }

    public static Object getDeclaredFieldValue(Object instance, Class<?> clazz, String fieldName) throws NoSuchFieldException {
        if (instance == null || clazz == null || fieldName == null) {
            throw new IllegalArgumentException("parameter can not be null!");
        }
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(instance);
        } catch (Exception e) {
            // Any failure, including an access error or a receiver of the wrong class, is reported
            // as NoSuchFieldException carrying just the field name.
            throw new NoSuchFieldException(fieldName);
        }
    }

    public static Object getFieldValue(Object instance, String fieldName) throws NoSuchFieldException {
        if (instance == null || fieldName == null) {
            throw new IllegalArgumentException("parameter can not be null!");
        }
        return getFieldValueInHierarchy(instance, instance.getClass(), fieldName);
    }

    /**
     * The subclass is checked first, so a field it declares hides a field of the same name in a
     * superclass.
     */
    private static Object getFieldValueInHierarchy(Object instance, Class<?> clazz, String fieldName) throws NoSuchFieldException {
        // Walks clazz and its superclasses; throws only when none declares the field.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return getDeclaredFieldValue(instance, c, fieldName);
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        throw new NoSuchFieldException(fieldName);
    }

    public static Object getStaticFieldValue(String className, String fieldName) throws NoSuchFieldException {
        if (className == null || fieldName == null) {
            throw new IllegalArgumentException("parameter can not be null!");
        }
        try {
            Class<?> clazz = Class.forName(className);
            // The Class object is passed as the receiver, which static fields ignore. An instance
            // field with this name makes get fail, and the walk moves on to the superclass.
            return getFieldValueInHierarchy(clazz, clazz, fieldName);
            } catch (ClassNotFoundException e) {
                // An unknown class name surfaces as IllegalArgumentException rather than as a
                // checked exception.
                throw new IllegalArgumentException("className not found");
            }
        }
}
