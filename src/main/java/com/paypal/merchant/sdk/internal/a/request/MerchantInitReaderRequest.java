/*
 * Builds the JSON body for the MerchantInitReader endpoint from key values held by an
 * EmvKeyTransport. The dukptChannel, init_KSN and three signed certificate values are copied under
 * the same keys they are looked up by, and no request envelope is added.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.model.EmvKeyTransport;
import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseRequest for the reader initialization request.
 */
public class MerchantInitReaderRequest extends BaseRequest {

    private final static String requestName = "MerchantInitReaderRequest";

    private EmvKeyTransport readerInfo;

    public MerchantInitReaderRequest(EmvKeyTransport readerInfo) {
        this.readerInfo = readerInfo;
    }

    @Override
    public String getPath() {
        return ServerConfig.buildEndpointUrl("MerchantInitReader");
    }

    @Override
    public String getBody() {
        JSONObject obj = new JSONObject();
        try {
            // If getKeyValue returns null for a key, org.json's put removes that key, so it is
            // left out of the body rather than sent as null.
            obj.put("dukptChannel", readerInfo.getKeyValue("dukptChannel"));
            obj.put("init_KSN", readerInfo.getKeyValue("init_KSN"));
            obj.put("signedKeyLoadingCert", readerInfo.getKeyValue("signedKeyLoadingCert"));
            obj.put("signedTerminalCert", readerInfo.getKeyValue("signedTerminalCert"));
            obj.put("signedProductSigningCert", readerInfo.getKeyValue("signedProductSigningCert"));
            
        } catch (JSONException ex) {
            SdkLogger.logErrorWithCause("PPHSDK", "JSONException in getPayloadAsString of MerchantInitReaderRequest.", ex);
        }

        return obj.toString();
    }
}
