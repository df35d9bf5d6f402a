/*
 * Finds live hosts by sending ICMP echo requests across the subnet through native methods. The
 * constructor opens a native socket and picks a random ping id that both native calls receive.
 * scan runs the native listener on its own thread, then sends three rounds of echo requests two
 * seconds apart, each followed by a Wake-on-LAN to every ARP-table entry, and blocks until the
 * listener returns. The native side reports each host that answers through foundIpCallback.
 */
package com.evletor.wifiguard;

import android.os.SystemClock;
import android.support.annotation.Keep;
import android.util.Log;

import java.util.Random;

public class ICMPScanner {

    int pingId;
    int socket;
    Connection connection;
    NetworkScanner scanner;

    public ICMPScanner(Connection connection, NetworkScanner scanner) {
        this.connection = connection;
        this.scanner = scanner;
        pingId = new Random().nextInt();
        socket = create_socket();
    }

    public void scan() {
        Thread icmpListener = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("ICMPScanner", String.format("Start ICMP broadcast: %d", connection.broadcastAddress));
                icmp_listener(socket, pingId, connection.broadcastAddress);
            }
        });
        icmpListener.start();

        // Gives the listener thread a second to start before the first requests go out, so early
        // replies are not missed.
        SystemClock.sleep(1000);

        icmp_sender(socket, pingId, connection.networkAddress, connection.broadcastAddress);
        WakeOnLAN.sendWakeToAll(scanner.arpScanner.getArpTable());

        SystemClock.sleep(2000);

        icmp_sender(socket, pingId, connection.networkAddress, connection.broadcastAddress);
        WakeOnLAN.sendWakeToAll(scanner.arpScanner.getArpTable());

        SystemClock.sleep(2000);

        icmp_sender(socket, pingId, connection.networkAddress, connection.broadcastAddress);
        WakeOnLAN.sendWakeToAll(scanner.arpScanner.getArpTable());

        try {
            // Waiting here keeps scan blocking, so the caller's ARP and offline steps run only
            // after the listener is done; one call takes at least five seconds.
            icmpListener.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // Called from native code for every host that answered
    @Keep
    void foundIpCallback(String address) {
        Log.v("ICMPScanner", "Got ICMP Response from IP: " + address);
        // getOrAddDevice is synchronized, so reports from the listener thread do not race the
        // device-list sweeps in NetworkScanner.
        scanner.getOrAddDevice(address);
        scanner.notifyDevicesChanged();
    }

    /*
        Native methods
     */
    public native int create_socket();
    public native void icmp_listener(int socket, int pingId, int broadcast_addr);
    public native void icmp_sender(int socket, int pingId, int network_addr, int broadcast_addr);

}
