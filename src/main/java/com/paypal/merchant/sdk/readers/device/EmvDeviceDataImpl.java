/*
 * Holds a card reader's identity, battery level, OS and MPI versions, init state and config files.
 * The constructor stores these, then builds a combined firmware version string. When the init
 * state is UNINITIALIZED, it also flags a mandatory update and sets the connection status to
 * MandatoryUpdate. The remaining methods are getters and setters. Setting the OS or MPI version
 * later does not change the firmware version until buildFirmwareVersion is called again.
 */
package com.paypal.merchant.sdk.readers.device;

import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.domain.EMVDeviceData;
import com.paypal.merchant.sdk.readers.device.miura.ConfigFile;
import com.paypal.merchant.sdk.readers.events.ReaderEventListener.InitState;

import java.util.ArrayList;

public class EmvDeviceDataImpl implements EMVDeviceData {

    //device info
    private String deviceName;
    private String serialNumber;
    /**
     * Stays null after construction unless checkMandatoryUpdate sets it.
     */
    private CardReaderListener.EMVConnectionStatus connectionStatus;
    private int batteryLevel;
    //build info
    private String firmwareVersion;
    private String osVersion;
    private String mpiVersion;
    private boolean mandatoryUpdate;
    private InitState initState;
    private ArrayList<ConfigFile> configFiles;
    /**
     * The prefixes searched for in the OS and MPI version strings, and the single letters that
     * replace them in the firmware version.
     */
    private static final String osPrefix = "OS";
    private static final String osAbbrev = "O";
    private static final String mpiPrefix = "MPI";
    private static final String mpiAbbrev = "M";

    public EmvDeviceDataImpl(String deviceName, String serialNumber, String osVersion, String mpiVersion,
                             InitState initState, ArrayList<ConfigFile> configFiles, int batteryLevel) {
        this.deviceName = deviceName;
        this.serialNumber = serialNumber;
        this.osVersion = osVersion;
        this.mpiVersion = mpiVersion;
        this.initState = initState;
        this.configFiles = configFiles;
        this.batteryLevel = batteryLevel;
        // Must run after the version fields are set, since it reads them through the getters. A
        // null version throws NullPointerException, and a version lacking its prefix makes
        // substring receive -1 and throw.
        buildFirmwareVersion();
        // Must follow the initState assignment, which it reads.
        checkMandatoryUpdate();
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public int getLastKnownBatteryLevel() {
        return batteryLevel;
    }

    public void setLastKnownBatteryLevel(int lastKnownBatteryLevel) {
        this.batteryLevel = lastKnownBatteryLevel;
    }

    @Override
    public CardReaderListener.EMVConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(CardReaderListener.EMVConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    @Override
    public String getOSVersion() {
        return osVersion;
    }

    public void setOSVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    @Override
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getMpiVersion() {
        return mpiVersion;
    }

    public void setMpiVersion(String mpiVersion) {
        this.mpiVersion = mpiVersion;
    }

    public InitState getInitState() {
        return initState;
    }

    public void setInitState(InitState initState) {
        this.initState = initState;
    }

    public ArrayList<ConfigFile> getConfigFiles() {
        return configFiles;
    }

    public void setConfigFiles(ArrayList<ConfigFile> configFiles) {
        this.configFiles = configFiles;
    }

    public void setMandatoryUpdate(boolean mandatoryUpdate) {
        this.mandatoryUpdate = mandatoryUpdate;
    }

    public boolean isMandatoryUpdate() {
        return mandatoryUpdate;
    }

    // Combines the OS and MPI versions, abbreviated to "O" and "M", into the firmware version
    public void buildFirmwareVersion() {
        String osVersion = getOSVersion().replaceAll("-", ".");
        // substring drops anything before the first OS, then replace changes every OS that
        // remains, not just the first.
        osVersion = osVersion.substring(osVersion.indexOf(osPrefix)).replace(osPrefix, osAbbrev);
        String mpiVersion = getMpiVersion().replaceAll("-", ".");
        mpiVersion = mpiVersion.substring(mpiVersion.indexOf(mpiPrefix)).replace(mpiPrefix, mpiAbbrev);
        StringBuilder builder = new StringBuilder();
        // With an OS version of "OS-1-2" and an MPI version of "MPI-3-4", the result is
        // "O.1.2.M.3.4".
        builder.append(osVersion).append(".").append(mpiVersion);
        setFirmwareVersion(builder.toString());
    }

    private void checkMandatoryUpdate() {
        // Only UNINITIALIZED triggers this; in every other state mandatoryUpdate stays false and
        // connectionStatus stays null.
        if (isUninitialized()) {
            setMandatoryUpdate(true);
            setConnectionStatus(CardReaderListener.EMVConnectionStatus.MandatoryUpdate);
        }
    }

    private boolean isUninitialized() {
        return null != initState && initState == InitState.UNINITIALIZED;
    }
}
