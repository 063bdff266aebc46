/*
 * Stand-in for a Mobiliser JAXB type (Participant), written for this project from its callers.
 */
package net.paybox.mobiliser.money.jaxb;

import net.paybox.mobiliser.platform.jaxb.Identifier;

public class Participant {

    private Identifier identifier;

    public Identifier getIdentifier() {
        return identifier;
    }

    public void setIdentifier(final Identifier identifier) {
        this.identifier = identifier;
    }

    private PaymentInstrumentClass paymentInstrumentClass;

    public PaymentInstrumentClass getPaymentInstrumentClass() {
        return paymentInstrumentClass;
    }

    public void setPaymentInstrumentClass(final PaymentInstrumentClass paymentInstrumentClass) {
        this.paymentInstrumentClass = paymentInstrumentClass;
    }
}
