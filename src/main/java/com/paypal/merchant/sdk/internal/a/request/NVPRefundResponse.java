/*
 * Reads a name-value-pair refund reply. The body is split on & and = into a map, wrapped as a
 * JSONObject, and the ACK value chooses between onSuccess and setFailure. onSuccess takes the
 * refund transaction id and the correlation id and URL-decodes the three refund amounts into
 * BigDecimal fields. getTxnNum returns the transaction id.
 */
package com.paypal.merchant.sdk.internal.a.request;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONObject;

import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;

public class NVPRefundResponse extends BaseEnvelopeResponse {

    private static final String LOG_TAG = "NVPRefundResponse";
    private static final String ENCODING = "UTF-8";
    private String refundTransactionId;
    private BigDecimal netRefund;
    private BigDecimal feeRefund;
    private BigDecimal totalRefunded;
    private String correlationId;

    @Override
    public void setSuccessResponse(HttpResponseData httpResponse) {
        this.response = httpResponse;
        // The body is decoded with the platform default charset. Values stay URL-encoded until
        // onSuccess decodes the amounts, and the ids are never decoded.
        String reply = new String(httpResponse.body);

        String[] responseParts = reply.split("&");
        SdkLogger.logDebug("PPHSDK", "response parts has been created as follows: " + responseParts);

        // now convert it to a JSONObject
        final HashMap<String, String> map = new HashMap<String, String>();
        JSONObject jsonResponse = null;
        for (int i = 0; i < responseParts.length; i++) {
            // The -1 limit keeps empty values: "ACK=" gives the key ACK with an empty value, and
            // "FLAG" alone also maps to an empty value. Only the text between the first and second
            // equals sign is kept, so "A=b=c" stores b. A repeated key keeps its last value.
            String[] parts = responseParts[i].split("=", -1);
            map.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        jsonResponse = new JSONObject(map);

        if (null != jsonResponse) {
            // check to see if fail was in acknowledge field
            String ack = jsonResponse.optString("ACK");
            // Only an exact, case-sensitive Success counts; any other ACK, or no ACK at all, goes
            // to setFailure.
            if(ack.equals("Success")) {
                onSuccess(jsonResponse);
            } else {
                setFailure(httpResponse);
            }
        } else {
            setFailure(httpResponse);
        }
    }

    @Override
    public void onSuccess(JSONObject jsonResponse) {
        if (null != jsonResponse) {
            this.refundTransactionId = jsonResponse.optString("REFUNDTRANSACTIONID");
            correlationId = jsonResponse.optString("CORRELATIONID");

            // decode the URL-encoded amounts and use them as number values
            String totalRefundedAmount;
            String feeRefundAmt;
            String netRefundAmt;
            try {
                // Decoding turns e.g. "9%2E50" into "9.50" for BigDecimal. A missing or empty amount
                // gives "" and leaves its field null.
                totalRefundedAmount= URLDecoder.decode(jsonResponse.optString("TOTALREFUNDEDAMOUNT"), ENCODING);
                // A non-numeric amount throws NumberFormatException out of this method before
                // success is set.
                this.totalRefunded = totalRefundedAmount.isEmpty() ? null : new BigDecimal(totalRefundedAmount);
                feeRefundAmt = URLDecoder.decode(jsonResponse.optString("FEEREFUNDAMT"), ENCODING);
                this.feeRefund = feeRefundAmt.isEmpty() ? null : new BigDecimal(feeRefundAmt);
                netRefundAmt = URLDecoder.decode(jsonResponse.optString("NETREFUNDAMT"), ENCODING);
                this.netRefund = netRefundAmt.isEmpty() ? null : new BigDecimal(netRefundAmt);
            } catch (UnsupportedEncodingException e) {
                SdkLogger.logErrorWithCause(LOG_TAG, "UnsupportedEncodingException while decoding value: ", e);
            }
        }

        // success is set true even when decoding failed and some amounts stayed null.
        this.success = true;

    }

    @Override
    public void setFailure(HttpResponseData httpResponse) {
        this.success = false;
    }

    public String getTxnNum() {
        return refundTransactionId;
    }
}
