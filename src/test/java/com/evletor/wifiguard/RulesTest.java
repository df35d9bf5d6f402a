/*
 * Checks the rules the screens rely on, without a live scan. These are Connection's private
 * address arithmetic (called through reflection), the order in which Device picks its name and
 * icon, how a MAC address is accepted, how DevicesAdapter sorts, and what happens without Wi-Fi or
 * a listening screen.
 */
package com.evletor.wifiguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;

import be.renritra.ion.Icon;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    NetworkScanner scanner;

    @Before
    public void setUp() throws Exception {
        TestNetwork.connect(true, TestNetwork.BSSID);
        scanner = ScannerService.scanner;
    }

    static Object call(String name, Class<?> type, Object argument) throws Exception {
        // Looks up a static method of Connection that takes exactly one parameter of the given
        // type. Passing null as the receiver to invoke works only because the method is static.
        Method method = Connection.class.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(null, argument);
    }

    @Test
    public void connectionArithmetic() throws Exception {
        // intToAddress reads the int low byte first, so 0xC0 (192) becomes the first octet.
        // ipToInt, checked next, goes the other way round and puts the first octet in the high
        // byte.
        assertEquals(InetAddress.getByName("192.168.1.37"), call("intToAddress", int.class, 0x2501A8C0));
        assertEquals(0xC0A80125, call("ipToInt", InetAddress.class, InetAddress.getByName("192.168.1.37")));
        Method mask = Connection.class.getDeclaredMethod("applyPrefixMask", InetAddress.class, short.class);
        mask.setAccessible(true);
        // A /20 prefix keeps the top four bits of the third octet. 53 is 00110101, which becomes
        // 00110000 (48), and the last octet is cleared.
        assertEquals("172.16.48.0", mask.invoke(null, InetAddress.getByName("172.16.53.7"), (short) 20));
        assertEquals("10.0.0.0", mask.invoke(null, InetAddress.getByName("10.1.2.3"), (short) 8));
        // The namespace's 10.77.0.2/24.
        Connection connection = scanner.getConnection();
        assertEquals(0x0A4D0000, connection.networkAddress);
        assertEquals(0x0A4D00FF, connection.broadcastAddress);
        assertEquals(TestNetwork.GATEWAY, connection.getGatewayAddress());
    }

    @Test
    public void displayNameAndIconFollowTheirOrder() {
        Device device = new Device();
        assertEquals("Unknown Device", device.getDisplayName());
        assertEquals(Icon.ion_help, device.getIcon());
        device.vendor = "Apple, Inc.";
        // Icons rank from lowest to highest: vendor, UPnP service type, Bonjour service type, a
        // name matching a product, router, and then this device.
        assertEquals(Icon.ion_social_apple, device.getIcon());
        device.upnpServiceTypes = new HashSet<>(Arrays.asList("MediaRenderer"));
        assertEquals(Icon.ion_ios7_monitor_outline, device.getIcon());
        device.bonjourServiceTypes = new HashSet<>(Arrays.asList("_printer._tcp.local."));
        assertEquals(Icon.ion_printer, device.getIcon());
        // Names rank from lowest to highest: hostName, dnsName, netbiosName, upnpName,
        // bonjourName. Each one set below takes over from the one before.
        device.hostName = "host";
        assertEquals("host", device.getDisplayName());
        device.dnsName = "dns";
        assertEquals("dns", device.getDisplayName());
        device.netbiosName = "NETBIOS";
        assertEquals("NETBIOS", device.getDisplayName());
        device.upnpName = "My iPad";
        assertEquals("My iPad", device.getDisplayName());
        assertEquals(Icon.ion_ipad, device.getIcon());
        device.bonjourName = "iPhone";
        assertEquals("iPhone", device.getDisplayName());
        assertEquals(Icon.ion_iphone, device.getIcon());
        device.router = true;
        assertEquals(Icon.ion_android_wifi, device.getIcon());
        device.offline = true;
        // At this point, with router set, isOffline() is false even though the offline field is
        // true.
        assertFalse(device.isOffline());
        device.thisDevice = true;
        assertEquals(Icon.ion_social_android, device.getIcon());
    }

    @Test
    public void theFirstRealMacSticksAndGivesTheVendor() {
        Device device = new Device();
        device.setMacAddress(null);
        device.setMacAddress("02:00:00:00:00:00");
        // Neither input above is taken, so macAddress is still null after both.
        assertNull(device.macAddress);
        device.setMacAddress("00:03:93:12:34:56");
        device.setMacAddress("3c:d9:2b:00:00:04");
        // Once a MAC is set, a later different one is ignored, and the vendor comes from the first
        // one.
        assertEquals("00:03:93:12:34:56", device.macAddress);
        assertEquals("Apple, Inc.", device.vendor);
        // Only the first three bytes decide the vendor, so any address with that prefix gives the
        // same answer. An unknown prefix gives null.
        assertEquals("Apple, Inc.", OUILookup.lookupVendor("00:03:93:ff:ff:ff"));
        assertNull(OUILookup.lookupVendor("ff:ff:fe:00:00:01"));
    }

    @Test
    public void devicesAreSortedByAddressAndTheSwitchRowShiftsThem() {
        // The last octets 100, 9 and 10 are added out of order. The adapter sorts them as numbers,
        // 9 < 10 < 100, whereas text order would put 10 and 100 before 9.
        for (String address : new String[]{"10.77.0.100", "10.77.0.9", "10.77.0.10"}) scanner.getOrAddDevice(address);
        DevicesAdapter adapter = new DevicesAdapter(RuntimeEnvironment.getApplication(), scanner.devices, null);
        adapter.setScanner(scanner);
        adapter.refresh();
        // The count is three devices plus the switch row. That row has view type 1 and moves each
        // device one position down, so getDevice(1) is the first device.
        assertEquals(4, adapter.getCount());
        assertEquals(1, adapter.getItemViewType(0));
        assertEquals("10.77.0.9", adapter.getDevice(1).ipAddress);
        assertEquals("10.77.0.100", adapter.getDevice(3).ipAddress);
    }

    @Test
    public void withoutWifiTheScreenSaysSoAndNothingScans() throws Exception {
        TestNetwork.connect(false, TestNetwork.BSSID);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("You are not connected to Wi-Fi", activity.getTitle().toString());
        activity.findViewById(R.id.fab).performClick();
        assertEquals("You are not connected to Wi-Fi", MainActivityTest.snackbar(activity));
        DevicesAdapter adapter = (DevicesAdapter) ((android.widget.ListView) activity.findViewById(R.id.listview_devices)).getAdapter();
        assertEquals(0, adapter.getCount());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(scanner.isScanning() || scanner.hasScanned());
    }

    @Test
    public void theTimerScansOnlyProtectedNetworksWhileNoScreenListens() throws Exception {
        // With protection off, the timer's scanIfConnected must not start a scan. The wait gives a
        // background scan time to start if it were going to.
        scanner.scanIfConnected();
        Thread.sleep(300);
        assertFalse(scanner.isScanning());
    }
}
