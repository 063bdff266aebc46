/*
 * Stand-in for a Mobiliser JAXB type (Authorisation), written for this project from its callers.
 */
package net.paybox.mobiliser.money.jaxb;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Authorisation extends MoneyRequest {
}
