/*
 * Stand-in for Realm's queries (see Realm.java): equality on a public field of the stored class.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final List<E> matching;

    RealmQuery(Realm realm, List<E> matching) {
        this.realm = realm;
        this.matching = matching;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        List<E> kept = new ArrayList<>();
        for (E object : matching) {
            try {
                // getField sees only public fields, while Realm matches any persisted field of the
                // model, private ones included.
                if (Objects.equals(object.getClass().getField(fieldName).get(object), value)) kept.add(object);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Invalid field name: " + fieldName, e);
            }
        }
        return new RealmQuery<>(realm, kept);
    }

    public E findFirst() {
        return matching.isEmpty() ? null : matching.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, matching);
    }
}
