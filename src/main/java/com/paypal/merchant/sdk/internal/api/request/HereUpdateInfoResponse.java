/*
 * Reads the device update info URL out of a JSON reply, for later use through
 * getDeviceUpdateInfoUrl. parseJson sets the inherited success flag from whether the key was
 * found, and setFailure clears it while recording an error.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.network.HttpResponseData;
import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response object for update information from the TakePayment API.
 * 
 */
public class HereUpdateInfoResponse extends AbstractHereResponse {

	private String deviceUpdateInfoUrl;
	private boolean updateRequired;
	private String updateInfo;

	/**
	 * Returns the device update info URL from the response.
	 */
	public String getDeviceUpdateInfoUrl() {
		return this.deviceUpdateInfoUrl;
	}

	public boolean isUpdateRequired() {
		return this.updateRequired;
	}

	public String getUpdateInfo() {
		return this.updateInfo;
	}

	@Override
	public void parseJson(JSONObject json) {

		try {

			// A missing key leaves deviceUpdateInfoUrl unchanged, null on first use, and sets
			// success to false without adding an error, unlike setFailure.
			this.deviceUpdateInfoUrl = json
					.getString("deviceUpdateInfoURL");
			SdkLogger.logError("EMV Test", "deviceUpdateurl = " + this.deviceUpdateInfoUrl);
			this.success = true;
		} catch (JSONException e) {
			this.success = false;
			SdkLogger.logErrorWithCause("PPHSDK", "Error while processing invoice JSON response.", e);
		}
	}

	@Override
	public void setFailure(final HttpResponseData response) {
		this.success = false;
		// The raw HTTP body is turned into a String and stored as the error's third argument,
		// under code -1.
		this.addError(new ErrorResponseException("-1", "Error calling take payment.", new String(response.body)));
	}

	private static String readStream(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			SdkLogger.logErrorWithCause("PPHSDK",
					"IOException in convertStreamToString of HereUpdateInfoResponse.", e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				SdkLogger.logErrorWithCause("PPHSDK",
						"IOException in convertStreamToString of HereUpdateInfoResponse.", e);
			}
		}
		return sb.toString();
	}
}
