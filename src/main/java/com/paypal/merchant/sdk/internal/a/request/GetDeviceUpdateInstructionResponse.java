/*
 * Parses the reply to a device-update instruction request. On success it rebuilds the component
 * list from the modules array. On failure it clears the flag and records an error carrying the raw
 * response body.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.readers.device.ComponentInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the "modules" array into ComponentInfo entries, which getComponents returns.
 */
public class GetDeviceUpdateInstructionResponse extends BaseEnvelopeResponse {

	private ArrayList<ComponentInfo> components;
	private final String modulesKey = "modules";
	private final String subcomponentsKey = "subcomponents";
	private final String urlsKey = "urls";
	private final String nameKey = "name";
	private final String versionKey = "version";

	public GetDeviceUpdateInstructionResponse() {
	}

	@Override
	public void onSuccess(JSONObject jsonResponse) {
		success = true;
		// A fresh list is made on every onSuccess, so earlier results are dropped. Before
		// onSuccess runs, getComponents returns null.
		components = new ArrayList<ComponentInfo>();

		try {
			// optJSONArray returns null when modules is missing or not an array, which leaves the
			// list empty but success still true.
			JSONArray modules = jsonResponse.optJSONArray(modulesKey);

			if (null != modules) {
				for (int i = 0; i < modules.length(); i++) {
					JSONObject module = (JSONObject) modules.get(i);
					components.add(new ComponentInfo(module));

				}
			}
		} catch (JSONException jse) {
			// success was already set true, so a JSONException here keeps success true and keeps
			// the entries added before the exception.
			SdkLogger.logErrorWithCause("EMV Test", " JSONException in onSuccess of GetDeviceUpdateInstructionResponse", jse);

		}
	}

	@Override
	public void setFailure(HttpResponseData responseData) {
		success = false;
		// The body bytes are decoded with the platform default charset; the error code is always
		// "-1".
		addError(new ErrorResponseException("-1", "DeviceUpdateInstruction failed!", new String(responseData.body)));
	}

	public ArrayList<ComponentInfo> getComponents() {
		return components;
	}
}
