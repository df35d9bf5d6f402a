/*
 * Shows each known attribute of one device, chosen by IP address, as a key/value list over a faint
 * image of the device's icon, and copies a tapped value to the clipboard. Devices come from the
 * scanner held statically by ScannerService. It listens for scanner updates only between onResume
 * and onPause and rebuilds the list on each change. Opening the view also clears the device's
 * persisted new flag.
 */
package com.evletor.wifiguard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import be.renritra.ion.IconView;

import com.amulyakhare.textdrawable.TextDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceDetailsFragment extends Fragment {

    List<HashMap<String, String>> details = new ArrayList<>();
    SimpleAdapter adapter;
    private String deviceIp;
    /**
     * Read from the static field when the fragment object is constructed, so it keeps whatever
     * scanner existed then.
     */
    NetworkScanner scanner = ScannerService.scanner;

    public DeviceDetailsFragment() {
    }

    /**
     * Use this rather than the constructor so the IP is stored in the arguments, which the system
     * restores when it re-creates the fragment.
     */
    public static DeviceDetailsFragment newInstance(String ipAddress) {
        DeviceDetailsFragment fragment = new DeviceDetailsFragment();
        Bundle args = new Bundle();
        args.putString("device_ip", ipAddress);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Expects deviceIp to be a key of deviceMap, so a missing device throws here.
     */
    private void refreshDetails() {
        // Update action bar
        Device device = scanner.deviceMap.get(deviceIp);
        getActivity().setTitle("WiFi Guard — " + device.getDisplayName());


        // Update list view
        details.clear();
        addDetail("Name", device.getDisplayName());
        addDetail("IP", device.ipAddress);
        addDetail("MAC", device.macAddress);
        addDetail("Vendor", device.vendor);
        addDetail("Bonjour Name", device.bonjourName);
        addDetail("UPnP Name", device.upnpName);
        addDetail("NetBIOS Name", device.netbiosName);
        addDetail("DNS Name", device.dnsName);
        addDetail("Host Name", device.hostName);
        addDetail("Device Serial Number", device.serialNumber);
        addDetail("Device Model", device.model);
        addDetail("Device Manufacturer", device.manufacturer);
        addDetail("Device Manufacturer Website", device.manufacturerWebsite);
        adapter.notifyDataSetChanged();
    }

    private void addDetail(String key, String value) {
        // Null attributes are left out, so rows appear only for what has been found. Name is
        // always present, because getDisplayName falls back to "Unknown Device".
        if (value == null) return;

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("key", key);
        map.put("value", value);
        details.add(map);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deviceIp = getArguments().getString("device_ip");
        }

        Analytics.logEvent("Show Device");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_details, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        // Requires the device to be in deviceMap, since getIcon below is called on it without a
        // check.
        Device device = scanner.deviceMap.get(deviceIp);

        // Init list view
        String[] from = new String[]{"key", "value"};
        adapter = new SimpleAdapter(
                getContext(),
                details,
                R.layout.list_item_device_detail,
                from,
                new int[] {R.id.list_item_device_detail_name, R.id.list_item_device_detail_value}
        );

        ListView listView = (ListView) view.findViewById(R.id.listview_device_details);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener());

        // An IconView that is never shown turns the Icon into its glyph text, which TextDrawable
        // then draws with the ionicons font.
        IconView iconView = new IconView(getContext());
        iconView.setIcon(device.getIcon());

        // Builds the list background from the device icon, drawn in light grey on a clear rectangle.
        listView.setBackground(TextDrawable.builder()
                .beginConfig()
                .textColor(getResources().getColor(R.color.bg_light_grey))
                .useFont(IconView.loadTypeface(R.raw.ionicons, getContext()))
                .endConfig()
                .buildRect(iconView.getText().toString(), getResources().getColor(R.color.transparent)));

        // Viewing a device clears its new flag in the Realm store.
        if (device.isNew()) device.setNew(false);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters so that scanner callbacks stop reaching a paused fragment.
        scanner.removeListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before the first refresh means any later change also triggers a refresh.
        scanner.setListener(new NetworkUpdatedListener());
        refreshDetails();
    }

    private class NetworkUpdatedListener implements NetworkScanner.OnNetworkUpdatedListener {
        @Override
        public void onDevicesChanged() {
            // Scanner callbacks can come from background threads, such as JmDNS resolution, so the
            // list update is posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshDetails();
                }
            });
        }

        @Override
        public void onScanStarted() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("DeviceDetailsFragment", "Scan has started");
                }
            });
        }

        @Override
        public void onScanFinished() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("DeviceDetailsFragment", "Scan has finished");
                }
            });

        }

        @Override
        public void onNetworkStatusChanged() {
            // Only logs, so it needs no hop to the UI thread.
            Log.d("DeviceDetailsFragment", "Network status changed");
        }
    }

    private class OnItemClickListener implements android.widget.AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads the value from the tapped row's view rather than from details, and uses it as
            // both the clip label and the clip text.
            CharSequence detail = ((TextView) view.findViewById(R.id.list_item_device_detail_value)).getText();
            ClipboardManager manager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            manager.setPrimaryClip(ClipData.newPlainText(detail, detail));
            Snackbar.make(view, "Copied to clipboard", Snackbar.LENGTH_SHORT).show();
        }
    }

}
