/*
 * Stand-in for Cling (org.fourthline.cling, not served by the registries): an SSDP search for all
 * devices whose answers are fetched and handed to the registry listeners (see ControlPoint).
 */
package org.fourthline.cling.model.message.header;

/** The search target of every device and service. */
public class STAllHeader {
    public String getString() {
        return "ssdp:all";
    }
}
