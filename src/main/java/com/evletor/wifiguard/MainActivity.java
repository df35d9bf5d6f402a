package com.evletor.wifiguard;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

import icepick.Icepick;
import icepick.State;

/**
 * Shows the devices, preferences and about tabs in one container, and pushes device details on
 * top.
 */
public class MainActivity extends WiFiGuardActivity implements DevicesFragment.OnFragmentInteractionListener {

    /**
     * Boxed, so null means no tab was saved. Icepick fills it in onCreate.
     */
    @State Integer currentTab;

    /**
     * Fragment instances live as long as the activity, so switching tabs reuses them.
     */
    DevicesFragment devicesFragment = new DevicesFragment();
    AboutFragment aboutFragment = new AboutFragment();
    PreferencesFragment preferencesFragment = new PreferencesFragment();

    @Override
    public void onDeviceSelected(Device device) {
        // Details are opened by IP address, not by passing the Device object.
        DeviceDetailsFragment fragment = DeviceDetailsFragment.newInstance(device.ipAddress);
        e().a()
                .a(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .a(R.id.fragment_container, fragment)
                .a("Device Details")
                .b();
    }

    private class OnTabSelectedListener implements TabLayout.OnTabSelectedListener {

        private void showTab(int position) {
            currentTab = position;
            Fragment fragment;

            switch (position) {
                case 0: fragment = devicesFragment; break;
                case 1: fragment = preferencesFragment; break;
                case 2: fragment = aboutFragment; break;
                default: throw new RuntimeException("Unknown tab position");
            }

            // Pops the "Device Details" back-stack entry inclusively before the tab's fragment is
            // put in.
            e().a("Device Details", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            e().a()
                .a(R.id.fragment_container, fragment)
                .b();
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            showTab(tab.c());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {}

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Reselecting the current tab also reloads it, which closes any open device details.
            showTab(tab.c());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);

        setContentView(R.layout.activity_main);

        ScannerService.startIfEnabled(this);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        if (currentTab != null) {
            // The saved tab is selected before the listener is attached, so the restored fragment
            // is not replaced.
            tabLayout.a(currentTab.intValue()).e();
        }
        tabLayout.a(new OnTabSelectedListener());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);

        // Only on first creation. After recreation, the fragment manager restores the container
        // itself.
        if (savedInstanceState == null) {
            e().a()
                    .a(R.id.fragment_container, devicesFragment)
                    .b();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }
}
