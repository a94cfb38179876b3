/*
 * Posts a reader's software inventory to the card-reader-device endpoint. The body lists OS and
 * MPI versions plus one config component with a subcomponent for each config file, along with the
 * update info, compatibility version and environment. The environment is read from SdkCore once,
 * when the request is built, and the same value goes into the query string and the body. The
 * manufacturer, model and country in the path are fixed values.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.network.ServiceRequest;
import com.paypal.merchant.sdk.readers.device.EmvDeviceDataImpl;
import com.paypal.merchant.sdk.readers.device.miura.ConfigFile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInstructionRequest extends AbstractHereRequest {

    private EmvDeviceDataImpl reader;
    private String deviceUpdateInfo;

    /**
     * Captured when the instance is created. A later environment change does not affect an
     * existing request.
     */
    private final String stageSelection = SdkCore.getEnvironment();
    private static final int compatibilityVersion = 1;

    public UpdateInstructionRequest(EmvDeviceDataImpl reader, String deviceUpdateInfo) {
        this.reader = reader;
        this.deviceUpdateInfo = deviceUpdateInfo;
    }

    @Override
    public String getPath() {
        String manufacturer = "miura";
        String deviceModel = "M000";
        // With environment "sandbox" the path ends with
        // /cardReaderDevice/miura/M000?country=GB&environment=sandbox.
        String path = String.format("/webapps/hereapi/merchant/v1/cardReaderDevice/%s/%s?country=%s&environment=%s",
                manufacturer, deviceModel, "GB", stageSelection);
        return ServerConfig.getSelectedServerUrl() + path;
    }

    @Override
    public ServiceRequest.HttpMethod getMethod() {
        return ServiceRequest.HttpMethod.POST;
    }

    @Override
    public String getBody() {
        JSONObject requestPayload = new JSONObject();

        try {

            JSONArray components = new JSONArray();
            // A null reader produces the body "{}".
            if (reader != null) {

                addComponent("Miura_OS", "Miura_OS", reader.getOSVersion(), components);
                addComponent("Miura_MPI", "Miura_MPI", reader.getMpiVersion(), components);

                addConfigComponent(reader, components);

                JSONObject deviceSoftwareInfo = new JSONObject();
                deviceSoftwareInfo.put("components", components);
                requestPayload.put("deviceSoftwareInfo", deviceSoftwareInfo);

                requestPayload.put("deviceUpdateInfo", deviceUpdateInfo);

                requestPayload.put("updateCompatibilityVersion", compatibilityVersion);

                JSONObject stagingConfig = new JSONObject();
                stagingConfig.put("stageSelection", stageSelection);
                requestPayload.put("controlParameters", stagingConfig);
            }
        } catch (JSONException ex) {
            SdkLogger.logErrorWithCause("PPHSDK", "JSONException in getPayloadAsString of HereUpdateInstructionRequest.", ex);
        }

        // The whole payload, including deviceUpdateInfo, is logged at info level.
        String payloadString = requestPayload.toString();

        SdkLogger.logInfo("  --- GetDeviceUpdateInstructionRequest --- ", payloadString);

        return payloadString;
    }

    /**
     * Always appends exactly one config component. If the reader has no config files, its
     * subcomponents array is empty.
     */
    String addConfigComponent(EmvDeviceDataImpl reader, JSONArray components) throws JSONException {

        String configName = "Miura_CONFIG";
        JSONObject configObject = new JSONObject();
        JSONArray configSubComponentsObject = new JSONArray();

        ArrayList<ConfigFile> configFiles = reader.getConfigFiles();
        for (int index = 0; index < configFiles.size(); index++) {

            ConfigFile file = configFiles.get(index);

            String name = file.getName();
            String version = file.getVersion();

            JSONObject item = new JSONObject();
            item.put("name", name);
            item.put("version", version);

            configSubComponentsObject.put(item);
        }

        configObject.put("name", configName);
        configObject.put("subcomponents", configSubComponentsObject);

        components.put(configObject);

        return "";
    }

    /**
     * Adds a name and version entry. The type argument is not written to the entry.
     */
    void addComponent(String name, String type, String version, JSONArray components) throws JSONException {

        JSONObject item = new JSONObject();
        item.put("name", name);
        item.put("version", version);

        components.put(item);
    }
}
