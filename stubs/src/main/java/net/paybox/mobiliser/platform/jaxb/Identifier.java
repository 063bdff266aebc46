/*
 * Stand-in for a Mobiliser JAXB type (Identifier), written for this project from its callers.
 */
package net.paybox.mobiliser.platform.jaxb;

public class Identifier {

    private IdentifierType type;

    public IdentifierType getType() {
        return type;
    }

    public void setType(final IdentifierType type) {
        this.type = type;
    }

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }
}
