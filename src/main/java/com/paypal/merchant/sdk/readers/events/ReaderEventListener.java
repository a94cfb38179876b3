package com.paypal.merchant.sdk.readers.events;

import com.paypal.merchant.sdk.readers.device.miura.ConfigFile;
import com.paypal.merchant.sdk.readers.device.miura.FileInfo;

import java.util.ArrayList;

/**
 * Callbacks raised by a reader; the nested enums are the values these callbacks carry.
 */
public interface ReaderEventListener {

    /**
     * allValues returns declaration order, so reordering the constants changes that order and each
     * ordinal.
     */
    public enum CertificateError {

        /**
         * Error with root certificate
         */
        ROOT_CERTIFICATE_ERROR,

        /**
         * Error with product certificate
         */
        PRODUCT_CERTIFICATE_ERROR,

        /**
         * Error with terminal certificate
         */
        TERMINAL_CERTIFICATE_ERROR,

        /**
         * Error with key signing key
         */
        KEY_SIGNING_KEY_ERROR,

        /**
         * Other internal errors
         */
        INTERNAL_ERROR,

        /**
         * Timed out waiting for status
         */
        TIMED_OUT_WAITING_FOR_STATUS;

        /**
         * @return an array with all possible values of this enumeration's class.
         */
        public static CertificateError[] allValues() {
            // Returns a new array, so callers may change it without affecting others.
            return values().clone();
        }

        /**
         * @param name - string that must match one of the enums.
         * @return the enumeration with the name: 'name'
         */
        public static CertificateError byName(final String name) {
            // The match is exact and case-sensitive. Enum.valueOf throws IllegalArgumentException
            // for an unknown name and NullPointerException for null.
            return Enum.valueOf(CertificateError.class, name);
        }

    }

    /**
     * INTERNAL_ERROR here is a separate constant from the same name in the other enums, so byName
     * finds only this type's constant.
     */
    public enum HsmError {

        /**
         * HSM certificate missing
         */
        HSM_CERT_MISSING,

        /**
         * Failed to validate HSM certificate
         */
        FAILED_TO_VALIDATE_HSM_CRT,

        /**
         * Could not load RSA key
         */
        FAILED_TO_LOAD_RSA_KEY,

        /**
         * Failed to validate transport key
         */
        FAILED_TO_VALIDATE_TRANSPORT_KEY,

        /**
         * Could not install DUKPT key
         */
        FAILED_TO_INSTALL_DUKPT_KEY,

        /**
         * Could not install DUKPT Key Serial Number
         */
        FAILED_TO_INSTALL_DUKPT_KSN,

        /**
         * Internal error
         */
        INTERNAL_ERROR;

        /**
         * @return an array with all possible values of this enumeration's class.
         */
        public static HsmError[] allValues() {
            return values().clone();
        }

        /**
         * @param name - string that must match one of the enums.
         * @return the enumeration with the name: 'name'
         */
        public static HsmError byName(final String name) {
            return Enum.valueOf(HsmError.class, name);
        }

    }

    public enum SystemCertError {

        /**
         * System certificate missing
         */
        SYSTEM_CERT_MISSING,

        /**
         * Could not generate RSA key
         */
        FAILED_TO_GENERATE_RSA_KEY,

        /**
         * Could not load RSA key
         */
        FAILED_TO_LOAD_RSA_KEY,

        /**
         * Could not create a new certificate
         */
        FAILED_TO_CREATE_RSA_CERT,

        /**
         * Could not prepare output files
         */
        FAILED_TO_PREPARE_OUTPUT_FILES,

        /**
         * Internal error
         */
        INTERNAL_ERROR;

        /**
         * @return an array with all possible values of this enumeration's class.
         */
        public static SystemCertError[] allValues() {
            return values().clone();
        }

        /**
         * @param name - string that must match one of the enums.
         * @return the enumeration with the name: 'name'
         */
        public static SystemCertError byName(final String name) {
            return Enum.valueOf(SystemCertError.class, name);
        }

    }

    /**
     * PIN_SRED_READY is one combined state, not PIN_READY and SRED_READY reported together.
     */
    public enum InitState {

        /**
         * Device is not initialized
         */
        UNINITIALIZED,

        /**
         * Device has been initialized
         */
        INITIALIZED,

        /**
         * Device is PIN ready
         */
        PIN_READY,

        /**
         * Device is SRED ready
         */
        SRED_READY,

        /**
         * Device is PIN and SRED ready
         */
        PIN_SRED_READY;

        /**
         * Returns a new copy in declaration order.
         */
        public static InitState[] allValues() {
            return values().clone();
        }

        /**
         * Throws IllegalArgumentException when no constant matches exactly.
         */
        public static InitState byName(final String name) {
            return Enum.valueOf(InitState.class, name);
        }

    }

    public enum BatteryState {

        /**
         * Reader is running on battery power
         */
        ON_BATTERY,

        /**
         * Reader is charging the battery
         */
        CHARGING,

        /**
         * Reader is connected to power and battery is charged
         */
        CHARGED_CONNECTED_TO_POWER,

        /**
         * Reader battery is running low
         */
        BATTERY_LOW;

        /**
         * Returns a new copy in declaration order.
         */
        public static BatteryState[] allValues() {
            return values().clone();
        }

        /**
         * Throws IllegalArgumentException when no constant matches exactly.
         */
        public static BatteryState byName(final String name) {
            return Enum.valueOf(BatteryState.class, name);
        }

    }

    public void onConnecting(String message);

    /**
     * Paired with onDisconnected for the connection lifecycle.
     */
    public void onConnected(String deviceName);

    void onConnectionFailed();

    void onDisconnected();

    /**
     * Notifies with the actual battery level.
     *
     * @param level - battery level
     */
    void onBatteryLevel(int level);

    /**
     * Notifies with the actual device time.
     *
     * @param time device time
     */
    void onDeviceTime(long time);

    /**
     * Notifies with the device elapsed time.
     *
     * @param timeInSeconds device elapsed activity duration in seconds
     */
    void onElapsedTime(long timeInSeconds);

    /**
     * Paired with onTerminalUpdateFailed.
     */
    void onTerminalUpdateSucceeded();

    void onTerminalUpdateFailed();

    /**
     * Raised when the battery state changes.
     *
     * @param state   - battery state
     * @param percent - battery percent
     */
    void onBatteryStateChanged(BatteryState state, int percent);

    /**
     * Raised with the reader's firmware information.
     *
     * @param serialNumber - reader serial number
     * @param osVersion    - OS version
     * @param mpiVersion   - MPI version
     */
    void onFirmwareInfo(String serialNumber, String osVersion, String mpiVersion);

    /**
     * Raised on receiving of the versions of the installed config files.
     *
     * @param configFiles - installed config files
     */
    void onConfigVersions(ArrayList<ConfigFile> configFiles);

    /**
     * Raised on receiving of status codes notification message.
     *
     * @param code - status code
     */
    void onStatusCode(int code);


    /**
     * Raised on receiving of the P2PE key files the key server needs.
     *
     * @param keyFiles - array of key files
     */
    void onP2peKeysInitialised(ArrayList<FileInfo> keyFiles);

    /**
     * Raised on receiving of the device init status.
     *
     * @param state - device init state
     */
    void onInitStateChanged(InitState state);

    /**
     * Raised on receiving of the device system certificate error.
     *
     * @param error - the reason
     */
    void onSystemError(SystemCertError error);

    /**
     * Raised when the device keys are loaded.
     */
    void onKeysLoaded();

    /**
     * Raised on receiving of the HSM service error.
     *
     * @param error - HSM service error
     */
    void onHsmError(HsmError error);

    /**
     * Raised on receiving of a certificate error.
     *
     * @param error - the reason
     */
    void onCertificateError(CertificateError error);

}
