/*
 * Builds the JSON body that asks for update instructions for a card reader. deviceSpecInfo is
 * always sent. When device data is present, getBody also sends three components in order (OS, MPI,
 * then one config entry listing each config file), the prior update-info string, the compatibility
 * version and the environment as stageSelection. The finished body is logged at info level before
 * it is returned.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.readers.device.EmvDeviceDataImpl;
import com.paypal.merchant.sdk.readers.device.miura.ConfigFile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDeviceUpdateInstructionRequest
        extends BaseRequest {

    private String deviceUpdateInfo;
    private EmvDeviceDataImpl emvDeviceData;
    /**
     * Public, static and mutable, so a change here affects the version sent by every instance of
     * this class.
     */
    public static int updateCompatibilityVersion = 1;
    /**
     * Captured from SdkCore at construction time.
     */
    private final String stageSelection = SdkCore.getEnvironment();

    public GetDeviceUpdateInstructionRequest(String deviceUpdateInfo, EmvDeviceDataImpl emvDeviceData) {
        this.deviceUpdateInfo = deviceUpdateInfo;
        this.emvDeviceData = emvDeviceData;
    }

    @Override
    public String getPath() {
        return ServerConfig.buildEndpointUrl("GetDeviceUpdateInstruction");
    }

    @Override
    public String getBody() {
        JSONObject deviceUpdateInstructionRequest = new JSONObject();
        try {
            // Create a Device Spec Info object
            JSONObject deviceSpecInfo = new JSONObject();
            deviceSpecInfo.put("vendor", "miura");
            deviceSpecInfo.put("model", "M000");
            // The merchant country is fixed here rather than read from the active merchant.
            deviceSpecInfo.put("merchant_country", "GB");
            deviceUpdateInstructionRequest.put("deviceSpecInfo", deviceSpecInfo);

            // The array is filled in order: OS, then MPI, then the single Miura_CONFIG entry.
            JSONArray components = new JSONArray();
            // With no device data, only deviceSpecInfo is sent. Software info, deviceUpdateInfo,
            // compatibility version and control parameters are all left out.
            if (null != emvDeviceData) {

                addComponent("Miura_OS", "Miura_OS", emvDeviceData.getOSVersion(), components);
                addComponent("Miura_MPI", "Miura_MPI", emvDeviceData.getMpiVersion(), components);
                addConfigComponent(emvDeviceData, components);

                JSONObject deviceSoftwareInfo = new JSONObject();
                deviceSoftwareInfo.put("components", components);
                deviceUpdateInstructionRequest.put("deviceSoftwareInfo", deviceSoftwareInfo);

                // Sent as a plain string value, not parsed as JSON; a null value leaves the key
                // out.
                deviceUpdateInstructionRequest.put("deviceUpdateInfo", deviceUpdateInfo);
                deviceUpdateInstructionRequest.put("updateCompatibilityVersion", updateCompatibilityVersion);

                JSONObject controlParameters = new JSONObject();
                controlParameters.put("stageSelection", stageSelection);
                deviceUpdateInstructionRequest.put("controlParameters", controlParameters);
            }
        } catch (JSONException e) {
            // On JSONException the object built so far is still logged and returned, so later keys
            // may be missing.
            SdkLogger.logErrorWithCause("PPHSDK", "JSONException in getPayloadAsString in GetDeviceUpdateInstructionRequest.", e);
        }
        String input = deviceUpdateInstructionRequest.toString();
        SdkLogger.logInfo("  --- GetDeviceUpdateInstructionRequest --- ", input);
        return input;
    }

    /**
     * Appends one Miura_CONFIG component whose subcomponents hold a name and version for each
     * config file, in list order. For example, two files give two subcomponent objects, and an
     * empty list gives an empty array. The return value is always an empty string.
     */
    String addConfigComponent(EmvDeviceDataImpl emvDeviceData, JSONArray components) throws JSONException {
        String name = "Miura_CONFIG";
        JSONObject configComponent = new JSONObject();
        configComponent.put("name", name);
        configComponent.put("type", name);

        JSONArray subcomponents = new JSONArray();
        ArrayList<ConfigFile> configFiles = emvDeviceData.getConfigFiles();
        for (int i = 0; i < configFiles.size(); i++) {
            ConfigFile component = configFiles.get(i);
            String currName = component.getName();
            String version = component.getVersion();
            JSONObject module = new JSONObject();
            module.put("name", currName);
            module.put("version", version);
            subcomponents.put(module);

        }
        configComponent.put("subcomponents", subcomponents);
        components.put(configComponent);
        return "";
    }

    /**
     * Appends one component object with the given name, type and version. A null version leaves
     * the version key out.
     */
    void addComponent(String name, String type, String version, JSONArray components) throws JSONException {
        JSONObject component = new JSONObject();
        component.put("name", name);
        component.put("type", type);
        component.put("version", version);
        components.put(component);
    }
}
