/*
 * Lists the stages a reader update can be in, covering file sizing, download, install, restart,
 * encryption-key setup, refreshed terminal info and done.
 */
package com.paypal.merchant.sdk.readers.device;

public enum UpdateState {
    eUpdateStateInitializing,
    eUpdateStateCollectingFileSizes,
    eUpdateStateDownloadingFiles,
    eUpdateStateInstallingFiles,
    eUpdateStateRestartingTerminal,
    eUpdateStateInitializingEncryptionKeys,
    eUpdateStateFetchingEncryptionKeys,
    eUpdateStateInjectingEncryptionKeys,
    eUpdateStateFetchingUpdatedTerminalInfo,
    eUpdateStateDone
}
