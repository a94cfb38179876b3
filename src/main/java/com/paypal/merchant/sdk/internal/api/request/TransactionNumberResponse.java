package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import org.json.JSONObject;

/**
 * This class handles the response for requesting a new transaction number.
 */
public class TransactionNumberResponse extends AbstractHereResponse {

    private String txnNumber = "";

    public TransactionNumberResponse() {
    }

    @Override
    public void parseJson(JSONObject json) {
        // optString yields "" when txn_num is missing. A response without it still counts as
        // success, with an empty number.
        txnNumber = json.optString("txn_num");
        success = true;
    }

    @Override
    public void setFailure(HttpResponseData data) {
        success = false;
    }

    /**
     * Gets the transaction number.
     *
     * @return the transaction number if the request succeed and empty string other wise.
     */
    public String getTxnNumber() {
        return txnNumber;
    }
}
