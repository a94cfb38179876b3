/*
 * Envelope response for a device-update-info call. On success it reads deviceUpdateInfoURL from
 * the JSON reply into deviceUpdateUrl and sets success, while a reply without that key clears
 * success. On failure it records an error with code -1 whose text is the raw body. Getters expose
 * the URL and two further fields.
 */
package com.paypal.merchant.sdk.internal.a.request;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUpdateInfoResponse extends BaseEnvelopeResponse {

    private String deviceUpdateInfo;
    private boolean updateAvailable;
    private String deviceUpdateUrl;

    @Override
    public void onSuccess(JSONObject jsonResponse) {
        try {
            // getString throws JSONException when the key is absent, so success is true only after
            // a URL has been read.
            deviceUpdateUrl = jsonResponse.getString("deviceUpdateInfoURL");
            SdkLogger.logError("EMV Test", "deviceUpdateurl = " + deviceUpdateUrl);
            this.success = true;
        } catch (JSONException ex) {
            this.success = false;
            SdkLogger.logErrorWithCause("PPHSDK", "Error while processing invoice JSON response.", ex);
        }
    }

    @Override
    public void setFailure(HttpResponseData httpResponse) {
        this.success = false;
        // The body is turned into text with the platform default charset.
        this.addError(new ErrorResponseException("-1", "Error creating invoice.", new String(httpResponse.body)));
    }

    /**
     * Reads the stream line by line, adding a newline after each line, and closes the stream in
     * every case. An IOException is logged and the text read so far is returned.
     */
    private static String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException ie) {
            SdkLogger.logErrorWithCause("PPHSDK", "IOException in convertStreamToString in GetDeviceUpdateInfoResponse.", ie);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                SdkLogger.logErrorWithCause("PPHSDK", "IOException in convertStreamToString in GetDeviceUpdateInfoResponse.", e);
            }
        }
        return sb.toString();
    }

    public String getDeviceUpdateInfo() {
        return deviceUpdateInfo;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public String getDeviceUpdateUrl() {
        return deviceUpdateUrl;
    }
}
