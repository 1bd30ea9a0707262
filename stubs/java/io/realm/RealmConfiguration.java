// Stand-in for Realm Java's configuration (io.realm.RealmConfiguration), whose native library
// loads only on devices: only the members this app calls. A configuration names its store by the
// file a device Realm would use: default.realm in the app's files folder.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    private final String path;

    private RealmConfiguration(String path) {
        this.path = path;
    }

    String getPath() {
        return path;
    }

    public static class Builder {

        private final File directory;

        /**
         * Throws IllegalStateException unless Realm.init(Context) was called first.
         */
        public Builder() {
            directory = Realm.getApplicationContext().getFilesDir();
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(directory, "default.realm").getAbsolutePath());
        }
    }
}
