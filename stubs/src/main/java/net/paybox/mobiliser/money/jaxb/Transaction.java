/*
 * Stand-in for a Mobiliser JAXB type (Transaction), written for this project from its callers.
 */
package net.paybox.mobiliser.money.jaxb;

public class Transaction {

    private long systemId;

    public long getSystemId() {
        return systemId;
    }

    public void setSystemId(final long systemId) {
        this.systemId = systemId;
    }
}
