/*
 * Stand-in for Realm's base class of stored objects (see Realm.java). Stored objects are written
 * to the store's file by Java serialization.
 */
package io.realm;

import java.io.Serializable;

public abstract class RealmObject implements Serializable {
}
