/*
 * Stand-in for a Mobiliser JAXB type (IdentifierType), written for this project from its callers.
 */
package net.paybox.mobiliser.platform.jaxb;

public enum IdentifierType {
    ID
}
