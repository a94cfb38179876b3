/*
 * Builds the JSON body that asks for update information for a card reader. It sends a fixed vendor
 * and model, the OS and MPI versions from the supplied device data, the active merchant's country,
 * compatibility version 1, and the SDK environment as stageSelection.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.readers.device.EmvDeviceDataImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDeviceUpdateInfoRequest extends BaseRequest {

	private EmvDeviceDataImpl emvDeviceData;
	/**
	 * Read from SdkCore once, when the request is constructed, not when the body is built.
	 */
	private final String stageSelection = SdkCore.getEnvironment();

	public GetDeviceUpdateInfoRequest(EmvDeviceDataImpl emvDeviceData) {
		this.emvDeviceData = emvDeviceData;
	}

	@Override
	public String getPath() {
		return ServerConfig.buildEndpointUrl("GetDeviceUpdateInfo");
	}

	@Override
	public String getBody() {
		JSONObject deviceUpdateInfoRequest = new JSONObject();
		try {
			// Create a Device Spec Info object
			JSONObject deviceSpecInfo = new JSONObject();
			deviceSpecInfo.put("vendor", "miura");
			deviceSpecInfo.put("model", "M000");

			// Create a Device Software info Object and add it to the JSON Object
			JSONObject deviceSoftwareInfo = new JSONObject();

			// Components are sent in a fixed order: OS first, then MPI.
			JSONArray components = new JSONArray();
			JSONObject osComponent = new JSONObject();
			osComponent.put("type", "Miura_OS");
			osComponent.put("version", emvDeviceData.getOSVersion());
			osComponent.put("name", "Miura_OS");

			JSONObject mpiComponent = new JSONObject();
			mpiComponent.put("type", "Miura_MPI");
			mpiComponent.put("version", emvDeviceData.getMpiVersion());
			mpiComponent.put("name", "Miura_MPI");

			components.put(osComponent);
			components.put(mpiComponent);
			deviceSoftwareInfo.put("components", components);

			// Add the merchant Country to the Device Spec object
			SdkCore.getCurrentConfig().refresh();
			deviceSpecInfo.put("merchant_country", SdkCore.getActiveMerchant().getUserCountry().getCode());
			deviceUpdateInfoRequest.put("deviceSpecInfo", deviceSpecInfo);
			deviceUpdateInfoRequest.put("deviceSoftwareInfo", deviceSoftwareInfo);
			// updateCompatibilityVersion is a fixed 1 here and does not share the static field of
			// the instruction request.
			deviceUpdateInfoRequest.put("updateCompatibilityVersion", 1);

			JSONObject controlParameters = new JSONObject();
			controlParameters.put("stageSelection", this.stageSelection);
			deviceUpdateInfoRequest.put("controlParameters", controlParameters);

		} catch (JSONException e) {
			// On JSONException the partly built object is returned; for example, a failure while
			// adding the country leaves out both deviceSpecInfo and everything after it.
			SdkLogger.logErrorWithCause("PPHSDK", "JSONException in getPayloadAsString in GetDeviceUpdateInfoRequest", e);
		}
		return deviceUpdateInfoRequest.toString();
	}

}
