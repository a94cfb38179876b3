/*
 * Builds one MerchantLocationImpl from a location JSON reply and exposes it as a
 * CheckedInMerchantLocation. parseJson sets the inherited success flag and records error 01020
 * when a required key is missing, while setFailure only clears the flag. getLocation returns null
 * until parseJson has run.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.internal.MerchantLocationImpl;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;
import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckedInMerchantLocationResponse extends AbstractHereResponse {
	
	private MerchantLocationImpl location;
	
	public CheckedInMerchantLocationResponse() {}
	
	@Override
	public void parseJson(JSONObject json) {
		try {		
			// The object is created before any field is read, so after a failed parse getLocation
			// returns a partly filled location rather than null.
			location = new MerchantLocationImpl();
			location.setStatus(json.getString("status"));
			location.setLocationId(json.getString("id"));
			location.setCreateDate(json.getString("createDate"));
			location.setUpdateDate(json.getString("updateDate"));
			// Coordinates arrive as strings; a value Double.valueOf cannot read throws
			// NumberFormatException, which the JSONException catch does not handle.
			location.setLatitude(Double.valueOf(
					json.getString("latitude")).doubleValue()
					);
			location.setLongitude(Double.valueOf(
					json.getString("longitude")).doubleValue()
					);
			location.setInternalName(json.getString("internalName"));
			location.setMobility(json.getString("mobility"));
			// optString gives an empty string when the key is absent, so phone number and tab
			// expiry are optional while every other key read here is required.
			location.setPhoneNumber(json.optString("phoneNumber"));
			location.setGratuityType(json.getString("gratuityType"));
			location.setTabType(json.getString("tabType"));
			location.setTabExpirationDate(json.optString("tabExpirationDate"));
			location.setAvailabilityType(Merchant.AvailabilityTypeEnum.getEnum(json.getString("availability")));
			this.success = true;
		} catch (JSONException jex) {
			this.success = false;
			SdkLogger.logErrorWithCause("PPHSDK", "Encountered exception while parsing checked in merchants JSON response." , jex);
			this.addError(new ErrorResponseException("01020", "Error while processing JSON response.", ""));
		}
	}

	@Override
	public void setFailure(HttpResponseData response) {
		this.success = false;
	}

	/**
	 * @return the location
	 */
	public CheckedInMerchantLocation getLocation() {
		return location;
	}
}
