/*
 * Stand-in for a Mobiliser JAXB type (PreAuthorisationResponse), written for this project from its callers.
 */
package net.paybox.mobiliser.money.jaxb;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PreAuthorisationResponse extends MoneyResponse {
}
