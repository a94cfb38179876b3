/*
 * Turns a successful merchant-search reply into Merchant objects. Each entry of the checkins array
 * gives a merchant name and an address, and the walk stops at the first entry whose distance
 * exceeds 20. The merchants list is replaced on each onSuccess call and wrapped into the search
 * result once the walk ends. The per-entry string fields hold only the last entry read.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.internal.model.AddressImpl;
import com.paypal.merchant.sdk.internal.model.MerchantImpl;
import com.paypal.merchant.sdk.internal.model.MerchantSearchResult;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response to a merchant search. Collects the merchants found in the "checkins" list,
 * stopping at the first one farther away than 20.
 */
public class SearchMerchantsResponse extends BaseEnvelopeResponse {
	private ArrayList<Merchant> merchants;
	MerchantSearchResult searchResult;
	
	private String line1;
	private String city;
	private String state;
	private String postalCode;
	private String country;
	private String locationId;
	private String merchantId;
	private String merchantName;
	private String distance;
	private Address address;

	@Override
	public void onSuccess(JSONObject responseJSON) {
		int i=0;
		merchants = new ArrayList<Merchant>();
			try {
				JSONArray checkins = responseJSON.getJSONArray("checkins");
				for(i=0; i<checkins.length(); i++)
				{
					JSONObject merchant = checkins.getJSONObject(i);
					locationId = merchant.getString("locationId");
					merchantId = merchant.getString("merchantId");
					merchantName = merchant.getString("merchantName");
					distance = merchant.getString("distance");
					// The address object is required even on the entry that ends the walk, because
					// it is read before the distance test; a missing one aborts parsing through
					// the JSONException catch.
					JSONObject addressobj = merchant.getJSONObject("address");
					// Example: distances "3.5", "12", "25" and "4" keep the first two merchants,
					// and the fourth is never reached.
					if((Double.valueOf(distance).doubleValue())>20)
						break;
					line1 = addressobj.getString("line1");
					state = addressobj.getString("state");
					postalCode = addressobj.getString("postalCode");
					country = addressobj.getString("country");
					city = addressobj.getString("city");
					Address.Builder addressBuilder = new AddressImpl.AddressBuilder();
					addressBuilder.setCity(city).setCountryCode(country).setPostalCode(postalCode).setLine1(line1).setState(state);
					address = addressBuilder.build();
					// Only the name and address reach the new MerchantImpl, and the name is also
					// set as the business name of the merchant just added.
					Merchant me = new MerchantImpl(merchantName,null,address,null,null,null);
					merchants.add(me);
					merchants.get(merchants.size() -1).setBusinessName(merchantName);
				}
				searchResult = new MerchantSearchResult(merchants);
			} catch (JSONException e) {
				// On a parse failure the merchants added so far stay in the list, but searchResult
				// is not replaced.
				SdkLogger.logErrorWithCause("PPHSDK","JSONException in onSuccess of SearchMerchantsResponse.",e);
			}
		success=true;
		SdkLogger.logError("PayPalHereSDK SearchMerchantsResponse", "success received for search merchants" + responseJSON);
	}

	@Override
	public void setFailure(HttpResponseData errorResponse) {
		success = false;
	}

	/**
	 * Returns the search result, which is null until "checkins" has been read up to its end or its
	 * first entry farther than 20.
	 */
	public MerchantSearchResult getSearchResult() {
		return searchResult;
	}
	
	public ArrayList<Merchant> getMerchants()
	{
		return merchants;
	}
}
