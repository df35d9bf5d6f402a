package com.evletor.wifiguard.model;

import io.realm.RealmObject;

/**
 * Network device model
 */

public class DeviceModel extends RealmObject {
    public String macAddress;
    public String ipAddress;
    /**
     * Marks a device new to its network (Device.isNew), under its stored name. Boxed, so it can
     * be null, and getOnline can return null.
     */
    public Boolean online;
    public NetworkModel network;

    public DeviceModel() {}

    public Boolean getOnline() {
        return online;
    }

    /**
     * On a managed Realm object, these setters must run inside a write transaction.
     */
    public void attachNetwork(NetworkModel networkModel) {
        network = networkModel;
        networkModel.devices.add(this);
    }

    public void updateIpAddress(String address) {
        ipAddress = address;
    }
    public void updateOnline(boolean on) {
        online = on;
    }
}
