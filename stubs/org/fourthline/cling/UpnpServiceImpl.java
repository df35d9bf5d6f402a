/*
 * Stand-in for Cling (org.fourthline.cling, not served by the registries): an SSDP search for all
 * devices whose answers are fetched and handed to the registry listeners (see ControlPoint).
 */
package org.fourthline.cling;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;

public class UpnpServiceImpl {
    private final ControlPoint controlPoint;

    public UpnpServiceImpl(AndroidUpnpServiceConfiguration configuration, RegistryListener... listeners) {
        controlPoint = new ControlPoint(configuration, new Registry(listeners));
    }

    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    public void shutdown() {
        controlPoint.shutdown();
    }
}
