/*
 * Part of the Firestore stand-in: turns app values and beans into stored values and back the way
 * Firestore maps them (integers become Long, floats Double, nested maps HashMap, lists ArrayList;
 * bean properties come from public getters and public fields, read back through setters or
 * same-named declared fields), and compares stored values in Firestore's order.
 */
package com.google.firebase.firestore;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Mapper {
    /** What field() answers for a field the document does not have. */
    static final Object MISSING = new Object();
    private static final Map<Class<?>, Bean> BEANS = new HashMap<>();

    private Mapper() {
    }

    /** The data set() and add() store: the fields of a Map or a bean. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> document(Object data) {
        if (data == null) throw new NullPointerException("Provided data must not be null.");
        Object value = encode(data);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object, but it was of type: " + data.getClass().getName());
        }
        checkNoDelete(value, "FieldValue.delete() can only be used with update() and set() with SetOptions.merge()");
        return (Map<String, Object>) value;
    }

    static Object encode(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean || o instanceof GeoPoint || o instanceof FieldValue) return o;
        if (o instanceof Integer || o instanceof Long) return ((Number) o).longValue();
        if (o instanceof Float || o instanceof Double) return ((Number) o).doubleValue();
        if (o instanceof Date) return new Date(((Date) o).getTime());
        if (o instanceof Enum) return ((Enum<?>) o).name();
        if (o instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!(e.getKey() instanceof String)) throw new IllegalArgumentException("Could not serialize object. Maps with non-string keys are not supported");
                map.put((String) e.getKey(), encode(e.getValue()));
            }
            return map;
        }
        if (o instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) o) list.add(encode(item));
            return list;
        }
        // Firestore also encodes Timestamp, DocumentReference and Blob values, but this stub has
        // no case for them, so such an object falls through to the bean mapping below or is
        // refused.
        if (o instanceof Number || o instanceof Character || o instanceof Collection || o.getClass().isArray()) {
            throw new IllegalArgumentException("Could not serialize object. Values of type " + o.getClass().getName() + " are not supported");
        }
        Bean bean = bean(o.getClass());
        Map<String, Object> map = new HashMap<>();
        try {
            for (String property : bean.properties) {
                Method getter = bean.getters.get(property);
                Object value = getter != null ? getter.invoke(o) : bean.fields.get(property).get(o);
                map.put(property, value == null && bean.serverTimestamps.contains(property) ? FieldValue.serverTimestamp() : encode(value));
            }
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return map;
    }

    static void checkNoDelete(Object value, String message) {
        if (value == FieldValue.delete()) throw new IllegalArgumentException("Invalid data. " + message);
        if (value instanceof Map) for (Object v : ((Map<?, ?>) value).values()) checkNoDelete(v, message);
        if (value instanceof List) for (Object v : (List<?>) value) checkNoDelete(v, message);
    }

    /** The value as the app reads it into a property of the given type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object decode(Object v, Type type) {
        if (v instanceof FieldValue) v = null; // a server timestamp not filled yet
        Class<?> c = raw(type);
        if (v == null || c == Object.class) return copy(v);
        if (c == String.class || c == Boolean.class || c == GeoPoint.class) {
            if (c.isInstance(v)) return v;
        } else if (c == boolean.class) {
            if (v instanceof Boolean) return v;
        } else if (c == Integer.class || c == int.class) {
            if (v instanceof Number) return (int) whole(v, Integer.MIN_VALUE, Integer.MAX_VALUE);
        } else if (c == Long.class || c == long.class) {
            if (v instanceof Number) return whole(v, Long.MIN_VALUE, Long.MAX_VALUE);
        } else if (c == Double.class || c == double.class) {
            if (v instanceof Number) return ((Number) v).doubleValue();
        } else if (c == Float.class || c == float.class) {
            if (v instanceof Number) return ((Number) v).floatValue();
        } else if (c == Date.class) {
            if (v instanceof Date) return new Date(((Date) v).getTime());
        } else if (c.isEnum()) {
            if (v instanceof String) {
                try {
                    return Enum.valueOf((Class) c, (String) v);
                } catch (IllegalArgumentException e) {
                    throw new RuntimeException("Could not find enum value of " + c.getName() + " for value \"" + v + "\"");
                }
            }
        } else if (Map.class.isAssignableFrom(c)) {
            if (!c.isAssignableFrom(HashMap.class)) throw new RuntimeException("Only Maps and HashMaps are supported, not " + c.getName());
            if (v instanceof Map) {
                Type valueType = argument(type, 1);
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) map.put(e.getKey(), decode(e.getValue(), valueType));
                return map;
            }
        } else if (Collection.class.isAssignableFrom(c)) {
            if (!c.isAssignableFrom(ArrayList.class)) throw new RuntimeException("Only Lists and ArrayLists are supported, not " + c.getName());
            if (v instanceof List) {
                Type itemType = argument(type, 0);
                List<Object> list = new ArrayList<>();
                for (Object item : (List<?>) v) list.add(decode(item, itemType));
                return list;
            }
        } else if (v instanceof Map) {
            return toObject((Map<String, Object>) v, c);
        }
        // Firestore can also read stored values into Timestamp, DocumentReference and Blob
        // properties; this stub has no branch for those types, so they are decoded as beans or
        // fail here.
        throw new RuntimeException("Could not deserialize object. Failed to convert value of type " + v.getClass().getName() + " to " + c.getName());
    }

    private static long whole(Object v, long min, long max) {
        if (v instanceof Double) {
            double d = (Double) v;
            if (d >= min && d <= max) return (long) d;
        } else {
            long l = ((Number) v).longValue();
            if (l >= min && l <= max) return l;
        }
        throw new RuntimeException("Could not deserialize object. Numeric value out of range: " + v);
    }

    /** A bean filled through its setters, or same-named declared fields where it has no setter. */
    static <T> T toObject(Map<String, Object> data, Class<T> c) {
        Bean bean = bean(c);
        try {
            Constructor<T> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            // Firestore's @IgnoreExtraProperties and @ThrowOnExtraProperties are not consulted: in
            // this stub an unknown key always only logs a warning and is skipped.
            for (Map.Entry<String, Object> e : data.entrySet()) {
                Method setter = bean.setters.get(e.getKey());
                Field field = bean.fields.get(e.getKey());
                if (setter != null) setter.invoke(object, decode(e.getValue(), setter.getGenericParameterTypes()[0]));
                else if (field != null) field.set(object, decode(e.getValue(), field.getGenericType()));
                else Log.w("Firestore", "No setter/field for " + e.getKey() + " found on class " + c.getName());
            }
            return object;
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Could not deserialize object. Class " + c.getName() + " does not define a no-argument constructor.");
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new RuntimeException("Could not deserialize object of class " + c.getName(), e);
        }
    }

    private static Class<?> raw(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return raw(((ParameterizedType) type).getRawType());
        if (type instanceof WildcardType) return raw(((WildcardType) type).getUpperBounds()[0]);
        return Object.class;
    }

    private static Type argument(Type type, int index) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[index] : Object.class;
    }

    /** Deep copy of a stored value: maps and lists are new, and so are dates. */
    @SuppressWarnings("unchecked")
    static <T> T copy(T v) {
        if (v instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) map.put(e.getKey(), copy(e.getValue()));
            return (T) map;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) v) list.add(copy(item));
            return (T) list;
        }
        return v instanceof Date ? (T) new Date(((Date) v).getTime()) : v;
    }

    /** A copy with every server timestamp sentinel replaced by the given time. */
    @SuppressWarnings("unchecked")
    static <T> T fill(T v, Date now) {
        if (v == FieldValue.serverTimestamp()) return (T) new Date(now.getTime());
        if (v instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) map.put(e.getKey(), fill(e.getValue(), now));
            return (T) map;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) v) list.add(fill(item, now));
            return (T) list;
        }
        return v;
    }

    static String[] segments(String fieldPath) {
        if (fieldPath == null) throw new NullPointerException("Provided field path must not be null.");
        String[] parts = fieldPath.split("\\.", -1);
        // Only empty segments are rejected here; Firestore also rejects a dotted field path that
        // contains '~', '*', '/', '[' or ']'.
        for (String part : parts) {
            if (part.isEmpty()) {
                throw new IllegalArgumentException("Invalid field path (" + fieldPath + "). Paths must not be empty, begin with '.', end with '.', or contain '..'");
            }
        }
        return parts;
    }

    /** The value at a dotted field path, or MISSING. */
    static Object field(Map<String, Object> data, String fieldPath) {
        Object value = data;
        for (String part : segments(fieldPath)) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(part)) return MISSING;
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    /** Sets (or, for FieldValue.delete(), removes) the value at a dotted field path. */
    @SuppressWarnings("unchecked")
    static void put(Map<String, Object> data, String fieldPath, Object value) {
        String[] parts = segments(fieldPath);
        Map<String, Object> map = data;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = map.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == FieldValue.delete()) return;
                next = new HashMap<String, Object>();
                map.put(parts[i], next);
            }
            map = (Map<String, Object>) next;
        }
        if (value == FieldValue.delete()) map.remove(parts[parts.length - 1]);
        else map.put(parts[parts.length - 1], value);
    }

    /** Firestore's value order: null, booleans, numbers, dates, pending server times, strings, geo points, lists, maps. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        int rank = rank(a);
        if (rank != rank(b)) return Integer.compare(rank, rank(b));
        switch (rank) {
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
                // Double.compare puts NaN above every other number, whereas Firestore orders NaN
                // before all other numbers.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((Date) a).compareTo((Date) b);
            case 5:
                return ((String) a).compareTo((String) b);
            case 6:
                int c = Double.compare(((GeoPoint) a).getLatitude(), ((GeoPoint) b).getLatitude());
                return c != 0 ? c : Double.compare(((GeoPoint) a).getLongitude(), ((GeoPoint) b).getLongitude());
            case 7:
                return compareAll(((List<Object>) a).iterator(), ((List<Object>) b).iterator());
            case 8:
                return compareAll(new TreeMap<>((Map<String, Object>) a).entrySet().iterator(),
                        new TreeMap<>((Map<String, Object>) b).entrySet().iterator());
            default:
                return 0;
        }
    }

    @SuppressWarnings("unchecked")
    private static int compareAll(Iterator<?> a, Iterator<?> b) {
        while (a.hasNext() && b.hasNext()) {
            Object x = a.next(), y = b.next();
            int c;
            if (x instanceof Map.Entry) {
                Map.Entry<String, Object> ex = (Map.Entry<String, Object>) x, ey = (Map.Entry<String, Object>) y;
                c = ex.getKey().compareTo(ey.getKey());
                if (c == 0) c = compare(ex.getValue(), ey.getValue());
            } else {
                c = compare(x, y);
            }
            if (c != 0) return c;
        }
        return Boolean.compare(a.hasNext(), b.hasNext());
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Date) return 3;
        if (v instanceof FieldValue) return 4;
        if (v instanceof String) return 5;
        if (v instanceof GeoPoint) return 6;
        return v instanceof List ? 7 : 8;
    }

    private static synchronized Bean bean(Class<?> c) {
        return BEANS.computeIfAbsent(c, Bean::new);
    }

    /** getFoo/isFoo -> foo, getURL -> url: the leading capitals are lower-cased. */
    private static String propertyName(String methodName) {
        char[] chars = methodName.substring(methodName.startsWith("is") ? 2 : 3).toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    /**
     * Properties are the public getters and public fields. Setters and declared fields (private
     * ones too, in superclasses as well) are used only for those properties.
     */
    private static final class Bean {
        final Map<String, Method> getters = new LinkedHashMap<>();
        final Map<String, Method> setters = new HashMap<>();
        final Map<String, Field> fields = new HashMap<>();
        final Set<String> properties = new LinkedHashSet<>();
        final Set<String> serverTimestamps = new HashSet<>();

        Bean(Class<?> c) {
            for (Method m : c.getMethods()) {
                String n = m.getName();
                int prefix = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
                if (prefix > 0 && n.length() > prefix && m.getParameterCount() == 0 && m.getReturnType() != void.class
                        && m.getDeclaringClass() != Object.class && !m.getDeclaringClass().isInterface() && !Modifier.isStatic(m.getModifiers()) && !m.isBridge()) {
                    String property = propertyName(n);
                    m.setAccessible(true);
                    getters.put(property, m);
                    properties.add(property);
                    if (m.isAnnotationPresent(ServerTimestamp.class)) serverTimestamps.add(property);
                }
            }
            for (Field f : c.getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) properties.add(f.getName());
            }
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Method m : k.getDeclaredMethods()) {
                    String n = m.getName();
                    if (n.startsWith("set") && m.getParameterCount() == 1 && m.getReturnType() == void.class
                            && !Modifier.isStatic(m.getModifiers()) && !m.isBridge()
                            && properties.contains(propertyName(n)) && !setters.containsKey(propertyName(n))) {
                        m.setAccessible(true);
                        setters.put(propertyName(n), m);
                    }
                }
                for (Field f : k.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && properties.contains(f.getName()) && !fields.containsKey(f.getName())) {
                        f.setAccessible(true);
                        fields.put(f.getName(), f);
                        if (f.isAnnotationPresent(ServerTimestamp.class)) serverTimestamps.add(f.getName());
                    }
                }
            }
            if (properties.isEmpty()) throw new RuntimeException("No properties to serialize found on class " + c.getName());
        }
    }
}
