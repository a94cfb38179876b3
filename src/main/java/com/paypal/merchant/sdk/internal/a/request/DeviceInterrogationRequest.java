/*
 * Builds the SOAP 1.1 DeviceInterrogation request. The constructor gathers device and app identity
 * once: the stored reference token and nonces, the telephony device id and phone type, a Wi-Fi MAC
 * fallback that marks the device as a tablet, and the app's package name and label. getHeaders and
 * getBody then read those fields. getBody writes the envelope with device, embedding-app and
 * security details plus auxiliary name/value pairs, and substitutes a fixed test device when
 * running on an emulator against a server that is neither live nor sandbox.
 */
package com.paypal.merchant.sdk.internal.a.request;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.truvie.risk.RiskComponent;

import java.util.HashMap;
import java.util.Map;

public class DeviceInterrogationRequest extends SoapRequest {
    private static final int SERVICE_CODE = 10521;
    private static final String REQUEST_PATH = "/GMAdapter/DeviceInterrogationRequest";
    /**
     * The defaults describe a CDMA phone. The constructor switches them to IMEI and AndroidGSM for
     * GSM phones, and to MAC, AndroidGSM and Tablet when no telephony id is available.
     */
    private String deviceIdType = "MEID";
    private String clientPlatform = "AndroidCDMA";
    private String deviceCategory = "Phone";
    private String deviceId;
    private String deviceAppId = null;
    private String deviceAppName = null;
    private int phoneType;
    public String deviceReferenceToken;
    public String applicationNonce;
    public String deviceNonce;

    @Override
    public String getPath() {
        return ServerConfig.buildEndpointUrl("DeviceInterrogation");
    }

    /**
     * Any exception, for example from a missing system service, is logged and stops the remaining
     * steps, leaving later fields at their defaults; deviceId and the app fields are then null.
     */
    public DeviceInterrogationRequest() {
        try {
            deviceReferenceToken = getDeviceReferenceToken();
            deviceNonce = getDeviceNonce();
            applicationNonce = getAppNonce();
            Context context = SdkCore.getContext();

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            phoneType = tm.getPhoneType();
            deviceId = tm.getDeviceId();

            // GSM phones report an IMEI; every other phone type keeps the MEID and AndroidCDMA
            // defaults.
            if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                deviceIdType = "IMEI";
                clientPlatform = "AndroidGSM";
            }

            // Without a telephony id, the Wi-Fi MAC address stands in with platform AndroidGSM and
            // category Tablet, overriding whatever the GSM branch set.
            if (deviceId == null) {
                WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = manager.getConnectionInfo();
                deviceId = info.getMacAddress();
                deviceIdType = "MAC";
                clientPlatform = "AndroidGSM";
                deviceCategory = "Tablet";
            } else {
                deviceCategory = "Phone";
            }

            // The app name starts as the package name and is replaced by the app label only when
            // that label is non-empty.
            deviceAppId = context.getPackageName();
            deviceAppName = deviceAppId;

            PackageManager pm = context.getPackageManager();
            String appName = pm.getPackageInfo(context.getPackageName(), 0).applicationInfo.loadLabel(pm).toString();
            if (appName != null && appName.length() > 0) {
                deviceAppName = appName;
            }

        } catch (Exception ex) {
            SdkLogger.logErrorWithCause("PPHSDK", "Exception in DeviceInterrogationRequest Constructor.", ex);
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> map = new HashMap<String, String>();

        // The CLIENT-AUTH header is added only when no session is active; the four protocol
        // headers are sent in every case.
        if (!SdkCore.isSessionActive()) {
            map.put("CLIENT-AUTH", "No cert");
        }

        map.put("X-PAYPAL-MESSAGE-PROTOCOL", "SOAP11");
        map.put("SOAPAction", "urn:DeviceInterrogation");
        map.put("X-PAYPAL-REQUEST-DATA-FORMAT", "XML");
        map.put("X-PAYPAL-RESPONSE-DATA-FORMAT", "XML");
        return map;
    }

    @Override
    public String getBody() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<soap:Envelope ")
                .append("xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
                .append("xmlns:pt=\"http://svcs.paypal.com/mobile/adapter/types/pt\" ")
                .append(">")
                .append("<soap:Header/>")
                .append("<soap:Body>")
                .append("<pt:DeviceInterrogationRequest>");
        appendElement(sb, "version", "2.0");
        appendElement(sb, "paypalAppId", SdkCore.getClientId());
        appendElement(sb, "mplVersion", "4.0");
        appendElement(sb, "deviceReferenceToken", (deviceReferenceToken == "") ? "None" : deviceReferenceToken);

        // An emulator talking to a server that is neither live nor sandbox reports a fixed CDMA test device
        boolean simulator = (isEmulatorDevice() && !ServerConfig.isLive() && !ServerConfig.isSandbox());

        sb.append("<deviceDetails>")
                .append("<deviceId>");
        appendElement(sb, "deviceIdType", (simulator) ? "MEID" : deviceIdType);
        appendElement(sb, "deviceIdentifier", (simulator) ? "A0000022988028" : deviceId);
        sb.append("</deviceId>");
        appendElement(sb, "deviceName", (simulator) ? "cdma_shadow" : android.os.Build.DEVICE);
        appendElement(sb, "deviceModel", (simulator) ? "DROIDX" : android.os.Build.MODEL);
        appendElement(sb, "systemName", "Android");
        // Build.VERSION.SDK is the API level as a string.
        appendElement(sb, "systemVersion", android.os.Build.VERSION.SDK);
        appendElement(sb, "deviceCategory", deviceCategory);
        // Simulator mode reports false here; otherwise the flag is true only when the device id
        // matches the emulator id.
        appendElement(sb, "deviceSimulator", (simulator) ? "false" : getSimulatorFlag());
        sb.append("</deviceDetails>");
        sb.append("<embeddingApplicationDetails>");
        appendElement(sb, "deviceAppId", deviceAppId);
        appendElement(sb, "deviceAppName", deviceAppName);
        // The same name is sent as both the app name and the display name.
        appendElement(sb, "deviceAppDisplayName", deviceAppName);
        appendElement(sb, "clientPlatform", clientPlatform);
        appendElement(sb, "deviceAppVersion", SdkCore.getAppVersion());
        sb.append("</embeddingApplicationDetails>");
        sb.append("<securityDetails>");
        appendElement(sb, "applicationNonce", applicationNonce);
        appendElement(sb, "deviceNonce", deviceNonce);
        // The auxiliary pairs are the installation GUID, the value of RiskComponent.a().g(), and,
        // only when RiskComponent.a().f() is not null, that object's string form wrapped in CDATA
        // markers.
        sb.append("<auxiliaryData>");
        sb.append("<nvPair>");
        appendElement(sb, "name", "app_guid");
        appendElement(sb, "value", SdkCore.getInstallationGuid());
        sb.append("</nvPair>");

        sb.append("<nvPair>");
        appendElement(sb, "name", "library_version");
        appendElement(sb, "value", RiskComponent.a().g());
        sb.append("</nvPair>");

        if (RiskComponent.a().f() != null) {
            sb.append("<nvPair>");
            appendElement(sb, "name", "additional_data");
            appendElement(sb, "value", "<![CDATA[" + RiskComponent.a().f().toString() + "]]>");
            sb.append("</nvPair>");
        }

        sb.append("</auxiliaryData>");

        sb.append("</securityDetails>");
        sb.append("</pt:DeviceInterrogationRequest>")
                .append("</soap:Body>")
                .append("</soap:Envelope>");
        SdkLogger.logDebug("PayPal", "The XML request body has been built.");
        return sb.toString();
    }

    /**
     * Turns the emulator test into the text true or false for the deviceSimulator element.
     */
    private String getSimulatorFlag() {
        if (isEmulatorDevice()) {
            return "true";
        } else {
            return "false";
        }
    }

    /**
     * A deviceId left null (constructor failed, or no Wi-Fi MAC) reads as no emulator.
     */
    private boolean isEmulatorDevice() {
        return "000000000000000".equals(this.deviceId);
    }
}
