/*
 * Stand-in for Realm (io.realm), which has no build that runs on a desktop JVM. It is a small
 * in-memory object store shared by every Realm instance of the process, with only the members
 * that this app calls. Nothing is written to disk, and changes apply as they are made: a
 * transaction serialises writers but is not rolled back when it fails.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {
    /** Every stored object, by class, in insertion order. Guarded by STORE. */
    private static final Map<Class<?>, List<RealmObject>> STORE = new LinkedHashMap<>();
    /** One write transaction at a time, as in Realm; its holder may change the store. */
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();
    private static RealmConfiguration defaultConfiguration;

    private boolean inTransaction = false;

    private Realm() { }

    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` and set a default configuration first.");
        }
        return new Realm();
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            commitTransaction();
        }
    }

    public void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        WRITE_LOCK.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        inTransaction = false;
        WRITE_LOCK.unlock();
    }

    /**
     * Stores the object and, through its RealmList fields, the objects they hold. A primary key
     * that is stored already is refused, as insert updates nothing.
     */
    public void insert(RealmObject object) {
        checkInTransaction();
        synchronized (STORE) {
            List<RealmObject> objects = STORE.get(object.getClass());
            if (objects == null) {
                objects = new ArrayList<>();
                STORE.put(object.getClass(), objects);
            }
            for (Field field : object.getClass().getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    Object key = RealmQuery.fieldValue(object, field.getName());
                    for (RealmObject stored : objects) {
                        if (Objects.equals(key, RealmQuery.fieldValue(stored, field.getName()))) {
                            throw new IllegalArgumentException("Primary key value already exists: " + key);
                        }
                    }
                }
            }
            objects.add(object);
        }
        object.managed = true;
        for (Object value : RealmQuery.fieldValues(object)) {
            if (value instanceof RealmList) {
                for (Object element : (Collection<?>) value) {
                    insert((RealmObject) element);
                }
            }
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        ArrayList<E> objects = new ArrayList<>();
        synchronized (STORE) {
            List<RealmObject> stored = STORE.get(clazz);
            if (stored != null) {
                for (RealmObject object : stored) {
                    objects.add(clazz.cast(object));
                }
            }
        }
        return new RealmQuery<>(objects);
    }

    static void remove(RealmObject object) {
        checkInTransaction();
        synchronized (STORE) {
            List<RealmObject> stored = STORE.get(object.getClass());
            if (stored != null) {
                stored.remove(object);
            }
        }
        object.managed = false;
    }

    private static void checkInTransaction() {
        if (!WRITE_LOCK.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    /** An unfinished transaction ends with the instance, releasing the write lock. */
    @Override
    public void close() {
        if (inTransaction) {
            commitTransaction();
        }
    }
}
