/*
 * Stand-in for Paybox's message gateway client, written for this project from its callers.
 * It sends nothing: each message is written to the log.
 */
package net.paybox.util.tiger.io;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GwMsgClient {

    private static Log LOG = LogFactory.getLog(GwMsgClient.class);

    public void enqueueMessage(final String type, final String recipient,
            final String template, final Locale locale,
            final Map<String, Object> parameters) {
        LOG.info("Message " + type + " to " + recipient + ": template " + template
                + " (" + locale + ") with parameters " + parameters);
    }
}
