/*
 * Stand-in for Realm's DynamicRealm (see RealmConfiguration.java): what a migration is handed.
 */
package io.realm;

public abstract class DynamicRealm {
    public abstract RealmSchema getSchema();

    public abstract void deleteAll();
}
