/*
 * Stand-in for Cling (org.fourthline.cling, not served by the registries): an SSDP search for all
 * devices whose answers are fetched and handed to the registry listeners (see ControlPoint).
 */
package org.fourthline.cling.registry;

import java.util.Arrays;
import java.util.List;

public class Registry {
    private final List<RegistryListener> listeners;

    /**
     * Listeners are fixed at construction, unlike Cling's Registry, an interface with addListener
     * and removeListener.
     */
    public Registry(RegistryListener... listeners) {
        this.listeners = Arrays.asList(listeners);
    }

    public List<RegistryListener> getListeners() {
        return listeners;
    }
}
