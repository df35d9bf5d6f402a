/*
 * Stand-in for Cling (org.fourthline.cling, not served by the registries): an SSDP search for all
 * devices whose answers are fetched and handed to the registry listeners.
 */
package org.fourthline.cling.controlpoint;

import android.util.Log;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.model.message.header.STAllHeader;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

public class ControlPoint {
    private static final String TAG = "ControlPoint";

    private final AndroidUpnpServiceConfiguration configuration;
    private final Registry registry;
    private volatile DatagramSocket socket;
    private volatile boolean shutDown;

    public ControlPoint(AndroidUpnpServiceConfiguration configuration, Registry registry) {
        this.configuration = configuration;
        this.registry = registry;
    }

    /**
     * Sends an M-SEARCH to the SSDP group and returns at once. A thread of its own takes the
     * answers for the configured time and fetches each LOCATION once.
     */
    public void search(final STAllHeader header) {
        // Every call runs its own thread, socket and fetched set, so a device found again by a
        // later search reaches the listeners as added again, whereas Cling's registry reports a
        // known device as updated.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                receiveAnswers(header);
            }
        }, "cling-search");
        thread.setDaemon(true);
        thread.start();
    }

    private void receiveAnswers(STAllHeader header) {
        int seconds = configuration.getSearchSeconds();
        String request = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n"
                + "MX: " + seconds + "\r\nST: " + header.getString() + "\r\n\r\n";
        Set<String> fetched = new HashSet<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            this.socket = socket;
            if (shutDown) return;
            byte[] bytes = request.getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("239.255.255.250"), 1900));
            long end = System.currentTimeMillis() + seconds * 1000L;
            byte[] buffer = new byte[4096];
            // Only answers inside the MX window are read, whereas Cling's router goes on hearing
            // NOTIFY announcements after a search.
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                socket.setSoTimeout((int) left);
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String location = headerValue(new String(buffer, 0, answer.getLength(), StandardCharsets.US_ASCII), "LOCATION");
                if (location != null && fetched.add(location)) {
                    addDevice(location);
                }
            }
        } catch (Exception e) {
            if (!shutDown) Log.w(TAG, "Search failed", e);
        }
    }

    /** Ends the search under way: its socket is closed, and no later answer is taken. */
    public void shutdown() {
        shutDown = true;
        DatagramSocket socket = this.socket;
        if (socket != null) socket.close();
    }

    private static String headerValue(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private void addDevice(String location) {
        RemoteDevice device;
        try {
            URL url = new URL(location);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            Element root;
            try (InputStream in = connection.getInputStream()) {
                root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            }
            Element description = child(root, "device");
            String website = text(description, "manufacturerURL");
            device = new RemoteDevice(
                    new RemoteDeviceIdentity(url),
                    new DeviceType(text(description, "deviceType")),
                    new DeviceDetails(text(description, "friendlyName"), text(description, "serialNumber"),
                            new ModelDetails(text(description, "modelName")),
                            new ManufacturerDetails(text(description, "manufacturer"), website == null ? null : URI.create(website))));
        } catch (Exception e) {
            // A description that can't be read is only logged, whereas Cling tells listeners
            // through remoteDeviceDiscoveryFailed.
            Log.w(TAG, "Can't read the device description at " + location, e);
            return;
        }
        for (RegistryListener listener : registry.getListeners()) {
            // remoteDeviceAdded is the only listener call, so no removal follows when a device
            // leaves, unlike Cling.
            listener.remoteDeviceAdded(registry, device);
        }
    }

    /** The first child element of that name, so an embedded device's fields are not taken. */
    private static Element child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getTagName().equals(name)) return (Element) node;
        }
        throw new IllegalArgumentException("No " + name + " in " + parent.getTagName());
    }

    private static String text(Element parent, String name) {
        try {
            return child(parent, name).getTextContent().trim();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
