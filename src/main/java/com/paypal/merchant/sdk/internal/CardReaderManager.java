/*
 * Singleton that adapts the reader controller, CreditCardReaders, to the public CardReaderManager
 * interface. Controller events reach the inner ReaderEvents, which passes each one to a snapshot
 * of the registered listeners. Terminal work runs in two phases. connectToDevice installs a
 * MiuraSetupManager, and its SetupStatus records the terminal's EmvDeviceDataImpl and the list of
 * pending updates. initiateSoftwareUpdate needs that data and hands it, with the list, to a
 * ReaderUpdater whose UpdateStatus reports progress and the outcome. terminal, emvDeviceData and
 * updates are plain fields shared by these callbacks.
 */
package com.paypal.merchant.sdk.internal;

import android.bluetooth.BluetoothDevice;

import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.CardReaderListener.CardErrors;
import com.paypal.merchant.sdk.CardReaderListener.CardReaderEvents;
import com.paypal.merchant.sdk.CardReaderListener.ReaderConnectionTypes;
import com.paypal.merchant.sdk.CardReaderListener.ReaderTypes;
import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;
import com.paypal.merchant.sdk.domain.ChipAndPinStatusUpdateHandler;
import com.paypal.merchant.sdk.domain.Constants;
import com.paypal.merchant.sdk.domain.EMVDeviceData;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.model.ChipAndPinDecisionEventImpl;
import com.paypal.merchant.sdk.readers.common.CreditCardReaders;
import com.paypal.merchant.sdk.readers.device.ComponentInfo;
import com.paypal.merchant.sdk.readers.device.EmvDeviceDataImpl;
import com.paypal.merchant.sdk.readers.device.MiuraReader;
import com.paypal.merchant.sdk.readers.device.MiuraSetupManager;
import com.paypal.merchant.sdk.readers.device.ReaderUpdater;
import com.paypal.merchant.sdk.readers.device.UpdateState;
import com.paypal.merchant.sdk.readers.device.miura.DecisionItem;
import com.paypal.merchant.sdk.readers.device.miura.MiuraBond;

import java.util.ArrayList;
import java.util.List;

/**
 * The card reader manager returned by PayPalHereSDK.getCardReaderManager(). It joins the reader
 * controller (CreditCardReaders), the chip and PIN terminal setup (MiuraSetupManager) and its
 * software update (ReaderUpdater) to the app's CardReaderListeners.
 */
public class CardReaderManager implements com.paypal.merchant.sdk.CardReaderManager {
    /**
     * Prefix for the SdkLogger messages from startMandatoryUpdate.
     */
    private static final String LOG_TAG = "PPHSDK+CardReaderManager";

    /**
     * Created lazily by getInstance, which is synchronized.
     */
    private static CardReaderManager instance;

    /**
     * The cast in the constructor means a controller of another type fails with ClassCastException
     * when the singleton is built.
     */
    private final CreditCardReaders controller;
    /**
     * Guarded by its own monitor. Every read or write of the list synchronizes on it.
     */
    private final ArrayList<CardReaderListener> listeners = new ArrayList<>();

    // The connected terminal, its data and the updates the server listed for it
    private BluetoothDevice terminal;
    /**
     * Null until a terminal reports ready. initiateSoftwareUpdate and isUpdateRequired both check
     * it.
     */
    private EmvDeviceDataImpl emvDeviceData;
    /**
     * Replaced as a whole, never changed in place. An empty list means no software is listed, and
     * the setup and update callbacks are what write it.
     */
    private ArrayList<ComponentInfo> updates = new ArrayList<>();

    /**
     * Needs SdkCore's context, so it is first called from PayPalHereSDK.init.
     */
    public static synchronized CardReaderManager getInstance() {
        // The check runs under the class lock, so two callers cannot create two instances.
        if (null == instance) {
            instance = new CardReaderManager();
        }
        return instance;
    }

    private CardReaderManager() {
        controller = (CreditCardReaders) CreditCardReaders.getInstance();
        // The controller's events reach the app only through this ReaderEvents.
        controller.setListener(new ReaderEvents());
    }

    @Override
    public ArrayList<ReaderTypes> availableReaders() {
        return controller.getAvailableReaderTypes();
    }

    @Override
    public void waitForAuthorization() {
        // The card or the failure arrives later, through onCardRead or onCardError on the
        // listeners.
        controller.requestCard();
    }

    @Override
    public void cancelWaitForAuthorization() {
        controller.cancelCardRequest();
    }

    @Override
    public void registerCardReaderListener(CardReaderListener listener) {
        synchronized (listeners) {
            // Null and duplicates are ignored, so a listener added twice is called once and a
            // single unregister removes it.
            if (null != listener && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void unregisterCardReaderListener(CardReaderListener listener) {
        synchronized (listeners) {
            // Removing a listener that was never registered leaves the list unchanged.
            listeners.remove(listener);
        }
    }

    private List<CardReaderListener> getListeners() {
        synchronized (listeners) {
            // A copy is returned so callbacks run outside the lock, and a listener may register or
            // unregister during a callback without breaking the loop.
            return new ArrayList<>(listeners);
        }
    }

    @Override
    public void connectToDevice(BluetoothDevice device,
            ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse,
                    PPError<ChipAndPinConnectionStatus>> initializationCallback) {
        // Precondition: beginMonitoring(Bluetooth) must be active. Otherwise the handler gets an
        // error and no field changes.
        if (!ReaderConnectionTypes.Bluetooth.equals(controller.getConnectionType())) {
            initializationCallback.onError(new PPError<>(ChipAndPinConnectionStatus.ErrorBluetoothNotActiveListeningPort,
                    "beginMonitoring(Bluetooth) must be called before connecting to a terminal"));
            return;
        }
        // Stored so startMandatoryUpdate can later update the same device.
        terminal = device;
        initializationCallback.onStatusUpdate(new PPError<>(ChipAndPinConnectionStatus.ConnectionInProgress));

        // The setup manager becomes MiuraBond's status listener before connectDevice, so it is in
        // place when the connection starts reporting.
        MiuraSetupManager setup = new MiuraSetupManager(false);
        setup.setCallback(new SetupStatus(initializationCallback));
        MiuraBond.getInstance(SdkCore.getContext()).setStatusListener(setup);
        controller.connectDevice(device);
    }

    @Override
    public void disconnectFromDevice(BluetoothDevice device) {
        // Acts only in Bluetooth mode, and the reset goes to the MiuraReader singleton.
        if (ReaderConnectionTypes.Bluetooth.equals(controller.getConnectionType())) {
            MiuraReader.getInstance().resetConnection();
        }
    }

    @Override
    public void initiateSoftwareUpdate(BluetoothDevice device,
            ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse,
                    PPError<ChipAndPinSoftwareUpdateStatus>> statusUpdate) {
        // Precondition: emvDeviceData is set only once a terminal has reported ready through
        // SetupStatus or UpdateStatus.
        if (null == emvDeviceData) {
            statusUpdate.onError(new PPError<>(ChipAndPinSoftwareUpdateStatus.SoftwareUpdateFailedWithCause,
                    "No terminal has been connected with connectToDevice"));
            return;
        }
        statusUpdate.onStatusUpdate(new PPError<>(ChipAndPinSoftwareUpdateStatus.SoftwareUpdateInProgress));

        // The battery watch would answer into the updater, so it is off until the update ends
        controller.disableStatusListener();
        // The updater gets the list SetupStatus stored, which is empty when the terminal was ready
        // with nothing pending.
        ReaderUpdater updater = new ReaderUpdater(device, emvDeviceData, updates);
        updater.setCallback(new UpdateStatus(statusUpdate));
        // The updater takes the MiuraBond status-listener slot that connectToDevice gave the setup
        // manager.
        MiuraBond.getInstance(SdkCore.getContext()).setStatusListener(updater);
        // The update begins with a battery check. UpdateStatus.onBatteryLevel ends it with an
        // error whenever a level is reported.
        updater.sendMessage(ReaderUpdater.MSG_BATTERY_CHECK);
    }

    @Override
    public void getBatteryLevel() {
        if (ReaderConnectionTypes.Bluetooth.equals(controller.getConnectionType())) {
            // requestBatteryLevel asks the terminal for its battery level
            controller.requestBatteryLevel();
        }
    }

    @Override
    public void providePaymentDecision(ChipAndPinDecisionEvent paymentDecision) {
        // The cast means the decision must be one made by onDecisionRequired. Any other
        // ChipAndPinDecisionEvent throws ClassCastException.
        DecisionItem choice = ((ChipAndPinDecisionEventImpl) paymentDecision).getCard();
        MiuraBond.getInstance(SdkCore.getContext()).selectApplication(choice);
    }

    @Override
    public void emitFakeSwipe(SecureCreditCard creditCard) {
        // The card goes into the controller's onCardRead, not to the listeners directly.
        controller.onCardRead(creditCard);
    }

    @Override
    public EMVDeviceData getEMVDeviceData() {
        // Null until a terminal has reported ready.
        return emvDeviceData;
    }

    @Override
    public void beginMonitoring(ReaderConnectionTypes connectionType) {
        controller.connect(connectionType);
    }

    @Override
    public void endMonitoring(ReaderConnectionTypes connectionType) {
        controller.disconnect(connectionType);
    }

    /**
     * True when the connected terminal must be updated before it takes a payment.
     */
    public boolean isUpdateRequired() {
        // False when no terminal data is held yet.
        return null != emvDeviceData && emvDeviceData.isMandatoryUpdate();
    }

    /**
     * Starts the update of the connected terminal; its outcome is only logged.
     */
    public void startMandatoryUpdate() {
        // Uses the device stored by connectToDevice. Without terminal data, the error branch below
        // logs the failure.
        initiateSoftwareUpdate(terminal, new ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse,
                PPError<ChipAndPinSoftwareUpdateStatus>>() {
            @Override
            public void onSuccess(ChipAndPinStatusResponse response) {
                SdkLogger.logInfo(LOG_TAG, "Mandatory update done: " + response.getDisplayMessage());
            }

            @Override
            public void onError(PPError<ChipAndPinSoftwareUpdateStatus> error) {
                SdkLogger.logError(LOG_TAG, "Mandatory update failed: " + error.getErrorCode() + " " + error.getDetailedMessage());
            }

            @Override
            public void onStatusUpdate(PPError<ChipAndPinSoftwareUpdateStatus> status) {
                SdkLogger.logDebug(LOG_TAG, "Mandatory update: " + status.getErrorCode());
            }
        });
    }

    /**
     * Ends the EMV transaction on the terminal, if one is connected.
     */
    public void resetState() {
        if (ReaderConnectionTypes.Bluetooth.equals(controller.getConnectionType())) {
            // stopTransaction goes to the MiuraReader singleton, and only in Bluetooth mode.
            MiuraReader.getInstance().stopTransaction();
        }
    }

    /**
     * Hands the server's online authorization response to the terminal, which then approves or
     * declines. Does nothing without a chip and PIN terminal.
     */
    public void sendAuthCode(byte[] authCode) {
        MiuraBond bond = MiuraBond.getInstance(SdkCore.getContext());
        // Requires both Bluetooth mode and a connected bond. Otherwise the response is dropped.
        if (ReaderConnectionTypes.Bluetooth.equals(controller.getConnectionType()) && bond.isConnected()) {
            bond.continueTransaction(authCode);
        }
    }

    /**
     * Carries a fixed display message for the onSuccess calls.
     */
    private static class StatusResponse implements ChipAndPinStatusResponse {
        private final String message;

        StatusResponse(String message) {
            this.message = message;
        }

        @Override
        public String getDisplayMessage() {
            return message;
        }
    }

    /**
     * Passes the reader controller's events on to the app's listeners.
     */
    private class ReaderEvents implements CardReaderController.ReaderEventListener {

        @Override
        public void onConnectionTypeChanged(ReaderConnectionTypes connectionType) {
        }

        @Override
        public void onReaderTypeDetected(ReaderTypes type) {
            for (CardReaderListener listener : getListeners()) {
                // The connection type is read from the controller when the event arrives.
                listener.onPaymentReaderConnected(type, controller.getConnectionType());
            }
        }

        @Override
        public void onConnectionStatusChanged(Constants.ReaderConnectionStatus status) {
        }

        @Override
        public void onReaderTypeRemoved(ReaderTypes type) {
            for (CardReaderListener listener : getListeners()) {
                listener.onPaymentReaderDisconnected(type);
            }
        }

        @Override
        public void onReaderReady() {
        }

        @Override
        public void onCardRead(SecureCreditCard card) {
            for (CardReaderListener listener : getListeners()) {
                listener.onCardReadSuccess(card);
            }
        }

        @Override
        public void onCardError(PPError<CardErrors> error) {
            for (CardReaderListener listener : getListeners()) {
                listener.onCardReadFailed(error);
            }
        }

        @Override
        public void onAvailabilityChanged(boolean isAvailable) {
        }

        @Override
        public void onReadingStarted() {
        }

        @Override
        public void onReadingStopped() {
        }

        @Override
        public void onReaderEvent(PPError<CardReaderEvents> event) {
            for (CardReaderListener listener : getListeners()) {
                listener.onCardReaderEvent(event);
            }
        }

        @Override
        public void onDecisionRequired(DecisionItem[] applications) {
            // Each DecisionItem is wrapped so providePaymentDecision can unwrap it later. An empty
            // array gives an empty list, and every listener gets the same list.
            List<ChipAndPinDecisionEvent> choices = new ArrayList<>();
            for (DecisionItem item : applications) {
                choices.add(new ChipAndPinDecisionEventImpl(item));
            }
            for (CardReaderListener listener : getListeners()) {
                listener.onSelectPaymentDecision(choices);
            }
        }

        @Override
        public void onInvalidListeningPort() {
            for (CardReaderListener listener : getListeners()) {
                listener.onInvalidListeningPort();
            }
        }
    }

    /**
     * Reports the terminal setup to the app's connectToDevice handler.
     */
    private class SetupStatus implements MiuraSetupManager.SetupCallback {
        private final ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse, PPError<ChipAndPinConnectionStatus>> handler;

        SetupStatus(ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse, PPError<ChipAndPinConnectionStatus>> handler) {
            this.handler = handler;
        }

        @Override
        public void onStateChanged(MiuraSetupManager.SetupState state, ArrayList<ComponentInfo> componentUpdates) {
            // Maps setup states to the app handler. Only ConnectedAndReady ends in onSuccess. The
            // update states end in onError even though the terminal is connected.
            switch (state) {
                case Connected:
                    handler.onStatusUpdate(new PPError<>(ChipAndPinConnectionStatus.ConnectedAndConfiguring));
                    break;
                case ConnectedAndReady:
                    // A ready terminal has nothing pending, so any older list is dropped.
                    updates = new ArrayList<>();
                    // Marked as detected only in the states where the terminal can take cards. In
                    // the required-update states it is not marked.
                    controller.setMiuraReaderDetected(true);
                    handler.onSuccess(new StatusResponse("The terminal is connected and ready"));
                    break;
                case ConnectedButUpdatesRecommended:
                    updates = componentUpdates;
                    controller.setMiuraReaderDetected(true);
                    handler.onError(new PPError<>(ChipAndPinConnectionStatus.ErrorSoftwareUpdateRecommended,
                            "A software update is available for the terminal"));
                    break;
                case ConnectedButUpdatesRequired:
                    // No listed software means only the terminal's keys are missing
                    updates = null == componentUpdates ? new ArrayList<ComponentInfo>() : componentUpdates;
                    // For example, a null list becomes empty and gives ErrorNewKeysRequired, while
                    // a list with one component gives ErrorSoftwareUpdateRequired.
                    if (updates.isEmpty()) {
                        handler.onError(new PPError<>(ChipAndPinConnectionStatus.ErrorNewKeysRequired,
                                "The terminal needs new encryption keys"));
                    } else {
                        handler.onError(new PPError<>(ChipAndPinConnectionStatus.ErrorSoftwareUpdateRequired,
                                "The terminal needs a software update"));
                    }
                    break;
                case Disconnected:
                    handler.onError(new PPError<>(ChipAndPinConnectionStatus.Disconnected, "The terminal is not connected"));
                    break;
                // Other setup states are not reported.
                default:
                    break;
            }
        }

        @Override
        public void onReaderReady(EmvDeviceDataImpl data) {
            // Stored first, so initiateSoftwareUpdate and isUpdateRequired can see the terminal
            // from now on.
            emvDeviceData = data;
            controller.enableStatusListener(data);
            // A progress report, not completion. The final answer comes through onStateChanged or
            // onError.
            handler.onStatusUpdate(new PPError<>(ChipAndPinConnectionStatus.TerminalInfoAvailable));
        }

        @Override
        public void onError(PPError<ChipAndPinConnectionStatus> error) {
            // With a warning the terminal is connected and can take cards
            if (error.getErrorCode() == ChipAndPinConnectionStatus.SuccessWithWarning) {
                controller.setMiuraReaderDetected(true);
            }
            // Every error is forwarded, the warning included.
            handler.onError(error);
        }
    }

    /**
     * Reports the terminal software update to the app's initiateSoftwareUpdate handler.
     */
    private class UpdateStatus implements ReaderUpdater.UpdateCallback {
        private final ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse, PPError<ChipAndPinSoftwareUpdateStatus>> handler;

        UpdateStatus(ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse, PPError<ChipAndPinSoftwareUpdateStatus>> handler) {
            this.handler = handler;
        }

        /**
         * Each progress status is wrapped as the error code of a PPError.
         */
        private void progress(ChipAndPinSoftwareUpdateStatus status) {
            handler.onStatusUpdate(new PPError<>(status));
        }

        // Gives the terminal back to the reader once the update has ended
        private void fail(ChipAndPinSoftwareUpdateStatus status, String message) {
            // The status listener turned off by initiateSoftwareUpdate is turned back on with the
            // data from before the update. Every failure path goes through here.
            controller.enableStatusListener(emvDeviceData);
            handler.onError(new PPError<>(status, message));
        }

        @Override
        public void onStateChanged(UpdateState newState) {
            // Maps updater states to progress. The two key-injection states both report
            // KeyInjectionInProgress.
            switch (newState) {
                case eUpdateStateDownloadingFiles:
                    progress(ChipAndPinSoftwareUpdateStatus.DownloadInProgress);
                    break;
                case eUpdateStateInstallingFiles:
                    progress(ChipAndPinSoftwareUpdateStatus.InstallInProgress);
                    break;
                case eUpdateStateRestartingTerminal:
                    progress(ChipAndPinSoftwareUpdateStatus.RestartingTerminal);
                    break;
                case eUpdateStateInitializingEncryptionKeys:
                case eUpdateStateInjectingEncryptionKeys:
                    progress(ChipAndPinSoftwareUpdateStatus.KeyInjectionInProgress);
                    break;
                case eUpdateStateFetchingEncryptionKeys:
                    progress(ChipAndPinSoftwareUpdateStatus.FetchingTerminalKeys);
                    break;
                // Other updater states send no progress.
                default:
                    break;
            }
        }

        @Override
        public void onDownloadCompleted() {
        }

        @Override
        public void onDownloadProgress(int current, int total) {
        }

        @Override
        public void onDownloadFailed(int current, int total, String failedUrl) {
            // The message names the URL that failed to download.
            fail(ChipAndPinSoftwareUpdateStatus.SoftwareUpdateFailedWithCause, "Download failed: " + failedUrl);
        }

        @Override
        public void onInstallCompleted() {
        }

        @Override
        public void onInstallProgress(int current, int total) {
        }

        @Override
        public void onBatteryLevel(int level) {
            // Any battery level reported during the update ends it as failed, whatever the level.
            fail(ChipAndPinSoftwareUpdateStatus.SoftwareUpdateFailedWithCause, "The terminal battery is low: " + level);
        }

        @Override
        public void onTerminalUpdated() {
        }

        @Override
        public void onKeysInjected() {
        }

        @Override
        public void onMetadataReady(EmvDeviceDataImpl data) {
            // The only success path of the update. It stores the new terminal data, clears the
            // pending list, gives the terminal back to the reader and marks it detected.
            emvDeviceData = data;
            updates = new ArrayList<>();
            controller.enableStatusListener(data);
            controller.setMiuraReaderDetected(true);
            handler.onSuccess(new StatusResponse("The terminal is updated and ready"));
        }

        @Override
        public void onUpdateFailed() {
            fail(ChipAndPinSoftwareUpdateStatus.SoftwareUpdateFailedUnknownError, "The update failed");
        }

        @Override
        public void setFailed(boolean failed) {
            // setFailed(false) does nothing.
            if (failed) {
                fail(ChipAndPinSoftwareUpdateStatus.SoftwareUpdateFailedUnknownError, "The update failed");
            }
        }

        @Override
        public void onError() {
            fail(ChipAndPinSoftwareUpdateStatus.KeyInjectionFailedWithCause, "The terminal refused its keys");
        }

        @Override
        public void onVerificationFailed() {
            // Reported when the server still lists updates after the update has run.
            fail(ChipAndPinSoftwareUpdateStatus.SoftwareUpdateFailedWithCause,
                    "The server still lists updates for the terminal");
        }

        @Override
        public void setRebooting(boolean isRebooting) {
        }
    }
}
