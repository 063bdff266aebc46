/*
 * Stand-in for a Mobiliser JAXB type (MoneyResponse), written for this project from its callers.
 */
package net.paybox.mobiliser.money.jaxb;

import net.paybox.mobiliser.platform.jaxb.Status;

public abstract class MoneyResponse {

    private Status status;

    public Status getStatus() {
        return status;
    }

    public void setStatus(final Status status) {
        this.status = status;
    }

    private Transaction transaction;

    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(final Transaction transaction) {
        this.transaction = transaction;
    }
}
