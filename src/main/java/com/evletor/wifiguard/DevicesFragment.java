/*
 * Lists the devices found by the scanner held in ScannerService.scanner and lets the user start
 * scans, turn protection of the current network on or off, and open a device. The fragment wraps
 * the scanner's live device list in a DevicesAdapter. It registers a NetworkUpdatedListener on
 * resume and removes it on pause, so scanner events reach it only while it is resumed. Those
 * events can come from scanner threads, so each one is posted to the UI thread before it touches
 * views. The hosting context must implement OnFragmentInteractionListener, which receives the
 * selected device.
 */
package com.evletor.wifiguard;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;

public class DevicesFragment extends Fragment {

    /**
     * Built over scanner.devices itself, so adapter.refresh() shows whatever the scanner has
     * added, removed or re-sorted since the last refresh.
     */
    DevicesAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    ProgressBar progressBar;
    /**
     * Set in onAttach and cleared in onDetach; the item click handler checks it for null before
     * use.
     */
    OnFragmentInteractionListener listener;
    /**
     * Read once from the static ScannerService.scanner when the fragment is constructed, and used
     * for the fragment's whole life.
     */
    NetworkScanner scanner;

    public interface OnFragmentInteractionListener {
        void onDeviceSelected(Device device);
    }

    public DevicesFragment() {
        scanner = ScannerService.scanner;
    }

    /**
     * Stops both the swipe spinner and the bar, so a scan started by a swipe also clears the swipe
     * indicator when it finishes; the title then switches to the device count.
     */
    private void hideProgress() {
        refreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
        progressBar.setIndeterminate(false);
        updateTitle();
    }

    private void showProgress() {
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        updateTitle();
    }

    /**
     * Catches the view up on changes missed while the listener was removed, including whether a
     * scan started or ended meanwhile.
     */
    private void refreshUi() {
        adapter.refresh();
        updateTitle();

        if (scanner.isScanning()) showProgress(); else hideProgress();
    }

    /**
     * Picks one of three titles: not connected; scanning, with the SSID; or idle with SSID and
     * count, e.g. five devices gives "Wi-Fi " + SSID + ", 5 devices".
     */
    private void updateTitle() {
        getActivity().setTitle(
                !scanner.getConnection().isConnected() ? "You are not connected to Wi-Fi" :
                        (scanner.isScanning() ?
                                "Scanning Wi-Fi " + scanner.getConnection().getConnectionInfo().getSSID() :
                                "Wi-Fi " + scanner.getConnection().getConnectionInfo().getSSID() + ", " + scanner.devices.size() + " devices"
                        )
        );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Failing at attach time means no later code needs to check the host's type; only the null
        // check after detach remains.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * The protection switch handler is handed to the adapter here, before any view exists, and the
     * adapter keeps working over the scanner's shared list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create the adapter to convert the array to views
        adapter = new DevicesAdapter(getContext(), scanner.devices, new NetworkProtectionStatusChangeListener());
        Analytics.logEvent("Show Devices");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_devices, container, false);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.listview_devices_refresh_layout);
        refreshLayout.setOnRefreshListener(new OnSwipeListener());

        progressBar = (ProgressBar) view.findViewById(R.id.listview_devices_progress_bar);
        progressBar.setY(progressBar.getY() - 13);

        ListView listView = (ListView) view.findViewById(R.id.listview_devices);
        listView.setAdapter(adapter);
        // The scanner is given to the adapter before its first refresh.
        adapter.setScanner(scanner);
        adapter.refresh();

        listView.setOnItemClickListener(new OnItemClickListener());

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);

        fab.setOnClickListener(new FabScanRequestListener());

        // Only the first visit to a network scans by itself: scanned is set when a scan ends and
        // reset when the BSSID changes, so coming back to this view later does not rescan.
        if (!scanner.hasScanned()) {
            scanner.startScan();
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The click handler skips device selection once this is null, so a detached fragment never
        // calls its former host.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scanner has a single listener slot; clearing it stops callbacks into a paused
        // fragment whose activity may be gone.
        scanner.removeListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new listener replaces whatever the slot held; refreshUi then catches up on events
        // missed while paused.
        scanner.setListener(new NetworkUpdatedListener());

        refreshUi();
    }

    /**
     * Protection is stored per network BSSID, so when there is no Wi-Fi connection the toggle is
     * only answered with a message and nothing is saved.
     */
    private class NetworkProtectionStatusChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String message;
            if (!scanner.getConnection().isConnected()) {
                message = "You are not connected to Wi-Fi";
            } else {
                scanner.setProtectionEnabled(isChecked);
                message = isChecked ? "Network protection was enabled" : "Network protection was disabled";
            }

            Snackbar.make(getView(), message, Snackbar.LENGTH_SHORT).show();
        }
    }

    private class OnSwipeListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            scanner.startScan();
        }
    }

    /**
     * Checks the state first to choose the message; startScan itself returns silently when a scan
     * is already running.
     */
    private class FabScanRequestListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String message;
            if (scanner.isScanning()) {
                message = "Scanning in progress...";
            } else {
                if (!scanner.getConnection().isConnected()) {
                    message = "You are not connected to Wi-Fi";
                } else {
                    scanner.startScan();
                    message = "Scanning your network...";
                }
            }
            Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
        }
    }

    private class OnItemClickListener implements android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // View type 0 is a device row and 1 is the protection row; any other type throws.
            switch (adapter.getItemViewType(position)) {
                // Device item
                case 0:
                    if (listener != null) {
                        Device device = adapter.getDevice(position);
                        listener.onDeviceSelected(device);
                    }
                    break;

                // Network protection status item
                case 1:
                    // Flipping the switch in code runs the switch's own change listener, so a tap
                    // anywhere on the row acts like a tap on the switch.
                    Switch statusSwitch = (Switch) view.findViewById(R.id.protect_network_switch);
                    statusSwitch.setChecked(!statusSwitch.isChecked());
                    break;

                default:
                    throw new RuntimeException("Unknown item type");
            }
        }
    };

    private class NetworkUpdatedListener implements NetworkScanner.OnNetworkUpdatedListener {
        @Override
        public void onDevicesChanged() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.refresh();
                }
            });
        }

        @Override
        public void onScanStarted() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("DevicesFragment", "Scan has started");
                    showProgress();
                }
            });
        }

        @Override
        public void onScanFinished() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("DevicesFragment", "Scan has finished");
                    hideProgress();
                }
            });
        }

        @Override
        public void onNetworkStatusChanged() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("DevicesFragment", "Network status changed");

                    // A network change may have cleared the device list and the scanned flag, so
                    // everything is redrawn and a first scan starts if needed; startScan ignores
                    // the call when one is already running.
                    refreshUi();

                    if (!scanner.hasScanned()) {
                        scanner.startScan();
                    }
                }
            });
        }
    }
}
