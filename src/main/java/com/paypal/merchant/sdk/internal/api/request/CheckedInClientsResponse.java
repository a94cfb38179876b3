/*
 * Turns a checked-in-clients JSON reply into a list of CheckedInClient objects, one per element of
 * the "tabs" array. parseJson fills the list and sets the inherited success flag, setFailure only
 * clears that flag, and getClients hands back the list. Because the list is created in the
 * constructor, getClients never returns null, even when parsing failed or never ran.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.internal.CheckedInClientData;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;
import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckedInClientsResponse extends AbstractHereResponse {
	
	private List<CheckedInClient> clients;
	
	public CheckedInClientsResponse() {
		clients = new ArrayList<CheckedInClient>();
	}
	
	@Override
	public void parseJson(JSONObject json) {
		CheckedInClientData client;
		JSONObject clientObj;
		try {
			// A missing required key, either here or inside any tab, ends the whole parse; clients
			// added from earlier tabs stay in the list while success becomes false and error 01020
			// is recorded.
			JSONArray tabsArray = json.getJSONArray("tabs");
			for (int i=0; i<tabsArray.length(); i++) {
				clientObj = tabsArray.getJSONObject(i);
				client = CheckedInClientData.create(
						clientObj.getString("status"),
						clientObj.getString("id"),
						clientObj.getString("createDate")
						);
				client.setCustomerId(clientObj.getString("customerId"));
				client.setClientsName(clientObj.getString("customerName"));
				client.setExpiryDate(clientObj.getString("expirationDate"));
				client.setLastSeenDate(clientObj.getString("updateDate"));
				// A missing photoUrl only logs; the client is still added without it.
				try {
					client.setPhotoUrl(clientObj.getString("photoUrl"));
				} catch (JSONException jex) {
					SdkLogger.logErrorWithCause("PPHSDK", "No photo url found in the JSON response.", jex);
				}
				this.clients.add(client);
			}
			this.success = true;
		} catch (JSONException jex) {
			this.success = false;
			this.addError(new ErrorResponseException("01020", "Error while processing JSON response.", ""));
			SdkLogger.logErrorWithCause("PPHSDK", "Error while processing checked in clients JSON response." , jex);
		}
	}

	@Override
	public void setFailure(HttpResponseData response) {
		this.success = false;
	}

	/**
	 * @return the clients
	 */
	public List<CheckedInClient> getClients() {
		return clients;
	}
}
