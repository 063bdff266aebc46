/*
 * Handles cash-out requests for MTI 1100 by running them as Mobiliser payments. doExcute chooses
 * use case 1001 or 1002 from the first two digits of field 3, and doTransaction sends a
 * pre-authorisation followed by an authorisation for the field 4 amount. The payer is the customer
 * id from field 102 and the payee is the configured card payee. The outcome is reported only in
 * field 39 of the returned map. After the transaction, sendNotificationToUser texts the mobile
 * number in field 102 using a success or failure template.
 */
package com.callador.iso8583.handler;

import com.callador.iso8583.util.IsoConstants;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBException;

import net.paybox.mobiliser.money.jaxb.Authorisation;
import net.paybox.mobiliser.money.jaxb.AuthorisationResponse;
import net.paybox.mobiliser.money.jaxb.Participant;
import net.paybox.mobiliser.money.jaxb.PaymentInstrumentClass;
import net.paybox.mobiliser.money.jaxb.PreAuthorisation;
import net.paybox.mobiliser.money.jaxb.PreAuthorisationResponse;
import net.paybox.mobiliser.money.jaxb.VatAmount;
import net.paybox.mobiliser.platform.jaxb.Identifier;
import net.paybox.mobiliser.platform.jaxb.IdentifierType;
import net.paybox.util.tiger.PayboxUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CashoutRequestHandler extends RequestHandler {

    private static Log LOG = LogFactory.getLog(CashoutRequestHandler.class);

    public CashoutRequestHandler() {
        super();
    }

    @Override
    public Map<Integer, String> doExcute(final Map<Integer, String> reqMap) {
        LOG.info("In CashoutRequestHandler doExcute()....");

        Map<Integer, String> response = new HashMap<Integer, String>();
        try {
            String txnType = null;
            // the txnType is read from field 3 from first 2 bytes
            if (reqMap.get(3) != null) {
                // A field 3 shorter than two characters throws here, and the outer catch turns
                // that into a "902" response.
                txnType = reqMap.get(3).substring(0, 2);
            }

            if (txnType == null) {
                // A missing field 3 returns null rather than a map, and no notification is sent.
                return null;
            }
            // here depending on txnType the use Case in mobiliser is decided
            switch (Integer.parseInt(txnType)) {
                case 0:
                    response = doTransaction(reqMap, 1001);
                    break;
                case 1:
                    response = doTransaction(reqMap, 1002);
                    break;
                default:
                    break;
            }
            try {
                // The notification has its own try, so an SMS error cannot replace the
                // transaction's field 39.
                sendNotificationToUser(reqMap, response);
            } catch (final Exception e) {
                // a failed notification leaves the transaction's result as it is
                if (LOG.isErrorEnabled()) {
                    LOG.error(e.getMessage(), e);
                }
            }
        } catch (final Exception e) {
            if (LOG.isErrorEnabled()) {
                LOG.error(e.getMessage(), e);
            }
            // The error map holds only field 39 set to "902"; any partial result is discarded.
            response = createErrorResponse(902);
        }
        LOG.info("Out CashoutRequestHandler doExcute()....");
        return response;
    }

    private Map<Integer, String> doTransaction(
            final Map<Integer, String> reqMap, final int usecaseId) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("In CashoutRequestHandler doExcute()....");
        }
        Map<Integer, String> response = new HashMap<Integer, String>();
        // Field 39 starts as "000", and each failed check or call below overwrites it.
        response.put(39, "000");
        try {
            final String field102 = reqMap.get(102);// customer id and mobile number
            String customerId = "";
            // field 102 is mandatory
            if (!PayboxUtils.exists(field102)) {
                response.put(39, "124");
                LOG.info("customer id is mandatory, which is not provided in field 102");
                return response;
            } else {
                // The first 12 characters are the customer id; a shorter field 102 throws and ends
                // as "902". Parsing as long drops leading zeros, so "000000012345" becomes
                // "12345".
                customerId = field102.substring(0, 12);
                LOG.debug("customer id " + customerId);
                // as the customer id has to be in decimal we are converting it to long to string
                customerId = String.valueOf(Long.parseLong(customerId));
            }

            String currency = reqMap.get(49);
            final String amount = reqMap.get(4);
            final String txnId = reqMap.get(37); // to identifier the transaction
            final String field48 = reqMap.get(48);
            final String field43 = reqMap.get(43);

            String merchantId = null;
            String cardType = null;
            String isoCountryCode = null;
            // if field 43 is available then merchant information is available in field 43
            if (field43 != null) {
                // the first 38 bytes hold the merchant text
                merchantId = field43.substring(0, 38);
                merchantId = merchantId.trim();
                // extract the ISO country code from the response.
                isoCountryCode = field43.substring(38);
            }
            // the card type is taken from sub field 013 of field 48.
            if (field48 != null) {
                // The tag and length are both three characters, so "013003VIS" maps "013" to
                // "VIS". Without tag 013, cardType stays null and the payment text contains
                // "null".
                final Map<String, String> subField48 = getSubFields(field48, 3, 3);
                LOG.debug("Subfield in field 48: " + subField48);
                cardType = subField48.get("013");
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("mti field 0 \t\t  :\t"
                        + reqMap.get(0));
                LOG.debug("mobileNo field 102 :\t"
                        + reqMap.get(102));
                LOG.debug("merchantId field 43:\t"
                        + reqMap.get(43));
                LOG.debug("cardType field 48  : "
                        + reqMap.get(48));
                LOG.debug("currency field 49  : "
                        + reqMap.get(49));
                LOG.debug("amount field 4     : "
                        + reqMap.get(4));
                LOG.debug("txnType field 3    : "
                        + reqMap.get(3));
                LOG.debug("txnId field 37     : "
                        + reqMap.get(37));
                LOG.debug("merchantId.." + merchantId);
                LOG.debug("cardType..." + cardType);
                LOG.debug("useCase..." + usecaseId);
                LOG.debug("ISO country code: " + isoCountryCode);
            }

            String txnType = null;
            if (reqMap.get(3) != null) {
                txnType = reqMap.get(3).substring(0, 2);
                LOG.debug("txnType.." + txnType);
            }
            // here we are mapping for ISO currency code to Mobiliser currncy code
            LOG.debug("ISO Currency code " + currency);
            // Only 840 and 810 are mapped; any other value, including a missing field 49, returns
            // "111" before any Mobiliser call.
            if ("840".equals(currency)) {
                currency = "USD";
            } else if ("810".equals(currency)) {
                currency = "RUR";
            } else {
                response.put(39, "111"); // Invalid currency
                    return response;
            }
            LOG.debug("Mobiliser Currency code " + currency);

            // read from preferences
            final String managecardPayee = IsoConstants
                    .getPreferenceKey(IsoConstants.MANAGECARD_PAYEE);
            LOG.debug("managecardPayee : " + managecardPayee);
            // mobiliser pre authorization.
            // fill the vat amount.
            final VatAmount vatAmnt = new VatAmount();
            vatAmnt.setCurrency(currency);
            // A missing or non-numeric field 4 throws here, and the catch at the end maps that to
            // "902".
            vatAmnt.setValue(Long.parseLong(amount));

            final Identifier payerIdentification = new Identifier();
            payerIdentification.setType(IdentifierType.ID);
            payerIdentification.setValue(customerId);

            final Identifier payeeIdentification = new Identifier();
            payeeIdentification.setType(IdentifierType.ID);
            payeeIdentification.setValue(managecardPayee);

            final Participant payer = new Participant();
            payer.setIdentifier(payerIdentification);
            payer.setPaymentInstrumentClass(PaymentInstrumentClass.EXTERNAL);

            final Participant payee = new Participant();
            payee.setIdentifier(payeeIdentification);
            payee.setPaymentInstrumentClass(PaymentInstrumentClass.SVA);

            final PreAuthorisation preRequest = new PreAuthorisation();
            preRequest.setAmount(vatAmnt);
            preRequest.setPayee(payee);
            preRequest.setPayer(payer);
            preRequest.setUsecase(usecaseId);

            // The text joins merchant, card type and transaction type with '|', and the same text
            // is sent again in the authorisation.
            preRequest.setText(merchantId + "|" + cardType + "|" + txnType);
            preRequest.setTraceNo(txnId);
            final PreAuthorisationResponse preAuthResponse = callPreAuthorization(preRequest);

            LOG.info("PreAuthorisationResponse ...");
            LOG.debug("PreAuthorisationResponse status..."
                    + preAuthResponse.getStatus());

            // A null status is treated as success; only a non-zero status code stops the flow.
            if (preAuthResponse.getStatus() != null
                    && preAuthResponse.getStatus().getCode() != 0) {
                response.put(39, "902"); // invalid transaction
                    return response;
            }

            // The authorisation's trace number is the pre-authorisation's system id. The current
            // time in milliseconds is used only when the response carries no transaction.
            String traceNo = String.valueOf(System.currentTimeMillis());
            if (preAuthResponse.getTransaction() != null) {
                LOG.debug("SystemId....."
                        + preAuthResponse.getTransaction()
                                .getSystemId());
                traceNo = String.valueOf(preAuthResponse
                        .getTransaction().getSystemId());
            }
            final Authorisation authRequest = new Authorisation();
            authRequest.setAmount(vatAmnt);
            authRequest.setPayee(payee);
            authRequest.setPayer(payer);
            authRequest.setUsecase(usecaseId);
            authRequest.setTraceNo(traceNo);
            authRequest.setText(merchantId + "|" + cardType + "|" + txnType);
            final AuthorisationResponse authResponse = callAuthorization(authRequest);

            LOG.info("AuthorisationResponse success...");
            if (LOG.isInfoEnabled()) {
                LOG.info("Transaction succeeded.");
                LOG.info("Auth Resonse: " + authResponse
                        + ", Auth Response Status: "
                        + authResponse.getStatus());
            }
            // As with the pre-authorisation, a missing status leaves field 39 at "000".
            if (authResponse.getStatus() != null
                    && authResponse.getStatus().getCode() != 0) {
                LOG.info("Resonse Status Code: "
                        + authResponse.getStatus().getCode()
                        + ", Status Value: "
                        + authResponse.getStatus().getValue());
                response.put(39, "902"); // invalid transaction
            }

        } catch (final JAXBException e) {
            if (LOG.isErrorEnabled()) {
                LOG.error(e.getMessage(), e);
            }
            response.put(39, "902"); // invalid transaction
        } catch (final Exception e) {
            if (LOG.isErrorEnabled()) {
                LOG.error(e.getMessage(), e);
            }
            response.put(39, "902"); // invalid transaction
        }
        LOG.info("Out CashoutRequestHandler doExcute()....");
        return response;
    }

    private void sendNotificationToUser(final Map<Integer, String> req,
            final Map<Integer, String> resp) {
        final Map<String, Object> parameter = new HashMap<String, Object>();
        // A missing or non-numeric field 4 throws here; doExcute catches and logs it, and no SMS
        // is sent.
        parameter.put("amount",
                Long.parseLong(req.get(4)));
        // Unlike doTransaction, an unknown currency code is passed through unchanged rather than
        // rejected.
        String currency = req.get(49);
        if ("840".equals(currency)) {
            currency = "USD";
        } else if ("810".equals(currency)) {
            currency = "RUR";
        }
        parameter.put("currency", currency);
        parameter.put("merchant", req.get(43));
        // here it is assumed that field 102 will be atleast 22bytes long
        // field 102 will have the customerId as first 12 bytes, if availble and next 10 bytes will
        // be the mobile number
        final String msisdn = req.get(102).substring(12, 22);

        // Only an exact "000" selects the success template; a null field 39 counts as failure.
        if ("000".equals(resp.get(39)))
            sendSMS(msisdn, "transaction.1100.success", parameter);
        else
            sendSMS(msisdn, "transaction.1100.failed", parameter);

    }

}
