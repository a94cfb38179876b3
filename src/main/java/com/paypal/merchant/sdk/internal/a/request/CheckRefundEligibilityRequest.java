/*
 * Builds the JSON body for a refund-eligibility check of a card-reader transaction. The
 * constructor stores the invoice id, the EMV data, the signature and PIN flags, and the reader
 * serial. getBody nests these into a secureData object with a cardReader sub-object, a timestamp
 * and an English error-language envelope, and sends them to the MerchantCheckRefundEligibility
 * endpoint.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckRefundEligibilityRequest extends BaseRequest {

    private static final String operationName = "MerchantCheckRefundEligibility";
    private String invoiceId;
    private String emv;
    private Boolean signaturePresent;
    private Boolean pinPresent;
    private String serial;
    /**
     * The Z letter yields a numeric offset without a colon, such as +0530; getBody then inserts
     * the colon.
     */
    private static final String datePattern = "yyyy-MM-dd'T'HH:mm:ssZ";

    public CheckRefundEligibilityRequest(String invoiceId, String emv,
                                         Boolean signaturePresent, Boolean pinPresent, String serial) {
        this.invoiceId = invoiceId;
        this.emv = emv;
        this.signaturePresent = signaturePresent;
        this.pinPresent = pinPresent;
        this.serial = serial;
    }

    @Override
    public String getPath() {
        return ServerConfig.buildEndpointUrl(operationName);
    }

    @Override
    public String getBody() {
        JSONObject checkRefundEligibilityRequestJSON = new JSONObject();
        try {
            checkRefundEligibilityRequestJSON.put("invoiceId", invoiceId);
            JSONObject cardReader = new JSONObject();
            cardReader.put("serial", serial);
            // The reader family and the secure-data type are fixed values, and the batch is always
            // sent as an empty string.
            cardReader.put("family", "Miura");
            cardReader.put("batch", "");
            JSONObject secureData = new JSONObject();
            secureData.put("emv", emv);
            secureData.put("type", "MIURA");
            // A null Boolean here makes org.json put remove the key, so a missing flag is left out
            // rather than sent as false.
            secureData.put("signaturePresent", signaturePresent);
            secureData.put("pinPresent", pinPresent);
            secureData.put("cardReader", cardReader);
            DateFormat dateFormat = new SimpleDateFormat(
                    CheckRefundEligibilityRequest.datePattern);
            // The SimpleDateFormat is given no zone, so the time and offset use the device's
            // default time zone.
            String dateValue = dateFormat.format(new Date());
            // turn the "+hhmm" zone suffix into "+hh:mm"
            dateValue = new StringBuilder(dateValue.substring(0,
                    dateValue.length() - 2)).append(":")
                    .append(dateValue.substring(dateValue.length() - 2))
                    .toString();
            // After the rewrite, a value ending in +0530 ends in +05:30 instead.
            secureData.put("datetime", dateValue);

            checkRefundEligibilityRequestJSON.put("secureData", secureData);

            JSONObject requestEnvelope = new JSONObject();
            requestEnvelope.put("errorLanguage", "en_US");
            checkRefundEligibilityRequestJSON.put("requestEnvelope",
                    requestEnvelope);

        } catch (JSONException e) {
            // On JSONException the object built so far is still returned below, so the body can
            // lack later fields such as requestEnvelope.
            SdkLogger.logErrorWithCause(operationName,
                    "JSONException in getPayloadAsString of "
                            + "MerchantCheckRefundEligibilityRequest", e);
        }
        return checkRefundEligibilityRequestJSON.toString();
    }
}
