// Stand-in for Realm Java's list of related objects (io.realm.RealmList), whose native library
// loads only on devices: a plain list, as an unmanaged RealmList is.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
