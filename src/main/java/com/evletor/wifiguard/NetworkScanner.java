/*
 * Keeps the list of devices on the current Wi-Fi network and runs the scans that fill it.
 * startScan runs each scan on its own thread. A scan resets the state when the BSSID has changed,
 * clears every device's listed flag, runs the Bonjour, UPnP and ICMP scanners that report hosts
 * through getOrAddDevice, copies MAC addresses from the ARP table, and marks every device not
 * reported as offline. deviceMap and devices hold the same Device objects, keyed by IP and sorted
 * by address. A single optional listener receives scan and network events. A connectivity receiver
 * registered in the constructor resets and rescans when the network changes.
 */
package com.evletor.wifiguard;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.preference.PreferenceManager;

import com.evletor.wifiguard.model.NetworkModel;

import io.realm.Realm;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jcifs.netbios.NbtAddress;

public class NetworkScanner {

    Context context;

    Connection connection;

    private OnNetworkUpdatedListener listener;
    /**
     * Set under the monitor in startScan and cleared by the scan task; the UI reads it to decide
     * on progress and messages.
     */
    private Boolean scanning = false;
    private Boolean scanned = false;
    /**
     * BSSID the current device list belongs to; null until the first reset, so isNetworkChanged
     * reports a change then.
     */
    private String bssid;

    public NetworkScanner() {
        context = WiFiGuardApplication.getAppContext();
        connection = new Connection(context);
        context.registerReceiver(
                new ConnectivityChangeReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void applyLocalDevice(Device device) {
        device.thisDevice = true;
        device.hostName = ThisDevice.getDeviceName();
        device.setMacAddress(connection.getConnectionInfo().getMacAddress());
    }

    /**
     * Called only from getOrAddDevice, under the monitor. The name lookups run on their own
     * threads and fill in later, so the device comes back without names. Gateway and own-address
     * checks compare the IP string with Connection's values.
     */
    private Device addDevice(String address) {
        Device device = new Device();
        device.ipAddress = address;

        resolveNetbiosName(device);

        resolveHostName(device);

        if (device.ipAddress.equals(connection.getGatewayAddress())) {
            markAsGateway(device);
        }

        if (device.ipAddress.equals(connection.getIpAddressString())) {
            applyLocalDevice(device);
        }

        deviceMap.put(address, device);
        devices.add(device);

        sortDevices();

        return device;
    }

    private void markAsGateway(Device device) {
        device.router = true;
    }

    private void resolveNetbiosName(final Device device) {
        Thread resolverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String name = NbtAddress.getByName(device.ipAddress).getHostName();
                    if (!name.equals(device.ipAddress) && !name.equals("0.0.0.0")) {
                        device.netbiosName = name;
                        notifyDevicesChanged();
                    }
                } catch (UnknownHostException uhe) {
                    uhe.printStackTrace();
                }
            }
        });
        resolverThread.start();
    }

    /**
     * InetAddress.getHostName returns the literal address text when reverse lookup finds no name,
     * hence the equality check.
     */
    private void resolveHostName(final Device device) {
        Thread resolverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress inetAddress = InetAddress.getByName(device.ipAddress);
                    String name = inetAddress.getHostName();
                    if (!name.equals(device.ipAddress)) {
                        device.dnsName = name;
                        notifyDevicesChanged();
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        });
        resolverThread.start();
    }

    /**
     * Null means not connected; a connection without a BSSID is treated as an error and throws.
     */
    private String currentBssid() {
        if (!connection.isConnected()) {
            return null;
        }

        String currentBssid = connection.getConnectionInfo().getBSSID();
        if (currentBssid == null) {
            throw new RuntimeException("BSSID is null while Wi-Fi is connected");
        }

        return currentBssid;
    }

    private boolean hasListener() {
        return listener != null;
    }

    /**
     * When disconnected, getBSSID can differ from the stored value, so callers check isConnected
     * first.
     */
    private boolean isNetworkChanged() {
        if (bssid == null) {
            return true;
        } else {
            return !bssid.equals(connection.getConnectionInfo().getBSSID());
        }
    }

    /**
     * Empties both collections together and clears scanned, so the next connectivity event or
     * onNetworkStatusChanged starts a fresh scan of the new network.
     */
    private synchronized void resetForNewNetwork() {
        bssid = connection.getConnectionInfo().getBSSID();
        deviceMap.clear();
        devices.clear();
        scanned = false;
        if (listener != null) {
            listener.onDevicesChanged();
        }
    }

    private void sortDevices() {
        Collections.sort(devices, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByAddress((Device) o1, (Device) o2);
            }

            public int compareByAddress(Device d1, Device d2) {
                try {
                    int d1Addr = ByteBuffer.wrap(InetAddress.getByName(d1.ipAddress).getAddress()).getInt();
                    int d2Addr = ByteBuffer.wrap(InetAddress.getByName(d2.ipAddress).getAddress()).getInt();

                    if (d1Addr > d2Addr)
                        return 1;
                    else if (d1Addr < d2Addr)
                        return -1;
                    else if (d1Addr == d2Addr)
                        return 0;

                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }

                return 0;
            }

            @Override
            public boolean equals(Object obj) {
                return false;
            }
        });
    }

    /*
        ARP
     */
    ARPScanner arpScanner = new ARPScanner();

    /**
     * Only devices already in deviceMap get a MAC; ARP entries for IPs no scanner reported are
     * ignored. Listeners are notified once at the end.
     */
    private void applyArpTable() {
        for (String ipAddress : arpScanner.getArpTable().keySet()) {
            Device device = deviceMap.get(ipAddress);

            if (device != null) {
                device.setMacAddress(arpScanner.arpTable.get(ipAddress));
            }
        }

        notifyDevicesChanged();
    }

    /**
     * Two views of the same devices: the map finds a device by IP, and the list gives display
     * order.
     */
    HashMap<String, Device> deviceMap = new HashMap<>();
    ArrayList<Device> devices = new ArrayList<>();

    /*
        Notifications
     */
    private void notifyNewDevice() {
        // Notifications follow the "scanning_service_enabled" preference, which defaults to on.
        boolean notificationsEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("scanning_service_enabled", true);
        if (!notificationsEnabled) {
            return;
        }

        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);

        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle("New device")
                .setContentText("A new device in your WiFi network")
                .setContentIntent(pendingIntent)
                .setLargeIcon(icon)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_devices_black_24dp)
                .build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // With a fixed id, a later new-device notification replaces an earlier one that is still
        // showing.
        notificationManager.notify(2, notification);
    }

    /*
        Public methods
     */
    public synchronized Device getOrAddDevice(String address) {
        // Each report refreshes the MAC from the ARP table and marks the device listed and online.
        // On a protected network, a device with a known MAC and no stored model gets a new model.
        // When no listener is set, the model is also marked online and a notification is raised;
        // with the UI listening, there is no notification.
        Device device;

        if (deviceMap.containsKey(address)) {
            device = deviceMap.get(address);
        } else {
            device = addDevice(address);
        }

        device.setMacAddress(arpScanner.getArpTable().get(address));
        device.listed = true;
        device.offline = false;

        NetworkModel netModel = NetworkModel.findByBssid(connection.getConnectionInfo().getBSSID());
        if (netModel != null && netModel.getProtectedFlag() && device.macAddress != null) {
            device.deviceModel = device.findDeviceModel(netModel);

            if (device.deviceModel == null) {
                device.deviceModel = device.getOrCreateDeviceModel(netModel);
                if (device.deviceModel == null) {
                    return device;
                }

                if (!hasListener()) {
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    device.deviceModel.updateOnline(true);
                    realm.commitTransaction();
                    notifyNewDevice();
                }
            }
        }

        return device;
    }

    /**
     * There is one slot, so this replaces any earlier listener.
     */
    public void setListener(OnNetworkUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Enabling creates the network record if needed and a model for every current device.
     * Disabling only clears the flag and keeps existing device models. Callers check the
     * connection first, since the network model is looked up by BSSID.
     */
    public void setProtectionEnabled(Boolean enabled) {
        if (enabled) {
            NetworkModel networkModel = getOrCreateNetworkModel();
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            networkModel.updateProtectedFlag(true);
            realm.commitTransaction();
            synchronized (this) {
                for (Device device : devices) {
                    device.getOrCreateDeviceModel(networkModel);
                }
            }
        } else {
            NetworkModel networkModel = getNetworkModel();
            if (networkModel != null) {
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                networkModel.updateProtectedFlag(false);
                realm.commitTransaction();
            }
        }
    }

    public boolean hasScanned() {
        return scanned;
    }

    public void removeListener() {
        this.listener = null;
    }

    public Boolean isScanning() {
        return scanning;
    }

    public Connection getConnection() {
        return connection;
    }

    public NetworkModel getNetworkModel() {
        String currentBssid = currentBssid();

        if (currentBssid == null) {
            return null;
        }

        return NetworkModel.findByBssid(currentBssid);
    }

    /**
     * Creates and commits a NetworkModel keyed by the current BSSID in the default Realm when none
     * exists yet.
     */
    public NetworkModel getOrCreateNetworkModel() {
        String currentBssid = currentBssid();

        if (currentBssid == null) {
            return null;
        }

        NetworkModel networkModel = NetworkModel.findByBssid(currentBssid);

        if (networkModel == null) {
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            networkModel = realm.createObject(NetworkModel.class);
            networkModel.updateRouterBssid(currentBssid);
            realm.commitTransaction();
        }

        return networkModel;
    }

    public Boolean isNetworkProtected() {
        NetworkModel networkModel = getNetworkModel();
        return (networkModel != null) && networkModel.getProtectedFlag();
    }

    /**
     * With a listener set, it always scans when connected; without one, it scans only networks
     * whose stored model has protection on, e.g. an unknown BSSID is skipped.
     */
    public void scanIfConnected() {
        if (!connection.isConnected()) {
            return;
        }

        if (!hasListener()) {
            NetworkModel networkModel = NetworkModel.findByBssid(connection.getConnectionInfo().getBSSID());
            if (networkModel == null || !networkModel.getProtectedFlag()) {
                return;
            }
        }

        startScan();
    }

    public synchronized void startScan() {

        if (scanning) {
            return;
        }
        // Set before the task runs, so a second call made meanwhile returns above.
        scanning = true;

        // Each scan runs on a new single-thread executor, so the caller returns at once. The
        // executor is shut down once its one task has run.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Leaves without calling onScanStarted or onScanFinished; it only clears scanning.
                if (!connection.isConnected()) {
                    scanning = false;
                    return;
                }

                if (isNetworkChanged()) {
                    resetForNewNetwork();
                }

                // Clearing listed first lets the end of the scan mark every device not seen this
                // time as offline. The list is held, as getOrAddDevice holds it, so devices that
                // other scanners report meanwhile wait.
                synchronized (NetworkScanner.this) {
                    for (Device device : devices) {
                        device.listed = false;
                    }
                }

                if (listener != null) {
                    listener.onScanStarted();
                }

                // New scanner objects for every scan; constructing the ICMP scanner opens a new
                // native socket.
                ICMPScanner icmpScanner = new ICMPScanner(connection, NetworkScanner.this);
                BonjourScanner bonjourScanner = new BonjourScanner(connection, NetworkScanner.this);
                UpnpScanner upnpScanner = new UpnpScanner(NetworkScanner.this);

                // Bonjour and UPnP start before the blocking ICMP scan, so all three report hosts
                // during the same window.
                bonjourScanner.startScanning();
                upnpScanner.startScan();

                icmpScanner.scan();
                // UPnP answers come within the search time, well inside the ICMP cycle.
                upnpScanner.stopScan();

                // Runs after the pings, when the ARP table can hold entries for the hosts that
                // answered.
                applyArpTable();

                synchronized (NetworkScanner.this) {
                    for (Device device : devices) {
                        device.offline = !device.listed;
                    }
                }

                if (listener != null) {
                    listener.onScanFinished();
                }

                // scanning is cleared only after onScanFinished, so the listener still sees a scan
                // in progress while it handles the event.
                scanning = false;
                scanned = true;
            }
        });
        // shutdown lets the already submitted task run, then lets the executor's thread end.
        executor.shutdown();
    }

    /**
     * Called from resolver threads and the ICMP callback, so the listener must accept calls from
     * any thread.
     */
    protected void notifyDevicesChanged() {
        if (listener != null) {
            listener.onDevicesChanged();
        }
    }

    public interface OnNetworkUpdatedListener {
        void onDevicesChanged();

        void onScanStarted();

        void onScanFinished();

        void onNetworkStatusChanged();
    }

    /**
     * Order matters: addresses are updated before the BSSID check, the listener hears the change
     * after any reset, and a scan starts only when none has finished on this network.
     */
    class ConnectivityChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            connection.updateAddresses();

            if (connection.isConnected() && isNetworkChanged()) {
                resetForNewNetwork();
            }

            if (listener != null) {
                listener.onNetworkStatusChanged();
            }

            if (connection.isConnected() && !scanned) {
                startScan();
            }
        }
    }
}
