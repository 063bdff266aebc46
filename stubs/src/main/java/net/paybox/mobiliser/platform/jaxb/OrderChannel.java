/*
 * Stand-in for a Mobiliser JAXB type (OrderChannel), written for this project from its callers.
 */
package net.paybox.mobiliser.platform.jaxb;

public enum OrderChannel {
    INTERNAL
}
