/*
 * Builds a POST that refunds a sale. The sale id goes in the path, and the body carries the amount
 * with the currency from SdkCore. If a JSONException occurs, it is logged and the body is null.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.network.ServiceRequest;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class RefundRequest extends AbstractHereRequest {
    private BigDecimal amount;
    private String saleId;

    public RefundRequest(String saleId, BigDecimal amount) {
        this.amount = amount;
        this.saleId = saleId;
    }

    @Override
    public String getPath() {
        // The path has no hereapi prefix, unlike the other requests. It is the server URL, then
        // /v1/payments/sale/{saleId}/refund.
        return String.format("%s/v1/payments/sale/%s/refund", ServerConfig.getSelectedServerUrl(), this.saleId);
    }

    @Override
    public ServiceRequest.HttpMethod getMethod() {
        return ServiceRequest.HttpMethod.POST;
    }

    @Override
    public String getBody() {
        JSONObject body = new JSONObject();
        try {

            JSONObject amountObj = new JSONObject();
            // BigDecimal.toString keeps the scale, so an amount of 10.50 is sent as the string
            // "10.50", not as a JSON number.
            amountObj.put("total", this.amount.toString());
            amountObj.put("currency", SdkCore.getCurrency());

            body.put("amount", amountObj);
            body.put("is_non_platform_transaction", "yes");
        } catch (JSONException e) {
            SdkLogger.logErrorWithCause("PPHSDKS", "JSONException while creating payload for refund request", e);
            return null;
        }
        return body.toString();
    }
}
