/*
 * Stand-in for Cling (org.fourthline.cling, not served by the registries): an SSDP search for all
 * devices whose answers are fetched and handed to the registry listeners (see ControlPoint).
 */
package org.fourthline.cling.android;

public class AndroidUpnpServiceConfiguration {
    /** How long a search waits for answers, as the MX of its request asks of the devices. */
    public int getSearchSeconds() {
        return 3;
    }
}
