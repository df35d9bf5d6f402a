/*
 * Runs real scans of the hosts started by TestNetwork.startHosts, including the mediabox host that
 * TestHosts serves. Each test checks what one discovery method adds to the devices. Every test
 * uses the shared ScannerService.scanner. scanned() blocks in TestNetwork.awaitScan until the scan
 * ends, so results are read after the scan, not during it.
 */
package com.evletor.wifiguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import be.renritra.ion.Icon;

/** The jobs that scan the test network: ping, ARP, names, Bonjour, UPnP, the guard and joining. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    Application app;
    NetworkScanner scanner;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestNetwork.connect(true, TestNetwork.BSSID);
        TestNetwork.startHosts();
        scanner = ScannerService.scanner;
    }

    List<String> addresses() {
        List<String> addresses = new ArrayList<>();
        // Keeps the order of scanner.devices, so the equality check below also checks the sort.
        for (Device device : scanner.devices) addresses.add(device.ipAddress);
        return addresses;
    }

    Device scanned(String address) {
        scanner.startScan();
        TestNetwork.awaitScan(scanner);
        // Returns null when the scan did not find that address.
        return scanner.deviceMap.get(address);
    }

    @Test
    public void theScreenScansTheNetworkAndMarksWhatIsGone() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 5000;
        while (!scanner.isScanning() && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Scanning Wi-Fi \"GuardTest\"", activity.getTitle().toString());
        activity.findViewById(R.id.fab).performClick();
        assertEquals("Scanning in progress...", MainActivityTest.snackbar(activity));
        TestNetwork.awaitScan(scanner);

        // Four hosts answer, and they are listed in numeric address order.
        assertEquals(Arrays.asList("10.77.0.1", "10.77.0.2", "10.77.0.3", "10.77.0.4"), addresses());
        assertEquals("Wi-Fi \"GuardTest\", 4 devices", activity.getTitle().toString());
        Device router = scanner.deviceMap.get("10.77.0.1"), phone = scanner.deviceMap.get("10.77.0.2");
        assertTrue(router.isRouter() && !router.isThisDevice());
        assertTrue(phone.isThisDevice() && !phone.isRouter());
        assertEquals(ThisDevice.getDeviceName(), phone.hostName);
        assertEquals("a4:50:46:00:00:02", phone.macAddress);
        assertEquals("Apple, Inc.", scanner.deviceMap.get("10.77.0.3").vendor);
        assertEquals("Hewlett Packard", scanner.deviceMap.get("10.77.0.4").vendor);
        // The ARP table: the hosts' MACs, not its header nor the all-zero rows of silent addresses.
        Map<String, String> arp = scanner.arpScanner.getArpTable();
        assertEquals("00:1d:7e:00:00:01", arp.get("10.77.0.1"));
        assertEquals(3, arp.size());
        // Each round wakes the hosts of the ARP table.
        assertTrue(TestNetwork.heard.contains("wake 00:03:93:00:00:03"));

        // No host answers at this address. It is added before the second scan, which must mark it
        // offline while the real hosts stay online.
        Device gone = scanner.getOrAddDevice("10.77.0.9");
        activity.findViewById(R.id.fab).performClick();
        // With no scan running, the button starts one and says so. During a scan it only reports
        // that a scan is in progress.
        assertEquals("Scanning your network...", MainActivityTest.snackbar(activity));
        TestNetwork.awaitScan(scanner);
        assertTrue(gone.isOffline());
        assertFalse(scanner.deviceMap.get("10.77.0.4").isOffline());
    }

    @Test
    public void namesComeFromNetbiosAndReverseDns() {
        Device mediabox = scanned("10.77.0.3");
        assertEquals("MEDIABOX", mediabox.netbiosName);
        assertEquals("mediabox.lan", mediabox.dnsName);
        assertEquals("router.lan", scanner.deviceMap.get("10.77.0.1").getDisplayName());
    }

    @Test
    public void bonjourGivesTheResolvedNameAndServiceTypes() {
        Device mediabox = scanned("10.77.0.3");
        // The lowercase name is the host name TestHosts gives JmDNS, not the capitalised service
        // instance name. It outranks the NetBIOS name MEDIABOX for display.
        assertEquals("mediabox", mediabox.bonjourName);
        assertEquals("mediabox", mediabox.getDisplayName());
        assertTrue(mediabox.bonjourServiceTypes.contains("_airplay._tcp.local."));
    }

    @Test
    public void upnpGivesTheDescriptionOfEachDevice() {
        Device mediabox = scanned("10.77.0.3");
        assertEquals("Living Room TV", mediabox.upnpName);
        assertEquals("SN42", mediabox.serialNumber);
        assertEquals("TV-1", mediabox.model);
        assertEquals("Acme", mediabox.manufacturer);
        assertEquals("http://acme.example/", mediabox.manufacturerWebsite);
        assertTrue(mediabox.upnpServiceTypes.contains("MediaRenderer"));
        // The MediaRenderer type from the description gives the monitor icon, matching RulesTest.
        assertEquals(Icon.ion_ios7_monitor_outline, mediabox.getIcon());
    }

    @Test
    public void theGuardWarnsOfDevicesNewToAProtectedNetworkOnly() {
        // The boot broadcast must lead to a start request for ScannerService, and the service is
        // then built from that same intent.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScannerService.class.getName(), started.getComponent().getClassName());
        ScannerService service = Robolectric.buildService(ScannerService.class, started).create().startCommand(0, 1).get();
        // Running in the foreground, the service shows a notification titled with the app name.
        assertEquals("WiFi Guard", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        scanner.setProtectionEnabled(true);
        Device known = new Device();
        // The router's MAC is stored in the network model before the scan, so the router counts as
        // known and only the other hosts are new.
        known.setMacAddress("00:1d:7e:00:00:01");
        known.getOrCreateDeviceModel(scanner.getNetworkModel());

        ((java.util.TimerTask) service.scanTask).run();
        TestNetwork.awaitScan(scanner);
        assertFalse(scanner.deviceMap.get("10.77.0.1").isNew());
        assertTrue(scanner.deviceMap.get("10.77.0.4").isNew());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 2 is the notification id the new-device warning uses.
        Notification warning = shadowOf(notifications).getNotification(2);
        assertEquals("New device", warning.extras.getString(Notification.EXTRA_TITLE));

        // A second scan finds only devices the network knows now.
        notifications.cancel(2);
        ((java.util.TimerTask) service.scanTask).run();
        TestNetwork.awaitScan(scanner);
        assertNull(shadowOf(notifications).getNotification(2));
        // The first scan stored every device it found, so the network now knows all four.
        assertEquals(4, scanner.getNetworkModel().devices.size());

        // Stopping the service ends its timer.
        service.onDestroy();
        // onDestroy cancels the Timer, and java.util.Timer rejects schedule on a cancelled timer
        // with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> service.timer.schedule(new java.util.TimerTask() {
            public void run() {}
        }, 60000));
    }

    @Test
    public void aSecondStartWhileAScanBeginsRunsNoSecondScan() {
        final int[] started = {0};
        scanner.setListener(new NetworkScanner.OnNetworkUpdatedListener() {
            public void onDevicesChanged() {}
            public void onScanStarted() {
                started[0]++;
            }
            public void onScanFinished() {}
            public void onNetworkStatusChanged() {}
        });
        scanner.startScan();
        // The second call arrives while the first scan is starting and must not start another, so
        // onScanStarted fires once.
        scanner.startScan();
        TestNetwork.awaitScan(scanner);
        assertEquals(1, started[0]);
    }

    @Test
    public void joiningANetworkResetsTheListTellsTheScreenAndScans() throws Exception {
        final boolean[] told = {false};
        scanner.getOrAddDevice("10.77.0.9");
        // The list and the finished scan of the network the phone was on before.
        MainActivityTest.setField(scanner, "bssid", "00:1d:7e:00:00:99");
        MainActivityTest.setField(scanner, "scanned", true);
        scanner.setListener(new NetworkScanner.OnNetworkUpdatedListener() {
            public void onDevicesChanged() {}
            public void onScanStarted() {}
            public void onScanFinished() {}
            public void onNetworkStatusChanged() {
                told[0] = true;
            }
        });
        // The broadcast is delivered when the looper is idled. The listener is told, the stale
        // device is dropped, and a fresh scan finds the four hosts.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(told[0]);
        assertFalse(scanner.deviceMap.containsKey("10.77.0.9"));
        TestNetwork.awaitScan(scanner);
        assertEquals(4, scanner.devices.size());
    }
}
