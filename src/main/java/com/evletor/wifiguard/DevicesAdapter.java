/*
 * Feeds the device list view. When Wi-Fi is connected, position 0 is a header row holding the
 * protect-network switch and the devices follow, shifted by one. Otherwise rows map directly to
 * devices. It keeps its own copy of the devices, which only refresh replaces from the scanner. Two
 * view types keep recycled header rows and device rows apart.
 */
package com.evletor.wifiguard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import be.renritra.ion.IconView;

import java.util.ArrayList;

/**
 * A custom array adapter for a list of devices, headed by a protect network switch while connected.
 */
public class DevicesAdapter extends ArrayAdapter{
    CompoundButton.OnCheckedChangeListener checkedListener;

    NetworkScanner scanner;
    ArrayList<Device> devices;
    Boolean protectNetwork = false;

    public DevicesAdapter(Context context, ArrayList<Device> devices, CompoundButton.OnCheckedChangeListener checkedListener) {
        // The superclass receives the passed list, but count, item lookup and view building are
        // overridden to use the copy in devices.
        super(context, 0, devices);
        this.devices = new ArrayList<>(devices);
        this.checkedListener = checkedListener;
    }

    private int headerCount(){
        return protectNetwork ? 1 : 0;
    }

    public Device getDevice(int position) {
        // Converts a list position to a device index: with the header shown, position 3 gives
        // devices.get(2). Calling it for the header position gives index -1 and throws.
        return devices.get(position - headerCount());
    }

    /**
     * Needs setScanner first. Takes a snapshot of devices, so later scanner changes appear only
     * on the next refresh.
     */
    void refresh(){
        // Whether the header shows follows the connection state only as of this refresh.
        protectNetwork = scanner.getConnection().isConnected();
        devices = new ArrayList<>(scanner.devices);
        notifyDataSetChanged();
    }

    void setScanner(NetworkScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public int getCount() {
        return headerCount() + devices.size();
    }

    @Override
    public Object getItem(int position) {
        return getDevice(position);
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a device row and type 1 is the header, so the list reuses each kind of row
        // only for its own layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0 && protectNetwork) return 1; // header
        return 0; // default
    }

    @Override
     public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if(type == 1 && protectNetwork){
            // Inflate the header layout if needed
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.protect_network_dialog, parent, false);
            }

            Switch protectSwitch = (Switch) convertView.findViewById(R.id.protect_network_switch);
            // Each bind shows the scanner's current protection state, so a recycled header never
            // keeps a stale check mark.
            protectSwitch.setChecked(scanner.isNetworkProtected());
            protectSwitch.setOnCheckedChangeListener(checkedListener);

            return convertView;
        }

        final Device device = getDevice(position);

        // Inflate the layout if needed
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_device, parent, false);
        }

        IconView icon = (IconView) convertView.findViewById(R.id.list_item_device_icon);
        TextView nameView = (TextView) convertView.findViewById(R.id.list_item_device_name);
        TextView ipView = (TextView) convertView.findViewById(R.id.list_item_device_ip);
        TextView statusThisDevice = (TextView) convertView.findViewById(R.id.list_item_this_device);
        TextView statusRouter = (TextView) convertView.findViewById(R.id.list_item_router);
        TextView statusNew = (TextView) convertView.findViewById(R.id.list_item_new_device);
        TextView statusOffline = (TextView) convertView.findViewById(R.id.list_item_offline);


        nameView.setText(device.getDisplayName());
        ipView.setText(device.ipAddress);
        // Every status label is set to VISIBLE or GONE on each bind, because a recycled row may
        // still carry a previous device's labels.
        statusThisDevice.setVisibility(device.isThisDevice() ? View.VISIBLE : View.GONE);
        statusRouter.setVisibility(device.isRouter() ? View.VISIBLE : View.GONE);
        statusNew.setVisibility(device.isNew() ? View.VISIBLE : View.GONE);
        statusOffline.setVisibility(device.isOffline() ? View.VISIBLE : View.GONE);
        icon.setIcon(device.getIcon());

        return convertView;
    }
}
