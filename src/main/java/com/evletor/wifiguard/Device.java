/*
 * Holds what has been learned about one host on the network from ARP, multicast DNS, UPnP, NetBIOS
 * and DNS, and turns it into a display name and an icon by fixed precedence. The MAC address links
 * this in-memory object to its persisted Realm DeviceModel under a NetworkModel. isNew and setNew
 * work through the deviceModel field, so a model must be attached before the persistent flag is
 * written.
 */
package com.evletor.wifiguard;

import be.renritra.ion.Icon;

import com.evletor.wifiguard.model.DeviceModel;
import com.evletor.wifiguard.model.NetworkModel;

import io.realm.Realm;

import java.util.Set;

public class Device {
    String macAddress;

    // Some attributes of the device we cannot access through ARP
    String hostName;
    String netbiosName;
    String dnsName;

    String bonjourName;
    String upnpName;
    Set<String> bonjourServiceTypes;
    Set<String> upnpServiceTypes;

    // Further device properties
    String serialNumber;
    String manufacturer;
    String manufacturerWebsite;
    String model;

    // Vendor looked up from the MAC address
    String vendor;

    // IP address of the device
    String ipAddress;

    DeviceModel deviceModel;

    // type of device
    Boolean thisDevice = false;
    Boolean router = false;

    Boolean listed = true;

    Boolean offline = false;

    public Device() {
    }

    private Icon iconForUpnpTypes(Set<String> serviceTypes) {
        String[] mediaDeviceStrings = new String[]{"MediaRenderer", "MainTVServer2"};
        for (String mediaDeviceString : mediaDeviceStrings) {
            // Matches whole set entries rather than substrings, so a type matches only when it is
            // stored as exactly one of these strings.
            if (serviceTypes.contains(mediaDeviceString)) return Icon.ion_ios7_monitor_outline;
        }

        return null;
    }

    private Icon iconForHostName(String hostName) {
        // Matching is a case-insensitive substring test where the first hit wins: "My-iPhone"
        // gives ion_iphone. Because getIcon passes getDisplayName, a Bonjour or UPnP name is
        // tested too, not only hostName.
        hostName = hostName.toLowerCase();

        if (hostName.contains("android")) return Icon.ion_social_android;
        if (hostName.contains("iphone")) return Icon.ion_iphone;
        if (hostName.contains("ipad")) return Icon.ion_ipad;
        if (hostName.contains("ipod")) return Icon.ion_ipod;
        if (hostName.contains("apple-tv")) return Icon.ion_ios7_monitor_outline;
        if (hostName.contains("macbook")) return Icon.ion_laptop;

        return null;
    }

    private Icon iconForBonjourTypes(Set<String> serviceTypes) {
        if (serviceTypes.contains("_airport._tcp.local.")) return Icon.ion_android_wifi;
        if (serviceTypes.contains("_scanner._tcp.local.")) return Icon.ion_printer;
        if (serviceTypes.contains("_printer._tcp.local.")) return Icon.ion_printer;
        if (serviceTypes.contains("_apple-mobdev2._tcp.local.")) return Icon.ion_social_apple;

        return null;
    }

    private Icon iconForVendor(String vendor) {
        vendor = vendor.toLowerCase();
        if (vendor.contains("apple")) return Icon.ion_social_apple;
        return null;
    }

    public DeviceModel findDeviceModel(NetworkModel networkModel) {
        // Without a MAC there is no key to match on, so no model is looked up.
        if (macAddress == null) return null;
        return networkModel.devices.where().equalTo("macAddress", macAddress).findFirst();
    }

    public String getDisplayName() {
        // Precedence is Bonjour, then UPnP, NetBIOS, DNS and host name. The first non-null one
        // wins, even if it is empty.
        if (bonjourName != null) return bonjourName;
        if (upnpName != null) return upnpName;
        if (netbiosName != null) return netbiosName;
        if (dnsName != null) return dnsName;
        if (hostName != null) return hostName;

        return "Unknown Device";
    }

    public void setMacAddress(String macAddress) {
        // The first MAC accepted sticks, and later calls are ignored. The value 02:00:00:00:00:00
        // is rejected the same way null is.
        if (this.macAddress != null) return;
        if (macAddress == null || macAddress.equals("02:00:00:00:00:00")) return;
        this.macAddress = macAddress;
        // The vendor is looked up once, at the moment the MAC is first set.
        this.vendor = OUILookup.lookupVendor(macAddress);
    }

    public void setNew(boolean isNew) {
        // Requires deviceModel to be non-null. The update runs inside a write transaction.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        deviceModel.updateOnline(isNew);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Returns null without a MAC. Otherwise it returns the existing model for the MAC or a new
     * one, and does not store the result in the deviceModel field.
     */
    public DeviceModel getOrCreateDeviceModel(NetworkModel networkModel) {
        if (macAddress == null) return null;

        // Reuse an existing model with this mac address if there is one.
        DeviceModel deviceModel = findDeviceModel(networkModel);

        if (deviceModel == null) {
            Realm realm = Realm.getDefaultInstance();
            // Creating the model and attaching it to the network share one transaction, so both
            // are committed together.
            realm.beginTransaction();
            deviceModel = realm.createObject(DeviceModel.class);
            deviceModel.macAddress = macAddress;
            deviceModel.attachNetwork(networkModel);
            realm.commitTransaction();
        }

        return deviceModel;
    }

    public boolean isNew() {
        // False when no model is attached or when its online value is null. Otherwise the stored
        // flag decides.
        return deviceModel != null && deviceModel.getOnline() != null && deviceModel.getOnline();
    }

    public boolean isThisDevice() {
        return thisDevice;
    }

    public boolean isRouter() {
        return router;
    }

    public boolean isOffline() {
        // This phone and the router are never shown as offline, whatever the offline field holds.
        if (isThisDevice()) return false;
        if (isRouter()) return false;
        return offline;
    }

    /**
     * The checks run in order: this device, router, name keywords, Bonjour types, UPnP types,
     * vendor, then ion_help. For example, a host with _printer._tcp.local. and an Apple vendor
     * gets ion_printer, because Bonjour types are checked before the vendor.
     */
    public Icon getIcon() {
        if (thisDevice) return Icon.ion_social_android;
        if (router) return Icon.ion_android_wifi;

        // Find icon based on hostname
        Icon icon = iconForHostName(getDisplayName());
        if (icon != null) return icon;

        // Find icon for BonjourServiceTypes
        if (bonjourServiceTypes != null) {
            icon = iconForBonjourTypes(bonjourServiceTypes);
            if (icon != null) return icon;
        }

        // Find icon for UpnpServiceTypes
        if (upnpServiceTypes != null) {
            icon = iconForUpnpTypes(upnpServiceTypes);
            if (icon != null) return icon;
        }

        // Find icon for vendor
        if (vendor != null) {
            icon = iconForVendor(vendor);
            if (icon != null) return icon;
        }

        return Icon.ion_help;
    }

}
