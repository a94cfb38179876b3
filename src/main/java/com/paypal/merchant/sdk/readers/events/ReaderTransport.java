package com.paypal.merchant.sdk.readers.events;

import com.paypal.merchant.sdk.readers.device.miura.DecisionItem;

/**
 * Transaction events that the terminal reports while it takes a card.
 */
public interface ReaderTransport {

    /**
     * @param data the host's authorisation response
     * @param serialNumber serial number of the terminal
     */
    public void onTransactionApproved(byte[] data, String serialNumber);
    
    /**
     * Takes the same arguments as onTransactionApproved.
     */
    public void onTransactionDeclined(byte[] data, String serialNumber);
    
    /**
     * The card's data is ready to be sent for online authorisation.
     * @param emvData the card's EMV data
     * @param signatureRequired whether the cardholder must sign
     * @param serialNumber serial number of the terminal
     */
    public void onOnlineAuthorisationRequired(byte[] emvData, boolean signatureRequired, String serialNumber);

    /**
     * Carries the card data, with no terminal serial number, unlike onTransactionApproved.
     */
    public void onTransactionFailed(byte[] data);

    public void onTransactionTerminated();

    public void onTransactionCanceled(boolean isOnlineAuth);

    public void onIncorrectPin(boolean wrongPin);

    public void onPinVerified();

    public void onWaitingForPin(int timeLeft, boolean lastAttempt);

    public void onPinEntered(int retryCount, boolean canRetryForPin);

    public void onPinBlocked();

    public void onCardBlocked();
    
    public void onCardInserted();

    public void onCardRemoved();

    public void onCardSwiped(byte[] swipeData, boolean magstripeAllowed, boolean magstripeFallback);

    public void onCardSwipeFailed();

    public void onInvalidCard();

    public void onCardChipBroken(boolean fallbackAllowed);

    /**
     * The card offers these applications, for the cardholder to choose one.
     */
    public void onDecisionRequired(DecisionItem[] items);
}
