/*
 * Stand-in for Realm's RealmObjectSchema (see RealmConfiguration.java).
 */
package io.realm;

public abstract class RealmObjectSchema {
    public abstract RealmObjectSchema removeField(String fieldName);

    public abstract RealmObjectSchema addField(String fieldName, Class<?> fieldType);
}
