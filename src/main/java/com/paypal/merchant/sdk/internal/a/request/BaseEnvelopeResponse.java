/*
 * Parses a JSON reply whose body carries a responseEnvelope with an ack, and routes it. Exactly
 * "Success" hands the whole body to the subclass's onSuccess. Any other ack records warnings or
 * errors through addError and then calls setFailure. setErrorResponse instead records one error
 * from a non-success HTTP reply. Subclasses supply onSuccess and setFailure and read their parsed
 * values after one of these entry points has run.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.internal.ErrorCodeMapper;
import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;
import com.paypal.merchant.sdk.internal.network.ServiceResponse;
import com.paypal.merchant.sdk.internal.base.BaseResponse;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEnvelopeResponse extends BaseResponse implements ServiceResponse<JSONObject, HttpResponseData> {

    @Override
    public HttpResponseData getResult() {
        return response;
    }

    /**
     * Raw reply returned by getResult; it is stored before parsing starts, so it is kept even when
     * the body fails to parse.
     */
    protected HttpResponseData response;

    @Override
    public void setSuccessResponse(HttpResponseData response) {
        this.response = response;
        try {
            // A body that is not a JSON object, or that lacks responseEnvelope or ack, throws here
            // and goes to the outer catch, which skips both onSuccess and setFailure.
            JSONObject body = new JSONObject(new String(response.body));
            JSONObject responseEnvelopeObj = body.getJSONObject("responseEnvelope");
            String ack = responseEnvelopeObj.getString("ack");
            // An absent correlation id gives an empty string.
            this.setCorrelationId(responseEnvelopeObj.optString("correlationId"));

            // The test is case-sensitive, and every other ack, including "SuccessWithWarning",
            // ends in setFailure after its details are recorded.
            if (!ack.equals("Success")) {

                try {
                    JSONArray errorArray = null;
                    // This branch needs warning, txnHandle and authCode in the body; if any one is
                    // missing, the parse throws and a single unparsable-server error is recorded
                    // instead of the warnings.
                    if(ack.equalsIgnoreCase("SuccessWithWarning")){
                        errorArray = body.getJSONArray("warning");
                        String txnHandle = body.getString("txnHandle");
                        String authCode = body.getString("authCode");
                        parseWarnings(errorArray, txnHandle, authCode);

                    }else{
                        errorArray = body.getJSONArray("error");
                        // An empty error array still records one error, with code "-1".
                        if(errorArray.length() == 0){
                            this.addError(new ErrorResponseException("-1", "We received an failure response, with no error details in the payload.", ""));
                        }else {
                            parseErrors(errorArray);
                        }
                    }
                } catch (JSONException ex) {
                    this.addError(new ErrorResponseException(ErrorCodeMapper.UnparsableServerErrorCode,
                            "Error parsing JSON failure message", null));
                    SdkLogger.logErrorWithCause("PPHSDK", "JSONException in parseResponse: ", ex);
                }

                setFailure(response);
            } else {
                onSuccess(body);
            }
        } catch (JSONException ex) {
            SdkLogger.logErrorWithCause("PPHSDK", "JSONException in parseResponse: ", ex);

            // Example: an HTML error page as the body becomes one unparsable-server error whose
            // message is that page's text.
            if((null != response) && (null != response.body)){
                this.addError(new ErrorResponseException(ErrorCodeMapper.UnparsableServerErrorCode, new String(response.body), null));
            } else {
                this.addError(new ErrorResponseException(ErrorCodeMapper.UnparsableServerErrorCode, "Error parsing JSON response!", null));
            }
        }

    }

    @Override
    public void setData(JSONObject data) {
        // Skips the envelope entirely: no ack or correlation id is read, and setFailure is not
        // called from here.
        onSuccess(data);
    }

    public abstract void onSuccess(JSONObject body);

    @Override
    public void setErrorResponse(HttpResponseData errorResponse) {
        // Example: status 503 gives error code "503", an empty message and the raw body as the
        // third argument.
        this.addError(new ErrorResponseException(String.valueOf(errorResponse.statusCode), "" , new String(errorResponse.body)));
    }

    /**
     * Adds one error per warning, each with the same txnHandle and authCode. An entry lacking
     * errorId or message ends the loop, and the errors already added are kept.
     */
    protected void parseWarnings(JSONArray errorArray, String txnHandle, String authCode) {
        try {
            int len = errorArray.length();
            for (int x = 0; x < len; x++) {
                JSONObject err = errorArray.getJSONObject(x);
                String errorId = err.getString("errorId");
                String errorMessage = err.getString("message");
                StringBuilder builder = new StringBuilder();

                // Warnings carry the transaction handle and auth code as a single query-style string.
                builder.append("txnHandle")
                        .append("=")
                        .append(txnHandle)
                        .append("&")
                        .append("authCode")
                        .append("=")
                        .append(authCode);

                // Example: txnHandle "T1" and authCode "A9" give "txnHandle=T1&authCode=A9"; the
                // values are appended without encoding.
                this.addError(new ErrorResponseException(errorId, errorMessage, builder.toString()));
            }
        } catch (JSONException ex) {
            SdkLogger.logErrorWithCause("PPHSDK", "Error parsing JSON failure info!", ex);
        }

    }

    /**
     * Follows the same loop rules as parseWarnings, with parameter defaulting to an empty string
     * when absent.
     */
    protected void parseErrors(JSONArray errorArray) {
        try {
            int len = errorArray.length();
            for (int x = 0; x < len; x++) {
                JSONObject err = errorArray.getJSONObject(x);
                String errorId = err.getString("errorId");
                String errorMessage = err.getString("message");
                String parameter = err.optString("parameter", "");

                // Each entry whose message contains "Authentication failed" notifies the SDK's
                // authentication listeners and is recorded under the authentication error code in
                // place of its own errorId.
                if ((errorMessage != null) && (errorMessage.indexOf("Authentication failed") >= 0)) {
                    PayPalHereSDK.notifyAuthenticationListeners();
                    this.addError(new ErrorResponseException(ErrorCodeMapper.AuthenticationErrorCode, errorMessage, parameter));
                } else {
                    this.addError(new ErrorResponseException(errorId, errorMessage, parameter));
                }
            }
        } catch (JSONException ex) {
            SdkLogger.logErrorWithCause("PPHSDK", "Error parsing JSON failure info!", ex);
        }

    }
    /**
     * Holds the value passed to setCorrelationId, which getCorrelationId returns.
     */
    private String correlationId;

    @Override
    public String getCorrelationId() {
       return correlationId;
    }

	@Override
	public void setCorrelationId(String correlationId){
		this.correlationId = correlationId;
	}

}
