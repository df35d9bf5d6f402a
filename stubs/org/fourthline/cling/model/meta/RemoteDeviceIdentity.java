/*
 * Stand-in for Cling (org.fourthline.cling, not served by the registries): an SSDP search for all
 * devices whose answers are fetched and handed to the registry listeners (see ControlPoint).
 */
package org.fourthline.cling.model.meta;

import java.net.URL;

/**
 * Holds only the descriptor URL, unlike Cling's identity, which also carries the UDN and max age.
 */
public class RemoteDeviceIdentity {
    private final URL descriptorURL;

    public RemoteDeviceIdentity(URL descriptorURL) {
        this.descriptorURL = descriptorURL;
    }

    /** Where the device description was fetched from. */
    public URL getDescriptorURL() {
        return descriptorURL;
    }
}
