/*
 * Stand-in for a Mobiliser JAXB type (MoneyRequest), written for this project from its callers.
 */
package net.paybox.mobiliser.money.jaxb;

import net.paybox.mobiliser.platform.jaxb.OrderChannel;

public abstract class MoneyRequest {

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    private String origin;

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(final String origin) {
        this.origin = origin;
    }

    private OrderChannel orderChannel;

    public OrderChannel getOrderChannel() {
        return orderChannel;
    }

    public void setOrderChannel(final OrderChannel orderChannel) {
        this.orderChannel = orderChannel;
    }

    private boolean autoCapture;

    public boolean isAutoCapture() {
        return autoCapture;
    }

    public void setAutoCapture(final boolean autoCapture) {
        this.autoCapture = autoCapture;
    }

    private Participant payer;

    public Participant getPayer() {
        return payer;
    }

    public void setPayer(final Participant payer) {
        this.payer = payer;
    }

    private Participant payee;

    public Participant getPayee() {
        return payee;
    }

    public void setPayee(final Participant payee) {
        this.payee = payee;
    }

    private VatAmount amount;

    public VatAmount getAmount() {
        return amount;
    }

    public void setAmount(final VatAmount amount) {
        this.amount = amount;
    }

    private Integer usecase;

    public Integer getUsecase() {
        return usecase;
    }

    public void setUsecase(final Integer usecase) {
        this.usecase = usecase;
    }

    private String text;

    public String getText() {
        return text;
    }

    public void setText(final String text) {
        this.text = text;
    }

    private String traceNo;

    public String getTraceNo() {
        return traceNo;
    }

    public void setTraceNo(final String traceNo) {
        this.traceNo = traceNo;
    }
}
