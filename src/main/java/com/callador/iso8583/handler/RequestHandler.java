package com.callador.iso8583.handler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.bind.JAXBException;

import net.paybox.mobiliser.money.jaxb.Authorisation;
import net.paybox.mobiliser.money.jaxb.AuthorisationResponse;
import net.paybox.mobiliser.money.jaxb.PreAuthorisation;
import net.paybox.mobiliser.money.jaxb.PreAuthorisationResponse;
import net.paybox.mobiliser.platform.jaxb.OrderChannel;
import net.paybox.util.tiger.io.GwMsgClient;
import net.paybox.util.tiger.io.JaxbHttpCaller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract class for handling an individual request from an ISO 8583 client.
 *
 */
public abstract class RequestHandler {

    private static Log LOG = LogFactory.getLog(RequestHandler.class);

    /**
     * @param reqMap
     *            Key value pair of all the fields, which are present in the
     *            request
     * @return Same type of map but with all the fields of response. Normally
     *         response would contain few fields only.
     */
    public abstract Map<Integer, String> doExcute(
            final Map<Integer, String> reqMap);

    /**
     * Method for calling the pre authorization web service of Mobiliser
     *
     * @param request
     *            request to be sent to Mobiliser
     * @return the response from Mobiliser
     * @throws JAXBException
     * @throws IOException
     */
    protected PreAuthorisationResponse callPreAuthorization(
            final PreAuthorisation request) throws JAXBException, IOException {
        LOG.info("In RequestHandler callPreAuthorization() ....");
        // Both Mobiliser calls send the same fixed values: version 4.2, internal channel, no
        // auto-capture and origin ISOServer.
        request.setVersion("4.2");
        request.setOrderChannel(OrderChannel.INTERNAL);
        request.setAutoCapture(false);
        request.setOrigin("ISOServer");
        // A new caller is built per request. The exit log line is written before the remote call
        // runs.
        final JaxbHttpCaller<PreAuthorisation, PreAuthorisationResponse> authCaller = new JaxbHttpCaller<PreAuthorisation, PreAuthorisationResponse>(
                PreAuthorisation.class, PreAuthorisationResponse.class,
                PreAuthorisation.class);
        LOG.info("Out RequestHandler callPreAuthorization() ....");
        return authCaller.call(request);
    }

    /**
     * Method for calling the authorization web service of Mobiliser
     *
     * @param request
     *            request to be sent to Mobiliser
     * @return the response from Mobiliser
     * @throws JAXBException
     * @throws IOException
     */
    protected AuthorisationResponse callAuthorization(
            final Authorisation request) throws JAXBException, IOException {
        LOG.info("In RequestHandler callAuthorization() ....");
        request.setVersion("4.2");
        request.setOrderChannel(OrderChannel.INTERNAL);
        request.setAutoCapture(false);
        request.setOrigin("ISOServer");
        final JaxbHttpCaller<Authorisation, AuthorisationResponse> authCaller = new JaxbHttpCaller<Authorisation, AuthorisationResponse>(
                Authorisation.class, AuthorisationResponse.class,
                Authorisation.class);
        LOG.info("Out RequestHandler callAuthorization() ....");
        return authCaller.call(request);
    }

    /**
     * The map holds only field 39, with the code as decimal text, for example 902 becomes "902".
     */
    protected Map<Integer, String> createErrorResponse(final int errorCode) {
        final Map<Integer, String> errorResp = new HashMap<Integer, String>();
        errorResp.put(39, String.valueOf(errorCode));
        return errorResp;
    }

    /**
     * This is a utility method which can be used to parse TLV fields in ISO 8583 messages.
     *
     * @param str
     *            complete string which has TLV fields..
     * @param keyLength
     *            length of the tag.
     * @param lenLength
     *            length of the length.
     * @return Key Value pair of the TLV fields.
     * @throws IOException
     */
    public Map<String, String> getSubFields(final String str,
            final int keyLength, final int lenLength) throws IOException {
        // With keyLength 3 and lenLength 3, "013003VIS049002US" gives {"013": "VIS", "049": "US"}.
        // An empty string gives an empty map. Truncated input throws
        // StringIndexOutOfBoundsException, and a non-digit length throws NumberFormatException.
        // For a duplicate tag the last value is kept.
        int currentPosition = 0;
        final Map<String, String> keyValue = new HashMap<String, String>();

        while (str.length() > currentPosition) {
            final String field = str.substring(currentPosition,
                    currentPosition + keyLength);
            currentPosition += keyLength;

            final String strLength = str.substring(currentPosition,
                    currentPosition + lenLength);
            currentPosition += lenLength;

            final int length = Integer.parseInt(strLength);

            final String strData = str.substring(currentPosition,
                    currentPosition + length);
            currentPosition += length;

            keyValue.put(field, strData);
        }
        return keyValue;
    }

    public void sendSMS(final String msisdn, final String templete,
            final Map<String, Object> parameter) {
        final GwMsgClient gwMsgCleint = new GwMsgClient();
        LOG.info("#sendSMS: sending sms to " + msisdn + " from templete "
                + templete + " with parameters " + parameter);
        // Every failure, even an Error, is logged and swallowed, so a failed SMS never changes the
        // ISO response.
        try {
            gwMsgCleint.enqueueMessage("sms", msisdn, templete,
                    Locale.ENGLISH, parameter);
        } catch (final Throwable e) {
            LOG.warn("#sendSMS: Error while sending sms to " + msisdn);
        }
    }
}
