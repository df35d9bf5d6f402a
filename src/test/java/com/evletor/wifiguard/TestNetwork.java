/*
 * Gives Robolectric's Wi-Fi and connectivity shadows the connection described by WIFIGUARD_NET,
 * and runs TestHosts in the mediabox namespace so that scans have hosts to find. connect also
 * renews the app's scanner and OUI database statics for the current application. startHosts starts
 * TestHosts once per JVM and returns only after it reports ready, while a daemon thread collects
 * its later output in heard. awaitScan turns the main looper until a scan has been seen running
 * and then stopped.
 */
package com.evletor.wifiguard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the phone would have: the Wi-Fi connection of the namespace that tools/netns/bin/java
 * makes (WIFIGUARD_NET: address, gateway, MAC, BSSID, SSID), given to Robolectric's shadows.
 */
class TestNetwork {
    /**
     * Split on single spaces into the fields used below: 0 address, 1 gateway, 2 MAC, 3 BSSID, 4
     * SSID. If the variable is unset, getenv returns null and loading this class fails.
     */
    static final String[] NET = System.getenv("WIFIGUARD_NET").split(" ");
    static final String PHONE = NET[0], GATEWAY = NET[1], BSSID = NET[3];
    /**
     * Set by the first startHosts call; once it is non-null, later calls return at once.
     */
    private static Process hosts;
    /** What the test hosts printed since they started. */
    static final List<String> heard = new CopyOnWriteArrayList<>();

    /** Connects the phone, or leaves Wi-Fi disconnected, then gives the app a scanner that sees it. */
    static void connect(boolean connected, String bssid) throws Exception {
        // The bssid argument, not NET[3], becomes the WifiInfo's BSSID, so a test can show the
        // phone joined to another access point.
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(PHONE));
        shadowOf(info).setMacAddress(NET[2]);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSSID(NET[4]);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        byte[] gateway = InetAddress.getByName(GATEWAY).getAddress();
        dhcp.gateway = (gateway[3] & 0xFF) << 24 | (gateway[2] & 0xFF) << 16 | (gateway[1] & 0xFF) << 8 | gateway[0] & 0xFF;
        shadowOf(wifi).setDhcpInfo(dhcp);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // The app keeps these in statics made for an earlier test's application.
        ScannerService.scanner = new NetworkScanner();
        ScannerService.currentInstance = null;
        OuisDbHelper helper = new OuisDbHelper(app);
        setStatic(OUILookup.class, "dbHelper", helper);
        setStatic(OUILookup.class, "database", helper.getReadableDatabase());
    }

    /**
     * getDeclaredField finds only fields declared by that class itself, private ones included once
     * setAccessible is called; the target is null because the field is static.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The mediabox host's Bonjour, UPnP and NetBIOS answers (TestHosts), started once a JVM. */
    static synchronized void startHosts() throws Exception {
        if (hosts != null) return;
        // Runs this JVM's own java binary with the same class path inside the mediabox namespace,
        // so TestHosts answers from an address other than the phone's.
        hosts = new ProcessBuilder("ip", "netns", "exec", "mediabox",
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), TestHosts.class.getName())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(hosts.getInputStream()));
        // Lines before "ready" are dropped, and a null line means the process closed its output
        // before it was ready.
        for (String line; !"ready".equals(line = out.readLine()); ) {
            if (line == null) throw new IllegalStateException("TestHosts ended");
        }
        // As a daemon, the reader never keeps the JVM from exiting.
        Thread reader = new Thread(() -> out.lines().forEach(heard::add));
        reader.setDaemon(true);
        reader.start();
    }

    /** Runs the main looper until the scan under way, or the next one to start, has ended. */
    static void awaitScan(NetworkScanner scanner) {
        // started latches once isScanning has been seen true, so a scan that has not begun yet is
        // not taken as ended. A scan that begins and ends between two checks is missed, and the
        // wait goes on to the next scan or to the 30 s limit.
        long end = System.currentTimeMillis() + 30000;
        boolean started = false;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            started |= scanner.isScanning();
            if (started && !scanner.isScanning()) {
                // One more idle runs what the finished scan left on the main looper before the
                // test checks its results.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("No scan ended in 30 s");
    }
}
