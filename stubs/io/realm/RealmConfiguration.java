/*
 * Stand-in for Realm's configuration (see Realm.java): the default file and schema are the only
 * configuration the app asks for.
 */
package io.realm;

public class RealmConfiguration {
    public static class Builder {
        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
