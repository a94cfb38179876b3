// Stand-in for the Miura chip-and-PIN terminal link: the Bluetooth connection and the terminal's
// command set that MiuraReader, MiuraSetupManager, ReaderUpdater and CardReaderManager drive. It
// plays the terminals a test sets up with addTerminal (found by Bluetooth address) from what it is
// given: name, serial, software versions, config files, battery, key state, and the cards put into
// it. Like a Bluetooth link, it answers later, on the main thread.
package com.paypal.merchant.sdk.readers.device.miura;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.paypal.merchant.sdk.readers.events.ReaderEventListener;
import com.paypal.merchant.sdk.readers.events.ReaderEventListener.BatteryState;
import com.paypal.merchant.sdk.readers.events.ReaderEventListener.InitState;
import com.paypal.merchant.sdk.readers.events.ReaderTransport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MiuraBond {

    /** A terminal within Bluetooth reach, as a test sets it up. */
    public static class Terminal {
        private final String name;
        private String serial;
        private String osVersion;
        private String mpiVersion;
        private final ArrayList<ConfigFile> configFiles = new ArrayList<>();
        private int battery;
        private BatteryState batteryState;
        private InitState keyState;
        private ChipCard card;

        Terminal(String name) {
            this.name = name;
        }

        /** Serial number and the versions of the installed OS and MPI, e.g. "M000-OS-5-10". */
        public Terminal software(String serial, String osVersion, String mpiVersion) {
            this.serial = serial;
            this.osVersion = osVersion;
            this.mpiVersion = mpiVersion;
            return this;
        }

        /** An installed configuration file. */
        public Terminal config(String fileName, String version) {
            setConfig(fileName, version);
            return this;
        }

        /** Battery level and state; a connected terminal reports a change by itself. */
        public Terminal battery(int level, BatteryState state) {
            this.battery = level;
            this.batteryState = state;
            MiuraBond bond = instance;
            if (bond != null && bond.connected == this) {
                bond.requestBatteryStatus();
            }
            return this;
        }

        /** The P2PE key state; SRED_READY or PIN_SRED_READY means its keys are loaded. */
        public Terminal keys(InitState state) {
            this.keyState = state;
            return this;
        }

        /** The cardholder inserts a chip card; a running transaction goes on with it. */
        public void insertCard(ChipCard chipCard) {
            this.card = chipCard;
            MiuraBond bond = instance;
            if (bond != null && bond.connected == this && bond.inTransaction) {
                bond.readCard();
            }
        }

        /** The cardholder takes the card out; a transaction still waiting for it is cancelled. */
        public void removeCard() {
            this.card = null;
            final MiuraBond bond = instance;
            if (bond != null && bond.connected == this) {
                if (bond.inTransaction) {
                    bond.endTransaction();
                    bond.toTransactionListener(new Event() {
                        public void run(ReaderTransport l) {
                            l.onTransactionCanceled(false);
                        }
                    });
                }
                bond.toTransactionListener(new Event() {
                    public void run(ReaderTransport l) {
                        l.onCardRemoved();
                    }
                });
            }
        }

        private void setConfig(String fileName, String version) {
            for (int i = 0; i < configFiles.size(); i++) {
                if (configFiles.get(i).getName().equals(fileName)) {
                    configFiles.set(i, new ConfigFile(fileName, version));
                    return;
                }
            }
            configFiles.add(new ConfigFile(fileName, version));
        }

        private boolean hasKeys() {
            return keyState == InitState.SRED_READY || keyState == InitState.PIN_SRED_READY;
        }
    }

    /** A chip card: its number and the EMV applications it offers (AID and label). */
    public static class ChipCard {
        private final String pan;
        private final DecisionItem[] applications;

        public ChipCard(String pan, DecisionItem... applications) {
            this.pan = pan;
            this.applications = applications;
        }
    }

    private interface Listened {
        void run(ReaderEventListener l);
    }

    private interface Event {
        void run(ReaderTransport l);
    }

    private static final Map<String, Terminal> terminals = new HashMap<>();
    private static MiuraBond instance;

    private final Handler link = new Handler(Looper.getMainLooper());
    private ReaderEventListener statusListener;
    private ReaderTransport transactionListener;
    private volatile Terminal connected;

    private boolean inTransaction;
    private long amount;
    private boolean awaitingDecision;
    private boolean awaitingAuthorization;
    private final List<String> installedNames = new ArrayList<>();
    private final List<byte[]> installedContents = new ArrayList<>();
    private boolean installFailed;

    /** Test side: a terminal at this Bluetooth address, reporting this device name. */
    public static synchronized Terminal addTerminal(String address, String deviceName) {
        Terminal terminal = new Terminal(deviceName);
        terminals.put(address, terminal);
        return terminal;
    }

    public static synchronized MiuraBond getInstance(Context context) {
        if (instance == null) {
            instance = new MiuraBond();
        }
        return instance;
    }

    public void setStatusListener(ReaderEventListener listener) {
        statusListener = listener;
    }

    public void setTransactionListener(ReaderTransport listener) {
        transactionListener = listener;
    }

    public boolean isConnected() {
        return connected != null;
    }

    public void connect(BluetoothDevice device) {
        final Terminal terminal;
        synchronized (MiuraBond.class) {
            terminal = terminals.get(device.getAddress());
        }
        toStatusListener(new Listened() {
            public void run(ReaderEventListener l) {
                l.onConnecting("Connecting");
            }
        });
        if (terminal == null) {
            toStatusListener(new Listened() {
                public void run(ReaderEventListener l) {
                    l.onConnectionFailed();
                }
            });
            return;
        }
        reconnect(terminal);
    }

    // The link comes up, and the terminal says who it is
    private void reconnect(final Terminal terminal) {
        link.post(new Runnable() {
            public void run() {
                connected = terminal;
                if (statusListener != null) {
                    statusListener.onConnected(terminal.name);
                }
            }
        });
    }

    public void disconnect(BluetoothDevice device) {
        if (connected == null) {
            return;
        }
        connected = null;
        endTransaction();
        toStatusListener(new Listened() {
            public void run(ReaderEventListener l) {
                l.onDisconnected();
            }
        });
    }

    public void requestBatteryLevel() {
        final Terminal t = connected;
        if (t != null) {
            toStatusListener(new Listened() {
                public void run(ReaderEventListener l) {
                    l.onBatteryLevel(t.battery);
                }
            });
        }
    }

    public void requestBatteryStatus() {
        final Terminal t = connected;
        if (t != null) {
            toStatusListener(new Listened() {
                public void run(ReaderEventListener l) {
                    l.onBatteryStateChanged(t.batteryState, t.battery);
                }
            });
        }
    }

    public void requestP2peStatus() {
        final Terminal t = connected;
        if (t != null) {
            toStatusListener(new Listened() {
                public void run(ReaderEventListener l) {
                    l.onInitStateChanged(t.keyState);
                }
            });
        }
    }

    public void requestConfigVersion() {
        final Terminal t = connected;
        if (t != null) {
            final ArrayList<ConfigFile> files = new ArrayList<>(t.configFiles);
            toStatusListener(new Listened() {
                public void run(ReaderEventListener l) {
                    l.onConfigVersions(files);
                }
            });
        }
    }

    public void requestFirmwareInfo() {
        requestConfigVersion();
    }

    public void requestSoftwareVersion() {
        final Terminal t = connected;
        if (t != null) {
            final String serial = t.serial;
            final String os = t.osVersion;
            final String mpi = t.mpiVersion;
            toStatusListener(new Listened() {
                public void run(ReaderEventListener l) {
                    l.onFirmwareInfo(serial, os, mpi);
                }
            });
        }
    }

    public void requestSoftwareInfo() {
        requestSoftwareVersion();
    }

    public void installConfigFiles() {
        requestSoftwareVersion();
    }

    /** The terminal sends no reply to this request. */
    public void requestTerminalInfo() {
    }

    /**
     * P2PE initialisation: a terminal with keys reports its key state; one without hands out the
     * files the key server needs (its initial KSN and certificates).
     */
    public void loadKeys() {
        final Terminal t = connected;
        if (t == null) {
            return;
        }
        if (t.hasKeys()) {
            toStatusListener(new Listened() {
                public void run(ReaderEventListener l) {
                    l.onInitStateChanged(t.keyState);
                }
            });
            return;
        }
        final ArrayList<FileInfo> files = new ArrayList<>();
        StringBuilder ksn = new StringBuilder();
        for (byte b : t.serial.getBytes(StandardCharsets.US_ASCII)) {
            ksn.append(String.format("%02X", b));
        }
        while (ksn.length() < 20) {
            ksn.insert(0, 'F');
        }
        files.add(keyFile("suggested-iksn.txt", ksn.substring(ksn.length() - 20) + "\n"));
        files.add(keyFile("temp-keyload.crt", certificate("keyload " + t.serial)));
        files.add(keyFile("terminal.crt", certificate("terminal " + t.serial + " " + t.name)));
        files.add(keyFile("prod-sign.crt", certificate("product " + t.osVersion)));
        toStatusListener(new Listened() {
            public void run(ReaderEventListener l) {
                l.onP2peKeysInitialised(files);
            }
        });
    }

    public void retryInit() {
        loadKeys();
    }

    /** Loads the key files from the key server; each must have a name and content. */
    public void injectKeys(ArrayList<FileInfo> keys) {
        final Terminal t = connected;
        if (t == null) {
            return;
        }
        // Any key files that have a name and non-empty content are accepted. A real terminal
        // verifies the signed key material before loading it and rejects files that fail.
        boolean valid = keys != null && !keys.isEmpty();
        for (int i = 0; valid && i < keys.size(); i++) {
            FileInfo key = keys.get(i);
            valid = key.getName() != null && key.getContent() != null && key.getContent().length > 0;
        }
        if (valid) {
            t.keyState = InitState.SRED_READY;
            toStatusListener(new Listened() {
                public void run(ReaderEventListener l) {
                    l.onKeysLoaded();
                }
            });
        } else {
            toStatusListener(new Listened() {
                public void run(ReaderEventListener l) {
                    l.onHsmError(ReaderEventListener.HsmError.FAILED_TO_VALIDATE_TRANSPORT_KEY);
                }
            });
        }
    }

    /** Receives one file of a software component. */
    public void installFile(String name, File file) {
        try {
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                content.write(buffer, 0, n);
            }
            in.close();
            installedNames.add(name);
            installedContents.add(content.toByteArray());
        } catch (IOException e) {
            installFailed = true;
        }
    }

    /**
     * Applies the received files when they add up to the announced size. Each file's text holds
     * "component=version" lines: Miura_OS, Miura_MPI or a config file name. A new OS or MPI
     * restarts the terminal.
     */
    public void completeComponent(int totalBytes) {
        final Terminal t = connected;
        int received = 0;
        Map<String, String> versions = new HashMap<>();
        for (byte[] content : installedContents) {
            received += content.length;
            for (String line : new String(content, StandardCharsets.UTF_8).split("\n")) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    versions.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        }
        boolean ok = t != null && !installFailed && !installedNames.isEmpty() && received == totalBytes
                && !versions.isEmpty();
        installedNames.clear();
        installedContents.clear();
        installFailed = false;
        if (!ok) {
            toStatusListener(new Listened() {
                public void run(ReaderEventListener l) {
                    l.onTerminalUpdateFailed();
                }
            });
            return;
        }
        boolean restart = false;
        for (Map.Entry<String, String> v : versions.entrySet()) {
            if (v.getKey().equals("Miura_OS")) {
                t.osVersion = v.getValue();
                restart = true;
            } else if (v.getKey().equals("Miura_MPI")) {
                t.mpiVersion = v.getValue();
                restart = true;
            } else {
                t.setConfig(v.getKey(), v.getValue());
            }
        }
        toStatusListener(new Listened() {
            public void run(ReaderEventListener l) {
                l.onTerminalUpdateSucceeded();
            }
        });
        if (restart) {
            disconnect(null);
            reconnect(t);
        }
    }

    public void startTransaction(boolean online, long amount, TransactionType type, int currency) {
        if (connected == null) {
            return;
        }
        this.inTransaction = true;
        this.amount = amount;
        this.awaitingDecision = false;
        this.awaitingAuthorization = false;
        if (connected.card != null) {
            readCard();
        }
    }

    public void abortTransaction() {
        endTransaction();
    }

    /** The cardholder's choice among the card's applications. */
    public void selectApplication(DecisionItem application) {
        Terminal t = connected;
        if (t == null || t.card == null || !awaitingDecision) {
            return;
        }
        for (DecisionItem offered : t.card.applications) {
            if (offered.getAid().equals(application.getAid())) {
                awaitingDecision = false;
                verifyAndAuthorize(t, offered);
                return;
            }
        }
    }

    /**
     * The host's reply to the online authorisation: an approval code (six letters or digits)
     * approves the transaction, anything else declines it.
     */
    public void continueTransaction(final byte[] authResponse) {
        final Terminal t = connected;
        if (t == null || !awaitingAuthorization) {
            return;
        }
        endTransaction();
        final String reply = authResponse == null ? "" : new String(authResponse, StandardCharsets.US_ASCII);
        // Only the shape of the host's reply decides here. A real EMV terminal passes the host's
        // response to the card, and the card gives the final approve or decline.
        final boolean approved = reply.matches("[A-Za-z0-9]{6}");
        toTransactionListener(new Event() {
            public void run(ReaderTransport l) {
                if (approved) {
                    l.onTransactionApproved(authResponse, t.serial);
                } else {
                    l.onTransactionDeclined(authResponse, t.serial);
                }
            }
        });
    }

    private void endTransaction() {
        inTransaction = false;
        awaitingDecision = false;
        awaitingAuthorization = false;
    }

    private void readCard() {
        final Terminal t = connected;
        final ChipCard card = t.card;
        toTransactionListener(new Event() {
            public void run(ReaderTransport l) {
                l.onCardInserted();
            }
        });
        if (card.applications.length > 1) {
            awaitingDecision = true;
            final DecisionItem[] choices = card.applications.clone();
            toTransactionListener(new Event() {
                public void run(ReaderTransport l) {
                    l.onDecisionRequired(choices);
                }
            });
        } else if (card.applications.length == 1) {
            verifyAndAuthorize(t, card.applications[0]);
        } else {
            endTransaction();
            toTransactionListener(new Event() {
                public void run(ReaderTransport l) {
                    l.onInvalidCard();
                }
            });
        }
    }

    // PIN entry, then the card's data for online authorisation
    private void verifyAndAuthorize(final Terminal t, DecisionItem application) {
        final byte[] emvData = emvData(t.card.pan, application);
        awaitingAuthorization = true;
        toTransactionListener(new Event() {
            public void run(ReaderTransport l) {
                // Every PIN is reported as entered and verified at once, with no cardholder input;
                // a real chip-and-PIN terminal waits for the cardholder to key the PIN and can
                // report it as wrong.
                l.onWaitingForPin(30, false);
                l.onPinEntered(3, true);
                l.onPinVerified();
                l.onOnlineAuthorisationRequired(emvData, false, t.serial);
            }
        });
    }

    // Amount authorised (9F02), application label (50), AID (4F), then the PAN (5A), F-padded
    private byte[] emvData(String pan, DecisionItem application) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x9F);
        out.write(0x02);
        writeBcd(out, String.format("%012d", amount));
        byte[] label = application.getApplicationLabel().getBytes(StandardCharsets.US_ASCII);
        out.write(0x50);
        out.write(label.length);
        out.write(label, 0, label.length);
        byte[] aid = hexBytes(application.getAid());
        out.write(0x4F);
        out.write(aid.length);
        out.write(aid, 0, aid.length);
        // The card number goes out in clear here. A terminal with SRED keys loaded sends card data
        // encrypted under those keys.
        out.write(0x5A);
        writeBcd(out, pan.length() % 2 == 0 ? pan : pan + "F");
        return out.toByteArray();
    }

    private static void writeBcd(ByteArrayOutputStream out, String digits) {
        out.write(digits.length() / 2);
        byte[] bcd = hexBytes(digits);
        out.write(bcd, 0, bcd.length);
    }

    private static byte[] hexBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    private static FileInfo keyFile(String name, String content) {
        FileInfo file = new FileInfo();
        file.setName(name);
        file.setContent(content.getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    private static String certificate(String subject) {
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getEncoder().encodeToString(subject.getBytes(StandardCharsets.US_ASCII))
                + "\n-----END CERTIFICATE-----\n";
    }

    private void toStatusListener(final Listened event) {
        link.post(new Runnable() {
            public void run() {
                if (statusListener != null) {
                    event.run(statusListener);
                }
            }
        });
    }

    private void toTransactionListener(final Event event) {
        link.post(new Runnable() {
            public void run() {
                if (transactionListener != null) {
                    event.run(transactionListener);
                }
            }
        });
    }
}
