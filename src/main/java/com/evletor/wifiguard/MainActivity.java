/*
 * Hosts the tabbed main screen: tabs 0, 1 and 2 swap the devices, preferences and about fragments
 * into one container. A device picked in the list opens a details fragment pushed on the back
 * stack under the name "Device Details". The current tab index is saved and restored through
 * Icepick. onCreate also asks ScannerService to start if it is enabled.
 */
package com.evletor.wifiguard;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

import icepick.Icepick;
import icepick.State;

public class MainActivity extends WiFiGuardActivity implements DevicesFragment.OnFragmentInteractionListener {

    /**
     * Boxed so that null means no tab has been saved; onCreate reselects a tab only when this is
     * non-null.
     */
    @State Integer currentTab;

    /**
     * One instance of each fragment per activity, reused on every tab switch.
     */
    DevicesFragment devicesFragment = new DevicesFragment();
    AboutFragment aboutFragment = new AboutFragment();
    PreferencesFragment preferencesFragment = new PreferencesFragment();

    /**
     * Only the device's IP address is passed to the details fragment.
     */
    @Override
    public void onDeviceSelected(Device device) {
        DeviceDetailsFragment fragment = DeviceDetailsFragment.newInstance(device.ipAddress);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.fragment_container, fragment)
                .addToBackStack("Device Details")
                .commit();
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

            // Popping the named entry inclusively removes every details screen first, so Back
            // never returns to a device page after a tab switch.
            getSupportFragmentManager().popBackStack("Device Details", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            showTab(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {}

        /**
         * Handling reselection the same way lets a tap on the current tab leave an open details
         * page.
         */
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            showTab(tab.getPosition());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);

        setContentView(R.layout.activity_main);

        ScannerService.startIfEnabled(this);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The saved tab is selected before the listener is added, so restoring it does not run
        // showTab again.
        if (currentTab != null) {
            tabLayout.getTabAt(currentTab).select();
        }
        tabLayout.addOnTabSelectedListener(new OnTabSelectedListener());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Only on a fresh start; after recreation the fragment manager restores the container's
        // fragment, and replacing it would discard that state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, devicesFragment)
                    .commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }
}
