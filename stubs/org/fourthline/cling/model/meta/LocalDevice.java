/*
 * Stand-in for Cling (org.fourthline.cling, not served by the registries): an SSDP search for all
 * devices whose answers are fetched and handed to the registry listeners (see ControlPoint). This stand-in has no local devices.
 */
package org.fourthline.cling.model.meta;

/**
 * Empty here, unlike Cling's LocalDevice, which carries an identity, details and services.
 */
public class LocalDevice {
}
