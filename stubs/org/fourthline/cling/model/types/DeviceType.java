/*
 * Stand-in for Cling (org.fourthline.cling, not served by the registries): an SSDP search for all
 * devices whose answers are fetched and handed to the registry listeners (see ControlPoint).
 */
package org.fourthline.cling.model.types;

public class DeviceType {
    private final String type;

    /** Of a device type URN, urn:DOMAIN:device:TYPE:VERSION. */
    public DeviceType(String urn) {
        // Keeps only TYPE and never checks that VERSION is numeric, unlike Cling's
        // DeviceType.valueOf.
        String[] parts = urn.split(":");
        if (parts.length != 5 || !parts[2].equals("device")) {
            throw new IllegalArgumentException("Not a device type: " + urn);
        }
        type = parts[3];
    }

    public String getType() {
        return type;
    }
}
