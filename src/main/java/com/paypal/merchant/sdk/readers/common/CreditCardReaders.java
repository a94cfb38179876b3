/*
 * Manages the card readers for two ports: audio-jack swipers (RoamSwiper, with MagtekReader as
 * fallback) and a Bluetooth MiuraReader. Reader reports come in through the CardReaderCallback
 * methods and become events on a single static ReaderStateMachine, each one made under a static
 * lock, while protected hooks such as setWaitingForSwipe, announceReaderDetected and
 * onSuccessfulSwipe turn state changes into reader actions and listener callbacks. getInstance
 * must be called first, and it needs SdkCore's context. connect must then pick a port before any
 * detection counts, and disconnect drops that port again. A headset-plug broadcast receiver,
 * registered for the life of the instance, turns audio-jack plug and unplug into reader enable and
 * removal.
 */
package com.paypal.merchant.sdk.readers.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.CardReaderListener.CardErrors;
import com.paypal.merchant.sdk.CardReaderListener.CardReaderEvents;
import com.paypal.merchant.sdk.CardReaderListener.ReaderConnectionTypes;
import com.paypal.merchant.sdk.CardReaderListener.ReaderTypes;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.internal.CardReaderCallback;
import com.paypal.merchant.sdk.internal.CardReaderController;
import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.SecureCreditCardImpl;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.readers.common.ReaderStateMachine.ReaderMap;
import com.paypal.merchant.sdk.readers.common.ReaderStateMachine.ReaderState;
import com.paypal.merchant.sdk.readers.device.EmvDeviceDataImpl;
import com.paypal.merchant.sdk.readers.device.MiuraReader;
import com.paypal.merchant.sdk.readers.device.miura.DecisionItem;
import com.paypal.merchant.sdk.readers.magtek.MagtekReader;
import com.paypal.merchant.sdk.readers.magtek.RoamSwiper;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance serves two sides: the app side through CardReaderController (connect, requestCard,
 * listeners) and the reader side through CardReaderCallback (detections, reads, errors).
 */
public class CreditCardReaders implements CardReaderController, CardReaderCallback {
    private static final String LOG_TAG = "PPHSDK";
    private RoamSwiper roamSwiper;
    private MagtekReader magtekSwiper;
    private MiuraReader miuraReader;

    /**
     * Each event sent to the state machine is wrapped in lock, try, finally unlock. An exception
     * thrown by the machine is then logged, and the lock is still released.
     */
    private static ReentrantLock fsmLock = new ReentrantLock();

    /**
     * Only STATE_MONITORING lets onReaderStatusChanged accept a detection. STATE_DETECTED blocks
     * repeats, and STATE_IDLE is the value set in the constructor before connect is called.
     */
    private final int STATE_IDLE = 101;
    private final int STATE_MONITORING = 102;
    private final int STATE_DETECTED = 103;
    private final int STATE_NONE = -101;

    /**
     * STATE_NONE is only the field initialiser; the private constructor replaces it with
     * STATE_IDLE.
     */
    private int state = STATE_NONE;

    /**
     * This is the reader that was last detected or connected. A value of MiuraEMVReader makes the
     * announcements report a chip-and-pin reader, and any other value makes them report a magnetic
     * reader. announceReaderDisconnected resets it to UnknownReader.
     */
    protected ReaderType readerType;
    private ReaderFamily readerFamily;
    /**
     * Holds no nulls and no duplicates (setListener enforces both). Every fan-out loop calls the
     * listeners in the order they were added.
     */
    private ArrayList<ReaderEventListener> listeners;

    public static final String HEADSET_PLUGGED = "HeadsetPlugged";
    public static final String HEADSET_UNPLUGGED = "HeadsetUnplugged";
    public static final String HEADSET_HAS_MICROPHONE = "HeadsetHasMicrophone";
    public static final int STATUS_CONNECTED = 301;
    public static final int STATUS_DISCONNECTED = 302;
    public static final int STATUS_ERROR = -301;

    /**
     * These match the "state" and "microphone" int extras of the platform's ACTION_HEADSET_PLUG
     * broadcast.
     */
    public static final int PLUG_STATE_PLUGGED = 1;
    public static final int PLUG_STATE_UNPLUGGED = 0;
    public static final int MICROPHONE_PRESENT = 1;

    private boolean receiverRegistered = false;
    private HeadSetBroadcastReceiver headSetReceiver;
    private AudioManager audioManager;


    private static final boolean LOGGING_ENABLED = true;

    /**
     * Set true or false only by setWaitingForSwipe.
     */
    protected boolean waitingForSwipe;

    /**
     * Records the port chosen by the last connect. The headset receiver acts only when this is
     * AudioJack, and setWaitingForSwipe picks which reader to drive from it.
     */
    private CardReaderListener.ReaderConnectionTypes connectionType = CardReaderListener.ReaderConnectionTypes.UnknownConnectionType;

    /**
     * Holds the card from onCardRead until onSuccessfulSwipe hands it to listeners. It is not
     * cleared afterwards.
     */
    private SecureCreditCard lastSwipedCard = null;

    @Override
    public ArrayList<ReaderTypes> getAvailableReaderTypes() {
        // The state is read once, so the availability check and the type list both come from the
        // same snapshot.
        ReaderState frozenState = CreditCardReaders.stateMachine.getState();

        boolean readerAvailable = (frozenState == ReaderMap.magtekDetected || frozenState == ReaderMap.roamDetected || frozenState == ReaderMap.miuraDetected);
        String message = (readerAvailable ? "Returning TRUE" : "Returning FALSE");
        SdkLogger.logDebug("PPHSDKgetReaderAvailable()", "state = [" + frozenState + "]; " + message);
        // Returns null rather than an empty list when nothing is detected; disconnect tests for
        // null to decide whether a reader must be removed.
        if (!readerAvailable) return null;

        ArrayList<ReaderTypes> readerTypes = new ArrayList<ReaderTypes>();
        // roamDetected and magtekDetected both give [MagneticCardReader]. The only other state
        // that reaches here is miuraDetected, which gives [ChipAndPinReader].
        if (frozenState == ReaderMap.magtekDetected || frozenState == ReaderMap.roamDetected) {
            readerTypes.add(ReaderTypes.MagneticCardReader);
        } else {
            readerTypes.add(ReaderTypes.ChipAndPinReader);
        }
        return readerTypes;
    }

    @Override
    public void connectDevice(BluetoothDevice device) {
        // miuraReader is set only by initMiuraReader during connect(Bluetooth), and only when the
        // device has a Bluetooth adapter. Before that, this call only logs.
        if (null == miuraReader) {
            SdkLogger.logDebug("PPHSDKconnectToBluetoothReader()", "The App has asked us to try to connect to a Bluetooth device but no MiuraReader to talk to, bailing");
            return;
        }

        // The type is recorded before connecting, so later announcements and removal matching
        // treat this device as the Miura chip-and-pin reader.
        readerType = ReaderType.MiuraEMVReader;
        readerFamily = ReaderFamily.ChipAndPinReader;

        miuraReader.connectToTerminal(device);
        // Registering this instance as observer lets the reader's reports reach the
        // CardReaderCallback methods below.
        miuraReader.addObserver(this);
    }

    @Override
    public void requestCard() {
        SdkLogger.logDebug(LOG_TAG + "CreditCardReaders-FSM", "Event:didGetCardRequest");
        fsmLock.lock();
        try {
            // Only tells the state machine a card is wanted; any reader action follows from the
            // hooks such as setWaitingForSwipe.
            CreditCardReaders.stateMachine.getCardRequest();
        } catch (Exception e) {
            SdkLogger.logError(LOG_TAG, "Exception thrown trying to tickle the FSM: " + e);
        } finally {
            fsmLock.unlock();
        }
    }

    @Override
    public void cancelCardRequest() {
        SdkLogger.logDebug(LOG_TAG + "CreditCardReaders-FSM", "Event:didCancelCardRequest");
        fsmLock.lock();
        try {
            CreditCardReaders.stateMachine.cancelCardRequest();
        } catch (Exception e) {
            SdkLogger.logError(LOG_TAG, "Exception thrown trying to tickle the FSM: " + e);
        } finally {
            fsmLock.unlock();
        }
    }

    /**
     * These three call miuraReader directly, so they require a prior connect(Bluetooth) on a
     * device with a Bluetooth adapter, and no disconnect(Bluetooth) since then.
     */
    public void requestBatteryLevel() {
        miuraReader.requestBatteryLevel();
    }

    public void enableStatusListener(EmvDeviceDataImpl deviceData) {
        miuraReader.enableStatusListener(deviceData);
    }

    public void disableStatusListener() {
        miuraReader.disableStatusListener();
    }


    /**
     * With true, this reports a Miura detection, which counts only while monitoring. With false,
     * it runs onReaderRemoved.
     */
    public void setMiuraReaderDetected(boolean detected) {
        if (detected) {
            onReaderStatusChanged(true, ReaderType.MiuraEMVReader, ReaderFamily.ChipAndPinReader);
        } else {
            onReaderRemoved(ReaderType.MiuraEMVReader, ReaderFamily.ChipAndPinReader);
        }

    }

    @Override
    public CardReaderListener.ReaderConnectionTypes getConnectionType() {
        return connectionType;
    }

    @Override
    public void connect(CardReaderListener.ReaderConnectionTypes readerType) {
        SdkLogger.logDebug("PPHSDK", "beginMonitoring");
        // The state is set first, so both the replayed plug broadcast below and any detection
        // during setup are accepted.
        state = STATE_MONITORING;
        if (CardReaderListener.ReaderConnectionTypes.AudioJack.equals(readerType)) {
            connectionType = ReaderConnectionTypes.AudioJack;
            // Only one port is active at a time: the Bluetooth reader is torn down before the
            // audio-jack swiper is set up.
            uninitMiuraReader();
            initRoamSwiper();
            // A reader plugged in before monitoring began is found from the last plug broadcast.
            Intent lastPlug = SdkCore.getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            if (null != lastPlug) {
                // This works only because connectionType was already set to AudioJack above; the
                // receiver ignores broadcasts on any other port.
                headSetReceiver.onReceive(SdkCore.getContext(), lastPlug);
            }
        } else if (CardReaderListener.ReaderConnectionTypes.Bluetooth.equals(readerType)) {
            // The roam swiper is released completely (reference dropped) before the Miura reader
            // is obtained.
            uninitRoamSwiper(true);
            initMiuraReader();
            connectionType = ReaderConnectionTypes.Bluetooth;
        } else {
            // An unrecognised type still leaves the state at STATE_MONITORING but sets up no
            // reader. setWaitingForSwipe will then tell listeners the listening port is invalid.
            connectionType = ReaderConnectionTypes.UnknownConnectionType;
        }
    }

    @Override
    public void disconnect(CardReaderListener.ReaderConnectionTypes readerType) {
        SdkLogger.logDebug("PPHSDK", "endMonitoring");
        if (CardReaderListener.ReaderConnectionTypes.AudioJack.equals(readerType)) {
            // Tears down only the reader of the named port, whatever port connect last chose.
            uninitRoamSwiper(true);
        } else if (CardReaderListener.ReaderConnectionTypes.Bluetooth.equals(readerType)) {
            uninitMiuraReader();
        }
        // A reader still detected on the port being dropped is removed and announced.
        if (connectionType.equals(readerType) && null != getAvailableReaderTypes()) {
            onReaderRemoved(this.readerType, readerFamily);
        }
        connectionType = ReaderConnectionTypes.UnknownConnectionType;
    }

    /**
     * Private so that getInstance is the only way in. It creates the static state machine with
     * this instance, so the static stateMachine exists only after the first getInstance.
     */
    private CreditCardReaders() {
        CreditCardReaders.stateMachine = new ReaderStateMachine(this);
        waitingForSwipe = false;
        roamSwiper = null;

        state = STATE_IDLE;
        readerType = CardReaderCallback.ReaderType.UnknownReader;
        readerFamily = ReaderFamily.UnknownReaderFamily;

        listeners = new ArrayList<ReaderEventListener>();

        headSetReceiver = new HeadSetBroadcastReceiver(this);
        Context ctx = SdkCore.getContext();
        // Registered at construction, but it acts only after connect(AudioJack).
        ctx.registerReceiver(headSetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    }

    private void initRoamSwiper() {
        SdkLogger.logDebug(LOG_TAG, "about to initializeRoamSwiper. mRoamSwiper = " + roamSwiper);
        // getInstance may give null, and the guard below skips listener setup in that case. Later
        // code then tests roamSwiper for null before using it.
        roamSwiper = RoamSwiper.getInstance(SdkCore.getContext());
        if (null != roamSwiper) {
            roamSwiper.setListener(this);
        }
    }

    /**
     * When resetGlobal is false, the disabled swiper is kept, so a later plug broadcast can
     * re-enable it and reattach the listener. connect and disconnect pass true and drop it.
     */
    private void uninitRoamSwiper(boolean resetGlobal) {
        SdkLogger.logDebug(LOG_TAG, "About to UnInitialize Roam Swiper. mRoamSwiper: " + roamSwiper);
        if (null == roamSwiper) {
            SdkLogger.logDebug(LOG_TAG, "mRoamSwiper is already null. May be it it not initialized in the first place..");
            return;
        }
        roamSwiper.stopListening();
        roamSwiper.removeListener(this);
        roamSwiper.setEnabled(false);

        if (resetGlobal) {
            roamSwiper = null;
        }
    }

    private void uninitMagtekSwiper() {
        SdkLogger.logDebug(LOG_TAG, "About to UnInitialize Magtek Swiper. Magtek: " + magtekSwiper);
        if (null == magtekSwiper) {
            SdkLogger.logDebug(LOG_TAG, "mMagtekSwiper is already null. May be it it not initialized in the first place..");
            return;
        }

        magtekSwiper.close();
        // Dropping the reference makes setWaitingForSwipe fall back to the roam swiper, and the
        // next initMagtekSwiper fetches a new instance.
        magtekSwiper = null;
    }

    private void initMagtekSwiper() {

        SdkLogger.logDebug(LOG_TAG, "about to initialize Magtek Swiper. mMagtekSwiper = " + magtekSwiper);

        // Sets the music stream to its maximum volume before the Magtek reader is opened.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_SHOW_UI);

        // No null guard here, unlike the roam path; addObserver assumes getInstance returned a
        // reader.
        magtekSwiper = MagtekReader.getInstance(SdkCore.getContext());
        magtekSwiper.addObserver(this);
    }

    private void initMiuraReader() {
        SdkLogger.logDebug(LOG_TAG, "About to Initialize MiuraSwiper");

        // getDefaultAdapter returns null on hardware without Bluetooth. miuraReader then stays
        // null, and Bluetooth paths later take their null branches.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            SdkLogger.logDebug(LOG_TAG + "CreditCardReaders", "This Android doesn't support Bluetooth so mMiuraReader is NULL");
            miuraReader = null;
        } else {
            SdkLogger.logDebug(LOG_TAG + "CreditCardReaders", "This Android supports Bluetooth so get a MiuraReader instance:");
            miuraReader = MiuraReader.getInstance();
        }
    }

    private void uninitMiuraReader() {
        SdkLogger.logDebug(LOG_TAG, "About to UnInitialize MiuraSwiper");
        if (null == miuraReader) {
            SdkLogger.logDebug(LOG_TAG, "mMiuraReader is already null. May be it is not initialized in the first place");
            return;
        }
        // Order: stop status reporting, reset the link, then drop the reference so that
        // uninitMiuraReader run again returns early.
        miuraReader.disableStatusListener();
        miuraReader.resetConnection();
        miuraReader = null;
    }

    @Override
    public void setListener(ReaderEventListener listener) {
        // A null listener is ignored, and adding the same listener twice keeps a single entry.
        if (null == listener) return;

        if (!listeners.contains(listener)) {
            SdkLogger.logDebug(LOG_TAG + "CreditCardReaders-FSM", "Added a PayPalReaderListener");
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(ReaderEventListener listener) {
        if (null == listener) return;

        if (listeners.contains(listener)) {
            // Removing a listener that was never added does nothing.
            listeners.remove(listener);
        }
    }

    /**
     * The first call builds the instance and registers the headset receiver with SdkCore's
     * context. Later calls return the same object.
     */
    public static CardReaderController getInstance() {
        if (null == CreditCardReaders.instance) {
            SdkLogger.logDebug(LOG_TAG + "CreditCardReaders", "Instantiating CreditCardReaders, CreditCardReadersContext");
            CreditCardReaders.instance = new CreditCardReaders();
        }
        return CreditCardReaders.instance;
    }

    private static CreditCardReaders instance;
    private static ReaderStateMachine stateMachine;


    @Override
    public void onReaderStatusChanged(boolean readerDetected, ReaderType lastDetectedReaderType, ReaderFamily readerFamilyDetected) {
        // Detections count only while monitoring. connect() sets STATE_MONITORING, and the
        // constructor's STATE_IDLE means nothing is detected before connect(). Once a detection
        // sets STATE_DETECTED, repeats are dropped until onReaderRemoved resets it.
        if (STATE_MONITORING != state) {
            SdkLogger.logDebug(LOG_TAG + "CreditCardReaders", "not in the right state....about to quit. State = " + state);
            return;
        }

        if (!readerDetected) {
            SdkLogger.logDebug(LOG_TAG + "CreditCardReaders", "got a device detected but its not a valid device");
        }

        // The reported type selects the branch. readerDetected matters only for RoamPayReader; for
        // Magtek and Miura the type is taken as reported either way.
        switch (lastDetectedReaderType) {
            case RoamPayReader:
                if (readerDetected) {
                    SdkLogger.logDebug(LOG_TAG + "CreditCardReaders", "Looks like we are looking at a ROAM device");
                    this.readerType = lastDetectedReaderType;
                    this.readerFamily = readerFamilyDetected;


                    SdkLogger.logDebug(LOG_TAG + "CreditCardReaders-FSM", "Event:didDetectReaderDevice (RoamSwiper)");
                    fsmLock.lock();
                    try {
                        CreditCardReaders.stateMachine.detectReaderDevice();
                        // The state moves to STATE_DETECTED only if the machine accepted the
                        // event. If it throws, monitoring continues and the next report retries.
                        state = STATE_DETECTED;
                    } catch (Exception e) {
                        SdkLogger.logDebug(LOG_TAG, "Exception thrown trying to tickle the FSM: " + e);
                    } finally {
                        fsmLock.unlock();
                    }
                } else {
                    // Not a Roam swiper: fall back to treating the audio-jack device as a Magtek reader.
                    SdkLogger.logDebug(LOG_TAG + "CreditCardReaders", "We have a device connected but its not a ROAM device");
                    SdkLogger.logDebug(LOG_TAG + "CreditCardReaders-FSM", "Event:didDetectReaderDevice (RoamSwiper)");

                    // The roam swiper stops listening before the MagtekReader is set up on the
                    // same audio jack.
                    if (null != roamSwiper) {
                        roamSwiper.stopListening();
                    }


                    initMagtekSwiper();
                    // In this branch state stays STATE_MONITORING and readerFamily keeps its old
                    // value, so a later report, for example from the MagtekReader, is still
                    // accepted.
                    this.readerType = CardReaderCallback.ReaderType.MagtekReader;
                    fsmLock.lock();
                    try {
                        CreditCardReaders.stateMachine.detectReaderDevice();
                    } catch (Exception e) {
                        SdkLogger.logError(LOG_TAG, "Exception thrown trying to tickle the FSM: " + e);
                    } finally {
                        fsmLock.unlock();
                    }

                }
                break;
            case MagtekReader:
                // Both outcomes record the reported type and family, so the machine gets
                // detectReaderDevice whether or not readerDetected is true.
                if (readerDetected) {
                    this.readerType = lastDetectedReaderType;
                    this.readerFamily = readerFamilyDetected;
                } else {
                    this.readerType = lastDetectedReaderType;
                    this.readerFamily = readerFamilyDetected;
                }

                SdkLogger.logDebug(LOG_TAG + "CreditCardReaders-FSM", "Event:didDetectReaderDevice (MagtekReader)");
                fsmLock.lock();
                try {
                    CreditCardReaders.stateMachine.detectReaderDevice();
                    state = STATE_DETECTED;
                } catch (Exception e) {
                    SdkLogger.logError(LOG_TAG, "Exception thrown trying to tickle the FSM: " + e);
                } finally {
                    fsmLock.unlock();
                }
                break;
            case MiuraEMVReader:
                // A Miura report counts as a detection whatever readerDetected says.
                this.readerType = lastDetectedReaderType;
                this.readerFamily = readerFamilyDetected;

                SdkLogger.logDebug(LOG_TAG + "CreditCardReaders-FSM", "Event:didDetectReaderDevice (Miura Reader)");
                fsmLock.lock();
                try {
                    CreditCardReaders.stateMachine.detectReaderDevice();
                    state = STATE_DETECTED;
                } catch (Exception e) {
                    SdkLogger.logError(LOG_TAG, "Exception thrown trying to tickle the FSM: " + e);
                } finally {
                    fsmLock.unlock();
                }
                break;
            // UnknownReader and any other type are ignored, and the state is left unchanged.
            default:
                break;
        }
    }

    @Override
    public void onReaderRemoved(ReaderType reportedReader, ReaderFamily readerFamily) {
        // Read outside the lock, as in getAvailableReaderTypes.
        ReaderState frozenState = CreditCardReaders.stateMachine.getState();
        // This evaluates to this.readerType in both cases, so the recorded reader is matched
        // against the machine, not the reported one. For example, with MagtekReader recorded, a
        // RoamPayReader report is still checked against magtekDetected.
        final ReaderType currentReader = (this.readerType != reportedReader) ? this.readerType : reportedReader;

        // Only drive the FSM when its state matches the reader that went away; otherwise just announce the removal.
        if ((currentReader == ReaderType.RoamPayReader && frozenState == ReaderMap.roamDetected) || (currentReader == ReaderType.MagtekReader && frozenState == ReaderMap.magtekDetected) || (currentReader == ReaderType.MiuraEMVReader && frozenState == ReaderMap.miuraDetected)) {
            SdkLogger.logDebug(LOG_TAG + "CreditCardReaders-FSM", "Event:didDisconnectReaderDevice");
            fsmLock.lock();
            try {

                CreditCardReaders.stateMachine.disconnectReaderDevice();
            } catch (Exception e) {
                SdkLogger.logError(LOG_TAG, "Exception thrown trying to tickle the FSM: " + e);
            } finally {
                fsmLock.unlock();
            }

        } else if ((this.readerType != null) && (this.readerType != ReaderType.UnknownReader)) {
            announceReaderDisconnected();
        }
        // Monitoring resumes so the next detection is accepted. This also happens when the removal
        // comes from disconnect.
        state = STATE_MONITORING;
    }

    @Override
    public void onDecodeError(String details) {
        SdkLogger.logError(LOG_TAG, "Decode error? error = " + details);
        // The details string is only logged; each listener receives its own new DecodingFailed
        // error.
        for (ReaderEventListener listener : listeners) {
            listener.onCardError(new PPError<CardErrors>(CardErrors.DecodingFailed));
        }
    }

    @Override
    public void onCardReadFailed() {
        // This goes straight to listeners without the state machine, unlike onCardRead.
        SdkLogger.logSwipeFailure(readerType, "Decoding Failed");
        for (ReaderEventListener listener : listeners) {
            listener.onCardError(new PPError<CardErrors>(CardErrors.DecodingFailed));
        }
    }


    @Override
    public void onCardRead(SecureCreditCard card) {
        // Only SecureCreditCardImpl cards are kept and reported to the state machine; any other
        // card, or null, is only logged.
        if (card instanceof SecureCreditCardImpl) {
            this.lastSwipedCard = card;

            SdkLogger.logDebug(LOG_TAG + "CreditCardReaders-FSM", "Event:didCompleteCardSwipe");
            fsmLock.lock();
            try {
                CreditCardReaders.stateMachine.completeCardSwipe();
            } catch (Exception e) {
                SdkLogger.logError(LOG_TAG, "Exception thrown trying to tickle the FSM: " + e);
            } finally {
                fsmLock.unlock();
            }
        }
        SdkLogger.logDebug(LOG_TAG, "Hey look...we have a card swipe");
    }

    @Override
    public void onReaderEvent(PPError<CardReaderEvents> e) {
        // Reader events and decision lists pass straight to every listener without touching the
        // state machine.
        for (ReaderEventListener listener : listeners) {
            listener.onReaderEvent(e);
        }
    }

    @Override
    public void onDecisionRequired(DecisionItem[] list) {
        for (ReaderEventListener listener : listeners) {
            listener.onDecisionRequired(list);
        }
    }


    @SuppressWarnings("UnusedDeclaration")
    protected void logFsmEvent(String what) {
        SdkLogger.logDebug(LOG_TAG + "CreditCardReaders-FSM", what);
    }

    protected void onRoamReaderRemoved() {
        SdkLogger.logDebug(LOG_TAG + "CreditCardReaders-FSM", "On Roam reader removed");
        // Passing false keeps the swiper object so that a re-plug broadcast can re-enable it.
        uninitRoamSwiper(false);
    }

    protected void onMagtekReaderRemoved() {
        SdkLogger.logDebug(LOG_TAG + "CreditCardReaders-FSM", "On Magtek reader removed");
        // The MagtekReader is closed and dropped, so later audio-jack calls use the roam swiper
        // again.
        uninitMagtekSwiper();
    }

    protected void announceReaderDetected() {
        SdkLogger.logDebug(LOG_TAG + "CreditCardReaders-FSM", "Announcing that a Reader was detected");

        for (ReaderEventListener listener : listeners) {
            // Evaluated per listener. MiuraEMVReader maps to ChipAndPinReader, and Roam, Magtek or
            // Unknown all map to MagneticCardReader.
            ReaderTypes readerType =  this.readerType == ReaderType.MiuraEMVReader ? ReaderTypes.ChipAndPinReader : ReaderTypes.MagneticCardReader;
            listener.onReaderTypeDetected(readerType);
        }
    }

    protected void announceReaderDisconnected() {
        SdkLogger.logDebug(LOG_TAG + "CreditCardReaders-FSM", "Announcing that a Reader was disconnected");
        for (ReaderEventListener listener : listeners) {
            ReaderTypes readerType =  this.readerType == ReaderType.MiuraEMVReader ? ReaderTypes.ChipAndPinReader : ReaderTypes.MagneticCardReader;
            listener.onReaderTypeRemoved(readerType);
        }
        // Runs after the listeners are told, so they still see the old type. Clearing it stops
        // onReaderRemoved from announcing the same reader twice.
        this.readerType = ReaderType.UnknownReader;
        this.readerFamily = ReaderFamily.UnknownReaderFamily;
    }

    protected void verifyMagtekConnected() {
        SdkLogger.logDebug(LOG_TAG + "CreditCardReaders-FSM", "Trying to verify that a Magtek was actually connected");
        // Requires magtekSwiper to have been set by initMagtekSwiper, which the Roam fallback in
        // onReaderStatusChanged does.
        magtekSwiper.openDevice();
    }

    protected void onSuccessfulSwipe() {
        SdkLogger.logDebug(LOG_TAG + "CreditCardReaders-FSM", "Got a successful card swipe");
        SdkLogger.logSwipeSuccess(readerType);

        for (ReaderEventListener listener : listeners) {
            // Every listener receives the same card object, which is the last one stored by
            // onCardRead.
            listener.onCardRead(this.lastSwipedCard);
        }
    }

    protected void onSwipeFailure() {
        SdkLogger.logDebug(LOG_TAG + "CreditCardReaders-FSM", "Got a card swipe failure");
        SdkLogger.logSwipeFailure(readerType, "Decoding Failed");
        for (ReaderEventListener listener : listeners) {
            listener.onCardError(new PPError<CardErrors>(CardErrors.DecodingFailed));
        }
    }

    /**
     * Only logs; listeners are not notified of device errors here.
     */
    protected void onDeviceError() {
        SdkLogger.logDebug(LOG_TAG + "CreditCardReaders-FSM", "Got some kind of a device error");
    }

    // 0 stops listening for a card on the active reader; any other value starts it.
    protected void setWaitingForSwipe(int waiting) {
        if (waiting == 0) {
            SdkLogger.logDebug(LOG_TAG + "CreditCardReaders-FSM", "SDK tells us we're not waiting for a card swipe");
            waitingForSwipe = false;
            // Bluetooth needs both a reader and the Bluetooth port. After connect(Bluetooth) on
            // hardware with no adapter, miuraReader is null, so the call falls to the invalid-port
            // branch.
            if(miuraReader != null && ReaderConnectionTypes.Bluetooth.equals(connectionType)){
            	miuraReader.stopTransaction();
            } else if(ReaderConnectionTypes.AudioJack.equals(connectionType)) {
	            // On the audio jack, a live MagtekReader takes priority. The roam swiper is used
	            // only when no MagtekReader is set, and nothing happens if neither is set.
	            if (null == magtekSwiper) {
	                if (null != roamSwiper) roamSwiper.stopListening();
	            } else {
	                magtekSwiper.close();
	            }
            } else {
            	// With no usable connection, every listener is told the listening port is invalid.
            	SdkLogger.logDebug(LOG_TAG, "Invalid port to listen for swipers. So we can not proceed with authorization.!!");
                for (ReaderEventListener listener : listeners) {
                    listener.onInvalidListeningPort();
                }
            	
            }
        } else {
            SdkLogger.logDebug(LOG_TAG + "CreditCardReaders-FSM", "SDK tells us we're waiting for a card swipe");
            waitingForSwipe = true;
            // The same port choice as the stop path: startTransaction for Miura, openDevice for a
            // MagtekReader, lookForSwipe for the roam swiper.
            if(miuraReader != null && ReaderConnectionTypes.Bluetooth.equals(connectionType)){
            	SdkLogger.logDebug(LOG_TAG, "Calling startTransaction on Miura Reader");
            	miuraReader.startTransaction();
            } else if(ReaderConnectionTypes.AudioJack.equals(connectionType)) {
            SdkLogger.logDebug(LOG_TAG, "About to call listen for transaction on Audio Jack");
                if (null == magtekSwiper) {
                    if (null != roamSwiper) {
                        SdkLogger.logDebug(LOG_TAG, "Calling LookForSwipe on Roam Swiper");
                        roamSwiper.lookForSwipe();
                    }
                } else {
                    SdkLogger.logDebug(LOG_TAG, "Calling Connect on Magtek Swiper");
                    magtekSwiper.openDevice();
                }
            } else {
            	// Reached when connect was never called, named an unknown type, or chose Bluetooth
            	// with no reader. Each listener gets onInvalidListeningPort.
            	SdkLogger.logDebug(LOG_TAG, "Invalid port to listen for swipers. So we can not proceed with authorization.!!");
                for (ReaderEventListener listener : listeners) {
                    listener.onInvalidListeningPort();
                }
            	
            }
        }
    }

    /**
     * Receives the platform's headset-plug broadcasts, including the one that connect replays.
     */
    class HeadSetBroadcastReceiver extends BroadcastReceiver {
        private CreditCardReaders creditCardReaders;

        public HeadSetBroadcastReceiver(CreditCardReaders creditCardReaders) {
            this.creditCardReaders = creditCardReaders;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
            // Broadcasts that arrive while the port is Bluetooth or unknown are ignored entirely.
            if(ReaderConnectionTypes.AudioJack.equals(connectionType)) {
                if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                    TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // OFFHOOK means a call is active; a plug event during a call does not enable
                    // the swiper.
                    int callState = telManager.getCallState();
	                // A missing "state" extra counts as plugged, and a missing "microphone" extra
	                // as no microphone. So an intent carrying only state=1 enables nothing.
	                int plugState = intent.getIntExtra("state", PLUG_STATE_PLUGGED);
                    int microPhoneState = intent.getIntExtra("microphone", 0);
                    // A plugged device with a microphone outside of a call may be a Roam swiper.
                    if (PLUG_STATE_PLUGGED == plugState && MICROPHONE_PRESENT == microPhoneState && TelephonyManager.CALL_STATE_OFFHOOK != callState) {
	                    	if (null != roamSwiper) {
	                    		// Enabling only readies the swiper; detection itself is reported
	                    		// later through onReaderStatusChanged.
	                    		roamSwiper.setEnabled(true);
	                    		roamSwiper.setListener(creditCardReaders);
	                    	}
                    } else if (PLUG_STATE_UNPLUGGED == plugState) {
                        SdkLogger.logDebug(LOG_TAG + "CreditCardReaders-FSM", "HeadSetBroadcastReceiver:HEADSET_UNPLUGGED");

                        // On unplug the removal is driven
                        // for a recorded Magtek reader and for the Roam swiper once set up.
                        if (creditCardReaders.readerType == ReaderType.MagtekReader) {
                            creditCardReaders.onReaderRemoved(ReaderType.MagtekReader, ReaderFamily.MagneticCardReader);
                        }
                        // Both removals can run for one unplug. Because onReaderRemoved matches
                        // the recorded readerType, not the reported one, the second call usually
                        // finds that type already cleared.
                        if (null != roamSwiper) {
                            creditCardReaders.onReaderRemoved(ReaderType.RoamPayReader, ReaderFamily.MagneticCardReader);
                        }

                    }
                }

            }
            } catch (Exception e)
            {
            	// Any exception while handling the broadcast, such as from a missing action or
            	// telephony service, is printed and swallowed, so onReceive never throws.
            	e.printStackTrace();
            }
        }
    }
}
