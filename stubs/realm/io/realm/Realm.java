// Stand-in for Realm's io.realm.Realm: an in-memory object store, one per process and shared by
// every instance, holding the copies made by copyToRealm until they are deleted.
package io.realm;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static final Map<Class<?>, List<RealmObject>> store = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;
    private static boolean inTransaction;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm() {
    }

    /** Starts the store empty, as a new process finds it. */
    public static void init(Context context) {
        store.clear();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Realm.init(Context) must run before getDefaultInstance().");
        }
        return new Realm();
    }

    /** Realm frees the instance's native resources; the in-memory store has none to free. */
    public void close() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /**
     * Unlike Realm, which throws on a second write transaction and cancels one whose body throws,
     * this stub lets calls nest, clears the flag only at the outermost call, and keeps changes
     * made before an exception.
     */
    public void executeTransaction(Transaction transaction) {
        boolean outer = !inTransaction;
        inTransaction = true;
        try {
            transaction.execute(this);
        } finally {
            if (outer) {
                inTransaction = false;
            }
        }
    }

    /** Stores a copy of the object and returns that copy, which later queries return. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        List<RealmObject> objects = store.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
        try {
            Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            // The copy is a plain object of the same class, not a managed proxy as in Realm, so
            // setting its fields later needs no open transaction.
            E copy = (E) constructor.newInstance();
            copyFields(object, copy);
            objects.add(copy);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot store " + object.getClass().getName() + ": it needs a constructor without arguments", e);
        }
    }

    @SuppressWarnings("unchecked")
    static <E extends RealmObject> List<E> stored(Class<E> clazz) {
        List<RealmObject> objects = store.get(clazz);
        return objects == null ? new ArrayList<>() : (List<E>) objects;
    }

    static void delete(RealmObject object) {
        checkInTransaction();
        List<RealmObject> objects = store.get(object.getClass());
        for (int i = 0; objects != null && i < objects.size(); i++) {
            if (objects.get(i) == object) {
                objects.remove(i);
                return;
            }
        }
        throw new IllegalStateException("Only an object the store returned can be deleted from it.");
    }

    private static void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("The store changes only inside executeTransaction().");
        }
    }

    private static void copyFields(RealmObject from, RealmObject to) {
        for (Field field : from.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            Object value = read(field, from);
            if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                list.addAll((RealmList<?>) value);
                value = list;
            }
            try {
                field.set(to, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
