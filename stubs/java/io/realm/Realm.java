// Stand-in for Realm Java (io.realm.Realm), whose native library loads only on devices: an
// in-memory store with only the members this app calls. Instances opened with the same
// configuration share the objects of that configuration until the process ends or deleteRealm.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    /** Objects of each store, by configuration path, then by class. */
    private static final Map<String, Map<Class<?>, List<RealmObject>>> stores = new HashMap<>();
    private static Context applicationContext;

    private final Map<Class<?>, List<RealmObject>> store;
    private boolean inTransaction;

    private Realm(Map<Class<?>, List<RealmObject>> store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    static synchronized Context getApplicationContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return applicationContext;
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        Map<Class<?>, List<RealmObject>> store = stores.get(configuration.getPath());
        if (store == null) {
            store = new HashMap<>();
            stores.put(configuration.getPath(), store);
        }
        // A new instance on each call, unlike Realm's cached one per thread.
        return new Realm(store);
    }

    /**
     * Drops every object kept for the configuration; returns false when there was none.
     */
    public static synchronized boolean deleteRealm(RealmConfiguration configuration) {
        // This stub removes it even while instances are open; Realm throws IllegalStateException
        // then.
        return stores.remove(configuration.getPath()) != null;
    }

    public void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** Snapshot of the objects of the class (RealmQuery.findAll). */
    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> objectsOf(Class<E> clazz) {
        synchronized (Realm.class) {
            List<RealmObject> objects = store.get(clazz);
            return objects == null ? new ArrayList<>() : new ArrayList<>((List<E>) objects);
        }
    }

    /** Removes the given objects of the class (RealmResults.deleteAllFromRealm). */
    void delete(Class<?> clazz, List<? extends RealmObject> objects) {
        checkInTransaction();
        synchronized (Realm.class) {
            List<RealmObject> stored = store.get(clazz);
            if (stored != null) {
                stored.removeAll(objects);
            }
        }
    }

    private void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
    }
}
