// Stand-in for Realm Java's base class of stored models (io.realm.RealmObject), whose native
// library loads only on devices. It declares no fields, so UGson's exclusion of RealmObject's own
// fields leaves the models' fields as they are.
package io.realm;

public abstract class RealmObject {
}
