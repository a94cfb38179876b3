package com.paypal.merchant.sdk;

import com.paypal.merchant.sdk.CardReaderListener.CardReaderEvents;
import com.paypal.merchant.sdk.CardReaderListener.ReaderTypes;
import com.paypal.merchant.sdk.CardReaderManager.ChipAndPinConnectionStatus;
import com.paypal.merchant.sdk.CardReaderManager.ChipAndPinSoftwareUpdateStatus;
import com.paypal.merchant.sdk.ReaderTestSupport.Events;
import com.paypal.merchant.sdk.ReaderTestSupport.Status;
import com.paypal.merchant.sdk.domain.EMVDeviceData;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.readers.device.miura.MiuraBond;
import com.paypal.merchant.sdk.readers.events.ReaderEventListener.BatteryState;
import com.paypal.merchant.sdk.readers.events.ReaderEventListener.InitState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import standin.PaymentServer;

import static com.paypal.merchant.sdk.ReaderTestSupport.await;
import static com.paypal.merchant.sdk.ReaderTestSupport.connect;
import static com.paypal.merchant.sdk.ReaderTestSupport.device;
import static com.paypal.merchant.sdk.ReaderTestSupport.disconnect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A Bluetooth chip and PIN terminal (the Miura stand-in) connected, read,
 * dropped and updated from the stand-in server; plus the setup's error outcomes and the battery
 * warning thresholds.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTerminalTest {

    @Test
    public void connectReadAndDropTerminal() {
        String address = "00:11:22:33:44:01";
        MiuraBond.addTerminal(address, "PayPal 0401").software("0401-112", "M000-OS-5-10", "M000-MPI-1-21")
                .config("ARQCDOL.CFG", "1.16").battery(80, BatteryState.ON_BATTERY).keys(InitState.SRED_READY);
        CardReaderManager readers = ReaderTestSupport.readers();
        final Events events = new Events();
        readers.registerCardReaderListener(events);
        try {
            // connect returns once the setup has ended, with either a success or an error
            // recorded.
            Status<ChipAndPinConnectionStatus> status = connect(readers, address);
            assertNull(status.error);
            // The progress list must be exactly these three steps, in this order.
            assertEquals(Arrays.asList(ChipAndPinConnectionStatus.ConnectionInProgress,
                    ChipAndPinConnectionStatus.ConnectedAndConfiguring, ChipAndPinConnectionStatus.TerminalInfoAvailable),
                    status.progress);
            assertEquals(Collections.singletonList("connected ChipAndPinReader Bluetooth"), events.readers);
            assertEquals(Collections.singletonList(ReaderTypes.ChipAndPinReader), readers.availableReaders());

            EMVDeviceData data = readers.getEMVDeviceData();
            assertEquals("0401-112", data.getSerialNumber());
            // The firmware version is built from the OS and MPI versions: "M000-OS-5-10" and
            // "M000-MPI-1-21" give "O.5.10.M.1.21".
            assertEquals("O.5.10.M.1.21", data.getFirmwareVersion());
            assertEquals(80, data.getLastKnownBatteryLevel());

            // getBatteryLevel answers through an event rather than a return value. Here it is
            // OnBattery, with the level "80" as its message.
            readers.getBatteryLevel();
            await("the battery event", () -> !events.events.isEmpty());
            assertEquals(CardReaderEvents.OnBattery, events.events.get(0).getErrorCode());
            assertEquals("80", events.events.get(0).getDetailedMessage());

            // The disconnect is started by the app, and the listener must report it as the second
            // readers entry.
            readers.disconnectFromDevice(device(address));
            await("the disconnection", () -> events.readers.size() == 2);
            assertEquals("disconnected ChipAndPinReader", events.readers.get(1));
            assertNull(readers.availableReaders());
        } finally {
            disconnect(readers, address);
            readers.unregisterCardReaderListener(events);
        }
    }

    @Test
    public void setupEndsInTheStatusTheTerminalCallsFor() {
        CardReaderManager readers = ReaderTestSupport.readers();
        String stranger = "00:11:22:33:44:02";
        // This terminal's name and serial do not follow the pattern of the other terminals, and
        // the setup ends in ErrorUnknownCardReader.
        MiuraBond.addTerminal(stranger, "Acme Pinpad").software("77", "M000-OS-5-10", "M000-MPI-1-21")
                .battery(50, BatteryState.ON_BATTERY).keys(InitState.SRED_READY);
        try {
            assertEquals(ChipAndPinConnectionStatus.ErrorUnknownCardReader, connect(readers, stranger).errorCode());
        } finally {
            disconnect(readers, stranger);
        }

        String outOfReach = "00:11:22:33:44:03";
        // No terminal was added at this address, so the connection fails as Disconnected.
        try {
            assertEquals(ChipAndPinConnectionStatus.Disconnected, connect(readers, outOfReach).errorCode());
        } finally {
            disconnect(readers, outOfReach);
        }

        String keyless = "00:11:22:33:44:04";
        // UNINITIALIZED keys end the setup in ErrorNewKeysRequired, and the terminal is not
        // counted as an available reader.
        MiuraBond.addTerminal(keyless, "PayPal 0404").software("0404-9", "M000-OS-5-10", "M000-MPI-1-21")
                .battery(50, BatteryState.ON_BATTERY).keys(InitState.UNINITIALIZED);
        try {
            assertEquals(ChipAndPinConnectionStatus.ErrorNewKeysRequired, connect(readers, keyless).errorCode());
            assertNull(readers.availableReaders());
        } finally {
            disconnect(readers, keyless);
        }

        // the update check refused: connected, with a warning, instead of waiting forever
        String unchecked = "00:11:22:33:44:08";
        MiuraBond.addTerminal(unchecked, "PayPal 0408").software("0408-2", "M000-OS-5-10", "M000-MPI-1-21")
                .battery(50, BatteryState.ON_BATTERY).keys(InitState.SRED_READY);
        // With an expired token, the update check is refused, yet the terminal still connects with
        // a warning.
        SdkTestSupport.loginOAuth("expired-token");
        try {
            assertEquals(ChipAndPinConnectionStatus.SuccessWithWarning, connect(readers, unchecked).errorCode());
        } finally {
            // A valid sign-in is restored before disconnecting, and for the tests that follow.
            SdkTestSupport.loginOAuth();
            disconnect(readers, unchecked);
        }

        // the update info could not be downloaded: the same warning, not a check made without it
        String noInfo = "00:11:22:33:44:09";
        MiuraBond.addTerminal(noInfo, "PayPal 0409").software("0409-2", "M000-OS-5-10", "M000-MPI-1-21")
                .battery(50, BatteryState.ON_BATTERY).keys(InitState.SRED_READY);
        PaymentServer server = SdkTestSupport.start();
        // The update host is down, so the update info cannot be downloaded, and the setup still
        // ends in SuccessWithWarning.
        server.setUpdateHostDown(true);
        try {
            assertEquals(ChipAndPinConnectionStatus.SuccessWithWarning, connect(readers, noInfo).errorCode());
        } finally {
            server.setUpdateHostDown(false);
            disconnect(readers, noInfo);
        }

        // After monitoring ends, connecting to an address used earlier reports
        // ErrorBluetoothNotActiveListeningPort.
        readers.endMonitoring(CardReaderListener.ReaderConnectionTypes.Bluetooth);
        Status<ChipAndPinConnectionStatus> notListening = new Status<>();
        readers.connectToDevice(device(keyless), notListening);
        assertEquals(ChipAndPinConnectionStatus.ErrorBluetoothNotActiveListeningPort, notListening.errorCode());
    }

    @Test
    public void softwareUpdateFromTheServer() {
        String address = "00:11:22:33:44:05";
        MiuraBond.addTerminal(address, "PayPal 0405").software("0405-3", "M000-OS-5-10", "M000-MPI-1-21")
                .config("ARQCDOL.CFG", "1.16").battery(64, BatteryState.ON_BATTERY).keys(InitState.UNINITIALIZED);
        CardReaderManager readers = ReaderTestSupport.readers();
        PaymentServer server = SdkTestSupport.start();
        // A newer OS version is published for the terminal to pick up; it is withdrawn again in
        // finally.
        server.publishFirmware("Miura_OS", "M000-OS-6-0", "M000-OS-V6-0.bin",
                "Miura_OS=M000-OS-6-0\n".getBytes(StandardCharsets.UTF_8), false);
        try {
            // This terminal's keys are UNINITIALIZED too, but with newer firmware on offer the
            // setup ends in ErrorSoftwareUpdateRequired rather than ErrorNewKeysRequired.
            assertEquals(ChipAndPinConnectionStatus.ErrorSoftwareUpdateRequired, connect(readers, address).errorCode());

            final Status<ChipAndPinSoftwareUpdateStatus> update = new Status<>();
            readers.initiateSoftwareUpdate(device(address), update);
            await("the update", update::done);
            assertNull(update.error);
            // containsAll allows extra or repeated steps and any order. The message prints the
            // full progress if the check fails.
            assertTrue(update.progress.toString(), update.progress.containsAll(Arrays.asList(
                    ChipAndPinSoftwareUpdateStatus.DownloadInProgress, ChipAndPinSoftwareUpdateStatus.RestartingTerminal,
                    ChipAndPinSoftwareUpdateStatus.FetchingTerminalKeys, ChipAndPinSoftwareUpdateStatus.KeyInjectionInProgress)));
            // After the update the OS part of the version reads 6.0, and the terminal is listed as
            // available again.
            assertEquals("O.6.0.M.1.21", readers.getEMVDeviceData().getFirmwareVersion());
            assertEquals(Collections.singletonList(ReaderTypes.ChipAndPinReader), readers.availableReaders());
        } finally {
            server.withdrawFirmware("Miura_OS");
            disconnect(readers, address);
        }
    }

    @Test
    public void batteryWarningsAtTwentyTenAndFivePercent() {
        String address = "00:11:22:33:44:06";
        MiuraBond.Terminal terminal = MiuraBond.addTerminal(address, "PayPal 0406")
                .software("0406-1", "M000-OS-5-10", "M000-MPI-1-21").battery(90, BatteryState.ON_BATTERY)
                .keys(InitState.SRED_READY);
        CardReaderManager readers = ReaderTestSupport.readers();
        Events events = new Events();
        readers.registerCardReaderListener(events);
        try {
            assertNotNull(connect(readers, address).success);
            // Starting from 90, the steps are traced as follows. 19 crosses 20 and warns. 15 stays
            // in the same band and is silent. 9 crosses 10 and warns. 7 is silent. 4 crosses 5 and
            // is marked BATTERY_LOW. 2 is silent. 60 recovers and is silent. 18 crosses 20 again
            // and warns.
            int[] levels = {19, 15, 9, 7, 4, 2, 60, 18};
            for (int level : levels) {
                terminal.battery(level, level <= 5 ? BatteryState.BATTERY_LOW : BatteryState.ON_BATTERY);
                // Idling after each change makes sure each level is handled before the next one is
                // set.
                SdkTestSupport.idle();
            }
            terminal.battery(50, BatteryState.CHARGING);
            // An explicit request reports the level whatever the thresholds, here ChargingBattery
            // 50.
            readers.getBatteryLevel();
            SdkTestSupport.idle();

            StringBuilder heard = new StringBuilder();
            for (PPError<CardReaderEvents> e : events.events) {
                heard.append(e.getErrorCode()).append(' ').append(e.getDetailedMessage()).append(", ");
            }
            // once below 20, 10 and 5 each, again after a recovery, and whenever the app asks
            assertEquals("OnBattery 19, OnBattery 9, LowBattery 4, OnBattery 18, ChargingBattery 50, ", heard.toString());
            // The battery changes must not drop the reader: it is still listed as available.
            assertFalse(readers.availableReaders().isEmpty());
        } finally {
            disconnect(readers, address);
            readers.unregisterCardReaderListener(events);
        }
    }
}
