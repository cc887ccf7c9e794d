// Stand-in for Realm 5.x (io.realm, not served by the registry): a small object store, one file per realm under
// the app's files dir. The file holds the schema version, the stored fields of each class and, per class (by simple
// name), the records keyed by their @PrimaryKey value. Data is loaded when an instance opens and written at commit.
// Reads always give detached objects.
package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Realm {
    public static final String DEFAULT_REALM_NAME = "default.realm";

    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;

    private final File file;
    private long version;
    /** Class simple name to its stored field names. */
    Map<String, Set<String>> schema = new LinkedHashMap<>();
    /** Class simple name to its records (field name to value) by primary key, in insertion order. */
    private Map<String, Map<Object, Map<String, Object>>> tables = new LinkedHashMap<>();
    private boolean inTransaction;

    public static void init(Context context) {
        filesDir = context.getFilesDir();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        // In Realm, calling Realm.init alone sets a default configuration; here
        // setDefaultConfiguration must also be called.
        if (filesDir == null || defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init and Realm.setDefaultConfiguration first");
        }
        // Each call loads a separate copy from the file, so commits made through other instances
        // stay unseen, unlike Realm's shared live data.
        return new Realm(new File(filesDir, defaultConfiguration.name), defaultConfiguration);
    }

    @SuppressWarnings("unchecked")
    private Realm(File file, RealmConfiguration configuration) {
        this.file = file;
        version = configuration.schemaVersion;
        if (!file.exists()) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            version = in.readLong();
            schema = (Map<String, Set<String>>) in.readObject();
            tables = (Map<String, Map<Object, Map<String, Object>>>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        // A file with a newer version than the configured one opens with its own version here,
        // where Realm throws IllegalArgumentException.
        if (version < configuration.schemaVersion && configuration.migration != null) {
            configuration.migration.migrate(new DynamicRealm(this), version, configuration.schemaVersion);
            version = configuration.schemaVersion;
            save();
        }
    }

    /**
     * A nested beginTransaction goes through here, while Realm throws IllegalStateException.
     */
    public void beginTransaction() {
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        save();
        inTransaction = false;
    }

    /** Nothing stays open: the data was read at open and is written at commit; uncommitted changes are dropped. */
    public void close() {
        // The instance stays usable after close here, unlike Realm, which throws
        // IllegalStateException on a closed instance.
        inTransaction = false;
    }

    public void insertOrUpdate(RealmModel object) {
        checkInTransaction();
        put(object);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Any object is copied here, including one that was never stored, while Realm throws
     * IllegalArgumentException for unmanaged objects.
     */
    public <E extends RealmModel> E copyFromRealm(E object) {
        return copy(object);
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copy(object));
        }
        return copies;
    }

    void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing a realm needs an open write transaction");
        }
    }

    Map<Object, Map<String, Object>> table(String className) {
        return tables.computeIfAbsent(className, name -> new LinkedHashMap<>());
    }

    void delete(RealmModel object) {
        table(object.getClass().getSimpleName()).remove(get(primaryKey(object.getClass()), object));
    }

    private void save() {
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeLong(version);
            out.writeObject(schema);
            out.writeObject(tables);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    /** Stores the object and the objects it references; returns its primary key. */
    private Object put(Object object) {
        Class<?> clazz = object.getClass();
        Map<String, Object> record = new LinkedHashMap<>();
        for (Field field : fields(clazz)) {
            Object value = get(field, object);
            if (value instanceof RealmModel) {
                value = put(value);
            } else if (value instanceof RealmList) {
                List<Object> keys = new ArrayList<>();
                for (Object element : (RealmList<?>) value) {
                    keys.add(put(element));
                }
                value = keys;
            }
            record.put(field.getName(), value);
        }
        Object key = record.get(primaryKey(clazz).getName());
        schema.computeIfAbsent(clazz.getSimpleName(), name -> new LinkedHashSet<>()).addAll(record.keySet());
        table(clazz.getSimpleName()).put(key, record);
        return key;
    }

    /** A new instance filled from the record; fields the record lacks keep the constructor's value. */
    <E> E read(Class<E> clazz, Map<String, Object> record) {
        E object = newInstance(clazz);
        for (Field field : fields(clazz)) {
            if (!record.containsKey(field.getName())) {
                continue;
            }
            Object value = record.get(field.getName());
            if (value != null && RealmModel.class.isAssignableFrom(field.getType())) {
                value = find(field.getType(), value);
            } else if (value != null && RealmList.class.isAssignableFrom(field.getType())) {
                Class<?> elementClass = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                RealmList<Object> list = new RealmList<>();
                for (Object key : (List<?>) value) {
                    Object element = find(elementClass, key);
                    if (element != null) {
                        list.add(element);
                    }
                }
                value = list;
            }
            if (value != null || !field.getType().isPrimitive()) {
                set(field, object, value);
            }
        }
        return object;
    }

    /** The stored object of that class and key, or null when it has been deleted. */
    private <E> E find(Class<E> clazz, Object key) {
        Map<String, Object> record = table(clazz.getSimpleName()).get(key);
        return record == null ? null : read(clazz, record);
    }

    @SuppressWarnings("unchecked")
    private static <E> E copy(E object) {
        E copy = (E) newInstance(object.getClass());
        for (Field field : fields(object.getClass())) {
            Object value = get(field, object);
            if (value instanceof RealmModel) {
                value = copy(value);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (RealmList<?>) value) {
                    list.add(copy(element));
                }
                value = list;
            }
            set(field, copy, value);
        }
        return copy;
    }

    /** Stored fields: declared instance fields up to RealmObject, without static, transient and @Ignore ones. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isAnnotationPresent(Ignore.class)) {
                    continue;
                }
                field.setAccessible(true);
                result.add(field);
            }
        }
        return result;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no stored field " + name);
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no @PrimaryKey field");
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz.getName(), e);
        }
    }
}
