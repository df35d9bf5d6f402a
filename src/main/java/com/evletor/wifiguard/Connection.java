/*
 * Wraps the Wi-Fi and connectivity system services to report whether Wi-Fi is connected. It also
 * derives this phone's address, plus its subnet's network address and broadcast address as 32-bit
 * ints. The constructor fills these only when connected, and updateAddresses must run again after
 * reconnecting. Until then getIpAddress returns null and getIpAddressString throws. WifiManager
 * hands addresses over as little-endian ints, while ipToInt stores networkAddress and
 * broadcastAddress most significant octet first.
 */
package com.evletor.wifiguard;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Utility class to get the current connection state and info.
 */
public class Connection {

    ConnectivityManager connectivityManager;
    WifiManager wifiManager;

    // Current device's ip address
    InetAddress ipAddress;
    int networkAddress;
    int broadcastAddress;
    NetworkInterface networkInterface;

    public Connection(Context context) {
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (isConnected()) {
            updateAddresses();
        }
    }

    /**
     * Byte number which of value, 0 being the lowest; the cast keeps the low 8 bits.
     */
    private static byte byteOfInt(int value, int which) {
        // Example: byteOfInt(0x0A01A8C0, 0) gives 0xC0 (192), and which = 3 gives 0x0A (10).
        int shift = which * 8;
        return (byte) (value >> shift);
    }

    private static int ipToInt(InetAddress addr) {
        int address = 0;
        for (byte b : addr.getAddress()) {
            address = address << 8 | (b & 0xFF);
        }

        return address;
    }

    private static String applyPrefixMask(InetAddress addr, short prefix) throws UnknownHostException {
        byte[] octets = addr.getAddress();

        int flooredBytes = prefix / 8;

        for (int i = flooredBytes + 1; i < octets.length; i++) {
            octets[i] = 0;
        }

        final int remainingBits = prefix % 8;

        if(flooredBytes < octets.length) {
            octets[flooredBytes] = (byte) (0xFF << (8 - remainingBits) & octets[flooredBytes]);
        }

        return InetAddress.getByAddress(octets).getHostAddress();
    }

    private static InetAddress intToAddress(int i) throws UnknownHostException {
        // Octet n takes byte n of i, lowest first, which matches WifiManager's little-endian ints:
        // 0x0A01A8C0 becomes 192.168.1.10.
        byte[] octets = new byte[4];
        for (int n = 0; n < 4; n++) {
            octets[n] = byteOfInt(i, n);
        }

        return InetAddress.getByAddress(octets);
    }

    public InetAddress getIpAddress() {
        return ipAddress;
    }

    public boolean isConnected() {
        return (getWifiNetworkInfo().getState() == NetworkInfo.State.CONNECTED);
    }

    public NetworkInfo getWifiNetworkInfo() {
        return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    public void updateAddresses() {
        try {
            this.ipAddress = intToAddress(getConnectionInfo().getIpAddress());
            this.networkInterface = NetworkInterface.getByInetAddress(ipAddress);
            if (networkInterface == null) return;
            // Only the interface entry whose address equals the phone's address sets the two
            // fields, so IPv6 entries are passed over. If none matches, the earlier values stay.
            for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                if (interfaceAddress.getAddress().equals(ipAddress)) {
                    InetAddress networkAddress = InetAddress.getByName(applyPrefixMask(ipAddress, interfaceAddress.getNetworkPrefixLength()));
                    this.networkAddress = ipToInt(networkAddress);
                    this.broadcastAddress = ipToInt(interfaceAddress.getBroadcast());
                }
            }
        } catch (SocketException | UnknownHostException e) {
            // Lookup failures are rethrown unchecked, so they reach callers such as the
            // constructor.
            throw new RuntimeException(e);
        }
    }

    public String getGatewayAddress() {
        try {
            // The DHCP gateway int is little-endian like the IP address, so the same conversion
            // applies.
            return intToAddress(wifiManager.getDhcpInfo().gateway).getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getIpAddressString() {
        return ipAddress.getHostAddress();
    }
}
