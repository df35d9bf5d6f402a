/*
 * Stand-in for Realm's list field (see Realm.java): a list that can be queried.
 */
package io.realm;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmList<E extends RealmObject> extends CopyOnWriteArrayList<E> {
    public RealmQuery<E> where() {
        return new RealmQuery<>(Realm.getDefaultInstance(), new ArrayList<>(this));
    }
}
