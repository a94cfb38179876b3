/*
 * Describes a POST to the merchant locations endpoint, with a JSON body built from the Merchant,
 * the given coordinates and an optional display message. Only the merchant reference is stored, so
 * getBody reads its getters each time it is called and reflects changes made after construction.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.internal.network.ServiceRequest.HttpMethod;
import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP Request to create a merchant location given a latitude & longitude 
 * coordinates.
 * 
 */
public class CreateLocationRequest extends AbstractHereRequest {
	private Merchant merchant;
    private double latitude;
    private double longitude;
    private String displayMessage;
    
    public CreateLocationRequest(Merchant merchant, double latitude, double longitude, String displayMessage) {
		this.merchant = merchant;
		this.latitude = latitude;
		this.longitude = longitude;
		this.displayMessage = displayMessage;
	}
	
	@Override
	public String getPath() {
		return ServerConfig.getSelectedServerUrl() + "/webapps/hereapi/merchant/v1/locations";
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	/** 
	 * The request body in JSON.
	 */
	@Override
	public String getBody() {
		// On a JSONException the error is logged and the keys added before it are still returned;
		// a NaN latitude, which org.json rejects, leaves a body holding only the name.
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("name", merchant.getBusinessName());
			requestObj.put("latitude", latitude);
			requestObj.put("longitude", longitude);
			if (null != merchant.getMobilityType()) {
				requestObj.put("mobility", merchant.getMobilityType().getName());
			}
			requestObj.put("internalName", merchant.getInternalName());
			
			if (null != merchant.getPhoneNumber()) {
				requestObj.put("phoneNumber", merchant.getPhoneNumber());
			}
			//By Default Standard Account
			requestObj.put("tabType", "standard");
			
			if (null != merchant.getAvailabilityType()) {
				requestObj.put("availability", merchant.getAvailabilityType().getName());
			}
			if (null != displayMessage) {
				requestObj.put("displayMessage", displayMessage);
			}
			//Add Address
			JSONObject json = new JSONObject();
			// getCurrentAddress must not return null, since its getters are called without a
			// check.
			Address addr = merchant.getCurrentAddress();
			json.put("line1", addr.getLine1());
			String address2 = addr.getLine2();
			// A second address line that is null, empty or only whitespace is omitted, so "  "
			// sends no line2 key.
			if (address2 != null && !address2.trim().equalsIgnoreCase("")) {
				json.put("line2", address2);
			}
			json.put("city", addr.getCity());
			json.put("state", addr.getState());
			json.put("postalCode", addr.getPostalCode());
			json.put("country", addr.getCountryCode());
			requestObj.put("address", json);
		} catch (JSONException ex) {
			SdkLogger.logErrorWithCause("PPHSDK", "Encountered exception while setting the JSON request." , ex);
		}
		
		// The full body, including phone number and address, goes to the debug log.
		SdkLogger.logDebug("PPHSDK", requestObj.toString());
		
		return requestObj.toString();
	}
}
