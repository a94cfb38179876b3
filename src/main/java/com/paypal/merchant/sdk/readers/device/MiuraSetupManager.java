package com.paypal.merchant.sdk.readers.device;

import com.paypal.merchant.sdk.CardReaderManager;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.network.RequestExecutor;
import com.paypal.merchant.sdk.internal.network.ResponseCallback;
import com.paypal.merchant.sdk.internal.network.TaskExecutor;
import com.paypal.merchant.sdk.internal.network.VolleyServiceImpl;
import com.paypal.merchant.sdk.readers.device.miura.ConfigFile;
import com.paypal.merchant.sdk.readers.device.miura.FileInfo;
import com.paypal.merchant.sdk.readers.device.miura.MiuraBond;
import com.paypal.merchant.sdk.readers.events.ReaderEventListener;

import java.util.ArrayList;

/**
 * Handles the setup that runs when a Miura reader connects:
 * it reads the battery level, the P2PE status, the config version and the software version,
 * then determines whether updates are available for the reader.
 */
public class MiuraSetupManager implements ReaderEventListener {
    private static final String TAG = "PPHSDK+MiuraSetupManager";

    /**
     * Must be set before any reader event arrives, because every handler that reports state calls
     * it without a null check.
     */
    private SetupCallback callback;
    private SetupState state;

    private MiuraBond bond;

    private EmvDeviceDataImpl deviceData;
    private String deviceName;
    private int batteryLevel;
    private ArrayList<ConfigFile> configFiles;
    private InitState p2peStatus;
    private ArrayList<ComponentInfo> updates;

    private RequestExecutor requestExecutor;
    private boolean testMode;

    // Sample version manifest for testing; not read anywhere.
    private String testUpdateManifest = "{\n  \"status\": \"active\",\n  \"last_time_updated\": \"07/10/2013\",\n  \"isupdaterequired\": \"false\",\n  \"modules\": [\n    {\n      \"name\": \"Miura_OS\",\n      \"version\": \"M000-TESTOS-5-10\",\n      \"urls\": [\n        \"https://updates.example/webstatic/device/GB/miura/M000/dev-stage-3/M000-TESTOS-V5-10.tar.gz\",\n        \"https://updates.example/webstatic/device/GB/miura/M000/dev-stage-3/M000-TESTOSUPDATE-V1-2.tar.gz\"\n      ]\n    },\n    {\n      \"name\": \"Miura_MPI\",\n      \"version\": \"M000-MPI-1-21\",\n      \"urls\": [\n        \"https://updates.example/webstatic/device/GB/miura/M000/dev-stage-3/M000-TESTMPI-V1-21.tar.gz\"\n      ]\n    },\n    {\n      \"name\": \"Miura_CONFIG\",\n      \"subcomponents\" : [\n         {\n            \"name\": \"ARQCDOL.CFG\",\n            \"version\": \"1.16\",\n            \"urls\": [\n              \"https://updates.example/webstatic/device/GB/miura/M000/dev-stage-3/M000-TESTMPI-Vx-x-INST-V3.tar.gz\",\n              \"https://updates.example/webstatic/device/GB/miura/M000/dev-stage-3/ARQCDOL.CFG\",\n            ]\n          }\n      ]\n    }\n  ]\n}\n\n";

    /**
     * Starts in ConnectingToDevice; onConnected moves the state on, and onFirmwareInfo acts only
     * in FetchingTerminalSoftwareInfo.
     */
    public MiuraSetupManager(boolean testMode) {
        this.bond = MiuraBond.getInstance(SdkCore.getContext());
        state = SetupState.ConnectingToDevice;

        this.requestExecutor = VolleyServiceImpl.getInstance();

        this.testMode = testMode;
    }

    public void setCallback(SetupCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onConnecting(String message) {
    }

    /**
     * Called when a reader is connected.
     *
     * @param deviceName name of the connected reader
     */
    @Override
    public void onConnected(String deviceName) {
        SdkLogger.logDebug(TAG, "device is connected! deviceName = " + deviceName);
        // A reader whose name lacks "PayPal" gets the unknown-reader error and no setup requests, so
        // the state stays where it was.
        if (!deviceName.contains("PayPal")) {
            callback.onError(new PPError<>(CardReaderManager.ChipAndPinConnectionStatus.ErrorUnknownCardReader, "Unrecognized Card Reader"));
            return;
        }

        this.deviceName = deviceName;
        callback.onStateChanged(SetupState.Connected, null);
        // First step of the setup chain; each response requests the next piece of data.
        bond.requestBatteryLevel();
        // Set after the battery request. onFirmwareInfo ignores responses that arrive before this.
        state = SetupState.FetchingTerminalSoftwareInfo;
    }

    @Override
    public void onConnectionFailed() {
        onDisconnected();
    }

    @Override
    public void onDisconnected() {
        callback.onStateChanged(SetupState.Disconnected, null);
    }

    @Override
    public void onBatteryLevel(int batteryLevel) {
        onBatteryStateChanged(BatteryState.BATTERY_LOW, batteryLevel);
    }

    @Override
    public void onDeviceTime(long timestamp) {
        // No op
    }

    @Override
    public void onElapsedTime(long timestamp) {
        // No op
    }

    @Override
    public void onTerminalUpdateSucceeded() {
        // No op
    }

    @Override
    public void onTerminalUpdateFailed() {
        // No op
    }

    /**
     * Stores the battery level and requests the P2PE status next.
     */
    @Override
    public void onBatteryStateChanged(BatteryState batteryState, int batteryLevel) {
        SdkLogger.logDebug(TAG,
                "We have now received the battery level. level = " + batteryLevel);
        // The chain runs in a fixed order: battery, then P2PE status, then config version, then
        // software info. Each handler stores its value before requesting the next one.
        this.batteryLevel = batteryLevel;
        bond.requestP2peStatus();
    }

    /**
     * Last step of the setup chain: builds the reader data and asks whether updates are available.
     */
    @Override
    public void onFirmwareInfo(String serialNumber, String osVersion, String mpiVersion) {
        SdkLogger.logDebug(TAG, "And now we have the sofware version details! We have create the MiuraReaderMetaData with everything we have so far! MPIVersion = "+mpiVersion);
        if (state != SetupState.FetchingTerminalSoftwareInfo) {
            return; // No op.
        }

        // Uses the values stored by the earlier steps. If a step had not answered, its field would
        // still be unset or hold the previous reader's value.
        deviceData = new EmvDeviceDataImpl(deviceName, serialNumber, osVersion, mpiVersion, p2peStatus, configFiles, batteryLevel);
        callback.onReaderReady(deviceData);

        state = SetupState.DeterminingSoftwareStatus;
        // The result comes back through a callback; state is changed in there, not here.
        TaskExecutor.getInstance().executeReaderRequest(deviceData, new ResponseCallback<ArrayList<ComponentInfo>>() {
            @Override
            public void invoke(ArrayList<ComponentInfo> componentInfoList) {
                // On error the reader stays connected, with a warning that its software status is
                // unknown; the state stays DeterminingSoftwareStatus.
                if (!this.isSuccess()) {
                    callback.onError(new PPError<>(CardReaderManager.ChipAndPinConnectionStatus.SuccessWithWarning, "Could not check the terminal software status"));
                } else {
                    updates = componentInfoList;
                    if (updates != null && updates.size() > 0) {
                        SetupState setupState;
                        if (deviceData.isMandatoryUpdate()) {
                            // The chained assignment records the state as well as reporting it.
                            // The branch with no updates reports a state but leaves this field
                            // unchanged.
                            setupState = state = SetupState.ConnectedButUpdatesRequired;
                        } else {
                            setupState = state = SetupState.ConnectedButUpdatesRecommended;
                        }
                        callback.onStateChanged(setupState, updates);
                    } else {
                        // With no updates, the reader counts as ready only if its P2PE status is
                        // SRED_READY. Otherwise it is reported as needing updates, and the list
                        // passed may be null or empty.
                        if (p2peStatus == InitState.SRED_READY) {
                            callback.onStateChanged(SetupState.ConnectedAndReady, null);
                        } else {
                            callback.onStateChanged(SetupState.ConnectedButUpdatesRequired, updates);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onP2peKeysInitialised(ArrayList<FileInfo> fileInfoList) {
        // noop
    }

    /**
     * Stores the config files and requests the software version next.
     */
    @Override
    public void onConfigVersions(ArrayList<ConfigFile> configFiles) {
        SdkLogger.logDebug(TAG, "config version is received! # files received = " + configFiles.size());
        this.configFiles = configFiles;
        bond.requestSoftwareInfo();
    }

    @Override
    public void onStatusCode(int statusCode) {
        // noop
    }

    /**
     * Stores the P2PE status and requests the config version next.
     */
    @Override
    public void onInitStateChanged(InitState initState) {
        SdkLogger.logDebug(TAG, "P2PEStatusResponseReceived callback has come through. status = " + initState);
        this.p2peStatus = initState;
        bond.requestConfigVersion();
    }

    /**
     * The updates argument is null for Connected, Disconnected and ConnectedAndReady.
     */
    public interface SetupCallback {
        void onStateChanged(SetupState state, ArrayList<ComponentInfo> updates);
        void onReaderReady(EmvDeviceDataImpl deviceData);
        void onError(PPError<CardReaderManager.ChipAndPinConnectionStatus> error);
    }

    @Override
    public void onSystemError(SystemCertError systemCertError) {
        // noop
    }

    @Override
    public void onKeysLoaded() {
        // noop
    }

    @Override
    public void onHsmError(HsmError hsmError) {
        // noop
    }

    @Override
    public void onCertificateError(CertificateError certificateError) {
        // noop
    }

    public enum SetupState {
        ConnectingToDevice,
        Connected,
        Disconnected,
        FetchingTerminalSoftwareInfo,
        DeterminingSoftwareStatus,
        ConnectedButUpdatesRequired,
        ConnectedButUpdatesRecommended,
        ConnectedAndReady,
    }

}
