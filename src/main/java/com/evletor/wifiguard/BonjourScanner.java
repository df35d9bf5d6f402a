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
            // On IOException the stack trace is printed and no listeners are registered.
            final JmDNS jmdns = JmDNS.a(connection.getIpAddress2());
            jmdns.a(new ServiceTypeListener() {
                @Override
                public void a(ServiceEvent serviceEvent) {
                    Log.v("DNSScanner", "serviceTypeAdded: " + serviceEvent);
                    // Each type reported here gets its own ServiceListener. Only resolution
                    // updates devices, and the other callbacks just log.
                    jmdns.a(serviceEvent.b(), new ServiceListener() {
                        @Override
                        public void a(ServiceEvent serviceEvent) {
                            Log.v("DNSScanner", "serviceAdded: " + serviceEvent);
                        }

                        @Override
                        public void b(ServiceEvent serviceEvent) {
                            Log.v("DNSScanner", "serviceRemoved: " + serviceEvent);
                        }

                        @Override
                        public void c(ServiceEvent serviceEvent) {
                            Log.v("DNSScanner", "serviceResolved: " + serviceEvent);
                            String name = serviceEvent.d().e();
                            // replaceAll takes a regex, so each dot matches any character:
                            // "tv.local." becomes "tv".
                            name = name.replaceAll(".local.", "");
                            // Only the first entry of d().g() is used, and an empty array throws.
                            String ipv4 = serviceEvent.d().g()[0].getHostName();
                            Device device = scanner.getOrAddDevice(ipv4);
                            // The latest resolved name overwrites any earlier one.
                            device.bonjourName = name;
                            // The set is created on first use and collects types across
                            // resolutions, with repeats collapsing.
                            if (device.bonjourServiceTypes == null) {
                                device.bonjourServiceTypes = new HashSet<>();
                            }
                            device.bonjourServiceTypes.add(serviceEvent.d().b());

                            scanner.notifyDevicesChanged();
                        }
                    });
                }

                @Override
                public void b(ServiceEvent serviceEvent) {
                    Log.v("DNSScanner", "subTypeForServiceTypeAdded: " + serviceEvent);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
