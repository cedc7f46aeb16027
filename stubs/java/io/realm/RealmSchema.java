/*
 * Stand-in for Realm's RealmSchema (see RealmConfiguration.java).
 */
package io.realm;

public abstract class RealmSchema {
    public abstract RealmObjectSchema get(String className);
}
