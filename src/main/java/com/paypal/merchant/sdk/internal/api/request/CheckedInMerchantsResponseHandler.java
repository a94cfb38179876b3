/*
 * Turns a JSON response listing checked-in merchant locations into location objects. The
 * constructor creates the list once, and parseResponse appends one location for each element of
 * the "locations" array. getLocations then returns that list. A missing required field throws
 * JSONException, which sets success to false, logs the exception and records an error with code
 * "01020". Locations added before the failing element stay in the list.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.internal.MerchantLocationImpl;
import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckedInMerchantsResponseHandler extends AbstractHereResponse {

    /**
     * Created once in the constructor and never cleared, so calling parseResponse twice appends
     * the second batch after the first.
     */
    private List<CheckedInMerchantLocation> locations;

    public CheckedInMerchantsResponseHandler() {
        locations = new ArrayList<CheckedInMerchantLocation>();
    }

    @Override
    public void parseResponse(JSONObject jsonObject) {

        try {
            JSONArray locationsJson = jsonObject.getJSONArray("locations");

            for (int counter = 0; counter < locationsJson.length(); counter++) {

                // parse the Json location object
                JSONObject locationJson = locationsJson.getJSONObject(counter);
                MerchantLocationImpl locationImpl = new MerchantLocationImpl();
                // Every field read with getString is required, and an absent one aborts the whole
                // parse. Latitude and longitude are read as strings and then converted to doubles.
                locationImpl.setStatus(locationJson.getString("status"));
                locationImpl.setName(locationJson.getString("name"));
                locationImpl.setLocationId(locationJson.getString("id"));
                locationImpl.setLatitude(Double.valueOf(locationJson.getString("latitude")));
                locationImpl.setLongitude(Double.valueOf(locationJson.getString("longitude")));
                locationImpl.setCreateDate(locationJson.getString("createDate"));
                locationImpl.setUpdateDate(locationJson.getString("updateDate"));
                locationImpl.setInternalName(locationJson.getString("internalName"));
                locationImpl.setMobility(locationJson.getString("mobility"));
                // phoneNumber and tabExpirationDate use optString, so a location without them is
                // still accepted.
                locationImpl.setPhoneNumber(locationJson.optString("phoneNumber"));
                locationImpl.setGratuityType(locationJson.getString("gratuityType"));
                locationImpl.setTabType(locationJson.getString("tabType"));
                locationImpl.setTabExpirationDate(locationJson.optString("tabExpirationDate"));
                locationImpl.setAvailabilityType(Merchant.AvailabilityTypeEnum.getEnum(locationJson.getString("availability")));

                locations.add(locationImpl);
            }
            // Set only after every element has been parsed and added.
            success = true;
        } catch (JSONException ex) {
            success = false;
            SdkLogger.logErrorWithCause("PPHSDK", "Encountered exception while parsing checked in merchants JSON response.", ex);
            addError(new ErrorResponseException("01020",
                    "Error while processing JSON response.", ""));
        }
    }

    @Override
    public void setFailure(HttpResponseData errorResponseData) {
        success = false;
    }

    public List<CheckedInMerchantLocation> getLocations() {
        return locations;
    }
}
