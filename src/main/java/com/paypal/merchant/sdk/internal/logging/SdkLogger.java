/*
 * Routes SDK log calls to up to three sinks: Android logcat (only when SdkCore.isSupported), a
 * remote log client, and the CAL logging service singleton. initialize must run first, because it
 * can switch both remote channels off, opens the remote client and configures CAL with device
 * details. Error, warning, trace and swipe calls also go to CAL as CalMessage objects, and
 * ensureTrackerSession sends a client-info message before the first of them. Info, debug and
 * verbose calls go only to logcat and the remote client. All state is static and shared by every
 * caller.
 */
package com.paypal.merchant.sdk.internal.logging;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.paypal.merchant.sdk.internal.CardReaderCallback;
import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.cal.CalConfig;
import com.paypal.merchant.sdk.internal.cal.CalLoggingServiceImpl;
import com.paypal.merchant.sdk.internal.cal.CalMessage;
import com.paypal.merchant.sdk.internal.cal.CalLoggingService;
import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.remotelog.RemoteLogClient;

import java.util.List;
import java.util.UUID;

public class SdkLogger {
    /**
     * Every logcat line uses this tag, and the caller's tag is joined to the message with "-",
     * e.g. tag "Reader" and message "ok" give "Reader-ok".
     */
    public static final String TAG = "PPHSDK";

    /**
     * Created by startRemoteLogging and null until then; only logRemoteTrace and logRemoteDetail
     * check it for null before use.
     */
    private static RemoteLogClient remoteLogClient = null;

    /**
     * Numeric levels sent to the remote client, 2 to 6. They differ from LogLevel's own numbers 0
     * to 4, so toLevelCode must convert between them (Error is 0 in LogLevel but 2 here).
     */
    private final static int LEVEL_ERROR = 2;		// serious error
    private final static int LEVEL_WARN = 3;		// not a serious error
    private final static int LEVEL_DEBUG = 4;
    private final static int LEVEL_INFO = 5;
    private final static int LEVEL_VERBOSE = 6;

    /**
     * Both channels start enabled; initialize can only turn them off, and no method in this class
     * turns them back on.
     */
    private static  boolean calLoggingEnabled = true;
    private static  boolean nsLoggerEnabled   = true;

    private static final String MAGTEK_NAME    = "MAGTEK";
    private static final String MIURA_NAME    = "MIURA";
    private static final String ROAM_PAY_NAME = "ROAM_PAY";

    /**
     * Becomes true once ensureTrackerSession has sent the CAL client-info message.
     */
    private static boolean trackerInitialized = false;

    public static void initialize(Context context) {

        String packageName = context.getPackageName();
        Log.d(TAG, "PackageName: " + packageName);

        // Both substrings must appear; a package name containing "paypal" but not "test" keeps
        // both channels on.
        if (packageName.contains("paypal") && packageName.contains("test")) {
            Log.d(TAG, "NOT doing remote logging since looks like it might be a examplepay test app or JUnit run");
            nsLoggerEnabled   = false;
            calLoggingEnabled = false;
        }

        String strInfo      = (nsLoggerEnabled ? "YES" : "NO");
        String strCalInfo   = (calLoggingEnabled ? "YES" : "NO");
        Log.d(TAG, "Using NSLogger   : " + strInfo);
        Log.d(TAG, "Using CAL Logging: " + strCalInfo);

        // startRemoteLogging checks the flag again itself.
        if (nsLoggerEnabled) {
            startRemoteLogging(context);
        }

        if (calLoggingEnabled) {
            // The CAL singleton is initialized with the context before any settings are applied to
            // it.
            CalLoggingServiceImpl.getInstance().initialize(context);

            CalConfig calConfig = new CalConfig();

            // The model number gets manufacturer and model, the OS version gets the SDK level
            // (API 33 gives "33"), and the carrier name gets the network operator name.
            calConfig.setModelNo(Build.MANUFACTURER + " " + Build.MODEL);
            calConfig.setOsVersion("" + Build.VERSION.SDK_INT);

            // A new random UUID is generated on each initialize call and used as the merchant id,
            // so the value differs between runs.
            String randomUUID = UUID.randomUUID().toString();
            calConfig.setMerchantId(randomUUID);
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            calConfig.setCarrierName(manager.getNetworkOperatorName());

            // Queue size and settings are set on the same singleton after its initialize call.
            CalLoggingServiceImpl.getInstance().setMinQueueSize(10);
            CalLoggingServiceImpl.getInstance().setSettings(calConfig);
        }
    }

    /**
     * Only CAL is involved, by sending client info; the remote log client gets nothing here.
     */
    public static void flush() {
        if (calLoggingEnabled) {
            CalLoggingServiceImpl.getInstance().logClientInfo();
        }
    }

    /**
     * Each call replaces remoteLogClient with a new client, connects it on port 443 and writes a
     * startup marker. It does nothing once initialize has disabled remote logging.
     */
    public static void startRemoteLogging(Context context) {
        if (nsLoggerEnabled) {
            remoteLogClient = new RemoteLogClient(context);
            remoteLogClient.connect("collector.example", 443, true);

            remoteLogClient.logMarker("ViewerActivity startup");
        }
    }


    /**
     * Returns quietly when no remote client exists yet, unlike the level methods below.
     */
    public static void logRemoteTrace(String tag) {
        if (nsLoggerEnabled) {
            if (remoteLogClient != null)
                remoteLogClient.logTrace(tag);
        }
    }

    public static void logRemoteDetail(String tag) {
        if (nsLoggerEnabled) {
            if (remoteLogClient != null)
                remoteLogClient.logDetail(tag);
        }
    }

    /**
     * With remote logging on, remoteLogClient must already exist (initialize has run), because
     * this path calls it without a null check. The CAL entry has ERROR level and FAIL status.
     */
    public static void logError(String tag, String message) {
        if (SdkCore.isSupported())
            Log.e(TAG, tag + "-" + message);
        if (nsLoggerEnabled)
            remoteLogClient.log(tag, LEVEL_ERROR, message);
        if (calLoggingEnabled) {
            ensureTrackerSession();
            CalMessage msg = new CalMessage.Builder()
                                           .withActionId("Message")
                                           .withDetails(message)
                                           .withLevel(CalLoggingService.LogLevel.ERROR)
                                           .withStatus(CalLoggingService.AckStatus.FAIL).build();
            CalLoggingServiceImpl.getInstance().logMessage(msg);
        }
    }

    /**
     * cause must be non-null, and its message is appended with no separator, e.g. "failed" and
     * "timeout" give "failedtimeout". The CAL entry carries only message, not the cause text.
     */
    public static void logErrorWithCause(String tag, String message, Throwable cause) {
        if (SdkCore.isSupported())
            Log.e(TAG, tag +"-"+ message + cause.getMessage());
        if (nsLoggerEnabled)
            remoteLogClient.log(tag, LEVEL_ERROR, message + cause.getMessage());
        if (calLoggingEnabled) {
            ensureTrackerSession();
            CalMessage msg = new CalMessage.Builder()
                                           .withActionId("Message")
                                           .withDetails(message)
                                           .withLevel(CalLoggingService.LogLevel.ERROR)
                                           .withStatus(CalLoggingService.AckStatus.FAIL).build();
            CalLoggingServiceImpl.getInstance().logMessage(msg);
        }
    }

    /**
     * Warnings reach CAL with WARN level but SUCCESS status, unlike errors.
     */
    public static void logWarning(String tag, String message) {
        if (SdkCore.isSupported())
            Log.w(TAG, tag + "-" + message);
        if (nsLoggerEnabled)
            remoteLogClient.log(tag, LEVEL_WARN, message);
        if (calLoggingEnabled) {
            ensureTrackerSession();
            CalMessage msg = new CalMessage.Builder()
                                           .withActionId("Message")
                                           .withDetails(message)
                                           .withLevel(CalLoggingService.LogLevel.WARN)
                                           .withStatus(CalLoggingService.AckStatus.SUCCESS).build();
            CalLoggingServiceImpl.getInstance().logMessage(msg);
        }
    }

    /**
     * Info, debug and verbose never reach CAL. Info and debug both use Log.d and differ only in
     * the remote level code (5 against 4).
     */
    public static void logInfo(String tag, String message) {
        if (SdkCore.isSupported())
            Log.d(TAG, tag + "-" + message);
        if (nsLoggerEnabled)
            remoteLogClient.log(tag, LEVEL_INFO, message);
    }

    public static void logDebug(String tag, String message) {
        if (SdkCore.isSupported())
            Log.d(TAG, tag + "-" + message);
        if (nsLoggerEnabled)
            remoteLogClient.log(tag, LEVEL_DEBUG, message);
    }
    public static void logVerbose(String tag, String message) {
        if (SdkCore.isSupported())
            Log.v(TAG, tag + "-" + message);
        if (nsLoggerEnabled)
            remoteLogClient.log(tag, LEVEL_VERBOSE, message);
    }

    /**
     * Sends the client-info message before the first CAL message, then sets the flag so that later
     * calls skip it.
     */
    private static void ensureTrackerSession() {
        if (!trackerInitialized) {
            CalLoggingServiceImpl.getInstance().logClientInfoMessage();
            trackerInitialized = true;
        }
    }

    /**
     * Remote only; the level is mapped with toLevelCode, e.g. Warning becomes 3.
     */
    public static void logEvent(LogLevel level, String tag, int what, String action, String correlationId, long duration, String message) {
        if (nsLoggerEnabled)
            remoteLogClient.logEvent(tag, what, action, "tag", toLevelCode(level), message);
    }

    /**
     * Remote only.
     */
    public static void logEventWithTag(SdkLogger.LogLevel level, String tag, int what, String action, String logMsg, long duration, String message) {
        if (nsLoggerEnabled)
            remoteLogClient.logEvent(tag, what, action, "tag", toLevelCode(level), message);
    }

    /**
     * Only the first error's toString is sent as data. With errors of two entries, the status is
     * FAIL and the data comes from the first one; a null or empty list gives SUCCESS with null
     * data.
     */
    public static void traceEvent(String label, String correlationId, long duration, List<ErrorResponseException> errors) {
        if (calLoggingEnabled) {
            boolean failed = false;
            String errorDetail = null;
            if (errors != null && errors.size() > 0) {
                errorDetail = errors.get(0).toString();
                failed = true;
            }

            ensureTrackerSession();

            CalMessage msg = new CalMessage.Builder()
                                           .withActionId(label)
                                           .withCorrelationId(correlationId)
                                           .withData(errorDetail)
                                           .withLevel(CalLoggingService.LogLevel.TRACE)
                                           .withStatus((failed) ? CalLoggingService.AckStatus.FAIL : CalLoggingService.AckStatus.SUCCESS)
                                           .withDuration(duration).build();
            CalLoggingServiceImpl.getInstance().logMessage(msg);
        }
    }

    /**
     * The reader name is also set on the shared CAL service instance before the
     * message is logged.
     */
    public static void logSwipeFailure( CardReaderCallback.ReaderType readerType, String reason) {
        // The reader name is computed once and used by both the remote text and the CAL service.
        String readerStr = readerName(readerType);
        if (nsLoggerEnabled) {
            String logMsg = "Swipe Failed :" + readerStr + " reason: " + reason;
            remoteLogClient.log(TAG, LEVEL_INFO, logMsg);
        }
        if (calLoggingEnabled) {
            ensureTrackerSession();
            CalLoggingService theLoggingService = CalLoggingServiceImpl.getInstance();
            theLoggingService.setReaderName(readerStr);
            CalMessage msg = new CalMessage.Builder()
                                           .withActionId("SWIPE")
                                           .withReason(reason)
                                           .withLevel(CalLoggingService.LogLevel.INFO)
                                           .withStatus(CalLoggingService.AckStatus.FAIL).build();
            theLoggingService.logMessage(msg);
        }
    }

    public static void logSwipeSuccess(CardReaderCallback.ReaderType readerType) {
        String readerStr = readerName(readerType);
        if (nsLoggerEnabled) {
            String logMsg = "Swipe Success :" + readerStr;
            remoteLogClient.log(TAG, LEVEL_INFO, logMsg);
        }
        if (calLoggingEnabled) {
            ensureTrackerSession();
            CalLoggingService theLoggingService = CalLoggingServiceImpl.getInstance();
            theLoggingService.setReaderName(readerStr);
            CalMessage msg = new CalMessage.Builder()
                                           .withActionId("SWIPE")
                                           .withLevel(CalLoggingService.LogLevel.INFO)
                                           .withStatus(CalLoggingService.AckStatus.SUCCESS).build();
            theLoggingService.logMessage(msg);
        }
    }

    /**
     * Maps the three known reader types to fixed names; any other type, including null, gives
     * "UnknownReader".
     */
    private static String readerName(CardReaderCallback.ReaderType readerType) {
        String readerStr = "UnknownReader";
        if (readerType == CardReaderCallback.ReaderType.RoamPayReader)
            readerStr = ROAM_PAY_NAME;
        else if (readerType == CardReaderCallback.ReaderType.MiuraEMVReader)
            readerStr = MIURA_NAME;
        else if (readerType == CardReaderCallback.ReaderType.MagtekReader)
            readerStr = MAGTEK_NAME;
        return readerStr;
    }

    /**
     * Starts from INFO. Verbose has no case, so it maps to INFO. A null level throws
     * NullPointerException at the switch.
     */
    public static CalLoggingService.LogLevel toCalLevel(LogLevel level) {
        CalLoggingService.LogLevel logLevel = CalLoggingService.LogLevel.INFO;
        switch (level) {
            case Error:
                logLevel = CalLoggingService.LogLevel.ERROR;
                break;
            case Warning:
                logLevel = CalLoggingService.LogLevel.WARN;
                break;
            case Debug:
                logLevel = CalLoggingService.LogLevel.DEBUG;
                break;
            case Info:
                logLevel = CalLoggingService.LogLevel.INFO;
                break;
        }
        return logLevel;
    }

    /**
     * All five LogLevel values have a case, e.g. Verbose gives 6. A null level throws
     * NullPointerException.
     */
    public static int toLevelCode(LogLevel level) {
        int logLevel = LEVEL_INFO;
        switch (level) {
            case Error:
                logLevel = LEVEL_ERROR;
                break;
            case Warning:
                logLevel = LEVEL_WARN;
                break;
            case Debug:
                logLevel = LEVEL_DEBUG;
                break;
            case Info:
                logLevel = LEVEL_INFO;
                break;
            case Verbose:
                logLevel = LEVEL_VERBOSE;
                break;
        }
        return logLevel;
    }


    public static enum LogLevel {

        Error(0),
        Warning(1),
        Debug(2),
        Info(3),
        Verbose(4);

        private int level;

        public static LogLevel[] allLevels() {
            return LogLevel.values().clone();
        }

        /**
         * The name must match a constant exactly, e.g. "Warning" and not "WARN"; any other name
         * makes valueOf throw IllegalArgumentException.
         */
        public static LogLevel fromName(String name) {
            return LogLevel.valueOf(LogLevel.class, name);
        }

        private LogLevel(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }

        /**
         * Linear search on the enum's own number, e.g. fromLevel(3) returns Info. Numbers outside
         * 0 to 4 throw IllegalArgumentException.
         */
        public static LogLevel fromLevel(int level) {
            for (LogLevel logLevel : allLevels()) {
                if (level == logLevel.level) {
                    return logLevel;
                }
            }

            throw new IllegalArgumentException("No value with the string " + level
                    + " found.");
        }
    }


}
