// Stand-in for Realm Java's query results (io.realm.RealmResults), whose native library loads
// only on devices: only the members this app calls.
package io.realm;

import java.util.List;

public class RealmResults<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<E> objects;

    RealmResults(Realm realm, Class<E> clazz, List<E> objects) {
        this.realm = realm;
        this.clazz = clazz;
        this.objects = objects;
    }

    /**
     * Deletes these objects from the Realm; must run inside a transaction. Returns false when
     * there was nothing to delete.
     */
    public boolean deleteAllFromRealm() {
        realm.delete(clazz, objects);
        boolean deleted = !objects.isEmpty();
        objects.clear();
        return deleted;
    }
}
