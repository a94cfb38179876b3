/*
 * Drives a swipe card reader through a reader library and turns each swipe into a card object for
 * registered observers. getInstance creates one shared instance, whose constructor wires a Handler
 * to the library so reader events arrive as messages on the handler's thread. openDevice applies a
 * configuration, fetched from a web service while none is cached in configXml, before opening the
 * device. State messages update the connected flag and tell observers about connection or removal.
 * Data messages build a SecureCreditCardImpl from the track data, or report a decode error, and
 * then cycle the device with f, Q and R so it is ready for the next swipe.
 */
package com.paypal.merchant.sdk.readers.magtek;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.c.a.a.a.a_2;
import com.c.a.a.a.b_2;
import com.c.a.a.a.j;
import com.c.a.a.a.s;
import com.paypal.merchant.sdk.domain.CardIssuer;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.internal.CardReaderCallback;
import com.paypal.merchant.sdk.internal.CardData;
import com.paypal.merchant.sdk.internal.SecureCreditCardImpl;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Magtek card reader class. Wraps the Magtek reader library in order to
 * interface with Magtek readers.
 */
public class MagtekReader {

    private final String logTag = "PPHSDK";
    private Context context;

    /**
     * Single shared reader object, held for the life of the class once getInstance has made it.
     */
    private static MagtekReader instance;
    private b_2 device;
    private Handler handler;
    /**
     * Cached configuration response; an empty string means none is held yet, which makes
     * loadConfiguration query the web service.
     */
    private String configXml = "";
    /**
     * Set to true once a parsed configuration has been applied to the device.
     */
    private boolean configured;
    // Whether observers were last told the reader is connected
    private boolean connected;
    /**
     * Filled with request fields before the configuration request and set to null once a non-empty
     * response arrives, since later loads take the cached path.
     */
    private s deviceInfo;

    /**
     * Device configuration service url
     */
    public static final String SERVICE_URL = "https://deviceconfig.magensa.net/service.asmx";

    /**
     * Device configuration service user id
     */
    private static final String CONFIG_USER = "CONFIG_USER_PLACEHOLDER";

    /**
     * Device configuration service password
     */
    private static final String CONFIG_PASSWORD = "CONFIG_PASSWORD_PLACEHOLDER";

    private final boolean enabled = true;

    /**
     * Notified in the order they were added; addObserver keeps each callback once.
     */
    private ArrayList<CardReaderCallback> observers;

    // decode statuses reported by the reader
    static final int DECODE_SWIPE_OK = 0;
    static final int DECODE_NOT_READY = 1;
    static final int DECODE_BAD_DATA = 2;

    private MagtekReader(Context context) {
        this.context = context;

        observers = new ArrayList<>();

        initialize();
    }

    private void initialize() {
        // Handler(Callback) binds to the Looper of the calling thread, so the first getInstance
        // call must come from a thread with a Looper, and every reader message is handled on that
        // thread. The device is built with this handler, so the handler has to exist first.
        handler = new Handler(new DeviceMessageHandler());
        device = new b_2(handler);
        deviceInfo = new s();
    }

    /**
     * Add an observer to the observerList that will be notified when various magtek card reading notifications occur
     *
     * @param callback object that implements the CardReaderCallback interface
     */
    public void addObserver(CardReaderCallback callback) {
        // contains uses equals, so registering the same callback twice leaves one entry, and it is
        // notified once per event.
        if (!this.observers.contains(callback)) {
            SdkLogger.logDebug(logTag, "Adding observer to list");
            observers.add(callback);
        } else {
            SdkLogger.logDebug(logTag, "Was already present - not adding it");
        }
    }

    public void close() {
        // f followed by Q is the same pair the handler and onCardDataReceived run before reopening
        // the device with R.
        device.f();
        device.Q();
    }

    public void openDevice() {
        try {
            // The configuration is applied before R so the device opens with it; loadConfiguration
            // catches its own a_2 failures, so this catch sees only those thrown by R.
            loadConfiguration();
            SdkLogger.logDebug(logTag, "openDevice Opening magtek device");
            device.R();
        } catch (a_2 ex) {
            SdkLogger.logError(logTag, "Error setupAudioParameters: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Loads the reader configuration, from the web service when none is stored yet.
     *
     * @throws a_2 when the reader library fails
     */
    void loadConfiguration() throws a_2 {
        try {
            String conf = null;
            if (configXml.length() == 0 && conf != null && conf.length() > 0) {
                //We had a previous xml config
                SdkLogger.logDebug(logTag, "Fetching magtek xml from shared prefs");
                configXml = conf;
            }

            // Retrieve the device configuration from the web service when none is stored
            if (configXml.length() <= 0) {
                SdkLogger.logDebug(logTag, "Retrieve Configuration From Web....");
                // Fields 3 and 5 of deviceInfo carry the platform name and the upper-cased device
                // model into the request.
                deviceInfo.a(3, "Android");
                deviceInfo.a(5, Build.MODEL.toUpperCase());

                String response = device.c(CONFIG_USER, CONFIG_PASSWORD, 0,
                        deviceInfo, SERVICE_URL, 10000);
                if (response.length() > 0) {
                    // The response is kept in configXml even when e returns null, so a response
                    // that does not parse is not requested again, and configured stays false in
                    // that case.
                    j config = device.e(response);
                    if (config != null) {
                        SdkLogger.logDebug(logTag, "Setting Configuration From Response...." + config);
                        device.a(config);
                        configured = true;
                    }
                    configXml = response;
                    deviceInfo = null;
                }
            } else {
                SdkLogger.logDebug(logTag, "Setting Configuration Locally From XML....");
                device.d(configXml);
            }

        } catch (a_2 ex) {
            // An a_2 failure leaves configXml unchanged, so a later openDevice tries again.
            SdkLogger.logError(logTag, "Exception:" + ex.getMessage());
        }
    }

    /**
     * Maps library message codes: 1 is a state change, 2 is only logged, 3 is new card data and 4
     * is an error; any other code is ignored.
     */
    private class DeviceMessageHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {

            try {
                switch (msg.what) {
                    case 1:
                        onDeviceStateChanged(msg.arg1);
                        SdkLogger.logDebug(logTag, "Device state change message has been received. msg = " + msg.arg1);
                        break;
                    case 2:
                        SdkLogger.logDebug(logTag, "Device message data start");
                        break;
                    case 3:
                        SdkLogger.logDebug(logTag, "Device message data change - card reading done?");
                        onCardDataReceived();
                        // onCardDataReceived has already cycled the device with f, Q and R; R runs
                        // once more here after it returns.
                        device.R();
                        break;
                    case 4:
                        // On an error the device is closed with the same f and Q calls as close
                        // and reopened with R, so swiping can go on without the caller reopening
                        // it.
                        device.f();
                        device.Q();
                        device.R();
                        SdkLogger.logWarning(logTag, "Device message data has thrown some kind of error");
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Any exception from handling a message is printed and dropped, so the message
                // loop keeps running.
                e.printStackTrace();
            }
            // Returning false lets the Handler go on to its own handleMessage, which the plain
            // Handler built in initialize leaves empty.
            return false;
        }
    }

    /**
     * Only status 1 is handled. Observers hear the connected case as a status change, and a
     * disconnect after it through onReaderRemoved; a reader never connected is
     * only logged.
     */
    private void onDeviceStateChanged(int status) {
        switch (status) {
            // connection state
            case 1:
                // P is asked for the current connection each time. Every connected report notifies
                // observers again, while the connected flag makes a removal reported only once
                // until the next connection.
                if (device.P()) {
                    // We are currently connected
                    connected = true;
                    for (CardReaderCallback observer : observers) {
                        observer.onReaderStatusChanged(true,
                                CardReaderCallback.ReaderType.MagtekReader,
                                CardReaderCallback.ReaderFamily.MagneticCardReader);
                    }
                    SdkLogger.logDebug(logTag, "Inside the request to connect...and it looks like we are connected!");
                } else {
                    // We are NOT currently connected; a reader that was is reported removed
                    if (connected) {
                        connected = false;
                        for (CardReaderCallback observer : observers) {
                            observer.onReaderRemoved(CardReaderCallback.ReaderType.MagtekReader,
                                    CardReaderCallback.ReaderFamily.MagneticCardReader);
                        }
                    }
                    SdkLogger.logDebug(logTag, "Inside the request to connect; we are NOT connected :-(");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a card instance from the reader's swipe data.
     */
    private SecureCreditCardImpl buildCardData(b_2 readerInstance) {
        JSONObject jsonObject = new JSONObject();
        SecureCreditCardImpl.Builder builder = new SecureCreditCardImpl.Builder();
        SecureCreditCardImpl cardInstance = null;

        try {
            // Any exception while reading fields or parsing the name is printed, and the method
            // returns null, which onCardDataReceived treats as a failed decode.
            String cardNumberLastFour = readerInstance.j();
            jsonObject.put("type", "MAGTEK");
            jsonObject.put("track1", readerInstance.B());
            jsonObject.put("track2", readerInstance.C());
            jsonObject.put("serial", readerInstance.a());

            // key serial number of the device
            String ksn = readerInstance.K();
            jsonObject.put(CardData.ksnKey, ksn);
            jsonObject.put("mp", readerInstance.I());
            jsonObject.put("mpstatus", readerInstance.J());
            jsonObject.put("lastFour", readerInstance.j());
            jsonObject.put("cardName", readerInstance.g());
            jsonObject.put("track1masked", readerInstance.E());
            jsonObject.put("track2masked", readerInstance.F());

            jsonObject.put("track3masked", readerInstance.D());
            jsonObject.put("track3", readerInstance.G());

            // Skips the first character of masked track 2 and takes the next four; for example
            // ";4111********1111=..." gives "4111". Tracks shorter than five characters give null,
            // which is also what CardIssuer.getType receives.
            String cardNumberFirstFour = readerInstance.F().length() >= 5 ? readerInstance.F().substring(1, 5) : null;

            // extract the cardholder name from masked track 1
            Pattern cardholderNameRegularExpression = Pattern.compile("[\\^]");
            String track1Masked = readerInstance.E();

            Matcher matcher = cardholderNameRegularExpression.matcher(track1Masked);
            String cardholderFirstName = null;
            String cardholderLastName = null;
            if (matcher.find()) {
                // Example: for "%B4111********1111^DOE/JOHN^..." the first '^' is at 18, so the
                // surname runs from 19 to the '/' at 22, giving "DOE"; the first name starts at 23
                // and ends at the second '^' at 27, giving "JOHN". Without a '/', the first space
                // ends the surname, as in "^DOE JOHN^".
                int lastNameStart = matcher.start() + 1;
                int lastNameEnd = track1Masked.indexOf("/");
                if (lastNameEnd < 0) {
                    lastNameEnd = track1Masked.indexOf(" ");
                }
                // A name with neither '/' nor a space is all surname, with an empty first name.
                if (lastNameEnd < 0) {
                    lastNameEnd = track1Masked.indexOf("^", lastNameStart);
                }
                cardholderLastName = track1Masked.substring(lastNameStart, lastNameEnd).trim();

                int firstNameStart = lastNameEnd + 1;
                // If there is no second '^', start() or substring throws and the method returns null.
                matcher.find();
                // Math.min keeps the start no later than the second '^', so when the surname ran
                // up to that '^' the first name comes out empty instead of throwing on a reversed
                // range.
                cardholderFirstName = track1Masked.substring(Math.min(firstNameStart, matcher.start()), matcher.start()).trim();
            }
            // Both names reach the builder as null when the masked track holds no '^' at all.
            cardInstance = builder.withCardHolderName(cardholderFirstName, cardholderLastName)
                    .withSecureData(jsonObject)
                    .withFirstFour(cardNumberFirstFour)
                    .withLastFour(cardNumberLastFour)
                    .withCardIssuer(CardIssuer.getType(cardNumberFirstFour))
                    .withDataSourceType(SecureCreditCard.DataSourceType.MAGTEK).build();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return cardInstance;
    }

    /*
	* Receive Card Data
	*/
    private void onCardDataReceived() {
        int code = -1;
        SdkLogger.logDebug(logTag, "Receive Card Data");

        SecureCreditCardImpl cardInstance = buildCardData(device);

        if (null != cardInstance) {
            for (CardReaderCallback observer : observers) {
                observer.onCardRead(cardInstance);
            }
        } else {
            // o gives the decode status as text; a value that is not an integer becomes -1 and
            // falls to the default case.
            String decodeStatus = device.o();
            try {
                code = Integer.parseInt(decodeStatus);
            } catch (Exception ex) {
                code = -1;
            }
            String message;

            switch (code) {

                // Reader reported bad data from the swipe
                case DECODE_BAD_DATA:
                    // Example: status "2" yields this bad-data message with the raw track 1 and
                    // track 2 lengths read from B and C.
                    message = String.format("Swipe successful, but got bad data (%d, %d), decodeStatus: %s",
                            device.B().length(), device.C().length(), decodeStatus);
                    for (CardReaderCallback observer : observers) {
                        observer.onDecodeError(message);
                    }
                    break;
                // Reader reported a successful swipe but couldn't construct our card instance
                case DECODE_SWIPE_OK:
                    message = String.format("Magtek Swipe successful, failed to construct PPCreditCard instance. (Track 1 Length: %d, Track 2 Length: %d), decodeStatus: %s",
                            device.B().length(), device.C().length(), decodeStatus);
                    for (CardReaderCallback observer : observers) {
                        observer.onDecodeError(message);
                    }
                    break;
                // Reported as a failed read rather than as a decode error.
                case DECODE_NOT_READY:
                    for (CardReaderCallback observer : observers) {
                        observer.onCardReadFailed();
                    }
                    break;
                // Unexpected result received, we don't know why a card wasn't read
                default:
                    message = String.format("Unable to construct PPCreditCard instance, and received an undefined decodeStatus: %s",
                            decodeStatus);
                    for (CardReaderCallback observer : observers) {
                        observer.onDecodeError(message);
                    }
                    break;
            }
        }

        // Runs after every outcome, success or failure, so the device is closed and reopened
        // before the next swipe.
        device.f();
        device.Q();
        device.R();
    }

    public static MagtekReader getInstance(Context context) {
        // The instance is created on first use; a context passed to later calls is ignored, so the
        // first caller's context is the one kept.
        if (null == instance) {
            instance = new MagtekReader(context);
        }

        return instance;
    }
}
