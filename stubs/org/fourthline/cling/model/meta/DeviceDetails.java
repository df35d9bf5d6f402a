/*
 * Stand-in for Cling (org.fourthline.cling, not served by the registries): an SSDP search for all
 * devices whose answers are fetched and handed to the registry listeners (see ControlPoint).
 */
package org.fourthline.cling.model.meta;

/**
 * Null model or manufacturer details are stored as null here, unlike Cling, which replaces them
 * with empty details objects.
 */
public class DeviceDetails {
    private final String friendlyName;
    private final String serialNumber;
    private final ModelDetails modelDetails;
    private final ManufacturerDetails manufacturerDetails;

    public DeviceDetails(String friendlyName, String serialNumber, ModelDetails modelDetails,
                         ManufacturerDetails manufacturerDetails) {
        this.friendlyName = friendlyName;
        this.serialNumber = serialNumber;
        this.modelDetails = modelDetails;
        this.manufacturerDetails = manufacturerDetails;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public ModelDetails getModelDetails() {
        return modelDetails;
    }

    public ManufacturerDetails getManufacturerDetails() {
        return manufacturerDetails;
    }
}
