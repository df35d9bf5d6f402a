/*
 * Finds UPnP devices on the local network and writes what they report into the NetworkScanner's
 * device list. startScan creates a UPnP service with a registry listener and sends a search for
 * all device and service types. Each discovered remote device's descriptor host is resolved to an
 * IP address, which selects the scanner's Device entry; the name, serial, model, manufacturer and
 * device type are copied in, and the scanner is told its devices changed. Discovery callbacks
 * arrive asynchronously after startScan returns, until stopScan shuts the service down.
 */
package com.evletor.wifiguard;

import android.util.Log;

import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashSet;

import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.model.message.header.STAllHeader;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;

/**
 * Scans network using UPnP protocol.
 */

public class UpnpScanner {
    NetworkScanner scanner;
    /**
     * The service of the search under way, shut down by stopScan.
     */
    UpnpServiceImpl upnpService;

    public UpnpScanner(NetworkScanner scanner) {
        this.scanner = scanner;
    }

    public void startScan() {
        Log.d("UpnpScanner", "Start scanning...");

        // Only remoteDeviceAdded changes data; the other callbacks only log or do nothing.
        RegistryListener listener = new RegistryListener() {
            @Override
            public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice remoteDevice) {
                Log.v("UpnpScanner", "remoteDeviceDiscoveryStarted");
            }

            @Override
            public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice remoteDevice, Exception e) {
                Log.v("UpnpScanner", "remoteDeviceDiscoveryFailed");
            }

            @Override
            public void remoteDeviceAdded(Registry registry, RemoteDevice remoteDevice) {
                // Called from the UPnP library's threads, not the caller of startScan.
                Log.v("UpnpScanner", "Remote device added: " + remoteDevice);

                DeviceDetails deviceDetails = remoteDevice.getDetails();
                ModelDetails modelDetails = deviceDetails.getModelDetails();
                ManufacturerDetails manufacturerDetails = deviceDetails.getManufacturerDetails();

                String friendlyName = deviceDetails.getFriendlyName();
                String serialNumber = deviceDetails.getSerialNumber();
                String modelName = modelDetails.getModelName();
                String manufacturerName = manufacturerDetails.getManufacturer();
                URI manufacturerURI = manufacturerDetails.getManufacturerURI();
                URL descriptorURL = remoteDevice.getIdentity().getDescriptorURL();

                try {
                    // The descriptor URL's host is where the device serves its description.
                    // getByName does no lookup for an IP literal but resolves a hostname, and
                    // failure lands in the catch below.
                    InetAddress address = InetAddress.getByName(descriptorURL.getHost());
                    // Keyed by the textual IP, so devices found by other scans at the same address
                    // share one entry.
                    Device device = scanner.getOrAddDevice(address.getHostAddress());

                    device.upnpName = friendlyName;
                    device.serialNumber = serialNumber;
                    device.model = modelName;
                    device.manufacturer = manufacturerName;
                    // A device without a manufacturer URI keeps any website already recorded.
                    if (manufacturerURI != null) {
                        device.manufacturerWebsite = manufacturerURI.toString();
                    }
                    if (device.upnpServiceTypes == null) {
                        device.upnpServiceTypes = new HashSet<>();
                    }
                    // A set, so a type reported again for the same address is stored once, while
                    // different types accumulate.
                    device.upnpServiceTypes.add(remoteDevice.getType().getType());

                    scanner.notifyDevicesChanged();
                }
                catch (UnknownHostException error) {
                    error.printStackTrace();
                }
            }

            @Override
            public void remoteDeviceUpdated(Registry registry, RemoteDevice remoteDevice) {
                Log.v("UpnpScanner", "remoteDeviceUpdated");
            }

            @Override
            public void remoteDeviceRemoved(Registry registry, RemoteDevice remoteDevice) {
            }

            @Override
            public void localDeviceAdded(Registry registry, LocalDevice localDevice) {
            }

            @Override
            public void localDeviceRemoved(Registry registry, LocalDevice localDevice) {
            }

            @Override
            public void beforeShutdown(Registry registry) {
            }

            @Override
            public void afterShutdown() {
            }
        };

        AndroidUpnpServiceConfiguration configuration = new AndroidUpnpServiceConfiguration();
        upnpService = new UpnpServiceImpl(configuration, listener);

        // The ST "all" header asks every UPnP device and service to answer, so results are not
        // filtered by type.
        upnpService.getControlPoint().search(new STAllHeader());
    }

    public void stopScan() {
        // Releases the service's threads and sockets, so none are left behind by a scan.
        if (upnpService != null) {
            upnpService.shutdown();
        }
    }
}
