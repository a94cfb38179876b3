/*
 * Reads the device update instructions from a successful reply into a list of ComponentInfo, one
 * for each entry of the "modules" array. A failed reply clears success and records an error that
 * carries the body text.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.network.HttpResponseData;
import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.readers.device.ComponentInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInstructionsResponse extends AbstractHereResponse {

    private final String keyModules = "modules";
    private final String keySubcomponents = "subcomponents";
    private final String keyUrls = "urls";
    private final String keyName = "name";
    private final String keyVersion = "version";

    private ArrayList<ComponentInfo> modules;

    public UpdateInstructionsResponse() {
    }

    @Override
    public void parseJson(JSONObject json) {

        // Success is set and the list reset before parsing. A missing modules array therefore
        // gives an empty list with success true.
        success = true;
        modules = new ArrayList<ComponentInfo>();
        try {

            JSONArray jsonModules = json.optJSONArray(keyModules);
            JSONObject module = null;

            if (null != jsonModules) {
                for (int i = 0; i < jsonModules.length(); i++) {
                    // If get throws part way through, the catch below keeps the modules added so
                    // far, and success stays true.
                    module = (JSONObject) jsonModules.get(i);
                    modules.add(new ComponentInfo(module));
                }
            }

        } catch (JSONException e) {
            SdkLogger.logErrorWithCause(
                "PPHSDK",
                " JSONException in onSuccess of HereUpdateInstructionResponse",
                e
            );
        }
    }

    @Override
    public void setFailure(HttpResponseData data) {
        success = false;
        // The error uses the fixed code "-1", and the raw response body is its last argument.
        addError(
            new ErrorResponseException(
                "-1",
                "Error calling take payment.",
                new String(data.body)
            )
        );
    }

    public ArrayList<ComponentInfo> getModules() {
        return modules;
    }
}
