/*
 * Stand-in for Realm's RealmQuery (see Realm.java): filters stored objects by the fields that the
 * query names.
 */
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private final List<E> candidates;

    /**
     * The candidates were copied from the store when where() ran, so objects stored afterwards are
     * missed, whereas Realm runs the query against the store when findAll or findFirst is called.
     */
    RealmQuery(List<E> candidates) {
        this.candidates = candidates;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return filter(element -> Objects.equals(fieldValue(element, fieldName), value));
    }

    public RealmQuery<E> equalTo(String fieldName, boolean value) {
        return filter(element -> Objects.equals(fieldValue(element, fieldName), value));
    }

    /** Both ends are included. */
    public RealmQuery<E> between(String fieldName, Date from, Date to) {
        return filter(element -> {
            Date date = (Date) fieldValue(element, fieldName);
            return date != null && !date.before(from) && !date.after(to);
        });
    }

    public E findFirst() {
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(candidates);
    }

    private RealmQuery<E> filter(Predicate<E> predicate) {
        candidates.removeIf(predicate.negate());
        return this;
    }

    static Object fieldValue(Object object, String fieldName) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in " + object.getClass().getSimpleName());
    }

    /** The values of the object's own instance fields. */
    static List<Object> fieldValues(Object object) {
        List<Object> values = new ArrayList<>();
        for (Field field : object.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                values.add(fieldValue(object, field.getName()));
            }
        }
        return values;
    }
}
