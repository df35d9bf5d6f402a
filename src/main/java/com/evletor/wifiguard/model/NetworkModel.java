/*
 * A Realm-stored network keyed by its router's BSSID, with its devices and a protected flag.
 * Static helpers query or wipe all networks on the default Realm.
 */
package com.evletor.wifiguard.model;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;

/**
 * Network model.
 */

public class NetworkModel extends RealmObject {
    public String routerBSSID;
    public RealmList<DeviceModel> devices;
    public Boolean protectedFlag;

    public NetworkModel() {
    }

    public static NetworkModel findByBssid(String routerBSSID) {
        Realm realm = Realm.getDefaultInstance();

        RealmQuery<NetworkModel> networks = realm.where(NetworkModel.class);

        // Returns null when no network has this BSSID.
        return networks.equalTo("routerBSSID", routerBSSID).findFirst();
    }

    public static void deleteAll() {
        Realm realm = Realm.getDefaultInstance();

        // Read before the transaction; the deletion itself must run inside one.
        final RealmResults<NetworkModel> networks = realm.where(NetworkModel.class).findAll();

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) { networks.deleteAllFromRealm(); }
        });
        // Closes the instance opened above.
        realm.close();
    }

    public void updateProtectedFlag(Boolean value) {
        protectedFlag = value;
    }

    public Boolean getProtectedFlag() {
        return protectedFlag;
    }

    public void updateRouterBssid(String bssid) {
        routerBSSID = bssid;
    }

}
