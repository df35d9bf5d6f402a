/*
 * Finds devices through multicast DNS. A JmDNS instance bound to the phone's Wi-Fi address reports
 * each service type it sees, and a listener for each type asks added services to resolve. Each
 * resolved service that has an IPv4 address updates a Device in the shared NetworkScanner and
 * triggers a change notification. The scanner and the connection are shared with the rest of the
 * app and are only read or updated here.
 */
package com.evletor.wifiguard;

import android.util.Log;

import java.io.IOException;
import java.util.HashSet;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

public class BonjourScanner {

    Connection connection;
    NetworkScanner scanner;

    public BonjourScanner(Connection connection, NetworkScanner scanner) {
        this.connection = connection;
        this.scanner = scanner;
    }

    void startScanning() {
        Log.d("DNSScanner", "Start scanning...");

        try {
            // Requires Connection to already hold the current address. If creating the instance
            // throws IOException, the error is only logged and no scan runs.
            final JmDNS jmdns = JmDNS.create(connection.getIpAddress());
            jmdns.addServiceTypeListener(new ServiceTypeListener() {
                @Override
                public void serviceTypeAdded(ServiceEvent serviceEvent) {
                    Log.v("DNSScanner", "serviceTypeAdded: " + serviceEvent);
                    // Each type reported here gets its own ServiceListener. An added service is
                    // asked to resolve, and only resolution updates devices.
                    jmdns.addServiceListener(serviceEvent.getType(), new ServiceListener() {
                        @Override
                        public void serviceAdded(ServiceEvent serviceEvent) {
                            Log.v("DNSScanner", "serviceAdded: " + serviceEvent);
                            jmdns.requestServiceInfo(serviceEvent.getType(), serviceEvent.getName());
                        }

                        @Override
                        public void serviceRemoved(ServiceEvent serviceEvent) {
                            Log.v("DNSScanner", "serviceRemoved: " + serviceEvent);
                        }

                        @Override
                        public void serviceResolved(ServiceEvent serviceEvent) {
                            Log.v("DNSScanner", "serviceResolved: " + serviceEvent);
                            String name = serviceEvent.getInfo().getServer();
                            // Only the trailing ".local." is taken off: "tv.local." becomes "tv".
                            name = name.replaceAll("\\.local\\.$", "");
                            // Only the first entry of getInet4Addresses() is used. A service
                            // with no IPv4 address adds no device.
                            if (serviceEvent.getInfo().getInet4Addresses().length == 0) return;
                            String ipv4 = serviceEvent.getInfo().getInet4Addresses()[0].getHostAddress();
                            // getOrAddDevice is keyed by the IPv4 string, so a host that
                            // advertises several services updates one Device. The last resolved
                            // server name wins, and its service types build up in the set.
                            Device device = scanner.getOrAddDevice(ipv4);
                            device.bonjourName = name;
                            if (device.bonjourServiceTypes == null) {
                                device.bonjourServiceTypes = new HashSet<>();
                            }
                            device.bonjourServiceTypes.add(serviceEvent.getInfo().getType());

                            // Listeners are notified once per resolved service, from a JmDNS
                            // callback thread, so listeners must move UI work to the main thread
                            // themselves.
                            scanner.notifyDevicesChanged();
                        }
                    });
                }

                @Override
                public void subTypeForServiceTypeAdded(ServiceEvent serviceEvent) {
                    Log.v("DNSScanner", "subTypeForServiceTypeAdded: " + serviceEvent);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
