// Stand-in for Realm Java's query (io.realm.RealmQuery), whose native library loads only on
// devices: only the members this app calls.
package io.realm;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /** Every object of the class kept in the Realm, as it is now. */
    public RealmResults<E> findAll() {
        // A snapshot, unlike Realm's live results.
        return new RealmResults<>(realm, clazz, realm.objectsOf(clazz));
    }
}
