// Part of the Cloud Firestore stand-in (firebase-firestore, not served): turns objects into field
// maps, field by field, and back through a no-arg constructor, converting nested objects, lists
// and numbers by each field's declared type.
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the library's mapper, which goes through public getters, setters and fields and honours
 * its annotations, this reads and writes every non-static, non-transient field by reflection,
 * private ones included.
 */
final class DocumentMapper {

    private DocumentMapper() {
    }

    static Map<String, Object> toFields(Object object) {
        Map<String, Object> fields = new HashMap<>();
        try {
            for (Field field : fieldsOf(object.getClass())) {
                fields.put(field.getName(), toValue(field.get(object)));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return fields;
    }

    static Object toValue(Object value) {
        if (value == null || value instanceof String || value instanceof Number
                || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object element : (Collection<?>) value) {
                list.add(toValue(element));
            }
            return list;
        }
        return toFields(value);
    }

    static <T> T toObject(Map<String, Object> fields, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Field field : fieldsOf(type)) {
                if (!fields.containsKey(field.getName())) {
                    continue;
                }
                Object value = fromValue(fields.get(field.getName()), field.getGenericType());
                if (value != null || !field.getType().isPrimitive()) {
                    field.set(object, value);
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not map document to " + type.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object fromValue(Object value, Type type) {
        if (type instanceof WildcardType) {
            type = ((WildcardType) type).getUpperBounds()[0];
        }
        Class<?> raw = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        if (value instanceof Number) {
            return toNumber((Number) value, raw);
        }
        if (value instanceof List) {
            Type elementType = type instanceof ParameterizedType
                    ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(fromValue(element, elementType));
            }
            return list;
        }
        if (value instanceof Map && !raw.isInstance(value)) {
            return toObject((Map<String, Object>) value, raw);
        }
        return value;
    }

    private static Object toNumber(Number n, Class<?> type) {
        // Numbers are narrowed as Java casts do, so a long too large for an int field wraps, where
        // the library's mapper throws on that overflow.
        if (type == int.class || type == Integer.class) return n.intValue();
        if (type == long.class || type == Long.class) return n.longValue();
        if (type == double.class || type == Double.class) return n.doubleValue();
        if (type == float.class || type == Float.class) return n.floatValue();
        if (type == short.class || type == Short.class) return n.shortValue();
        if (type == byte.class || type == Byte.class) return n.byteValue();
        return n;
    }

    private static List<Field> fieldsOf(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                        || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
