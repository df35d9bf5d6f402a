/*
 * Builds a map from IP address to MAC address by parsing the kernel's ARP cache each time the
 * table is requested. Entries are only added or overwritten and never removed, so the map keeps
 * addresses from earlier reads.
 */
package com.evletor.wifiguard;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ARP Scanner for Android.
 *
 * Works by reading the ARP cache from /proc/net/arp.
 */
public class ARPScanner {
    public ConcurrentHashMap<String, String> arpTable;

    public ARPScanner() {
        this.arpTable = new ConcurrentHashMap<>();
    }

    private void readArpTable() {
        String line;
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"));
            while ((line = reader.readLine()) != null) {
                // Columns are separated by runs of spaces. The header line also splits into four
                // or more parts, but its fourth part fails the MAC pattern.
                String[] parts = line.split(" +");
                if (parts.length >= 4) {
                    final String ip = parts[0];
                    final String macAddress = parts[3];
                    // Entries that are still incomplete show an all-zero MAC and are skipped.
                    if (!macAddress.matches("..:..:..:..:..:..") || Objects.equals(macAddress, "00:00:00:00:00:00")) continue;
                    Log.v("ARPScanner", String.format("Mac found: %s — %s", ip, macAddress));
                    arpTable.put(ip, macAddress);
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public ConcurrentHashMap<String, String> getArpTable() {
        readArpTable();
        return arpTable;
    }
}
