/*
 * Finds a field by its exact declared type, walking from the given class up through each
 * superclass until one declares a match.
 */
package com.taltevel.common.util;

import java.lang.reflect.Field;

/**
 * 反射工具类
 */
public class ReflectionUtils {

    /**
     * 在 clazz 及其父类中找第一个类型恰为 type 的字段, 并设为可访问.
     *
     * @throws NoSuchFieldError 找不到时
     */
    public static Field findFirstFieldByExactType(Class<?> clazz, Class<?> type) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Compares with ==, so a subtype, supertype or boxed counterpart of type never
                // matches; the nearest class that declares a match wins.
                if (field.getType() == type) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new NoSuchFieldError("Field of type " + type.getName() + " in class " + clazz.getName());
    }
}
