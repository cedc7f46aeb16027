/*
 * Stand-in for Realm's RealmObject (see Realm.java): an object is managed while it is stored.
 */
package io.realm;

public abstract class RealmObject {
    transient boolean managed;

    public void deleteFromRealm() {
        if (!managed) {
            throw new IllegalStateException("This object is not managed by a Realm.");
        }
        Realm.remove(this);
    }
}
