/*
 * Stand-in for a Mobiliser JAXB type (PaymentInstrumentClass), written for this project from its callers.
 */
package net.paybox.mobiliser.money.jaxb;

public enum PaymentInstrumentClass {
    EXTERNAL, SVA
}
