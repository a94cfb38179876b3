// Stand-in for the device-fingerprint (risk) library whose data goes into the device login
// requests (DeviceAuthenticateUserRequest, DeviceInterrogationRequest); no Maven artifact has it.
// It collects the installation id it is started with and a few device facts.
package com.truvie.risk;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class RiskComponent {
    private static final RiskComponent INSTANCE = new RiskComponent();

    private JSONObject data;

    public static RiskComponent a() {
        return INSTANCE;
    }

    /** Starts collecting for the app of the context, under the given installation id. */
    public synchronized void a(Context context, String installGuid) {
        JSONObject d = new JSONObject();
        try {
            d.put("app_guid", installGuid);
            d.put("app_id", context.getPackageName());
            d.put("device_model", Build.MODEL);
            d.put("os_version", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        data = d;
    }

    /** Library version. */
    public String g() {
        return "stand-in-1.0";
    }

    /** The collected data, or null before a(Context, String). */
    public synchronized Object f() {
        return data;
    }
}
