/*
 * Runs the two-stage device update check and the EMV key transport request, picking the backend
 * flow from the SDK credentials' auth method, GMADAPTER or OAUTH. For an update check,
 * executeReaderRequest first asks the backend for an update-info URL through the shared
 * RequestExecutor. An AsyncTask then downloads that URL off the main thread, records the
 * mandatory-update flag on the device data, and on completion posts an instruction request whose
 * component list goes to the caller's ResponseCallback. Every failure path marks the callback
 * unsuccessful, copies any backend errors into it and invokes it with null. The singleton keeps
 * the current callback, device data and downloaded reply in instance fields that the tasks read
 * later, so a check started before an earlier one completes replaces the state the earlier tasks
 * will use.
 */
package com.paypal.merchant.sdk.internal.network;

import android.os.AsyncTask;

import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.model.EmvKeyTransport;
import com.paypal.merchant.sdk.internal.a.request.DeviceUpdateInfoResponse;
import com.paypal.merchant.sdk.internal.a.request.GetDeviceUpdateInfoRequest;
import com.paypal.merchant.sdk.internal.a.request.GetDeviceUpdateInstructionRequest;
import com.paypal.merchant.sdk.internal.a.request.GetDeviceUpdateInstructionResponse;
import com.paypal.merchant.sdk.internal.a.request.MerchantInitReaderRequest;
import com.paypal.merchant.sdk.internal.a.request.ReaderInfoResponse;
import com.paypal.merchant.sdk.internal.api.request.CardReaderDeviceRequest;
import com.paypal.merchant.sdk.internal.api.request.DeviceInfoResponse;
import com.paypal.merchant.sdk.internal.api.request.DeviceKeysRequest;
import com.paypal.merchant.sdk.internal.api.request.HereUpdateInfoResponse;
import com.paypal.merchant.sdk.internal.api.request.UpdateInstructionRequest;
import com.paypal.merchant.sdk.internal.api.request.UpdateInstructionsResponse;
import com.paypal.merchant.sdk.readers.device.ComponentInfo;
import com.paypal.merchant.sdk.readers.device.EmvDeviceDataImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskExecutor implements ServiceCallback {
    /**
     * A field rather than a local: the update tasks' onPostExecute reads it to report the final
     * result after executeReaderRequest has returned.
     */
    private ResponseCallback<ArrayList<ComponentInfo>> callback;
    /**
     * Read by both update tasks to set the mandatory-update flag and to build the instruction
     * request.
     */
    private EmvDeviceDataImpl deviceData;

    /**
     * Created eagerly; every caller shares this one instance and its fields.
     */
    private static ServiceCallback instance = new TaskExecutor();
    private RequestExecutor executor = VolleyServiceImpl.getInstance();

    private TaskExecutor() {
    }

    public static ServiceCallback getInstance() {
        return instance;
    }

    /**
     * Raw text of the latest downloaded update info. doInBackground writes it on a worker thread,
     * onPostExecute reads it to build the instruction request, and every later download overwrites
     * it.
     */
    private String replyString;

    public void executeReaderRequest(EmvDeviceDataImpl deviceData, ResponseCallback<ArrayList<ComponentInfo>> callback) {

        // getAuthMethod() alone picks the flow; any method other than GMADAPTER or OAUTH falls
        // through with no request and no callback invocation.
        Credentials credentials = SdkCore.getCredentials();

        // keep the reference for the listener
        this.callback = callback;
        this.deviceData = deviceData;

        // Get device update information
        if (credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {

            // GMADAPTER flow: the info request is built from the device data, and the pre-built
            // response object is exposed to the executor through the listener's getResponse().
            final GetDeviceUpdateInfoRequest deviceUpdateInfoRequest = new GetDeviceUpdateInfoRequest(this.deviceData);
            final DeviceUpdateInfoResponse infoResponse = new DeviceUpdateInfoResponse();
            executor.execute(deviceUpdateInfoRequest, new ResponseListener<DeviceUpdateInfoResponse>() {
                @Override
                public void deliver(DeviceUpdateInfoResponse deviceUpdateInfoResponse) {
                    if (deviceUpdateInfoResponse.isSuccess()) {
                        String url = deviceUpdateInfoResponse.getDeviceUpdateUrl();
                        // A fresh task per check, since an AsyncTask instance can execute only
                        // once; its onPostExecute continues with the instruction request.
                        new GmaUpdateTask().execute(url);

                    } else {
                        // Failure: each backend error is copied into the caller's callback before
                        // it is marked unsuccessful and invoked with null, so getErrors() is
                        // already filled inside invoke.
                        List<ErrorResponseException> errors =  deviceUpdateInfoResponse.getErrors();
                        for (ErrorResponseException exception : errors) {
                            callback.addError(exception);
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public DeviceUpdateInfoResponse getResponse() {
                    return infoResponse;
                }
            });

        } else if (credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
            // OAUTH flow: same shape as above, but the URL comes from a HereUpdateInfoResponse and
            // the download runs in OAuthUpdateTask.
            final CardReaderDeviceRequest request = new CardReaderDeviceRequest();
            final HereUpdateInfoResponse response = new HereUpdateInfoResponse();
            executor.execute(request, new ResponseListener<HereUpdateInfoResponse>() {
                @Override
                public void deliver(HereUpdateInfoResponse sdkResponse) {
                    if (sdkResponse.isSuccess()) {
                        String url = sdkResponse.getDeviceUpdateInfoUrl();
                        new OAuthUpdateTask().execute(url);

                    } else {
                        List<ErrorResponseException> errors =  sdkResponse.getErrors();
                        for (ErrorResponseException exception : errors) {
                            callback.addError(exception);
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public HereUpdateInfoResponse getResponse() {
                    return response;
                }
            });
        }
    }

    /**
     * Reads the whole stream as text, adding a newline after every line including the last, so
     * lines "a" and "b" give "a\nb\n". An IOException is printed and the text read so far is
     * returned, and the stream is closed in finally either way.
     */
    private static String readStream (InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder builder = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line + "\n");
            }
        } catch (IOException e) {

            e.printStackTrace();
        } finally {

            try {
                is.close();
            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        return builder.toString();
    }

    /**
     * Downloads the GMADAPTER update info in the background, then requests update instructions for
     * it on the main thread.
     */
    private class GmaUpdateTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground (String... urls) {

            // Starts as an empty string and becomes null once any download throws IOException.
            // Only null signals failure, so a reply with no entity, or a body that is not JSON,
            // still counts as success.
            String response = "";
            for (String url : urls) {
                // Each URL gets its own client and GET; execute() is called with a single URL, so
                // the loop normally runs once.
                DefaultHttpClient client = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);
                try {

                    HttpResponse httpResponse = client.execute(httpGet);
                    HttpEntity entity = httpResponse.getEntity();
                    if (entity != null) {
                        InputStream is = entity.getContent();
                        // Stored in the shared field rather than returned, because onPostExecute
                        // builds its request from replyString, not from its result argument.
                        replyString = readStream(is);
                        SdkLogger.logError("EMV Test", "replyString = " + replyString);
                        try {

                            JSONObject jsonObject = new JSONObject(replyString);
                            // A device already in MandatoryUpdate status keeps that state;
                            // otherwise the flag takes the reply's isupdaterequired value, or
                            // false when the key is absent.
                            if (deviceData.getConnectionStatus() != CardReaderListener.EMVConnectionStatus.MandatoryUpdate) {
                                deviceData.setMandatoryUpdate(jsonObject.optBoolean("isupdaterequired", false));
                            }

                        } catch (JSONException ex) {
                            // empty
                        }
                        is.close();
                    }

                } catch (IOException e) {
                    SdkLogger.logError("EMV Test", " exception = " + e.toString());
                    response = null;
                }
            }

            return  response;
        }

        /**
         * Runs on the main thread after doInBackground; a null result means a download threw, so
         * the callback is failed with no backend errors added.
         */
        @Override
        protected void onPostExecute(String result) {

            // the update info could not be downloaded: the check fails
            if (null == result) {
                callback.setSuccess(false);
                callback.invoke(null);
                return;
            }
            // requests the device update instructions for the downloaded update info
            final GetDeviceUpdateInstructionRequest deviceUpdateInstructionRequest = new GetDeviceUpdateInstructionRequest(replyString, deviceData);
            final GetDeviceUpdateInstructionResponse response = new GetDeviceUpdateInstructionResponse();
            executor.execute(deviceUpdateInstructionRequest, new ResponseListener<GetDeviceUpdateInstructionResponse>() {
                @Override
                public void deliver(GetDeviceUpdateInstructionResponse sdkResponse) {
                    // On success the component list goes to invoke(), and the success flag keeps
                    // whatever value it already had.
                    if (sdkResponse.isSuccess()) {
                        ArrayList<ComponentInfo> updateModules = sdkResponse.getComponents();
                        callback.invoke(updateModules);

                    } else {
                        List<ErrorResponseException> errors =  sdkResponse.getErrors();
                        for (ErrorResponseException exception : errors) {
                            callback.addError(exception);
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public GetDeviceUpdateInstructionResponse getResponse() {
                    return response;
                }
            });
        }
    }

    /**
     * OAUTH counterpart of GmaUpdateTask: the download half is identical, and only the follow-up
     * request and response types differ.
     */
    private class OAuthUpdateTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground (String... urls) {

            String response = "";
            for (String url : urls) {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);
                try {

                    HttpResponse httpResponse = client.execute(httpGet);
                    HttpEntity entity = httpResponse.getEntity();
                    if (entity != null) {
                        InputStream is = entity.getContent();
                        replyString = readStream(is);
                        SdkLogger.logError("EMV Test", "replyString = " + replyString);
                        try {

                            JSONObject jsonObject = new JSONObject(replyString);
                            if (deviceData.getConnectionStatus() != CardReaderListener.EMVConnectionStatus.MandatoryUpdate) {
                                deviceData.setMandatoryUpdate(jsonObject.optBoolean("isupdaterequired", false));
                            }

                        } catch (JSONException ex) {
                            // empty
                        }
                        is.close();
                    }

                } catch (IOException e) {
                    SdkLogger.logError("EMV Test", " exception = " + e.toString());
                    response = null;
                }
            }

            return  response;
        }

        @Override
        protected void onPostExecute(String result) {

            // the update info could not be downloaded: the check fails
            if (null == result) {
                callback.setSuccess(false);
                callback.invoke(null);
                return;
            }
            // requests the update instructions for the downloaded update info
            final UpdateInstructionRequest updateRequest = new UpdateInstructionRequest(deviceData, replyString);
            final UpdateInstructionsResponse response = new UpdateInstructionsResponse();
            executor.execute(updateRequest, new ResponseListener<UpdateInstructionsResponse>() {

                @Override
                public void deliver(UpdateInstructionsResponse sdkResponse) {
                    if (sdkResponse.isSuccess()) {
                        ArrayList<ComponentInfo> updateAppModuleList = sdkResponse.getModules();
                        callback.invoke(updateAppModuleList);

                    } else {
                        List<ErrorResponseException> errors =  sdkResponse.getErrors();
                        for (ErrorResponseException exception : errors) {
                            callback.addError(exception);
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public UpdateInstructionsResponse getResponse() {
                    return response;
                }
            });
        }
    }

    /**
     * Sends the EMV key transport info to the backend chosen by the auth method and passes the
     * returned EmvKeyTransport to the callback. Unlike executeReaderRequest, it uses the callback
     * parameter directly and leaves the shared fields untouched. With no recognised auth method it
     * throws ErrorResponseException at once, which must be unchecked because no throws clause is
     * declared.
     */
    public void executeRequest(EmvKeyTransport emvKeyTransportInfo, ResponseCallback<EmvKeyTransport> callback) {
        if (SdkCore.getCredentials().getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {

            final MerchantInitReaderRequest merchantInitReaderRequest = new MerchantInitReaderRequest(emvKeyTransportInfo);
            final ReaderInfoResponse response = new ReaderInfoResponse();
            executor.execute(merchantInitReaderRequest, new ResponseListener<ReaderInfoResponse>() {
                @Override
                public void deliver(ReaderInfoResponse sdkResponse) {
                    if (sdkResponse.isSuccess()) {
                        callback.invoke(sdkResponse.getReaderInfo());
                    } else if (!sdkResponse.isSuccess() && sdkResponse.hasErrors()) {
                        List<ErrorResponseException> errors =  sdkResponse.getErrors();
                        for (ErrorResponseException exception : errors) {
                            callback.addError(exception);
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {

                        callback.setSuccess(false);
                        List<ErrorResponseException> errors =  sdkResponse.getErrors();
                        for (ErrorResponseException exception : errors) {
                            callback.addError(exception);
                        }
                        callback.invoke(null);
                    }
                }

                @Override
                public ReaderInfoResponse getResponse() {
                    return response;
                }
            });

        } else if (SdkCore.getCredentials().getAuthMethod() == Credentials.AuthMethod.OAUTH) {

            final DeviceKeysRequest deviceKeysRequest = new DeviceKeysRequest(emvKeyTransportInfo);
            final DeviceInfoResponse response = new DeviceInfoResponse();
            executor.execute(deviceKeysRequest, new ResponseListener<DeviceInfoResponse>() {
                @Override
                public void deliver(DeviceInfoResponse sdkResponse) {
                    if (sdkResponse.isSuccess()) {
                        callback.invoke(sdkResponse.getInfo());
                    } else if (!sdkResponse.isSuccess() && sdkResponse.hasErrors()) {
                        List<ErrorResponseException> errors =  sdkResponse.getErrors();
                        for (ErrorResponseException exception : errors) {
                            callback.addError(exception);
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {

                        callback.setSuccess(false);
                        List<ErrorResponseException> errors =  sdkResponse.getErrors();
                        for (ErrorResponseException exception : errors) {
                            callback.addError(exception);
                        }
                        callback.invoke(null);
                    }
                }

                @Override
                public DeviceInfoResponse getResponse() {
                    return response;
                }
            });

        } else {
            throw new ErrorResponseException("01046", "You are attempting to use a method with no authentication method specified.", null);
        }
    }
    
    public void registerCallback(ResponseCallback<Integer> callback) {
    }
}
