/*
 * Stand-in for a Mobiliser JAXB type (Status), written for this project from its callers.
 */
package net.paybox.mobiliser.platform.jaxb;

public class Status {

    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(final int code) {
        this.code = code;
    }

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }
}
