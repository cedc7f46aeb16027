/*
 * Stand-in for Realm's RealmConfiguration (see Realm.java). The store lives in memory and starts
 * empty with each process, so no stored schema is ever older than this one: the version is checked
 * and the migration taken, but neither is needed.
 */
package io.realm;

public class RealmConfiguration {
    private RealmConfiguration() { }

    public static class Builder {
        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher.");
            }
            return this;
        }

        public Builder migration(RealmMigration migration) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
