/*
 * Builds a POST that uploads a card reader's key certificates for the fixed MIURA/M000 device.
 * getBody reads four named values from the EmvKeyTransport passed to the constructor and copies
 * them into a JSON object under the field names the server expects. The URL comes from the
 * selected server base plus a fixed path.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.model.EmvKeyTransport;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs the reader's key material for the fixed manufacturer and model. Unlike
 * CardReaderDeviceRequest, no country or environment goes into the URL.
 */
public class DeviceKeysRequest extends AbstractHereRequest {
    /**
     * Device Model.
     */
    private static final String deviceModel = "M000";
    /**
     * Device Manufacturer.
     */
    private static final String manufacturer = "MIURA";

    private final String environment = SdkCore.getEnvironment();
    private EmvKeyTransport keyTransport;

    /**
     * POST request that sends the keys held by the given {@link EmvKeyTransport}.
     */
    public DeviceKeysRequest(EmvKeyTransport emvKeyTransport) {
        // The transport is only read when getBody runs, so changes made to it after construction
        // still reach the request body.
        this.keyTransport = emvKeyTransport;
    }

    @Override
    public String getPath() {
        // With the constants filled in, the path ends in "/cardReaderDevice/MIURA/M000/keys", with
        // the manufacturer in upper case.
        String apiUrl = String.format(
            "/webapps/hereapi/merchant/v1/cardReaderDevice/%s/%s/keys",
            manufacturer, deviceModel);
        return ServerConfig.getSelectedServerUrl() + apiUrl;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getBody() {
        JSONObject body = new JSONObject();
        try {
            // The transport key init_KSN is renamed to initialKSN. The three certificate values
            // keep their names.
            body.put("initialKSN", keyTransport.getKeyValue("init_KSN"));
            body.put("signedKeyLoadingCert", keyTransport.getKeyValue("signedKeyLoadingCert"));
            body.put("signedTerminalCert", keyTransport.getKeyValue("signedTerminalCert"));
            body.put("signedProductSigningCert",
                keyTransport.getKeyValue("signedProductSigningCert"));
        } catch (JSONException je) {
            // On a JSONException the fields already put stay in the body, and the partial object
            // is still returned below.
            SdkLogger.logErrorWithCause(
                "PPHSDK",
                "JSONException in getPayloadAsString of HereDeviceKeysRequest",
                je
            );
        }
        return body.toString();
    }
}
