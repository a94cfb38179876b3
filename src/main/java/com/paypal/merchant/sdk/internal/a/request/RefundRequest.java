package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.network.ServiceRequest;
import com.paypal.merchant.sdk.internal.api.request.AbstractHereRequest;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Request for making a refund
 * 
 */
public class RefundRequest extends AbstractHereRequest {

    private final static String TAG = "NVPRefundRequest";

    // The original PayPal transaction ID.
    private String transactionId = null;

    // the amount to be refunded. Use null for a full refund.
    // Not required for full refunds.
    private BigDecimal amount = null;

    // Indicates whether this is a full refund
    private boolean fullRefund = false;

    /**
     * A null amount marks a full refund; any non-null amount, zero included, is sent as
     * REFUNDTYPE=Partial.
     */
    public RefundRequest(String transactionId, BigDecimal amount) {
        this.fullRefund = (amount == null);
        this.amount = amount;
        this.transactionId = transactionId;

    }

    @Override
    public Map<String, String> getHeaders() {
        return new HashMap<String, String>();

    }

    @Override
    public String getPath() {
        
        String url = ServerConfig.buildEndpointUrl("NVPRefund");
        if (!ServerConfig.isLive()) {
            url = url.replace("https://www.", "https://api.");
            url = url.replace(".com:10905", ".com");
        }

        
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        sb.append("?");
        sb.append("METHOD=");
        sb.append("RefundTransaction");
        sb.append("&VERSION=");
        sb.append("82.0");

        Credentials credentials = SdkCore.getCredentials();

        sb.append("&AUTHTOKEN=");
        sb.append(credentials.getToken());

        sb.append("&REFUNDTYPE=");
        sb.append(fullRefund ? "Full" : "Partial");

        sb.append("&TRANSACTIONID=");
        sb.append(transactionId);

        // The AMT and CURRENCYCODE parameters are omitted when the amount is zero.
        if ((amount != null) && !amount.equals(BigDecimal.ZERO)) {
            // BigDecimal.equals also compares scale, so new BigDecimal("0.00") is not equal to
            // ZERO and is still sent as AMT=0.00.
            sb.append("&AMT=");
            sb.append(amount.toString());

            sb.append("&CURRENCYCODE=");
            // The currency is the SDK's current currency, not one stored with the refund.
            sb.append(SdkCore.getCurrency().getCurrencyCode());
        }

        String refundURL = sb.toString();
        // Only the endpoint is logged, the query carries the auth token.
        SdkLogger.logDebug(TAG, "refund URL: " + url);

        return refundURL;
    }

    /**
     * GET with no body: every parameter travels in the query string built by getPath.
     */
    @Override
    public ServiceRequest.HttpMethod getRequestMethod() {
        return ServiceRequest.HttpMethod.GET;
    }

    @Override
    public String getBody() {
        return null;
    }

}
