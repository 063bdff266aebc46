/*
 * Builds a reply ISOMsg for an incoming request. generateResponse clones the request, clears all
 * its fields, restores and converts the MTI, then picks a per-MTI helper that copies selected
 * request fields back and adds field 39. The helpers write into the shared isoMsgResponse field,
 * so they work only after generateResponse has set it. Field 39 comes from the server preferences,
 * and for MTI 1100 field 38 is derived from field 37.
 */
package com.callador.iso8583.beans;

import com.callador.iso8583.server.ISO8583ServerManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;

public class ResponseFactory {

    protected static Log LOG = LogFactory.getLog(ResponseFactory.class);
    /**
     * Holds the message being built; it is replaced on each generateResponse call.
     */
    ISOMsg isoMsgResponse = null;

    public ResponseFactory() {
    }

    public ISOMsg generateResponse(final ISOMsg isoMsgRequest)
            throws ISOException {
        // Cloning and then unsetting every present field gives an empty message that keeps the
        // request's other settings, such as its packager.
        isoMsgResponse = (ISOMsg)isoMsgRequest.clone(); // Copy the request into the response
        for (int fldno = 0; fldno <= isoMsgRequest.getMaxField(); fldno++) {
            if (isoMsgRequest.hasField(fldno)) {
                isoMsgResponse.unset(fldno);
            }
        }
        // The unset loop also removes field 0, so the MTI is put back before jPOS setResponseMTI
        // turns it into the response MTI, for example 1100 into 1110.
        isoMsgResponse.set(0, isoMsgRequest.getString(0));
        isoMsgResponse.setResponseMTI();
        // The branches test the request's MTI because the response MTI has already changed. Any
        // other MTI leaves the reply with only field 0.
        if (isoMsgRequest.getString(0).equals("1100")) {
            create1100Response(isoMsgRequest);
        } else if (isoMsgRequest.getString(0).equals("1120")
                || isoMsgRequest.getString(0).equals("1121")) {
            create1120And1121Response(isoMsgRequest);
        } else if (isoMsgRequest.getString(0).equals("1420")
                || isoMsgRequest.getString(0).equals("1421")) {
            create1420And1421Response(isoMsgRequest);
        } else if (isoMsgRequest.getString(0).equals("1804")) {
            createNetworkMgmtResponse(isoMsgRequest);
        }
        return isoMsgResponse;
    }

    private void create1100Response(final ISOMsg isoMsgRequest)
            throws ISOException {
        isoMsgResponse.set(2, isoMsgRequest.getString(2));
        isoMsgResponse.set(3, isoMsgRequest.getString(3));
        isoMsgResponse.set(4, isoMsgRequest.getString(4));
        isoMsgResponse.set(5, isoMsgRequest.getString(5));
        isoMsgResponse.set(11, isoMsgRequest.getString(11));
        isoMsgResponse.set(37, isoMsgRequest.getString(37));
        isoMsgResponse.set(38, createAuthenticationCode(isoMsgRequest));
        isoMsgResponse.set(39, getResponseCode());
        isoMsgResponse.set(41, isoMsgRequest.getString(41));
        isoMsgResponse.set(102, isoMsgRequest.getString(102));
    }

    private void create1120And1121Response(final ISOMsg isoMsgRequest)
            throws ISOException {
        isoMsgResponse.set(2, isoMsgRequest.getString(2));
        isoMsgResponse.set(3, isoMsgRequest.getString(3));
        isoMsgResponse.set(11, isoMsgRequest.getString(11));
        isoMsgResponse.set(37, isoMsgRequest.getString(37));
        isoMsgResponse.set(39, getResponseCode());
        isoMsgResponse.set(41, isoMsgRequest.getString(41));
    }

    private void create1420And1421Response(final ISOMsg isoMsgRequest)
            throws ISOException {
        isoMsgResponse.set(2, isoMsgRequest.getString(2));
        isoMsgResponse.set(3, isoMsgRequest.getString(3));
        isoMsgResponse.set(11, isoMsgRequest.getString(11));
        isoMsgResponse.set(37, isoMsgRequest.getString(37));
        isoMsgResponse.set(39, getResponseCode());
        isoMsgResponse.set(41, isoMsgRequest.getString(41));
    }

    private void createNetworkMgmtResponse(final ISOMsg isoMsgRequest)
            throws ISOException {
        isoMsgResponse.set(11, isoMsgRequest.getString(11));
        isoMsgResponse.set(39, getResponseCode());
        isoMsgResponse.set(24, isoMsgRequest.getString(24));
    }

    /**
     * Reads the "response.code" preference on every call, falling back to "000" when it is not
     * set.
     */
    private String getResponseCode() {
        String responseCode = ISO8583ServerManager.getSingleton()
                .getPreferences().get("response.code", "000");
        if (LOG.isDebugEnabled()) {
            LOG.debug("Response code read from preferences: " + responseCode);
        }
        return responseCode;
    }

    /**
     * Encodes the numeric field 37 in mixed radix: each alphabet takes the remainder of u by its
     * length as an index, then u is divided by that length. For example, "000000000010" gives
     * index 1 of the 9-character alphabet ('2'), then u becomes 0 and the rest are '0', so the
     * result is "210000". Any part of u above 9*28*28*10*28*28 = 55319040 is dropped. A
     * non-numeric field 37 makes Long.parseLong throw NumberFormatException.
     */
    private String createAuthenticationCode(final ISOMsg isoMsgRequest) {
        String arrStrings[] = { "123456789", "0123456789ABCEFHKMNRSTUVWXYZ",
                "0123456789ABCEFHKMNRSTUVWXYZ", "0123456789",
                "0123456789ABCEFHKMNRSTUVWXYZ", "0123456789ABCEFHKMNRSTUVWXYZ" };
        char[] auth = new char[6];
        long u = Long.parseLong(isoMsgRequest.getString(37));
        int i = 0;
        int len = 0;
        long pos = 0;
        for (final String line : arrStrings) {
            len = line.length();
            pos = u % len;
            auth[i++] = line.toCharArray()[(int)pos];
            u = u / len;
        }
        return new String(auth);
    }
}
