/*
 * Stand-in for Realm's query results (see Realm.java).
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * A fixed copy here, unlike Realm's self-updating results.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    private final Realm realm;

    RealmResults(Realm realm, List<E> objects) {
        super(objects);
        this.realm = realm;
    }

    public boolean deleteAllFromRealm() {
        realm.delete(this);
        boolean deleted = !isEmpty();
        clear();
        return deleted;
    }
}
