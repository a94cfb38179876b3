package com.paypal.merchant.sdk.internal;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.paypal.merchant.sdk.MerchantManager;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.model.CountryCode;
import com.paypal.merchant.sdk.internal.network.RequestExecutor;
import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.network.ServiceImpl;
import com.paypal.merchant.sdk.internal.network.VolleyServiceImpl;
import com.truvie.risk.RiskComponent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide static state behind a private constructor, so every caller shares one client id,
 * context, credentials and service set.
 */
public class SdkCore {
    private static final String logTag = "PPHSDK+SDKCore";
    private static final String installationGuidKey = "InstallationGUID";
    private static final String debugKey = "isDebug";
    private static final String sdkVersionKey = "sdkVersion";
    private static final String logPropertiesPath = "raw/log.properties";

    private static boolean debugEnabled;
    private static String sdkVersion;

    private static String clientId;
    private static String appVersion;
    private static Credentials credentials;

    private static Context appContext;

    private static CardDataHelper configProvider = new CardDataHelperImpl();

    private static boolean isNetworkAvailable;
    private static NetworkConnectivityReceiver networkReceiver;

    private static RequestExecutor primaryService;

    private static RequestExecutor secondaryService;

    private static MerchantManager merchantManager;

    private static String environment = null;

    private static double latitude;
    private static double longitude;

    private static ArrayList<String> configStages;

    static {
        // Network is assumed available until the connectivity receiver reports otherwise.
        isNetworkAvailable = true;
        configStages = new ArrayList<>();
        networkReceiver = NetworkConnectivityReceiver.getInstance();
    }

    public static void setNetworkAvailable(boolean isAvailable) {
        SdkLogger.logDebug(logTag + " setNetworkAvailable", "isAvailable : " + isAvailable);
        isNetworkAvailable = isAvailable;
    }

    public static boolean isNetworkAvailable() {
        return isNetworkAvailable;
    }

    /**
     * Sets the client id and starts the SDK.
     *
     * @param context       the context of the calling application.
     * @param clientId      clientId for application.
     * @param serverName    name of the server to select
     */
    public static void initialize(Context context, String clientId,
                                  String serverName) {
        SdkCore.setClientId(clientId);
        startSdk(context, serverName);
    }

    /**
     * Used internally to configure and base set of services.
     *
     * @param context      the context of the calling application.
     * @param serverName   name of the server to select
     */
    public static void startSdk(Context context, String serverName) {
        // Must come first, because getInstallationGuid(), loadAppVersion() and
        // registerConnectivityReceiver() all read appContext.
        SdkCore.appContext = context;
        // Each start resets the stored location to 0,0.
        SdkCore.setLocation(0.0d, 0.0d);
        ensureInstallationId();
        RiskComponent.a().a(appContext, getInstallationGuid());
        primaryService = ServiceImpl.getInstance();
        primaryService.init(context);

        secondaryService = VolleyServiceImpl.getInstance();
        secondaryService.init(context);

        merchantManager = MerchantManagerImpl.getInstance();

        SdkLogger.initialize(context);

        ServerConfig.init();

        ServerConfig.selectServer(serverName);
        loadAppVersion();
        loadDebugSettings();
        registerConnectivityReceiver();
    }

    private static void registerConnectivityReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        getContext().registerReceiver(networkReceiver, intentFilter);
    }


    /**
     * Sets a new client id and server.
     *
     * @param clientId the new client Id.
     * @param serverName name of the server to select
     */
    public static void setClientIdAndServer(String clientId, String serverName) {
        // Unlike setClientId, this also reselects the server and repeats the RiskComponent call
        // from startSdk.
        SdkCore.clientId = clientId;
        ServerConfig.selectServer(serverName);
        RiskComponent.a().a(appContext, getInstallationGuid());
    }

    /**
     * Selects the server with the given name.
     *
     * @param serverName
     */
    public static void setServerName(String serverName) {
        ServerConfig.selectServer(serverName);
    }

    /**
     * Return the active merchant.
     *
     * @return the merchant currently active in the Merchant Manager.
     */
    public static Merchant getActiveMerchant() {
        return merchantManager.getActiveMerchant();
    }

    /**
     * At any point, if a clients app code needs a reference to a context they
     * can come in here.
     *
     * @return the current application context
     */
    public static Context getContext() {
        return SdkCore.appContext;
    }

    /**
     * Returns the selected server's name from the server configuration.
     *
     * @return the selected server's name
     */
    public static String getCurrentServer() {
        return ServerConfig.getSelectedServerName();
    }

    /**
     * Returns status indicating if a session is live or not.
     *
     * @return true if session is active, false otherwise.
     */
    public static boolean isSessionActive() {
        return ServerConfig.isLive();
    }

    /**
     * Returns application version as read from application manifest.
     *
     * @return application version as read from application manifest.
     */
    public static String getAppVersion() {
        return SdkCore.appVersion;
    }

    public String getMajorMinorVersion() {
        // Example: "2.5.1" gives "2.5" and "7" gives "7". Reads the static appVersion, which stays
        // null if loading it failed.
        String[] split = appVersion.split("[\\.]");
        if (split.length >= 2) {
            return split[0] + "." + split[1];
        } else if (split.length == 1) {
            return split[0];
        } else {
            return null;
        }
    }

    private static void loadAppVersion() {
        PackageManager packageManager = appContext.getPackageManager();

        try {
            // On failure appVersion keeps its previous value, which is null on a first start.
            appVersion = packageManager.getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            //catch errors where the package manager can't find the package.
        }
    }

    /**
     * Get the current Client Id, which may be null.
     *
     * @return ClientId string or null.
     */
    public static String getClientId() {
        return clientId;
    }

    /**
     * Programmatically sets the Client ID.
     *
     * @param clientId
     */
    public static void setClientId(String clientId) {
        SdkCore.clientId = clientId;
    }

    /**
     * The name of the library.
     *
     * @return the name of the library.
     */
    public static String getLibraryName() {
        return "lib";
    }

    /**
     * The name to save preferences for this library.
     *
     * @return the name to save preferences for this library.
     */
    public static String getPrefsName() {
        return getLibraryName() + "Prefs";
    }

    /**
     * Return the card data helper.
     *
     * @return the card data helper.
     */
    public static CardDataHelper getConfigProvider() {
        return configProvider;
    }

    /**
     * Creates the current config data from the card data helper.
     *
     * @return the current config data.
     */
    public static CountryCode getCurrentConfig() {
        return getConfigProvider().createCardData();
    }

    /**
     * Loads the currently active currency.
     *
     * @return Currency used the authenticated merchant or the default currency from the config
     * file.
     */
    public static Currency getCurrency() {
        Merchant currentMerchant = merchantManager.getActiveMerchant();
        // Falls back to the config currency when no merchant is active or the merchant has no
        // currency. merchantManager is null until startSdk has run.
        if (currentMerchant != null && currentMerchant.getMerchantCurrency() != null) {
            return currentMerchant.getMerchantCurrency();
        }
        return getConfigProvider().getCurrency(getCurrentConfig());
    }

    private static void ensureInstallationId() {
        // Generated once and persisted, so later launches reuse the same id until the app's
        // preferences are cleared.
        String uuidString = getInstallationGuid();
        if (uuidString == null) {
            uuidString = UUID.randomUUID().toString();
            putPref(appContext, installationGuidKey, uuidString);
        }
    }

    public static String getInstallationGuid() {
        return getPref(appContext, installationGuidKey, null);
    }

    public static void setForceUpgrade(boolean forceUpgrade) {
        // Stored as the string "true" or "false" in the shared preferences.
        Boolean b = new Boolean(forceUpgrade);
        String keyString = "ForceUpgradeOnNextMEPDI";
        putPref(appContext, keyString, b.toString());
    }

    public static boolean isForceUpgrade() {
        String keyString = "ForceUpgradeOnNextMEPDI";
        // An unset key gives new Boolean(null), which is false. Only "true", in any letter case,
        // reads as true.
        return new Boolean(getPref(appContext, keyString, null));
    }

    public static boolean isSupported() {
        return true;
    }

    private static void loadDebugSettings() {
        Properties prop = new Properties();
        ClassLoader loader = SdkCore.class.getClassLoader();
        try {
            // A missing resource yields a null stream and prop.load throws. The catch then leaves
            // prop empty, so debugEnabled becomes false and sdkVersion null.
            InputStream logPropertiesStream = loader.getResourceAsStream(logPropertiesPath);
            prop.load(logPropertiesStream);
        } catch (Exception e) {
            SdkLogger.logError(logTag + " setupDebugFromProperty", "error: " +
                    e.getMessage());
        }
        SdkLogger.logDebug(logTag + " setupDebugFromProperty", "prop: " +
                prop.toString());

        debugEnabled = Boolean.valueOf(prop.getProperty(debugKey));
        sdkVersion = prop.getProperty(sdkVersionKey);
    }

    private static String getPref(Context context, String name, String defaultValue) {
        // All preferences share one private file named by getPrefsName(), which is "libPrefs".
        SharedPreferences pref = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        return pref.getString(name, defaultValue);
    }

    private static void putPref(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit(); // written synchronously
    }

    /**
     * Passes the given list of optional servers on to the server configuration.
     *
     * @param serverList
     */
    public static void setOptionalServerList(String serverList) {
        ServerConfig.addServers(serverList);
    }

    public static Credentials getCredentials() {
        return SdkCore.credentials;
    }

    public static void setCredentials(Credentials credentials) {
        SdkCore.credentials = credentials;
    }

    public static void parseConfigStages(String response) {
        try {
            // Stages are appended and never cleared, so calling this twice lists each stage twice.
            // Entries added before a JSONException stay in the list.
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray jsonArray = jsonResponse.getJSONArray("config_stages");
            if (null != jsonArray) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A non-object entry throws ClassCastException, which the JSONException catch
                    // does not handle.
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    String stageName = jsonObject.getString("name");
                    configStages.add(stageName);
                }
            }
        } catch (JSONException jsonException) {
            SdkLogger.logDebug("PayPal", "Unable to parse server list: " +
                    jsonException.toString());
            return;
        }
    }

    public static ArrayList<String> getConfigStages() {
        // Returns the live list, so changes made by callers affect the stored stages.
        return configStages;
    }

    public static void setEnvironment(String env) {
        environment = env;
    }

    public static String getEnvironment() {
        if (null == environment) {
            // An unset or null environment reads as "dev-stage-3", and that default is then
            // stored.
            environment = "dev-stage-3";
        }
        return environment;
    }

    public static boolean isFeatureEnabled(FeatureFlag featureFlag) {
        // Every flag reads as disabled, whatever the argument.
        return false;
    }

    public static void setLocation(double lat, double lon) {
        SdkCore.latitude = lat;
        SdkCore.longitude = lon;
    }

    public static double getLatitude() {
        return latitude;
    }

    public static double getLongitude() {
        return longitude;
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }

    private SdkCore() {
    }

    public static enum FeatureFlag {
        HereApiSignatureOnTakePayment;

        public static FeatureFlag[] getAll() {
            return values().clone();
        }

        public static FeatureFlag valueOfName(String name) {
            // Throws IllegalArgumentException for an unknown name and NullPointerException for
            // null.
            return Enum.valueOf(FeatureFlag.class, name);
        }
    }
}
