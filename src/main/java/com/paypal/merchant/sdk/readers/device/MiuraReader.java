/*
 * Connects one card terminal, reached through a MiuraBond, to the SDK's CardReaderCallback
 * observers. A lazily created singleton owns the bond and registers two inner listeners on it.
 * MiuraStatusListener handles connection, battery and firmware events, and MiuraCardListener
 * handles card and transaction events. Each listener passes events on to every registered
 * observer, mostly as a PPError that carries an event code. Raw card bytes from a chip
 * authorisation or a swipe are hex-encoded and packed into a JSON payload, together with the
 * serial number, the firmware string and a timestamp, inside a SecureCreditCardImpl. The listeners
 * share three kinds of state: brokenChipFallback, the stored terminal identifiers and the
 * low-battery flags. enableStatusListener starts the five-minute battery poll, and
 * disableStatusListener or a lost connection stops it.
 */
package com.paypal.merchant.sdk.readers.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.domain.CardIssuer;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.internal.CardReaderCallback;
import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.SecureCreditCardImpl;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.logging.StringUtils;
import com.paypal.merchant.sdk.readers.device.miura.ConfigFile;
import com.paypal.merchant.sdk.readers.device.miura.DecisionItem;
import com.paypal.merchant.sdk.readers.device.miura.FileInfo;
import com.paypal.merchant.sdk.readers.device.miura.MiuraBond;
import com.paypal.merchant.sdk.readers.device.miura.TransactionType;
import com.paypal.merchant.sdk.readers.events.ReaderEventListener;
import com.paypal.merchant.sdk.readers.events.ReaderTransport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class MiuraReader {

    private static final String TAG = "PPHSDK+MiuraReader";

    /**
     * This flag is not final, so it can change at runtime. It gates most of the logging in this
     * class, but a few error and debug logs are written regardless.
     */
    private static boolean DEBUG = true;

    /**
     * The constructor's paired-device scan matches this as a substring of each device name, so any
     * name that merely contains it counts as a match.
     */
    private static final String BRAND_NAME = "PayPal";

    /**
     * Used with Integer.parseInt when parseCardIssuer reads a one-byte length from the hex string.
     */
    public static final int HEX_RADIX = 16;
    /**
     * Each byte becomes two hex characters, so byte offsets and lengths in the hex parsers are
     * multiplied by this.
     */
    public static final int HEX_BYTE_WIDTH = 2;
    public static final int KEY_ID_LENGTH = 2;

    /**
     * Set once in the constructor from the MiuraBond singleton. The null checks elsewhere guard
     * the case where that lookup gave nothing.
     */
    private MiuraBond bond = null;
    /**
     * The constructor leaves this null. onConnected clears it, and onFirmwareInfo or
     * storeTerminalInfo fills it. Only swipe cards use it; chip cards take their serial from the
     * terminal's authorisation callback.
     */
    private String serialNumber = null;
    /**
     * Sent as the "batch" field of both card payloads. onFirmwareInfo fills it as "os-mpi".
     */
    private String firmwareVersion = null;

    /**
     * There is one flag per warning band, so each band warns at most once. All three are cleared
     * only when a reading above BATTERY_WARN_HIGH arrives.
     */
    private boolean lowBatteryWarned20 = false;
    private boolean lowBatteryWarned10 = false;
    private boolean lowBatteryWarned5 = false;

    private MiuraStatusListener statusListener;

    /**
     * Upper bound of the highest warning band. A charge of 20 still warns, and a charge of 21
     * resets the flags.
     */
    public static final int BATTERY_WARN_HIGH = 20;
    /**
     * Set by requestBatteryLevel so that the next battery response reaches observers whatever its
     * level. onBatteryStateChanged clears it after one use.
     */
    private boolean batteryRequested = false;

    /**
     * When true, onCardSwiped accepts a swipe even if the terminal says magstripe is not allowed.
     */
    private boolean brokenChipFallback = false;

    /**
     * These are static, so a single poll timer exists per process. A null timer means polling is
     * off.
     */
    private static Timer batteryTimer;
    private static BatteryWatchTask batteryWatchTask;

    /**
     * Observers are notified in the order they were added. Duplicates are kept out by equals in
     * addObserver.
     */
    private ArrayList<CardReaderCallback> observers;

    /**
     * Guards singleton creation and addObserver. The notification loops in the listeners iterate
     * over observers without taking it.
     */
    private static ReentrantLock LOCK = new ReentrantLock();

    private static MiuraReader instance;

    /**
     * Creates the instance on first call while holding LOCK. If the constructor throws, the
     * exception is logged, instance stays null and null is returned. The next call then tries
     * again.
     */
    public static MiuraReader getInstance() {
        LOCK.lock();
        try {
            if (instance == null) {
                if (DEBUG) {
                    SdkLogger.logDebug(TAG, "Miura reader doesn't exist, creating now");
                }
                instance = new MiuraReader();
            }
        }
        catch( Exception e ) {
            SdkLogger.logError(TAG, "Exception thrown trying to register an observer: " + e);
        }
        finally {
            LOCK.unlock();
        }
        return instance;
    }

    /**
     * Wires the bond before anything else, so both listeners are in place before any connection.
     * The paired-device scan afterwards only logs: it stops at the first name containing
     * BRAND_NAME and does not connect to anything.
     */
    private MiuraReader() {
        observers = new ArrayList<CardReaderCallback>();
        bond = MiuraBond.getInstance(SdkCore.getContext());
        statusListener = new MiuraStatusListener();
        bond.setStatusListener(statusListener);
        bond.setTransactionListener(new MiuraCardListener());

        // BluetoothAdapter.getDefaultAdapter returns null on hardware without Bluetooth. The
        // exception that follows is caught in getInstance, which then returns null.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        if (!pairedDevices.isEmpty()) {
            if (DEBUG) {
                SdkLogger.logDebug(TAG,
                        "There are " + Integer.toString(pairedDevices.size())
                                + " paired devices, looking for PayPal devices");
            }
            for (BluetoothDevice possibleTerminal : pairedDevices) {
                String boundDeviceName = possibleTerminal.getName();
                if (DEBUG) {
                    SdkLogger.logDebug(TAG, "Found a paired device named: [" + boundDeviceName + "]");
                }
                if (null != boundDeviceName && boundDeviceName.contains(BRAND_NAME)) {
                    if (DEBUG) {
                        SdkLogger.logDebug(TAG,
                                "Trying to connect to suspected Bond device ["
                                        + boundDeviceName + "]");
                    }
                    break;
                }
                // This sits inside the loop, so it is logged once for every device that does not
                // match, not once at the end.
                if (DEBUG) {
                    SdkLogger.logDebug(TAG, "Done scanning for possible Miura devices.");
                }
            } // end for pairedDevices
        } else {
            if (DEBUG) {
                SdkLogger.logDebug(TAG, "No paired devices");
            }
        } // end if ( ! pairedDevices.isEmpty() )
    } // end constructor

    /**
     * Creates a timer only when none exists, so repeated calls never stack pollers. The zero delay
     * makes the first battery request go out at once.
     */
    private void startBatteryWatch() {
        if (DEBUG) {
            SdkLogger.logDebug("PPHSDK+MiuraReaderMiuraReader.startMiuraBatteryWatch()", "enabling the battery watch");
        }
        if (null == batteryTimer) {
            batteryWatchTask = new BatteryWatchTask();
            batteryTimer = new Timer();
            // poll the battery every five minutes
            batteryTimer.schedule(batteryWatchTask, 0L, 300000L);
            if (DEBUG) {
                SdkLogger.logDebug("PPHSDK+MiuraReaderMiuraReader.startMiuraBatteryWatch()", "Created a new timer instance, starting the timer now.");
            }
        }
    }

    /**
     * A cancelled java.util.Timer cannot be scheduled again. Nulling the field is what lets
     * startBatteryWatch build a fresh one next time. Calling this while stopped does nothing.
     */
    private void stopBatteryWatch() {
        if (DEBUG) {
            SdkLogger.logDebug("PPHSDK+MiuraReaderMiuraReader.stopMiuraBatteryWatch()", "disabling the battery watch");
        }
        if (null != batteryTimer) {
            batteryTimer.cancel();
            batteryTimer.purge();
            batteryTimer = null;
            if (DEBUG) {
                SdkLogger.logDebug("PPHSDK+MiuraReaderMiuraReader.stopMiuraBatteryWatch()", "clearing the timer instance.");
            }
        }
    }

    /**
     * After this, events reach only observers registered later. It does not take LOCK.
     */
    public void clearObservers() {
        observers.clear();
        // A fresh empty list, not null: addObserver and every notification loop use it after this.
        observers = new ArrayList<CardReaderCallback>();
    }

    /**
     * Disconnects only if the bond reports a live connection, and passes null to disconnect.
     * Observers are not notified here directly.
     */
    public void resetConnection() {
        if ((instance != null) && (bond != null)) {
            if (bond.isConnected()) {
                if (DEBUG) {
                    SdkLogger.logDebug("PPHSDK+MiuraReaderMiuraReader.reset()",
                            "Tearing down active connection to a Miura terminal.");
                }
                bond.disconnect(null);
            } else {
                if (DEBUG) {
                    SdkLogger.logDebug("PPHSDK+MiuraReaderMiuraReader.reset()",
                            "No active Miura terminal connections to tear down.");
                }
            }
        }
    }

    /**
     * Adds a callback at most once, compared by equals. If the bond is already connected, the new
     * observer is told right away that the reader is present, because it missed the onConnected
     * event. An exception thrown by that callback is logged, and the observer stays in the list.
     */
    public void addObserver(CardReaderCallback observer) {
        if (null == observer) {
            SdkLogger.logError(TAG,
                    "WTF? Somebody tried registering a null observer - ignore and bail.");
            return;
        }
        LOCK.lock();
        try {
            if (! observers.contains(observer)) {
                if (DEBUG) {
                    SdkLogger.logDebug(TAG, "Adding observer to list");
                }
                observers.add(observer);
                if (bond == null) {
                    SdkLogger.logError(TAG,
                            "WTF? Tried to add an observer, but no underlying Miura device is present!");
                }
                else {
                    if ( bond.isConnected() ) {
                        observer.onReaderStatusChanged(true,
                                CardReaderCallback.ReaderType.MiuraEMVReader,
                                CardReaderCallback.ReaderFamily.ChipAndPinReader);
                    }
                }
            } else {
                SdkLogger.logDebug(TAG, "Was already present - not adding it");
            }
        }
        catch( Exception e ) {
            SdkLogger.logError(TAG, "Exception thrown trying to register an observer: " + e);
        }
        finally {
            LOCK.unlock();
        }
    }

    /**
     * Shared precondition for startTransaction and stopTransaction: there must be a bond and it
     * must be connected. Both callers return silently otherwise.
     */
    private boolean isBondReady() {
        if (bond == null) {
            if (DEBUG) {
                SdkLogger.logDebug("PPHSDK+MiuraReaderMiuraReader.bondPreFlightOK()",
                        "mBond is null, bailing");
            }
            return false;
        }
        if (!bond.isConnected()) {
            if (DEBUG) {
                SdkLogger.logDebug("PPHSDK+MiuraReaderMiuraReader.bondPreFlightOK()",
                        "mBond is not connected to a terminal, bailing");
            }
            return false;
        }
        return true;
    }

    /**
     * Returns without any result in both refusal cases. If the bond is already connected, the
     * existing connection is kept, not replaced.
     */
    public void connectToTerminal(BluetoothDevice remoteTerminal) {
        if (bond == null) {
            if (DEBUG) {
                SdkLogger.logDebug("PPHSDK+MiuraReaderMiuraReader.connectToTerminal()",
                        "mBond is null, bailing");
            }
            return;
        }
        if (bond.isConnected()) {
            if (DEBUG) {
                SdkLogger.logDebug("PPHSDK+MiuraReaderMiuraReader.connectToTerminal()",
                        "mBond is already connected to a terminal - go to Settings, unpair and try again.");
            }
            return;
        }

        bond.connect(remoteTerminal);

    }


    /**
     * Does nothing when isBondReady fails. The arguments to the bond are fixed for every call.
     */
    public void startTransaction() {

        if (!isBondReady()) {
            if (DEBUG) {
                SdkLogger.logDebug("PPHSDK+MiuraReaderMiuraReader.startTransaction()",
                        "Bond device not available, bailing");
            }
            return;
        }
        if (DEBUG) {
            SdkLogger.logDebug("PPHSDK+MiuraReaderMiuraReader.startTransaction()",
                    "Calling down to the Bond layer to start a xaction");
        }

        bond.startTransaction( true, 25L,
                TransactionType.PURCHASE, 0 );
        // Clears any fallback left from an earlier card, so a swipe in the new transaction needs a
        // fresh broken-chip event or the terminal's permission.
        brokenChipFallback = false;
    }

    /**
     * Aborts through the bond and clears the fallback flag. Does nothing when isBondReady fails.
     */
    public void stopTransaction() {
        if ( ! isBondReady() ) {
            if (DEBUG) {
                SdkLogger.logDebug("PPHSDK+MiuraReaderMiuraReader.stopTransaction()",
                        "Bond device not available, bailing");
            }
            return;
        }
        if (DEBUG) {
            SdkLogger.logDebug("PPHSDK+MiuraReaderMiuraReader.stopTransaction()",
                    "Calling down to the Bond layer to stop/abort a xaction");
        }
        bond.abortTransaction();
        brokenChipFallback = false;
    }

    /**
     * The flag is set before the request goes out, so the answer is forwarded even if it arrives
     * right away. Unlike the transaction calls, this does not check the bond first.
     */
    public void requestBatteryLevel() {
        if (DEBUG) {
            SdkLogger.logDebug("PPHSDK+MiuraReaderMiuraReader.getBatteryLevel",
                    "App is requesting for the battery level status");
        }
        batteryRequested = true;
        bond.requestBatteryStatus();
    }

    /**
     * Puts back the same status listener the constructor installed. It then starts polling and
     * copies serial and firmware from deviceData when deviceData is non-null.
     */
    public void enableStatusListener(EmvDeviceDataImpl deviceData) {
        if (DEBUG) {
            SdkLogger.logDebug("PPHSDK+MiuraReaderMiuraReader.enableMiuraReaderStatusListener()",
                    "Making the MiuraReader the TerminalStatusListener now!");
        }
        bond.setStatusListener(statusListener);
        startBatteryWatch();
        storeTerminalInfo(deviceData);
    }

    /**
     * Stops only the battery poll. The status listener stays registered with the bond.
     */
    public void disableStatusListener() {
        if (DEBUG) {
            SdkLogger.logDebug("PPHSDK+MiuraReaderMiuraReader.disableMiuraReaderStatusListener()",
                    "Disabling the MiuraReader the TerminalStatusListener now!");
        }
        stopBatteryWatch();
    }

    /**
     * A null deviceData leaves the current serial and firmware values as they are.
     */
    private void storeTerminalInfo( EmvDeviceDataImpl deviceData ) {
        if ( deviceData != null ) {
            serialNumber = deviceData.getSerialNumber();
            firmwareVersion = deviceData.getFirmwareVersion();
        }
    }

    /**
     * Runs on the Timer's own thread every five minutes. Since batteryRequested is normally false
     * for these polls, their responses only produce band warnings.
     */
    private class BatteryWatchTask extends TimerTask {

        @Override
        public void run() {
            if (null != bond) {
                bond.requestBatteryStatus();
            }
        }
    }

    /**
     * Formats with the device's default time zone, then inserts a colon into the zone offset. For
     * example, a string ending in "-0700" becomes one ending in "-07:00". If formatting throws,
     * the fixed fallback sentence is returned as the timestamp.
     */
    private static String formatTimestamp(Date date) {
        String timestamp = "Does anybody really know what time it is?";
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                    Locale.US);
            dateFormatter.setTimeZone(TimeZone.getDefault());
            String formatted = dateFormatter.format(date);
            // turns the zone offset +hhmm into +hh:mm
            timestamp = new StringBuffer(formatted).insert(formatted.length() - 2, ":").toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return timestamp;
    }

    /**
     * Builds the chip-card payload from the terminal's authorisation data. pinPresent is always
     * the string "true", while signaturePresent is stored as a boolean. If any step inside the try
     * throws, for example parseCardIssuer on data that is too short, the method returns null, and
     * the caller reports a read failure.
     */
    private SecureCreditCardImpl createEmvCard(byte[] cardData, String deviceSerial, boolean signatureRequired) {
        final String JSON_CARDDATA_LABEL = "emv";
        final String JSON_CARD_TYPE_LABEL = "type";
        final String JSON_SERIAL_LABEL = "serial";
        final String JSON_BATCH_LABEL = "batch";
        final String JSON_DATETIME_LABEL = "datetime";
        final String JSON_PINPRESENT_LABEL = "pinPresent";
        final String JSON_SIGNATURE_LABEL = "signaturePresent";
        final String pinPresent = "true";

        SecureCreditCardImpl emvCard = null;

        // The parsers below look for lowercase hex such as "f", "2a", "3b" and "3d" in this
        // string.
        String dataHex = StringUtils.bytesToHex( cardData );

        JSONObject jsonObject = new JSONObject();
        SecureCreditCardImpl.Builder ccBuilder = new SecureCreditCardImpl.Builder();
        String dateTime = formatTimestamp(new Date(System.currentTimeMillis()));
        if ( DEBUG ) {
            // The card data itself is replaced by a placeholder here; only the surrounding fields
            // are logged.
            SdkLogger.logVerbose(TAG, "Sending the following JSON tags: emv [<redacted>]; " +
                    "serial" + " [" + deviceSerial + "]; " +
                    "batch" + " [" + firmwareVersion + "]; " +
                    "type" + " [MIURA]; " +
                    "pinPresent" + " [" + pinPresent + "]; " +
                    "signaturePresent" + " [" + signatureRequired + "]; " +
                    "datetime" + " [" + dateTime + "]"
            );
        } // end if DEBUG (the only logging in this method)
        try {
            jsonObject.put(JSON_CARDDATA_LABEL, dataHex);
            jsonObject.put(JSON_SERIAL_LABEL, deviceSerial);
            jsonObject.put(JSON_BATCH_LABEL, firmwareVersion);
            jsonObject.put(JSON_CARD_TYPE_LABEL, "MIURA");
            jsonObject.put(JSON_PINPRESENT_LABEL, pinPresent);
            jsonObject.put(JSON_SIGNATURE_LABEL, signatureRequired);
            // If deviceSerial, firmwareVersion or any other value is null, org.json removes that
            // key instead of storing null.
            jsonObject.put(JSON_DATETIME_LABEL, dateTime);

            // The last four and the issuer are both derived from the same hex string. Either
            // parser can throw, and the catch below turns that into a null card.
            emvCard = ccBuilder
                    .withSecureData(jsonObject)
                    .withSignatureRequired( signatureRequired )
                    .withDataSourceType(SecureCreditCard.DataSourceType.MIURA_CHIP)
                    .withLastFour(extractAccountSuffix(dataHex))
                    .withCardIssuer(parseCardIssuer(dataHex))
                    .build();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return emvCard;
    }

    /**
     * Builds the swipe payload. Unlike the chip path, it always asks for a signature and takes the
     * serial from the stored field. If onFirmwareInfo has not arrived since connecting, that field
     * is null, and the "serial" key is left out.
     */
    private SecureCreditCardImpl createSwipeCard(byte[] cardData, boolean magstripeFallback) {
        final String JSON_CARDDATA_LABEL = "track2";
        final String JSON_CARD_TYPE_LABEL = "type";
        final String JSON_SERIAL_LABEL = "serial";
        final String JSON_BATCH_LABEL = "batch";
        final String JSON_DATETIME_LABEL = "datetime";
        final String JSON_SIGNATURE_LABEL = "signaturePresent";


        SecureCreditCardImpl swipeCard = null;

        String dataHex = StringUtils.bytesToHex( cardData );

        JSONObject jsonObject = new JSONObject();
        SecureCreditCardImpl.Builder ccBuilder = new SecureCreditCardImpl.Builder();
        // The same formatTimestamp as the chip path, so both payloads share the zone-offset
        // format.
        String dateTime = formatTimestamp(new Date(System.currentTimeMillis()));
        // magstripeFallback selects MIURA_FB_SWIPE, otherwise MIURA_SWIPE. Its name is sent as the
        // "type" field.
        SecureCreditCard.DataSourceType cardType = magstripeFallback
                ? SecureCreditCard.DataSourceType.MIURA_FB_SWIPE
                : SecureCreditCard.DataSourceType.MIURA_SWIPE;
        if ( DEBUG ) {
            SdkLogger.logVerbose(TAG, "Sending the following JSON tags: track2 [<redacted>]; " +
                    "serial" + " [" + serialNumber + "]; " +
                    "batch" + " [" + firmwareVersion + "]; " +
                    "type" + " [" + cardType.getName() + "]; " +
                    "signaturePresent" + " [ true ]; " +
                    "datetime" + " [" + dateTime + "]"
            );
        } // end if DEBUG (the only logging in this method)
        try {
            jsonObject.put(JSON_CARDDATA_LABEL, dataHex);
            jsonObject.put(JSON_SERIAL_LABEL, serialNumber);
            jsonObject.put(JSON_BATCH_LABEL, firmwareVersion);
            jsonObject.put(JSON_CARD_TYPE_LABEL, cardType.getName());
            jsonObject.put(JSON_SIGNATURE_LABEL, true);
            jsonObject.put(JSON_DATETIME_LABEL, dateTime);

            // extractTrackData supplies the last four and parseCardType the issuer. A missing
            // marker in the data throws, and the method then returns null.
            swipeCard = ccBuilder
                    .withSecureData(jsonObject)
                    .withSignatureRequired( true )
                    .withDataSourceType( cardType )
                    .withLastFour(extractTrackData(dataHex))
                    .withCardIssuer(parseCardType(dataHex))
                    .build();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return swipeCard;
    }

    /**
     * Starts with the last four hex characters and moves the window left one character at a time
     * while it ends in "f". For example, a string ending "1234f" first gives "234f", then "1234".
     * The result is the raw hex characters, not decoded. If every window ends in "f", the loop
     * stops at the first four characters of the string.
     */
    public String extractAccountSuffix(String dataHex) {
        String accountNum;
        accountNum = dataHex.substring(dataHex.length() - 4, dataHex.length());
        int jj = 1;
        int len = (dataHex.length() - 4);
        while (accountNum.endsWith("f")) {
            accountNum = dataHex.substring(dataHex.length() - (4 + jj), dataHex.length() - jj);
            if (jj >= len) {
                break;
            }
            jj++;
        }
        return accountNum;
    }

    /**
     * Skips the first 20 hex characters (10 bytes), then reads one byte as a length N. It takes
     * the next 2N hex characters, decodes them as ASCII and maps the text with CardIssuer.getEnum.
     * For example, "03414243" after the offset gives length 3, then "414243", then "ABC".
     */
    public CardIssuer parseCardIssuer(String dataHex) {
        String dataChunk;
        dataChunk = dataHex.substring(20, dataHex.length());
        String cardIssuer = dataChunk.substring(0, HEX_BYTE_WIDTH);
        dataChunk = dataChunk.substring(HEX_BYTE_WIDTH, dataChunk.length());
        // Short or non-hex data throws here. createEmvCard catches it and returns null, and
        // observers then get onCardReadFailed.
        cardIssuer = dataChunk.substring(0, Integer.parseInt(cardIssuer, HEX_RADIX) * HEX_BYTE_WIDTH);
        return CardIssuer.getEnum(StringUtils.hexToAscii(cardIssuer));
    }

    /**
     * Takes the text between the "3b" marker and the last "2a", decodes it as ASCII and maps it
     * with CardIssuer.getType. If the last "3b" comes after the last "2a", the first "3b" is used
     * instead. For example, "3b34312a" gives substring(2, 6) = "3431", which decodes to "41". If
     * there is no "2a", the end index is -1 and substring throws.
     */
    public CardIssuer parseCardType(String dataHex) {
        int endOfTrack = dataHex.lastIndexOf("2a");
        int startOfTrack = dataHex.lastIndexOf("3b");
        if (startOfTrack > endOfTrack) {
            startOfTrack = dataHex.indexOf("3b");
        }
        String cardType = dataHex.substring(startOfTrack + HEX_BYTE_WIDTH, endOfTrack);
        return CardIssuer.getType(StringUtils.hexToAscii(cardType));
    }

    /**
     * Decodes the characters between the last "2a" and the last "3d" as ASCII. For example,
     * "2a313233343d" gives "31323334", which decodes to "1234". This value becomes the card's last
     * four on the swipe path.
     */
    public String extractTrackData(String dataHex) {
        int startIndex = dataHex.lastIndexOf("2a");
        int endIndex = dataHex.lastIndexOf("3d");
        return StringUtils.hexToAscii(dataHex.substring(startIndex + HEX_BYTE_WIDTH, endIndex));
    }

    // --------------------------------------------------------------------
    // MiuraStatusListener Class & Implementation
    // --------------------------------------------------------------------
    private class MiuraStatusListener implements ReaderEventListener {

        /**
         * Stops polling before telling each observer that the reader was removed. The low-battery
         * flags are not reset, so band warnings already given stay silent after a reconnect.
         */
        @Override
        public void onDisconnected() {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "Connection lost");
            }
            stopBatteryWatch();

            for (CardReaderCallback observer : observers) {
                observer.onReaderRemoved(CardReaderCallback.ReaderType.MiuraEMVReader,
                        CardReaderCallback.ReaderFamily.ChipAndPinReader);
            }
        }

        /**
         * Observers hear that the reader is present first. The stored identifiers are then
         * cleared, so values from an earlier terminal never go into a payload. The
         * software-version request is what leads onFirmwareInfo to refill them.
         */
        @Override
        public void onConnected(String deviceName) {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "Connected: " + deviceName);
            }
            for (CardReaderCallback observer : observers) {
                observer.onReaderStatusChanged(true,
                        CardReaderCallback.ReaderType.MiuraEMVReader,
                        CardReaderCallback.ReaderFamily.ChipAndPinReader);
            }
            serialNumber = null;
            firmwareVersion = null;

            bond.requestSoftwareVersion();

        }

        @Override
        public void onConnecting(String message) {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "Connecting: " + message);
            }
        }

        /**
         * Reuses onDisconnected, so a failed attempt also stops polling and reports the reader as
         * removed.
         */
        @Override
        public void onConnectionFailed() {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "Connection Failed");
            }
            onDisconnected();
        }

        /**
         * Only logs the code; observers are not told.
         */
        @Override
        public void onStatusCode(int statusCode) {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "key pressed: " + statusCode);
            }
        }

        /**
         * Any raw level is treated as BATTERY_LOW, so the event forwarded is always LowBattery.
         * The band rules below still decide whether it is sent.
         */
        @Override
        public void onBatteryLevel(int value) {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "Battery low: " + value);
            }
            onBatteryStateChanged(BatteryState.BATTERY_LOW, value);
        }

        /**
         * Maps the state to an event, defaulting to ChargingBattery for states not listed, then
         * decides whether to notify. For example, with no pending request, charge 15 sends one
         * event and sets the 20 flag, and a second 15 is silent. Charge 8 then sends once for its
         * band, and a later 50 clears every flag.
         */
        @Override
        public void onBatteryStateChanged(BatteryState newState, int charge) {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "Terminal battery level response received: " + newState + ", " + charge);
            }
            CardReaderListener.CardReaderEvents eventId = CardReaderListener.CardReaderEvents.ChargingBattery; // default
            switch (newState) {
                case CHARGED_CONNECTED_TO_POWER:
                    eventId = CardReaderListener.CardReaderEvents.ChargedBattery;
                    break;
                case ON_BATTERY:
                    eventId = CardReaderListener.CardReaderEvents.OnBattery;
                    break;
                case BATTERY_LOW:
                    eventId = CardReaderListener.CardReaderEvents.LowBattery;
                    break;
                default:
                    break;
            }

            // An explicit request takes precedence over the bands. It is always forwarded, and it
            // neither sets nor clears any warning flag.
            if (batteryRequested) {
                notifyBatteryEvent(eventId, charge);
                batteryRequested = false;
            } else if (charge <= BATTERY_WARN_HIGH && charge > 10) {
                if (!lowBatteryWarned20) {
                    SdkLogger.logDebug(TAG, "Battery level between 10 - 20");
                    notifyBatteryEvent(eventId, charge);
                }
                lowBatteryWarned20 = true;
            } else if (charge <= 10 && charge > 5) {
                if (!lowBatteryWarned10) {
                    SdkLogger.logDebug(TAG, "Battery level <= 10");
                    notifyBatteryEvent(eventId, charge);
                }
                lowBatteryWarned10 = true;
            } else if (charge <= 5) {
                if (!lowBatteryWarned5) {
                    SdkLogger.logDebug(TAG, "Battery level <= 5");
                    notifyBatteryEvent(eventId, charge);
                }
                lowBatteryWarned5 = true;
            } else {
                // reset all battery flags to false (ie no warning)
                resetBatteryWarnings();
            }
        }

        /**
         * The charge goes to observers as the error's message string, for example "15".
         */
        private void notifyBatteryEvent(CardReaderListener.CardReaderEvents eventId, int charge) {
            //Observers should be notified with appropriate error
            PPError<CardReaderListener.CardReaderEvents> error = new PPError<>(eventId, String.valueOf(charge));
            for (CardReaderCallback observer : observers) {
                observer.onReaderEvent(error);
            }
        }

        /**
         * Called only when a reading above BATTERY_WARN_HIGH arrives, which makes every band able
         * to warn again.
         */
        public void resetBatteryWarnings() {
            lowBatteryWarned10 = false;
            lowBatteryWarned20 = false;
            lowBatteryWarned5 = false;
        }

        /**
         * Logs the three identifiers when DEBUG is on and stores nothing.
         */
        void logReaderInfo(final String serialNum, final String osVersion, final String mpiVersion) {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "Bond reader serial number = [" + serialNum + "], " +
                        "OSVersion = [" + osVersion + "], " +
                        "and the MPIVersion = [" + mpiVersion + "].");
            }
        }

        /**
         * Replaces the values cleared in onConnected. The firmware string joins the two versions
         * with a hyphen: "A" and "B" give "A-B", which goes out as "batch".
         */
        @Override
        public void onFirmwareInfo(String serialNum, String osVersion, String mpiVersion) {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "Terminal software version received: "
                        + "serialNumber - " + serialNum + " "
                        + "OSVersion - " + osVersion + ", "
                        + "MPIVersion - " + mpiVersion);
            }
            serialNumber = serialNum;
            firmwareVersion = osVersion + "-" + mpiVersion;
        }

        private void onMessage(int message, Bundle data) {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "Got a messageCode of " + message);
            }
        }

        /**
         * This handler and every one after it in this class only log. Observers hear nothing about
         * config versions, P2PE keys, certificates, device time or updates.
         */
        @Override
        public void onConfigVersions(ArrayList<ConfigFile> list) {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "Got a ConfigVersionResponse");
            }
        }

        @Override
        public void onInitStateChanged(InitState initState) {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "Got P2PEStatus: " + initState);
            }
        }

        @Override
        public void onCertificateError(CertificateError certificateError) {
            if (DEBUG) {
                SdkLogger.logInfo(TAG, "P2PE Status response P2PEFailed");
            }
        }

        @Override
        public void onP2peKeysInitialised(ArrayList<FileInfo> fileInfos) {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "Got Keys: " + fileInfos.size());
            }
        }

        @Override
        public void onSystemError(SystemCertError systemCertError) {
            if (DEBUG) {
                SdkLogger.logInfo(TAG, "P2PE Status response initP2PEFailed");
            }
        }

        @Override
        public void onKeysLoaded() {
            if (DEBUG) {
                SdkLogger.logInfo(TAG, "P2PE Status response importKeySuccessful");
            }
        }

        @Override
        public void onHsmError(HsmError hsmError) {
            if (DEBUG) {
                SdkLogger.logInfo(TAG, "P2PE Status response importKeyFailed " + hsmError);
            }
        }

        @Override
        public void onDeviceTime(long elapsedTime) {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "Updating terminal...");
            }
        }

        @Override
        public void onElapsedTime(long elapsedTime) {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "Update Progress from terminal..." + elapsedTime);
            }
        }

        @Override
        public void onTerminalUpdateSucceeded() {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "terminal update success");
            }
        }

        @Override
        public void onTerminalUpdateFailed() {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "terminal update failed");
            }
        }
    } // end class MiuraStatusListener

    /**
     * Turns the bond's transaction callbacks into observer events. Approve, decline, cancel, fail
     * and terminate each end a transaction and clear brokenChipFallback.
     */
    private class MiuraCardListener implements ReaderTransport {

        /**
         * Observers receive RequestToTerminate, then the fallback flag is cleared.
         */
        @Override
        public void onTransactionTerminated() {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "transactionTerminated");
            }

            for (CardReaderCallback observer : observers) {
                observer.onReaderEvent(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.RequestToTerminate));
            }
            brokenChipFallback = false;
        }

        /**
         * Sends PinVerified to each observer and changes no state.
         */
        @Override
        public void onPinVerified() {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "PINVerified()");
            }

            // notify listener only when PIN is verified
            for (CardReaderCallback observer : observers) {
                observer.onReaderEvent(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.PinVerified));
            }
        }

        @Override
        public void onPinBlocked() {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "PINIBlocked");
            }

            for (CardReaderCallback observer : observers) {
                observer.onReaderEvent(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.PinBlocked));
            }
        }

        /**
         * The serialNumber parameter shadows the outer field. Neither it nor authResponse is
         * passed on; observers get only RequestToApprove.
         */
        @Override
        public void onTransactionApproved(byte[] authResponse, String serialNumber) {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "transactionApproved");
            }
            for (CardReaderCallback observer : observers) {
                observer.onReaderEvent(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.RequestToApprove));
            }
            brokenChipFallback = false;
        }

        /**
         * A swipe is accepted when a broken chip allowed fallback or when the terminal allows
         * magstripe. Otherwise observers get SwipeNotAllowed. The log prints only the array's
         * identity, not its bytes.
         */
        @Override
        public void onCardSwiped(byte[] cardData, boolean magstripeAllowed, boolean magstripeFallback) {
            String chipState = magstripeAllowed ? "magstripe is allowed" : "magstripe is NOT allowed";
            String recoveryState = magstripeFallback ? "this was a magstripe fallback" : "this was NOT a magstripe fallback";
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "cardSwiped: " +
                        "[" + chipState + "]" + ", " +
                        "[" + recoveryState + "]" +
                        ", " + "and swipe data = [" + cardData +
                        "], fallback from broken chip = [" + brokenChipFallback + "]");
            }

            // An accepted swipe becomes onCardRead, or becomes onCardReadFailed when the payload
            // could not be built.
            if (brokenChipFallback || magstripeAllowed) {
                // The fallback card type comes from the terminal's magstripeFallback flag, not from
                // brokenChipFallback.
                SecureCreditCardImpl swipeCardObject = createSwipeCard(cardData, magstripeFallback);
                SdkLogger.logVerbose(TAG, "Card info : " + swipeCardObject);
                if (swipeCardObject != null) {
                    for (CardReaderCallback observer : observers) {
                        observer.onCardRead(swipeCardObject);
                    }
                } else {
                    SdkLogger.logError(TAG, "Failed to create a PPCreditCard!");
                    for (CardReaderCallback observer : observers) {
                        observer.onCardReadFailed();
                    }
                }
            } else {
                SdkLogger.logDebug(TAG, "Did a swipe but, not allowed by the terminal.");
                for (CardReaderCallback observer : observers) {
                    observer.onReaderEvent(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.SwipeNotAllowed));
                }
            }
        }

        /**
         * The cardData argument is not forwarded; observers get only RequestToFail, and the
         * fallback flag is cleared.
         */
        @Override
        public void onTransactionFailed(byte[] cardData) {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "transactionFailed");
            }

            // handle error
            for (CardReaderCallback observer : observers) {
                observer.onReaderEvent(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.RequestToFail));
            }
            brokenChipFallback = false;
        }

        /**
         * Does not clear brokenChipFallback, so after a failed swipe a retry is still accepted.
         */
        @Override
        public void onCardSwipeFailed() {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "cardSwipeFailed");
            }
            for (CardReaderCallback observer : observers) {
                observer.onCardReadFailed();
            }
        }

        /**
         * The wrongPin argument does not affect the event; it is always PinIncorrect.
         */
        @Override
        public void onIncorrectPin(boolean wrongPin) {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "incorrectPIN");
            }
            for (CardReaderCallback observer : observers) {
                observer.onReaderEvent(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.PinIncorrect));
            }
        }


        /**
         * retryCount is only logged. canRetryForPin alone chooses between PinEntered and
         * PinEnteredLastChance.
         */
        @Override
        public void onPinEntered(int retryCount, boolean canRetryForPin) {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "PINEntered: " + retryCount);
            }
            if (canRetryForPin) {
                //Notify observers
                for (CardReaderCallback observer : observers) {
                    observer.onReaderEvent(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.PinEntered));
                }
            } else {
                //Notify observers of the last chance
                for (CardReaderCallback observer : observers) {
                    observer.onReaderEvent(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.PinEnteredLastChance));
                }

            }
        }

        /**
         * timeLeft is not passed to observers.
         */
        @Override
        public void onWaitingForPin(int timeLeft, boolean lastAttempt) {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "waitingForPIN");
            }
            // lastAttempt selects NeedPinLastAttempt instead of NeedPin.
            if (lastAttempt) {
                for (CardReaderCallback observer : observers) {
                    observer.onReaderEvent(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.NeedPinLastAttempt));
                }
            } else {
                for (CardReaderCallback observer : observers) {
                    observer.onReaderEvent(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.NeedPin));
                }
            }
        }

        @Override
        public void onCardChipBroken(boolean fallbackAllowed) {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "broken chip card");
            }
            // This flag is what later lets onCardSwiped accept a swipe. Start, stop, approve,
            // decline, cancel, fail and terminate all clear it again.
            brokenChipFallback = fallbackAllowed;

            // The message carries "true" or "false", so observers can tell whether a swipe will be
            // accepted.
            for (CardReaderCallback observer : observers) {
                observer.onReaderEvent(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.CardChipBroken, String.valueOf(fallbackAllowed)));
            }
        }

        /**
         * Each observer gets the generic DecisionRequired event and then the items, before the
         * next observer is called.
         */
        @Override
        public void onDecisionRequired(DecisionItem[] items) {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "decisionRequired");
            }

            for (CardReaderCallback observer : observers) {
                observer.onReaderEvent(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.DecisionRequired));
                observer.onDecisionRequired(items);
            }
        }

        /**
         * Neither data nor serialNumber is passed on; observers get RequestToDecline, and the
         * fallback flag is cleared.
         */
        @Override
        public void onTransactionDeclined(byte[] data, String serialNumber) {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "transactionDeclined");
            }
            for (CardReaderCallback observer : observers) {
                observer.onReaderEvent(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.RequestToDecline));
            }
            brokenChipFallback = false;
        }

        /**
         * isOnlineAuth reaches observers as the message string "true" or "false".
         */
        @Override
        public void onTransactionCanceled(boolean isOnlineAuth) {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "transactionCanceled");
            }
            for (CardReaderCallback observer : observers) {
                observer.onReaderEvent(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.RequestToCancel, String.valueOf(isOnlineAuth)));
            }
            brokenChipFallback = false;
        }

        @Override
        public void onOnlineAuthorisationRequired(byte[] emvData, boolean signatureRequired, String deviceSerial) {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "onlineAuthorisationRequired"
                        + "emvData is [" + emvData + "]; "
                        + (signatureRequired ? "Signature Required; " : "Signature Not Required; ")
                        + "Terminal ID: [" + deviceSerial + "]");
            }
            // deviceSerial becomes the card's "serial" field, and signatureRequired becomes its
            // signature flag.
            SecureCreditCardImpl emvCardObject = createEmvCard(emvData, deviceSerial, signatureRequired);
            // createEmvCard returns null when building or parsing the payload throws, and that
            // case becomes onCardReadFailed for every observer.
            if (emvCardObject != null) {
                for (CardReaderCallback observer : observers) {
                    observer.onCardRead(emvCardObject);
                }
            } else {
                SdkLogger.logError(TAG, "Failed to create a PPCreditCard!");
                for (CardReaderCallback observer : observers) {
                    observer.onCardReadFailed();
                }
            }
        }

        /**
         * Sends CardInvalid to each observer and changes no state.
         */
        @Override
        public void onInvalidCard() {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "INVALID CARD");
            }
            for (CardReaderCallback observer : observers) {
                observer.onReaderEvent(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.CardInvalid));
            }
        }


        /**
         * Sends CardRemoved to each observer. brokenChipFallback stays as it is.
         */
        @Override
        public void onCardRemoved() {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "cardRemoved");
            }
            for (CardReaderCallback observer : observers) {
                observer.onReaderEvent(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.CardRemoved));
            }
        }


        /**
         * Only notifies observers with CardInserted; no transaction is started here despite the
         * log text.
         */
        @Override
        public void onCardInserted() {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "cardInserted - Trying to start a xaction!");
            }
            for (CardReaderCallback observer : observers) {
                observer.onReaderEvent(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.CardInserted));
            }
        }

        /**
         * Sends CardBlocked to each observer and does not clear the fallback flag.
         */
        @Override
        public void onCardBlocked() {
            if (DEBUG) {
                SdkLogger.logVerbose(TAG, "cardBlocked");
            }
            for (CardReaderCallback observer : observers) {
                observer.onReaderEvent(new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.CardBlocked));
            }
        }

    } // end class MiuraCardListener
} // end class MiuraReader
