/*
 * Builds the JSON body that finalizes a payment: the invoice id, the transaction handle and an
 * action, plus an optional response code, EMV data and signature. It is sent to the
 * MerchantFinalizeTransaction endpoint, and operationName serves only as the log tag.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.logging.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FinalizePaymentRequest extends BaseRequest {

    private final static String operationName = "MerchantFinalizePayment";
    private String invoiceId;
    private String txnHandle;
    private String action;
    private String responseCode;
    private
    String emv;
    private String signature;

    /**
     * This constructor leaves emv null, so getBody omits the emv key.
     */
    public FinalizePaymentRequest(String invoiceId, String txnHandle,
            String action, String responseCode, String signature) {

        this.invoiceId = invoiceId;
        this.txnHandle = txnHandle;
        this.action = action;
        this.responseCode = responseCode;
        this.signature = signature;
    }

    public FinalizePaymentRequest(String invoiceId, String txnHandle,
            String action, String responseCode, String signature, String emv) {

        this.invoiceId = invoiceId;
        this.txnHandle = txnHandle;
        this.action = action;
        this.responseCode = responseCode;
        this.signature = signature;
        this.emv = emv;
    }
        
    @Override
    public String getPath() {
		return ServerConfig.buildEndpointUrl("MerchantFinalizeTransaction");
    }

    @Override
    public String getBody() {
        JSONObject finalizePaymentRequestJSON = new JSONObject();

        try {
            // These three are put unconditionally, but org.json put removes a key whose value is
            // null, so a null argument leaves its key out.
            finalizePaymentRequestJSON.put("invoiceId", invoiceId);
            finalizePaymentRequestJSON.put("txnHandle", txnHandle);
            finalizePaymentRequestJSON.put("action", action);
            // responseCode, emv and signature are added only when StringUtils.isNotEmpty accepts
            // them; otherwise the key is absent.
            if (StringUtils.isNotEmpty(this.responseCode)) {
                finalizePaymentRequestJSON.put("responseCode",
                        this.responseCode);
            }
            if (StringUtils.isNotEmpty(this.emv)) {
                finalizePaymentRequestJSON.put("emv", this.emv);
            }
            if (StringUtils.isNotEmpty(signature)) {
                finalizePaymentRequestJSON.put("signature", signature);
            }

        } catch (JSONException e) {
            // On JSONException the object built so far is still returned, so later fields may be
            // missing.
            SdkLogger
                    .logErrorWithCause(operationName,
                            "JSONException in getPayloadAsString of MerchantFinalizePaymentRequest."
                            , e);
        }
        return finalizePaymentRequestJSON.toString();

    }
}
