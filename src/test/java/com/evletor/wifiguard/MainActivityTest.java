/*
 * Drives MainActivity under Robolectric against the connection that TestNetwork fakes, and checks
 * what the user sees on each screen. setUp connects the phone and marks the shared
 * ScannerService.scanner as having scanned this BSSID before the activity is built, because the
 * activity reads that state while it is created. Fragment changes and snackbars are posted to the
 * paused main looper, so the helpers idle it before reading the screen. RulesTest and ScanTest
 * reuse snackbar and setField.
 */
package com.evletor.wifiguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.evletor.wifiguard.model.DeviceModel;
import com.evletor.wifiguard.model.NetworkModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.TimerTask;

import io.realm.Realm;

/** The jobs of the screens: start, tabs, recreation, details, protection and preferences. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestNetwork.connect(true, TestNetwork.BSSID);
        // A scan already made keeps the screen from starting one.
        setField(ScannerService.scanner, "scanned", true);
        // A scan counts for the current network only when its bssid matches the connected one.
        // ScanTest sets a different bssid to make a scan stale.
        setField(ScannerService.scanner, "bssid", TestNetwork.BSSID);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    static void setField(Object target, String name, Object value) throws Exception {
        // getDeclaredField sees only the fields declared by the object's own class, not inherited
        // ones. A missing name throws NoSuchFieldException.
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static String snackbar(MainActivity activity) {
        // Runs the work posted to the main looper so that a snackbar shown by a click exists
        // before its text is read. A null result means no snackbar view was found.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    Object shownFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    void selectTab(int position) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(position).select();
        // Selecting a tab commits the fragment change through the looper, so the looper must be
        // idled before shownFragment can see the new fragment.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsOnTheDevicesTabWithItsServiceAndStore() {
        assertTrue(shownFragment() instanceof DevicesFragment);
        assertNotNull(activity.getSupportActionBar());
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        assertEquals(app, WiFiGuardApplication.getAppContext());
        assertNotNull(Realm.getDefaultInstance());
        // getNextStartedService takes the recorded startService intent. Robolectric records the
        // request without running the service.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ScannerService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void tabsShowTheirFragmentsAndTheCurrentOneSurvivesRecreation() {
        selectTab(1);
        assertTrue(shownFragment() instanceof PreferencesFragment);
        selectTab(2);
        assertTrue(shownFragment() instanceof AboutFragment);
        TextView about = (TextView) ((android.view.ViewGroup) ((AboutFragment) shownFragment()).getView()).getChildAt(0);
        assertTrue(about.getText().toString().startsWith("WiFi Guard lists the devices"));
        // recreate() destroys the activity and rebuilds it from its saved state, so the selected
        // tab comes back from currentTab.
        activity = controller.recreate().get();
        assertEquals(Integer.valueOf(2), activity.currentTab);
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertTrue(shownFragment() instanceof AboutFragment);
    }

    @Test
    public void detailsListTheKnownFieldsCopyThemAndClearTheNewFlag() throws Exception {
        Device device = ScannerService.scanner.getOrAddDevice("10.77.0.4");
        device.vendor = "Hewlett Packard";
        Realm realm = Realm.getDefaultInstance();
        // Realm objects can only be created and changed inside a write transaction, so the model
        // and its online update are made between begin and commit.
        realm.beginTransaction();
        device.deviceModel = realm.createObject(DeviceModel.class);
        device.deviceModel.updateOnline(true);
        realm.commitTransaction();

        activity.onDeviceSelected(device);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownFragment() instanceof DeviceDetailsFragment);
        assertFalse(device.isNew());
        ListView list = activity.findViewById(R.id.listview_device_details);
        assertTrue(list.getBackground() instanceof TextDrawable);
        // There are three rows for this device's fields, with Vendor at position 2. The position
        // and the id passed to performItemClick both name that row.
        assertEquals(3, list.getAdapter().getCount());
        android.view.View vendorRow = list.getChildAt(2);
        assertEquals("Vendor", ((TextView) vendorRow.findViewById(R.id.list_item_device_detail_name)).getText());
        list.performItemClick(vendorRow, 2, 2);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hewlett Packard", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", snackbar(activity));
    }

    @Test
    public void theSwitchRowProtectsThisNetworkAcrossARestart() {
        ListView list = activity.findViewById(R.id.listview_devices);
        // Position 0 is the switch row in front of the devices. It is built here as a fresh view
        // and clicked like a list item.
        android.view.View header = list.getAdapter().getView(0, null, list);
        list.performItemClick(header, 0, 0);
        assertTrue(((Switch) header.findViewById(R.id.protect_network_switch)).isChecked());
        assertEquals("Network protection was enabled", snackbar(activity));
        // Realm is initialised again before the lookup, as after a restart, so the flag is read
        // through NetworkModel rather than from the screen.
        Realm.init(app);
        assertTrue(NetworkModel.findByBssid(TestNetwork.BSSID).getProtectedFlag());

        list.performItemClick(header, 0, 0);
        assertEquals("Network protection was disabled", snackbar(activity));
        assertFalse(ScannerService.scanner.isNetworkProtected());
    }

    @Test
    public void preferencesStopTheServiceRescheduleAndResetNetworks() throws Exception {
        // The service is built and started by hand because Robolectric only records start
        // requests. Its scanTask is the task the frequency change must replace.
        ScannerService service = Robolectric.buildService(ScannerService.class).create().startCommand(0, 1).get();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new android.content.ComponentName(app, ScannerService.class);
        // Makes ActivityManager report the service as running before the scanning switch is turned
        // off.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // Enabling protection creates a NetworkModel for the test BSSID, so the reset below has a
        // record to remove and the polling loop has something to wait for.
        ScannerService.scanner.setProtectionEnabled(true);
        selectTab(1);
        PreferencesFragment preferences = (PreferencesFragment) shownFragment();

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("scanning_service_enabled", false).commit();
        assertFalse(preferences.findPreference("scan_frequency").isEnabled());
        assertEquals(ScannerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        TimerTask before = service.scanTask;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("scan_frequency", "15").commit();
        // The references differ, so a new TimerTask has replaced the old one.
        assertTrue(service.scanTask != before);
        java.lang.reflect.Field period = TimerTask.class.getDeclaredField("period");
        period.setAccessible(true);
        // 15 minutes is 15 × 60 × 1000 = 900000 ms. abs accepts the period whether the task was
        // scheduled at a fixed rate or with a fixed delay, which TimerTask stores with opposite
        // signs.
        assertEquals(15 * 60 * 1000L, Math.abs((long) period.get(service.scanTask)));

        preferences.findPreference("reset_settings_button").performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reset does not finish within the click, so the loop idles the looper every 20 ms,
        // for up to 5 s, until the record is gone.
        long end = System.currentTimeMillis() + 5000;
        while (NetworkModel.findByBssid(TestNetwork.BSSID) != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(NetworkModel.findByBssid(TestNetwork.BSSID));
        assertEquals("All network settings have been removed", snackbar(activity));

        // Leaving the settings before the reset has finished.
        preferences.findPreference("reset_settings_button").performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Switches to the devices tab while the second reset is still running. Once the reset
        // completes, the devices fragment must still be the one shown.
        selectTab(0);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownFragment() instanceof DevicesFragment);
    }
}
