/*
 * Stand-in for Realm's RealmList (see Realm.java): a list that can delete its objects from the
 * store.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
    public boolean deleteAllFromRealm() {
        if (isEmpty()) {
            return false;
        }
        for (E element : this) {
            ((RealmObject) element).deleteFromRealm();
        }
        clear();
        return true;
    }
}
