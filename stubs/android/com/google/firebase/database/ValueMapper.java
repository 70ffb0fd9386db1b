/*
 * Part of the Firebase Realtime Database stand-in: turns values into the database's tree (strings,
 * booleans, Long and Double numbers, maps of those) and back. A POJO goes in through its public
 * getters and public fields, and comes out through its no-argument constructor and, for each key,
 * a public setter or else a field of that name.
 */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

final class ValueMapper {

    private ValueMapper() {
    }

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        Map<String, Object> tree = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // A key of any type is turned into a string here; Firebase throws a
                // DatabaseException for a Map whose keys are not strings.
                put(tree, String.valueOf(entry.getKey()), toTree(entry.getValue()));
            }
            return tree.isEmpty() ? null : tree;
        }
        // A List or array goes through this getter and field path like any other object here;
        // Firebase stores a List's items as children keyed by their index and throws for arrays.
        try {
            for (Method method : value.getClass().getMethods()) {
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                        || method.getDeclaringClass() == Object.class) {
                    continue;
                }
                String name = method.getName();
                if (name.startsWith("get") && name.length() > 3) {
                    put(tree, decapitalize(name.substring(3)), toTree(method.invoke(value)));
                } else if (name.startsWith("is") && name.length() > 2
                        && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                    put(tree, decapitalize(name.substring(2)), toTree(method.invoke(value)));
                }
            }
            for (Field field : value.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    put(tree, field.getName(), toTree(field.get(value)));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't store a " + value.getClass().getName(), e);
        }
        return tree.isEmpty() ? null : tree;
    }

    @SuppressWarnings("unchecked")
    static <T> T fromTree(Object value, Class<T> type) {
        return (T) convert(value, type);
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        }
        if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        }
        if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        }
        if (type == float.class || type == Float.class) {
            return ((Number) value).floatValue();
        }
        if (type == boolean.class) {
            return (Boolean) value;
        }
        if (type.isInstance(value)) {
            return value;
        }
        if (value instanceof Map) {
            return toPojo((Map<?, ?>) value, type);
        }
        throw new DatabaseException("Can't convert a " + value.getClass().getName() + " to " + type.getName());
    }

    private static Object toPojo(Map<?, ?> tree, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object pojo = constructor.newInstance();
            for (Map.Entry<?, ?> entry : tree.entrySet()) {
                String key = (String) entry.getKey();
                Method setter = setter(type, key);
                if (setter != null) {
                    setter.invoke(pojo, convert(entry.getValue(), setter.getParameterTypes()[0]));
                    continue;
                }
                Field field = field(type, key);
                // A key with no setter and no field is skipped without notice here, where Firebase
                // logs a warning; and this field may be non-public, while Firebase fills only
                // public fields.
                if (field != null) {
                    field.setAccessible(true);
                    field.set(pojo, convert(entry.getValue(), field.getType()));
                }
            }
            return pojo;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't make a " + type.getName(), e);
        }
    }

    private static Method setter(Class<?> type, String key) {
        String name = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        return null;
    }

    private static Field field(Class<?> type, String key) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(key) && !Modifier.isStatic(field.getModifiers())) {
                    return field;
                }
            }
        }
        return null;
    }

    private static void put(Map<String, Object> tree, String key, Object value) {
        if (value != null) {
            tree.put(key, value);
        }
    }

    private static String decapitalize(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
