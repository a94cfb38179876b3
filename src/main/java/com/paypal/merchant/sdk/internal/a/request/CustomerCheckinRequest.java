/*
 * Builds the JSON body for a customer check-in at a merchant. The constructor's coordinates go
 * into a location object as strings, next to merchantId, an en_US error-language request envelope
 * and an empty parameters object; getPath names the CustomerCheckin endpoint.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an checkin request for merchant.
 * 
 */
public class CustomerCheckinRequest extends BaseRequest {
	private double longitude;
	private double latitude;
	private String merchantId;

	/**
	 * Latitude comes before longitude here; passing them in the other order sends each value under
	 * the other key.
	 */
	public CustomerCheckinRequest(double latitude, double longitude, String merchantId) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.merchantId = merchantId;
	}

	@Override
	public String getPath() {
		return ServerConfig.buildEndpointUrl("CustomerCheckin");
	}
	
	@Override
	public String getBody() {
		JSONObject obj = new JSONObject();
		try {
			JSONObject parameters = new JSONObject();
			JSONObject location = new JSONObject();
			
			location.put("latitude", String.valueOf(this.latitude));
			location.put("longitude", String.valueOf(this.longitude));
			obj.put("location", location);
			obj.put("merchantId", merchantId);
			obj.put("requestEnvelope", new JSONObject().put("errorLanguage", "en_US"));
			obj.put("parameters", parameters);
		} catch (JSONException ex) {
			SdkLogger.logErrorWithCause("PPHSDK", "JSONException in getPayloadAsString: ", ex);
			ex.printStackTrace();
		}

		return obj.toString();
	}
}
