/*
 * Stand-in for Realm's RealmResults (see Realm.java): a snapshot of a query's matches, so that
 * deleting objects while iterating is safe.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public class RealmResults<E> extends ArrayList<E> {
    RealmResults(Collection<E> matches) {
        super(matches);
    }

    public E first() {
        if (isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return get(0);
    }

    /** Nulls come first in ascending order, as in Realm. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        Comparator<E> comparator = Comparator.comparing(
                element -> (Comparable) RealmQuery.fieldValue(element, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        RealmResults<E> sorted = new RealmResults<>(this);
        sorted.sort(sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator);
        return sorted;
    }
}
