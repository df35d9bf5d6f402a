/*
 * Shows the app's settings screen and keeps background scanning in step with it. While the screen
 * is resumed, a shared-preferences listener starts or stops ScannerService when scanning is
 * toggled, and restarts its timer when the scan frequency changes. The reset button asks for
 * confirmation, then deletes every stored network on a background thread through
 * NetworkModel.deleteAll and reports the result with a snackbar. Changes made while the fragment
 * is paused are not seen by the listener.
 */
package com.evletor.wifiguard;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.evletor.wifiguard.model.NetworkModel;

/**
 * Shared preferences fragment
 */

public class PreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Kept in a field so the same object is registered in onResume and unregistered in onPause,
     * and so it stays reachable, since SharedPreferences holds its listeners weakly.
     */
    PreferenceChangeListener preferenceChangeListener = new PreferenceChangeListener();

    public PreferencesFragment() {
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);

        // The key must exist in R.xml.preferences; otherwise findPreference returns null and the
        // next line throws.
        Preference resetSettingsButton = findPreference("reset_settings_button");
        resetSettingsButton.setOnPreferenceClickListener(new ResetSettingsButtonListener());
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    private class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("scanning_service_enabled")) {
                // The default true matches the default ScannerService.startIfEnabled reads, so an
                // unset value counts as enabled in both places.
                Boolean scanningEnabled = sharedPreferences.getBoolean("scanning_service_enabled", true);
                ListPreference preferenceFrequency = (ListPreference)findPreference("scan_frequency");

                // Enable/disable preferenceFrequency depending on 'scanning_service_enabled'
                preferenceFrequency.setEnabled(scanningEnabled);

                // Start/stop scanner service depending on 'scanning_service_enabled'
                if (scanningEnabled) {
                    // startIfEnabled reads the stored value again and does nothing if the service
                    // is already running.
                    ScannerService.startIfEnabled(getContext());
                } else {
                    // stop returns without action when the service is not running.
                    ScannerService.stop(getContext());
                }
            } else
            if (key.equals("scan_frequency")) {
                // Reset scanner timer when user changes 'scan_frequency'
                if (ScannerService.currentInstance != null) {
                    // Restarts the timer from now with the new period, so the next scan comes one
                    // full new interval later. currentInstance is null until the service has
                    // received a start command, and again once it is destroyed.
                    ScannerService.currentInstance.scheduleScan();
                }
            }
        }
    }

    private class ResetSettingsButtonListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Are you sure? All you networks will be unprotected.").setTitle("Reset settings");

            builder.setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deletion happens only after the user confirms, and off the UI thread, since
                    // it is a Realm write.
                    new RemoveNetworksFromDB().execute();
                }
            });

            // A null listener just dismisses the dialog and leaves all data as it was.
            builder.setNegativeButton("Cancel", null);

            AlertDialog dialog = builder.create();
            dialog.show();

            // Returning true marks the click as handled.
            return true;
        }
    }

    private class RemoveNetworksFromDB extends AsyncTask<Void, Void, Void> {
        protected Void removeAllNetworks(Void... params) {
            // Runs on the AsyncTask worker thread; deleteAll opens and closes its own Realm
            // instance there.
            NetworkModel.deleteAll();
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return removeAllNetworks(params);
        }

        protected void showRemovedMessage(Void result) {
            // onPostExecute runs on the UI thread, so the Snackbar is shown from there. Once the
            // screen has been left there is no view, and nothing is shown.
            if (getView() == null) {
                return;
            }
            Snackbar.make(getView(), "All network settings have been removed", Snackbar.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Called after removeAllNetworks has finished, so the message appears only once the
            // data is gone.
            showRemovedMessage(result);
        }
    }
}
