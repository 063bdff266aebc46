/*
 * Stand-in for a Mobiliser JAXB type (VatAmount), written for this project from its callers.
 */
package net.paybox.mobiliser.money.jaxb;

public class VatAmount {

    private String currency;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(final String currency) {
        this.currency = currency;
    }

    private long value;

    public long getValue() {
        return value;
    }

    public void setValue(final long value) {
        this.value = value;
    }
}
