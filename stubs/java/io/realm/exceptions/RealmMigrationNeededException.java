// Stand-in for Realm Java's RealmMigrationNeededException (io.realm.exceptions), whose library
// loads only on devices. HPush catches it around Realm.getInstance; the in-memory stand-in keeps
// no schema on disk, so it is never thrown.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {
}
