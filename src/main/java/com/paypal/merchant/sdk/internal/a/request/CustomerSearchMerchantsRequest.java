/*
 * Builds the JSON body for a merchant search around a point. Latitude and longitude go into a
 * location object as strings, with an en_US request envelope and an empty parameters object;
 * getPath names the CustomerSearchMerchants endpoint.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an request for merchant search at certain location.
 * 
 */

public class CustomerSearchMerchantsRequest extends BaseRequest {
	private double longitude;
	private double latitude;

	public CustomerSearchMerchantsRequest(double latitude, double longitude) {
		
		this.longitude = longitude;
		this.latitude = latitude;
	}
	
	@Override
	public String getPath() {
		return ServerConfig.buildEndpointUrl("CustomerSearchMerchants");
	}
	
	@Override
	public String getBody() {
		JSONObject obj = new JSONObject();
		try {
			JSONObject parameters = new JSONObject();
			JSONObject location = new JSONObject();
			// Paging is fixed in the body, page "1" with pageSize "1", so a single entry on the
			// first page is asked for whatever the coordinates.
			obj.put("page", "1");
			obj.put("pageSize", "1");
	
			location.put("latitude", String.valueOf(this.latitude));
			location.put("longitude", String.valueOf(this.longitude));
			obj.put("location", location);
			obj.put("requestEnvelope", new JSONObject().put("errorLanguage", "en_US"));
			obj.put("parameters", parameters);
		} catch (JSONException ex) {
			SdkLogger.logErrorWithCause("PPHSDK", "JSONException in getPayloadAsString of SearchMerchantsRequest.", ex);
		}

		return obj.toString();
	}



}
