/*
 * Runs a card-reader software update on one shared looper thread. It downloads each component's
 * files over HTTP into app-private storage and installs them through the MiuraBond, waiting out
 * reader reboots by polling reconnects. It then loads, fetches and injects encryption keys, and
 * finally re-reads firmware info and checks it against the backend. Work is driven by messages
 * posted to a static Handler that carry the updater as message.obj, and by ReaderEventListener
 * callbacks that move `state` and usually post MSG_PROGRESS so progressToNextStep runs again on
 * the looper thread. Results go out through UpdateCallback, which must be set before the first
 * step runs, and every failure path ends in resetState.
 */
package com.paypal.merchant.sdk.readers.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.logging.Checks;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.model.EmvKeyTransport;
import com.paypal.merchant.sdk.internal.network.ResponseCallback;
import com.paypal.merchant.sdk.internal.network.TaskExecutor;
import com.paypal.merchant.sdk.readers.device.miura.ConfigFile;
import com.paypal.merchant.sdk.readers.device.miura.FileInfo;
import com.paypal.merchant.sdk.readers.device.miura.MiuraBond;
import com.paypal.merchant.sdk.readers.events.ReaderEventListener;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Receives the bond's connection, battery, install and key events as a ReaderEventListener; every
 * instance shares the one static handler and its thread, while each instance keeps its own update
 * state.
 */
public class ReaderUpdater implements ReaderEventListener {
    private EmvDeviceDataImpl deviceData;
    private JSONObject metadataJson;
    /**
     * Null until MSG_INIT has been handled on the looper thread, so no step may run before the
     * constructor's posted message is processed.
     */
    private UpdateState state;
    /**
     * Ordered list of components; downloading walks it with the 1-based downloadIndex and
     * installing with the 0-based installIndex, and a failed backend verification replaces it with
     * the unverified modules.
     */
    private ArrayList<ComponentInfo> modules;

    /**
     * True while installIndex < modules.size(); recomputed in onTerminalUpdateSucceeded and read
     * by the eUpdateStateInstallingFiles step to decide between installing the next module and
     * moving to key loading.
     */
    private boolean moreModules;
    private int downloadIndex;
    private int installIndex;

    private BluetoothDevice device;
    /**
     * Makes MSG_BATTERY_CHECK act twice: the first message asks the reader for its battery level,
     * and the repost after the reply advances the state machine.
     */
    private boolean batteryReceived = false;
    /**
     * Polls for a reconnect while the reader reboots; it is replaced on each startRebootTimer call
     * and shut down by onConnected or after the last retry.
     */
    private ScheduledExecutorService rebootTimer = null;
    private boolean timedOut = false;

    /**
     * Assigned only when MSG_INIT is handled; nearly every step and callback goes through it.
     */
    private MiuraBond bond;

    private ComponentInfo currentModule;
    /**
     * Set by onP2peKeysInitialised; a non-null value lets the
     * eUpdateStateInitializingEncryptionKeys step go on to fetch keys from the backend.
     */
    private ArrayList<FileInfo> p2peKeys;

    /**
     * Filled from the backend response in fetchEncryptionKeys and consumed by the
     * eUpdateStateFetchingEncryptionKeys step.
     */
    private ArrayList<FileInfo> injectionKeys;
    /**
     * Last InitState the reader reported, copied into deviceData when firmware info arrives.
     */
    private InitState p2peStatus;
    private UpdateCallback callback;
    /**
     * Created once by the UpdaterLooper thread and shared by all instances, which is why each
     * message must carry its updater in obj.
     */
    private static Handler handler;
    private static final String THREAD_NAME = "ReaderUpdaterThread";
    private static final String LOG_TAG = "PPHSDK+MiuraReaderUpdater";


    public static final int MSG_BATTERY_CHECK = 1;
    public static final int MSG_STEP_TWO = 2;

    // private message used internally:
    private static final int MSG_INIT = 51;
    /**
     * Posted whenever a callback has moved `state` and wants progressToNextStep to run on the
     * looper thread rather than on the caller's thread.
     */
    private static final int MSG_PROGRESS = 52;

    /**
     * Delay before the first reconnect poll after a reboot; the short value is the one
     * onTerminalUpdateSucceeded uses.
     */
    public static final int REBOOT_TIMEOUT_MS = 55000;
    public static final int SHORT_REBOOT_TIMEOUT_MS = 35000;
    /**
     * Gap between reconnect polls. With 25 retries and the short delay, the run that gives up
     * comes at 35000 + 25 × 19000 = 510000 ms.
     */
    public static final int RETRY_INTERVAL_MS = 19000;

    // Runs the looper thread that drives the Updater's state machine
    private static class UpdaterLooper implements Runnable {
        private static final int MSG_IDLE = 0;
        private static final int MSG_STEP = 1;
        private static final int MSG_SYNC = 2;

        @Override
        public void run() {
            // Must come before the Handler is built so the Handler binds to this thread's looper
            // rather than needing one on another thread.
            Looper.prepare();

            Checks.assertNull(handler);
            synchronized (ReaderUpdater.class) {
                // Built while holding the class monitor. The constructor holds that monitor when
                // it starts this thread and only releases it inside wait(), so notify() below
                // cannot fire before the constructor is waiting.
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        ReaderUpdater updater = (ReaderUpdater) message.obj;

                        if (null == updater) {
                            throw new RuntimeException("ReaderUpdater can't run without the updater object!");
                        }
                        // Every branch works on the updater taken from the message, so one handler
                        // can serve several ReaderUpdater instances one message at a time.
                        switch (message.what) {
                            case MSG_BATTERY_CHECK:
                                // First pass requests the level and waits for
                                // onBatteryStateChanged to repost this message; the second pass,
                                // with batteryReceived now true, starts the update steps.
                                if(!updater.batteryReceived){
                                    updater.bond.requestBatteryLevel();
                                } else {
                                    updater.progressToNextStep();
                                }
                                break;
                            case MSG_STEP_TWO:

                                break;
                            case MSG_INIT:
                                // Sets up the per-instance starting state on the looper thread, so
                                // later steps always see a bond and the initializing state.
                                updater.state = UpdateState.eUpdateStateInitializing;
                                updater.bond = MiuraBond.getInstance(SdkCore.getContext());
                                updater.moreModules = true;
                                break;
                            case MSG_PROGRESS:
                                updater.progressToNextStep();
                                break;
                        }

                    }
                };

                // Wakes the constructor blocked in wait(), which can then post MSG_INIT through
                // the now non-null handler.
                ReaderUpdater.class.notify();
            }
            // Blocks for the life of the thread, handling messages for every updater.
            Looper.loop();
        }
    }

    /**
     * The callback used to broadcast the Updater's current state
     */
    public interface UpdateCallback {

        void onStateChanged(UpdateState newState);
        void onDownloadCompleted();
        void onDownloadProgress(int current, int total);
        void onDownloadFailed(int current, int total, String failedUrl);
        void onInstallCompleted();
        void onInstallProgress(int current, int total);
        void onBatteryLevel(int level);
        void onTerminalUpdated();
        void onKeysInjected();
        void onMetadataReady(EmvDeviceDataImpl deviceData);
        void onUpdateFailed();
        void setFailed(boolean failed);
        void onError();
        void onVerificationFailed();
        void setRebooting(boolean isRebooting);
    }

    /**
     * Initializes an Updater instance with the device, the reader meta data and the modules to update
     * @param device
     * @param deviceData
     * @param modules
     */
    public ReaderUpdater(BluetoothDevice device, EmvDeviceDataImpl deviceData, ArrayList<ComponentInfo> modules) {
        // The class monitor guards the one-time creation of the shared looper thread and pairs
        // with the wait/notify handshake in UpdaterLooper.run.
        synchronized (ReaderUpdater.class) {
            // Only the first instance starts the thread; later instances reuse the existing
            // handler.
            if (handler == null) {
                Thread thread = new Thread(new UpdaterLooper());
                thread.setName(THREAD_NAME);
                thread.start();
                try {
                    // wait until the looper thread has created the handler
                    ReaderUpdater.class.wait();
                } catch (InterruptedException e) {
                    SdkLogger.logError(LOG_TAG, "Caught exception while waiting for thread creation.");
                }
            }
            this.deviceData = deviceData;
            this.modules = modules;
            this.device = device;

            // MSG_INIT is handled asynchronously, so state and bond are still unset when the
            // constructor returns.
            Message message = handler.obtainMessage(MSG_INIT);
            message.obj = this;
            handler.sendMessage(message);
        }
    }

    /**
     * Posts `what` with this instance attached so the shared handler runs the step on the looper
     * thread for this updater.
     */
    public void sendMessage(int what) {
            Message message = handler.obtainMessage(what);
            message.obj = this;
            handler.sendMessage(message);
    }

    public void setCallback(UpdateCallback callback) {
        this.callback = callback;
    }

    private void init() {
    }


    /**
     * The state machine's step
     */
    private void progressToNextStep() {

        // Each case handles the event that ends that state and either starts the next action or
        // waits for a listener callback to post MSG_PROGRESS again.
        switch (state) {
            case eUpdateStateCollectingFileSizes:
                break;
            case eUpdateStateInitializing:
                // isDownloadComplete also handles an empty module list by switching straight to
                // key initialization, so breaking here leaves that switch in place.
                if (isDownloadComplete()) {
                    break;
                }

                downloadIndex = 1; // 1-based: the module being downloaded is modules.get(downloadIndex - 1)
                state = UpdateState.eUpdateStateDownloadingFiles;
                callback.onStateChanged(state);

                // Runs synchronously on the looper thread and ends by calling progressToNextStep
                // again, so downloading all N modules nests N calls before the install phase
                // begins.
                startDownload();
                break;
            case eUpdateStateDownloadingFiles:
                if (!isDownloadComplete()) {
                    // Example: modules with 2 and 1 URLs give a URL total of 3; while the file
                    // total is below 3, the index moves from 1 to 2 and the next module is
                    // fetched.
                    state = UpdateState.eUpdateStateDownloadingFiles;
                    downloadIndex++;
                    startDownload();
                }
                else {
                    callback.onDownloadCompleted();

                    state = UpdateState.eUpdateStateInstallingFiles;
                    installIndex = 0;
                    // Installs the first module (installIndex 0); progress is then reported
                    // 1-based, so the first report is 1 of modules.size().
                    installFiles();
                    callback.onStateChanged(state);

                    callback.onInstallProgress(installIndex+1, modules.size());
                }
                break;
            case eUpdateStateInstallingFiles:
                // Reached again after each reboot through onConnected, or directly after a config
                // module, with moreModules already recomputed.
                if (moreModules) {
                    installFiles();
                    callback.onInstallProgress(installIndex+1, modules.size());
                }
                else {
                    callback.onInstallCompleted();

                    state = UpdateState.eUpdateStateInitializingEncryptionKeys;
                    callback.onStateChanged(state);

                    //Start initialising the encryption keys
                    bond.loadKeys();
                }
                break;
            case eUpdateStateInitializingEncryptionKeys:
                // p2peKeys is assigned before onP2peKeysInitialised posts MSG_PROGRESS. If
                // onInitStateChanged reports SRED_READY first, the state jumps straight to
                // eUpdateStateFetchingUpdatedTerminalInfo and this fetch and injection path is
                // skipped.
                if (null != p2peKeys) {
                    state = UpdateState.eUpdateStateFetchingEncryptionKeys;
                    fetchEncryptionKeys();
                    callback.onStateChanged(state);
                }
                else {
                    SdkLogger.logWarning(LOG_TAG, "Unexpected call to progressToNextStep while in eUpdateStateFetchingEncryptionKeys state - should we SDKassert?");
                }
                break;
            case eUpdateStateFetchingEncryptionKeys:
                if (null != injectionKeys) {
                    //Ready to start injecting encryption keys to the Miura device
                    state = UpdateState.eUpdateStateInjectingEncryptionKeys;
                    callback.onStateChanged(state);
                    bond.injectKeys(injectionKeys);
                }
                else {
                    SdkLogger.logWarning(LOG_TAG, "Unexpected call to progressToNextStep while in eUpdateStateInjectingEncryptionKeys - should we SDKassert?");
                }
                break;
            // Reached when onInitStateChanged reports SRED_READY during injection, which marks the
            // keys as injected.
            case eUpdateStateInjectingEncryptionKeys:
                SdkLogger.logDebug( LOG_TAG+" SW_UPDATE", "progressToNextStep when in eUpdateStateInjectingEncryptionKeys state");

                state = UpdateState.eUpdateStateFetchingUpdatedTerminalInfo;

                //Let the listener know that we injected the keys.
                callback.onKeysInjected();

                // Posts rather than recursing so the next pass sees
                // eUpdateStateFetchingUpdatedTerminalInfo and asks for firmware info.
                sendMessage(MSG_PROGRESS);
                break;
            case eUpdateStateFetchingUpdatedTerminalInfo:
                // The reply goes to onFirmwareInfo, which runs the backend verification and may
                // set eUpdateStateDone.
                bond.requestFirmwareInfo();
                break;
            case eUpdateStateDone:
                callback.onMetadataReady(deviceData);
                // Returns to the starting state after the metadata has been handed to the
                // callback, so the same instance can run again.
                resetState();
                break;
            // Intentionally idle; onConnected moves on from this state once the rebooted reader
            // reconnects.
            case eUpdateStateRestartingTerminal:
                break;
            default:
                SdkLogger.logError(LOG_TAG, "Yikes! looks like we got into a bad state during software update! state = "+state);
                break;
        }
    }

    /**
     * Not a pure check. For an empty list it also moves to key initialization and calls loadKeys.
     * Otherwise it compares the summed getUrlCount of all modules with their summed getFileCount
     * and reports completion when the two totals match.
     */
    private boolean isDownloadComplete() {
        if (null != modules) {
            if (0 == modules.size()) {
                // There are no modules to download; but, let's start the initialization
                // process for finishing the update here...
                state = UpdateState.eUpdateStateInitializingEncryptionKeys;
                bond.loadKeys();
                return true;
            }
        }
        int urlCount = 0;
        for (int i = 0; i < modules.size(); i++) {
            urlCount += modules.get(i).getUrlCount();
        }
        int count = 0;
        for (int i = 0; i < modules.size(); i++) {
            count += modules.get(i).getFileCount();
        }
        return urlCount == count;
    }


    private void startDownload() {

        downloadFilesInCurrentStep();
    }

    /**
     * downloadIndex is already 1-based, so it goes straight into the callback as the failing
     * module's position. Resetting sends the next run back to the initializing state.
     */
    private void reportDownloadFailure(String failedUrl) {
        callback.onDownloadFailed(downloadIndex, modules.size(), failedUrl);
        resetState();
    }

    private void downloadFilesInCurrentStep() {
        SdkCore.getContext();

        SdkLogger.logDebug(LOG_TAG, "downloadFilesInCurrentStep : current download index : " + downloadIndex);
        SdkLogger.logDebug(LOG_TAG, "downloadFilesInCurrentStep : modules to update size: " + modules.size());

        // Cached in currentModule for the whole of this module's download.
        currentModule = modules.get(downloadIndex - 1);

        ArrayList<String> allUrls = currentModule.getAllUrls();

        // Stops at the first URL that yields no file; the remaining URLs of this module are not
        // fetched and the download phase ends.
        for (String url : allUrls) {
            File downloadedFile = downloadFile(url);

            if (downloadedFile == null) {
                reportDownloadFailure(url);
                return;
            }
            // Reports module positions rather than files, so a module with several URLs sends the
            // same pair several times.
            callback.onDownloadProgress(downloadIndex, modules.size());

        }
        // Continues the state machine only once every URL of the module has been saved.
        progressToNextStep();
    }



    /**
     * Returns the saved file, or null on a non-200 status or any exception, which the caller
     * treats as a download failure.
     */
    private File downloadFile(String urlString) {
        SdkLogger.logDebug(LOG_TAG, "downloadFile: current download index : " + downloadIndex + ". url : " + urlString);

        File file = null;
        ComponentInfo module = modules.get(downloadIndex - 1);

        Context ctx = SdkCore.getContext();

        // Building the name from component name, version and file name keeps files from different
        // modules and versions apart in the app's private files directory.
        String fileName = module.getName() + module.getVersion() + module.getFileName(urlString);

        FileOutputStream fOut = null;
        Header[] headers;
        try {

            try {
                file = ctx.getFileStreamPath(fileName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A file already on disk under this name is removed first. If removal fails, a
            // timestamp-prefixed name is used so the new download goes to a fresh file.
            if (file != null && file.exists()) {
                SdkLogger.logInfo(LOG_TAG, "we seem to have some files lying around - previous failures maybe?" + fileName);
                if (!file.delete()) {
                    SdkLogger.logInfo(LOG_TAG, "Attempt to delete, failed: " + fileName);
                    fileName = System.currentTimeMillis() + module.getFileName(urlString);
                    file = ctx.getFileStreamPath(fileName);
                }
            }

            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(new HttpGet(urlString));

            if (response == null || response.getStatusLine().getStatusCode() != 200) {
                SdkLogger.logError(LOG_TAG, "Module Download Failed. " + urlString + " Url returned: " + response.getStatusLine().getStatusCode());
                return null;
            }

            HttpEntity entity = response.getEntity();
            headers = response.getAllHeaders();

            // The body is written only when the response has at least one header.
            if (headers != null && headers.length > 0) {
                DataInputStream in = new DataInputStream(entity.getContent());

                int bytesRead = 0;
                int totalBytesRead = 0;
                byte[] buffer = new byte[10240];
                // MODE_PRIVATE replaces any existing content of the file instead of appending to
                // it.
                fOut = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
                file = ctx.getFileStreamPath(fileName);

                SdkLogger.logInfo(LOG_TAG, "Saving to " + fileName);

                // Copies in 10240-byte chunks until read returns -1 at end of stream, counting
                // bytes for the module's install total.
                while ((bytesRead = in.read(buffer)) > 0) {
                    fOut.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                }
                SdkLogger.logInfo(LOG_TAG, "Read " + totalBytesRead);

                fOut.flush();
                fOut.close();
                in.close();
                fOut = null;
                SdkLogger.logInfo(LOG_TAG, "Download complete: " + urlString);
                // Consumes the rest of the entity so the HTTP client can release the connection.
                entity.consumeContent();

                // The running byte total is what installFiles later passes to completeComponent.
                module.addDownloadedBytes(totalBytesRead);
                // Stored under its URL; installFiles later derives the install name back from this
                // key.
                module.putFile(urlString, file);
            }
        } catch (MalformedURLException e) {
            SdkLogger.logError(LOG_TAG, formatDownloadError("MalformedURLException : " + e.getMessage()));
            return null;
        } catch (FileNotFoundException e) {
            SdkLogger.logError(LOG_TAG, formatDownloadError("FileNotFoundException : " + e.getMessage()));
            return null;
        } catch (IOException e) {
            SdkLogger.logError(LOG_TAG, formatDownloadError("IOException : " + e.getMessage()));
            return null;
        } catch (Exception e) {
            SdkLogger.logError(LOG_TAG, formatDownloadError("Exception : " + e.getMessage()));
            return null;
        }
        return file;
    }

    private String formatDownloadError(String error) {
        return "downloadFile failed. Error : " + error;
    }
    /**
     * Sends every downloaded file of the module at installIndex to the reader, then closes the
     * component with its byte total; the state machine moves on from onTerminalUpdateSucceeded.
     */
    private void installFiles() {
        ComponentInfo module = modules.get(installIndex);
        Map<String, File> files = module.getFiles();
        Iterator<Map.Entry<String, File>> iter = files.entrySet().iterator();

        Map.Entry<String, File> fileToInstall = null;
        File file = null;
        String url = null;

        while (iter.hasNext()) {
            fileToInstall = iter.next();
            file = fileToInstall.getValue();
            url = fileToInstall.getKey();
            // Removing entries as they are installed leaves the module's file map empty once the
            // loop ends.
            iter.remove(); // avoids a ConcurrentModificationException


            String name = module.getFileName(url);
            // Installs under the file name taken from the URL, not under the local name it was
            // saved with, which may include a version or a timestamp prefix.
            bond.installFile(name, file);
        }
        bond.completeComponent(module.getDownloadedBytes());
    }

    /**
     * Polls for reconnection after an install reboot; a successful reconnect is handled in
     * onConnected, not here.
     */
    private void startRebootTimer(boolean shortTimeout) {
        if (null != rebootTimer) {
            // Shuts down any timer left from an earlier reboot so only one poller ever calls
            // connect.
            rebootTimer.shutdownNow();
        }

        // reboot timeout starts out long...
        int timeout = REBOOT_TIMEOUT_MS;
        if (shortTimeout) {
            timeout = SHORT_REBOOT_TIMEOUT_MS;
        }
        // Runs 1 to 25 each count an attempt and call connect; run 26, if still disconnected,
        // makes one final connect and stops the timer.
        final int MAX_RETRIES = 25;

        Runnable poll = new Runnable() {
            int attempts = 0;

            @Override
            public void run() {
                // A run while the bond is connected does nothing; onConnected is expected to stop
                // the timer.
                if (!bond.isConnected()) {
                    if (attempts == MAX_RETRIES) {

                        ReaderUpdater.this.timedOut = false;
                        bond.connect(device);

                        rebootTimer.shutdown();
                        SdkLogger.logInfo(LOG_TAG, "TIMED OUT - after an update reboot! Cancelled the timer.");
                        return;
                    }

                    attempts++;

                    // poll, maybe we have a device waiting?
                    SdkLogger.logInfo(LOG_TAG, attempts + " - Retrying to connect to the device, after rebooting");

                    bond.connect(device);
                }
            }
        };

        // Synchronized on this instance so the new executor is assigned before any other thread
        // can read rebootTimer.
        synchronized (this) {
            rebootTimer = Executors.newSingleThreadScheduledExecutor();
            // Fixed-rate scheduling: the first poll after `timeout` ms, then every
            // RETRY_INTERVAL_MS until shut down.
            rebootTimer.scheduleAtFixedRate(poll, timeout, RETRY_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onConnecting(String message) {

    }

    @Override
    public void onConnected(String deviceName) {
        SdkLogger.logDebug( LOG_TAG, "device is connected! deviceName = "+deviceName);
        // Only matters while a reboot is awaited: it stops polling, returns to the install state
        // and posts MSG_PROGRESS so the next module or the key phase follows on the looper thread.
        if (state == UpdateState.eUpdateStateRestartingTerminal) {
            rebootTimer.shutdown();

            state = UpdateState.eUpdateStateInstallingFiles;

            sendMessage(MSG_PROGRESS);
        }
    }

    @Override
    public void onConnectionFailed() {
        SdkLogger.logWarning( LOG_TAG, "Connection to device failed!");
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onBatteryLevel(int level) {
        // Forwards the level; onBatteryStateChanged acts on the level alone.
        onBatteryStateChanged(BatteryState.BATTERY_LOW, level);
    }

    @Override
    public void onDeviceTime(long time) {

    }

    @Override
    public void onElapsedTime(long time) {

    }

    /**
     * Config modules do not reboot the reader, so the next step is posted at once. Any other
     * module starts the short reboot timer and waits in eUpdateStateRestartingTerminal for
     * onConnected.
     */
    @Override
    public void onTerminalUpdateSucceeded() {
        SdkLogger.logDebug( LOG_TAG, "hey look! we got a terminal updated message!");
        bond.requestTerminalInfo();

        // Example: with [firmware, Miura_CONFIG], firmware success sets installIndex to 1 and
        // waits for the reboot. Config success then sets installIndex to 2, making moreModules
        // false, so the next step reports install completion.
        if(modules.get(installIndex).getName().contains("Miura_CONFIG")) {
            installIndex++;
            moreModules = (installIndex < modules.size());
            sendMessage(MSG_PROGRESS);
        } else {
            startRebootTimer(true);

            state = UpdateState.eUpdateStateRestartingTerminal;
            callback.onStateChanged(state);

            installIndex++;
            moreModules = (installIndex < modules.size());
        }
    }

    @Override
    public void onTerminalUpdateFailed() {
        SdkLogger.logError(LOG_TAG, "Yikes :-( Terminal update failed!");
        // Marks failure through the callback, then returns to the initializing state with indices
        // reset.
        callback.setFailed(true);
        resetState();
    }

    @Override
    public void onBatteryStateChanged(BatteryState batteryState, int level) {
        SdkLogger.logDebug( LOG_TAG, "We have now received the battery level. level = "+level);
        batteryReceived = true;
        // A level of 20 or less aborts and reports it; 21 and above repost MSG_BATTERY_CHECK,
        // which now advances because batteryReceived is true.
        if (level <= 20) {
            callback.onBatteryLevel(level);
            resetState();
        }
        else {
            Message message = handler.obtainMessage(MSG_BATTERY_CHECK);
            message.obj = this;
            handler.sendMessage(message);
        }
    }

    @Override
    public void onFirmwareInfo(String serialNumber, String osVersion, String mpiVersion) {
        SdkLogger.logDebug( LOG_TAG, "And now we have the sofware version details! We have create the MiuraReaderMetaData with everything we have so far! MPIVersion = "+mpiVersion);
        // Ignored unless the machine is waiting for updated terminal info, so any unrequested
        // firmware report leaves deviceData untouched.
        if (null != deviceData && state == UpdateState.eUpdateStateFetchingUpdatedTerminalInfo) {
            deviceData.setSerialNumber(serialNumber);
            deviceData.setOSVersion(osVersion);
            deviceData.setSerialNumber(serialNumber);
            deviceData.setMpiVersion(mpiVersion);
            deviceData.buildFirmwareVersion();
            deviceData.setInitState(p2peStatus);
            deviceData.setMandatoryUpdate(false);

            // The backend answers with the components that still need updating; an empty list
            // means the reader is verified.
            TaskExecutor.getInstance().executeReaderRequest(deviceData, new ResponseCallback<ArrayList<ComponentInfo>>() {
                @Override
                public void invoke(ArrayList<ComponentInfo> unverifiedModules) {
                    // A failed request aborts the run before the response list is looked at.
                    if(!this.isSuccess()){
                        callback.setFailed(true);
                        resetState();
                    } else if (null == unverifiedModules || 0 < unverifiedModules.size()) {
                        SdkLogger.logError(LOG_TAG, "Error during software update. The update seems to have completed but, the verification with the backend tells otherwise.");
                        modules = unverifiedModules;
                        callback.onVerificationFailed();
                        resetState();
                    }
                    else {
                        // Posting in the done state leads progressToNextStep to hand deviceData to
                        // onMetadataReady.
                        state = UpdateState.eUpdateStateDone;

                        sendMessage(MSG_PROGRESS);
                    }
                }
            });
        }
    }

    @Override
    public void onConfigVersions(ArrayList<ConfigFile> fileList) {
        SdkLogger.logDebug( LOG_TAG, "config version is received! # files received = "+fileList.size());
        // Like onFirmwareInfo, this only acts while fetching updated terminal info, and asks the
        // bond to install the reported config files.
        if (null != deviceData && state == UpdateState.eUpdateStateFetchingUpdatedTerminalInfo) {
            deviceData.setConfigFiles(fileList);
            bond.installConfigFiles();
        }

    }

    @Override
    public void onStatusCode(int statusCode) {
    }

    @Override
    public void onP2peKeysInitialised(ArrayList<FileInfo> keys) {
        // Stored before posting so the eUpdateStateInitializingEncryptionKeys step finds the keys
        // non-null.
        p2peKeys = keys;
        sendMessage(MSG_PROGRESS);

        SdkLogger.logDebug( LOG_TAG, "P2PEKeyInitialised callback is invoked.");
    }

    @Override
    public void onInitStateChanged(InitState status) {
        p2peStatus = status;
        SdkLogger.logDebug( LOG_TAG+" SW_UPDATE", "********* P2PEStatusResponseReceived is invoked. status = "+status + " mCurrentState = "+ state+" **************");

        // While keys are being initialised, any status other than SRED_READY makes the bond retry
        // initialisation.
        if (status != InitState.SRED_READY && state == UpdateState.eUpdateStateInitializingEncryptionKeys) {
            bond.retryInit();
        }
        else if (status == InitState.SRED_READY && state == UpdateState.eUpdateStateInitializingEncryptionKeys) {

            // SRED_READY during initialisation skips fetching and injecting and goes straight to
            // re-reading terminal info.
            state = UpdateState.eUpdateStateFetchingUpdatedTerminalInfo;
            sendMessage(MSG_PROGRESS);
        }
        else if (state == UpdateState.eUpdateStateInjectingEncryptionKeys && status == InitState.SRED_READY) {

            // SRED_READY during injection triggers the eUpdateStateInjectingEncryptionKeys step,
            // which records the injection and moves on.
            sendMessage(MSG_PROGRESS);
        }
    }

    @Override
    public void onSystemError(SystemCertError error) {
        // Reports an error through the callback and resets; no step is posted, so the run stops
        // here.
        SdkLogger.logDebug( LOG_TAG, "initP2PEFailed! exception = "+error);
        callback.onError();
        resetState();
    }

    @Override
    public void onKeysLoaded() {
        SdkLogger.logDebug( LOG_TAG, "Key import was successful!");
        // Calls loadKeys again after a successful key import; its result arrives through the key
        // and init-state callbacks.
        bond.loadKeys();
    }

    @Override
    public void onHsmError(HsmError error) {
        // Same handling as onSystemError: report the error and return to the starting state.
        callback.onError();
        resetState();
    }

    @Override
    public void onCertificateError(CertificateError error) {
        // Only logs; state is not changed and no step is posted.
        SdkLogger.logDebug( LOG_TAG, "P2PEFailed! exception = "+error.toString());
    }

    /**
     * Sends the reader's p2peKeys to the backend; a non-null response supplies injectionKeys and
     * advances the state, while null marks the run failed.
     */
    private void fetchEncryptionKeys() {

        TaskExecutor.getInstance().executeRequest(new EmvKeyTransport(p2peKeys, true), new ResponseCallback<EmvKeyTransport>() {
            @Override
            public void invoke(EmvKeyTransport emvKeys) {

                if (null != emvKeys) {
                    // drop this here, and let the state machine discover it later...
                    injectionKeys = emvKeys.getKeys();
                    sendMessage(MSG_PROGRESS);
                }
                else {
                    callback.setFailed(true);
                    resetState();
                }
            }
        });
    }

    /**
     * Returns to eUpdateStateInitializing with downloadIndex 1, installIndex 0 and batteryReceived
     * false, so the next MSG_BATTERY_CHECK asks for the battery level again. Modules, keys and the
     * reboot timer are left as they are.
     */
    private void resetState() {
        state = UpdateState.eUpdateStateInitializing;
        installIndex = 0;
        downloadIndex = 1;
        moreModules =true;
        batteryReceived = false;
    }
}
