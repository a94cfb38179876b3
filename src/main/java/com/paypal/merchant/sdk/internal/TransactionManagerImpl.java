/*
 * Runs one in-store sale at a time, from start to settlement, as a process-wide singleton. A begin
 * call creates or adopts the active invoice. An authorize call validates it and saves it through
 * InvoiceManager. An optional TransactionController may take over before and after authorization,
 * PaymentService authorizes or captures the payment, and finalizePayment settles it with signature
 * or EMV data. A single PaymentState field, read and written in synchronized blocks, records the
 * step reached and decides which calls are accepted. Network results, errors and listener events
 * are posted to a main-looper Handler, and card-reader callbacks feed card data and terminal
 * decisions into the same states.
 */
package com.paypal.merchant.sdk.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Patterns;

import android.util.Base64;

import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.TransactionController;
import com.paypal.merchant.sdk.TransactionListener;
import com.paypal.merchant.sdk.TransactionListener.PaymentEvent;
import com.paypal.merchant.sdk.TransactionListener.PaymentEventType;
import com.paypal.merchant.sdk.TransactionManager;
import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.InvoiceItem;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.PPError.BasicErrors;
import com.paypal.merchant.sdk.domain.PaymentLimits;
import com.paypal.merchant.sdk.domain.PaymentMethod;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.internal.ErrorCodeMapper.ErrorKind;
import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.logging.Checks;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.logging.StringUtils;
import com.paypal.merchant.sdk.internal.model.InvoiceImpl;
import com.paypal.merchant.sdk.internal.model.PaymentResult;
import com.paypal.merchant.sdk.internal.network.InvoiceManager;
import com.paypal.merchant.sdk.internal.network.PaymentService;
import com.paypal.merchant.sdk.internal.network.ResponseCallback;
import com.paypal.merchant.sdk.internal.network.TransactionService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Callers must go through getInstance. All sale data lives in instance fields, so only one sale
 * can be in progress, and a new beginPayment discards the previous invoice, card, client, record
 * and handler.
 */
public class TransactionManagerImpl implements CardReaderListener, TransactionManager {
    private static final String LOG_TAG = "PPHSDK+TransactionManagerImpl";

    // timeout in millis for waiting on a card swipe
    static final long TIMEOUT_MS = 30000;
    /**
     * Holds the swipe-wait timer created by startTimeout. cancelTimeout cancels it and sets it to
     * null, so a second cancel finds nothing to do. TIMEOUT_MS of 30000 makes the task fire 30
     * seconds after scheduling.
     */
    private Timer timer = null;

    /**
     * When true, setState neither starts nor stops card listening for NeedPaymentType and
     * AuthorizingPayment, and authorizePayment rejects CardReader payments. The reader listener is
     * also unregistered. It can only change while no payment is active.
     */
    private boolean ignoreHardwareReaders = false;
    /**
     * Master switch for listenForCardData. When false, no waitForAuthorization or
     * cancelWaitForAuthorization call reaches CardReaderManager, whatever the state.
     */
    private boolean cardReaderMonitor = true;

    /**
     * The same CardReaderManager singleton used for listener registration. It is used here for the
     * mandatory-update check, for sending auth codes and for resetting EMV state before
     * finalizing.
     */
    private CardReaderManager emvTerminal;
    /**
     * Counts the void attempts already retried for the current sale. With MAX_VOID_RETRIES of 1, a
     * failed void is sent once more and the second failure is reported. clearPaymentData resets it
     * to 0.
     */
    private int voidRetryCount = 0;
    private static final int MAX_VOID_RETRIES = 1;

    /**
     * Invoice of the sale in progress, or null between sales. Only InvoiceImpl instances are
     * stored, because the flow needs their setters for server ids, payment method and failure
     * marking.
     */
    private InvoiceImpl activeInvoice;
    /**
     * Caller's handler for the current authorize or finalize call. Each such call overwrites it,
     * and error tasks capture whichever handler is set at the moment they are posted.
     */
    private DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler;
    private ArrayList<TransactionListener> listeners;
    /**
     * Payment type of the latest authorize call. endAuthorizeWithError uses it to choose the state
     * the sale falls back to.
     */
    private PaymentType paymentType;


    private CardReaderListener.ReaderTypes readerType; // Null value means no card reader connected!
    /**
     * Card for the sale. It is set by a reader swipe, by authorizePayment with a card, or by the
     * PreAuthorize callout. When present, takeMerchantPayment uses it in preference to a
     * checked-in client.
     */
    private SecureCreditCard cardData;
    private CheckedInClient checkedInClient;
    private TransactionController transactionController;
    /**
     * Record returned by a successful server authorization. voidPayment needs it to send the void
     * request; without it, voiding only changes state.
     */
    private TransactionRecord transactionRecord;
    /**
     * A terminal decline or cancel is kept here until voidPayment finishes. emitPendingReaderEvent
     * then turns it into a TransactionDeclined or TransactionCanceled event and clears it.
     */
    private CardReaderListener.CardReaderEvents pendingReaderEvent;
    private static TransactionManagerImpl instance;

    /**
     * Current step of the sale, read and changed inside synchronized blocks throughout; see
     * PaymentState for the steps.
     */
    private PaymentState state;

    /**
     * Built during field initialization, before the constructor body runs, from the SDK context's
     * main looper. Every callback to the app and every listener event is posted through it, so
     * they all run on the main thread.
     */
    final Handler mainHandler = new Handler(SdkCore.getContext().getMainLooper());

    /**
     * Starts idle with no invoice, card, record or reader. It then registers as a card-reader
     * listener, so swipes and terminal events reach this object from the start.
     */
    private TransactionManagerImpl() {
        listeners = new ArrayList<>();
        state = PaymentState.NotDoingPayment;
        activeInvoice = null;
        cardData = null;
        readerType = null;
        transactionRecord = null;
        pendingReaderEvent = null;

        emvTerminal = CardReaderManager.getInstance();
        registerReaderListener();
    }

    private void registerReaderListener() {
        CardReaderManager.getInstance().registerCardReaderListener(this);
    }

    private void unregisterReaderListener() {
        CardReaderManager.getInstance().unregisterCardReaderListener(this);
    }

    /**
     * Central state transition. Once voiding has begun, any request other than NotDoingPayment is
     * refused, so late callbacks from the authorize or finalize path cannot pull the sale out of
     * the void. Entering NeedPaymentType starts waiting for card data, and entering
     * AuthorizingPayment stops it for magnetic readers only. Entering NotDoingPayment always emits
     * Idle and stops listening, even when hardware readers are ignored.
     */
    private void setState(PaymentState stateToSet) {

        if (state == PaymentState.VoidingPayment &&
                stateToSet != PaymentState.NotDoingPayment) {
            SdkLogger.logDebug(LOG_TAG, "Current state is VoidingPayment. Hence, not allowing to set another state.");
            return;
        }
        SdkLogger.logDebug(LOG_TAG, "SetState: " + stateToSet.name());
        synchronized (state) {
            state = stateToSet;
            if (!ignoreHardwareReaders) {
                if (stateToSet == PaymentState.NeedPaymentType) {
                    listenForCardData(true);
                } else if (stateToSet == PaymentState.AuthorizingPayment) {
                    if (readerType == ReaderTypes.MagneticCardReader) {
                        // don't listen for swipes while the payment is being authorized
                        listenForCardData(false);
                    }
                }
            }
            if (stateToSet == PaymentState.NotDoingPayment) {
                SdkLogger.logDebug(LOG_TAG, "SetState: About to emitPaymentEvent for Idle");
                emitPaymentEvent(PaymentEventType.Idle);
                SdkLogger.logDebug(LOG_TAG, "SetState: About to stop listening for card data");
                listenForCardData(false);
                SdkLogger.logDebug(LOG_TAG, "SetState: finished call to listenForCardData");
            }
        }
    }

    @Override
    public boolean isProcessingAPayment() {
        boolean isPaymentAvail;
        synchronized (state) {
            isPaymentAvail = (state == PaymentState.AuthorizingPayment
                    | state == PaymentState.ProceedWithAuthorizingPayment
                    | state == PaymentState.FinalizingPayment);
        }
        return isPaymentAvail;
    }

    @Override
    public boolean hasActiveTransaction() {
        boolean activeTransaction;
        synchronized (state) {
            activeTransaction = (state != PaymentState.NotDoingPayment);
        }
        return activeTransaction;
    }

    @Override
    public void setCardReaderMonitor(boolean set) {
        cardReaderMonitor = set;
    }

    /**
     * Creates the instance lazily under the class lock, so concurrent first calls still build one
     * object and register one reader listener.
     */
    public static synchronized TransactionManager getInstance() {
        if (null == instance) {
            instance = new TransactionManagerImpl();
        }
        return instance;
    }

    /**
     * Treats any non-null result from availableReaders as meaning a reader is available.
     */
    private boolean hasAvailableReaders() {
        return CardReaderManager.getInstance().availableReaders() != null;
    }

    @Override
    public void setActiveInvoice(Invoice invoice) {
        synchronized (state) {
            if (invoice == null || (state == PaymentState.AuthorizingPayment)) {
                return;
            }
            if (InvoiceImpl.class.isAssignableFrom(invoice.getClass())) {
                activeInvoice = (InvoiceImpl) invoice;
            }
        }
    }

    @Override
    public Invoice getActiveInvoice() {
        return activeInvoice;
    }

    @Override
    public Invoice beginPayment(BigDecimal fixedAmount) {
        SdkLogger.logDebug(LOG_TAG, "beginPayment fixed");
        synchronized (state) {
            clearPaymentData();
            activeInvoice = new InvoiceImpl("noreply@merchant.example", fixedAmount);
        }

        setState(PaymentState.NeedPaymentType);
        emitPaymentEvent(PaymentEventType.GettingPaymentInfo);

        return activeInvoice;
    }

    @Override
    public Invoice beginPayment() {

        SdkLogger.logDebug(LOG_TAG, "beginPayment");
        synchronized (state) {
            clearPaymentData();
            activeInvoice = new InvoiceImpl("noreply@merchant.example");
        }

        setState(PaymentState.NeedPaymentType);
        emitPaymentEvent(PaymentEventType.GettingPaymentInfo);

        return activeInvoice;
    }

    @Override
    public void beginPayment(Invoice invoice) {
        SdkLogger.logDebug(LOG_TAG, "beginPayment with application provided invoice");
        synchronized (state) {
            clearPaymentData();
            activeInvoice = (InvoiceImpl) invoice;
        }
        setState(PaymentState.NeedPaymentType);
        emitPaymentEvent(PaymentEventType.GettingPaymentInfo);

    }

    /**
     * Resets the state to idle before notifying, so a handler that starts a new payment from
     * onError sees no active transaction. The handler is called directly on the current thread,
     * not posted.
     */
    private void failPayment(DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler, PaymentErrors error) {
        setState(PaymentState.NotDoingPayment);
        responseHandler.onError(new PPError<>(error));
    }

    private void failPayment(DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler, PaymentErrors error, String errorMessage) {
        setState(PaymentState.NotDoingPayment);
        responseHandler.onError(new PPError<>(error, errorMessage));
    }

    @Override
    public boolean hasCardData() {
        boolean hasData;
        synchronized (state) {
            hasData = this.cardData != null;
        }
        return hasData;
    }

    @Override
    public SecureCreditCard getCardData() {
        return cardData;
    }

    @Override
    public void setCardData(SecureCreditCard cardData) {
        this.cardData = cardData;
    }

    /*
     * Validates the state, the active invoice and the payment limits.
     * Returns true if the payment was failed and must not proceed.
     */

    public boolean checkPaymentPreconditions(PaymentType paymentType, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler) {
        // A card-reader payment whose terminal needs an update starts that update and fails at
        // once. Card-reader payments then skip the state check, so they are accepted from
        // PaymentTypeAvailable after a swipe as well as from NeedPaymentType. Every failure below
        // resets the state to idle through failPayment and returns true; false means the payment
        // may proceed.
        if (paymentType == PaymentType.CardReader && emvTerminal.isUpdateRequired()) {
            emvTerminal.startMandatoryUpdate();
            String errMessage = "Mandatory update required on the EMV terminal. Hence, Canceling the payment.";
            failPayment(responseHandler, PaymentErrors.BadConfiguration, errMessage);
            SdkLogger.logInfo(LOG_TAG, errMessage);
            return true;
        }
        // Every other type must be authorized straight from NeedPaymentType. A second authorize
        // while one is running, or one before beginPayment, fails here with BadConfiguration.
        if (paymentType != PaymentType.CardReader) {
            if (state != PaymentState.NeedPaymentType) {
                failPayment(responseHandler, PaymentErrors.BadConfiguration);
                SdkLogger.logInfo(LOG_TAG, "Payment failing - Bad State.   Current State: " + state.toString());
                return true;
            }
        }
        // We need at least 1 item in the shopping cart to process the payment
        if (activeInvoice == null || activeInvoice.getItems().size() <= 0) {
            failPayment(responseHandler, PaymentErrors.EmptyShoppingCart);
            SdkLogger.logInfo(LOG_TAG, "Payment failing - empty shopping cart");
            return true;
        }

        // A shopping cart with 1 zero dollar item is not payable.
        if (activeInvoice.getItems().size() == 1) {
            // Only a single-item cart is tested. One item priced 0.00 fails, because compareTo
            // ignores scale and 0.00 equals ZERO. Two zero-priced items pass this check.
            InvoiceItem item = activeInvoice.getItems().get(0);
            if (item.getPrice().compareTo(BigDecimal.ZERO) == 0) {
                failPayment(responseHandler, PaymentErrors.EmptyShoppingCart, "There's only one item and it has zero value.  Can't process payment.");
                SdkLogger.logInfo(LOG_TAG, "Payment failing - shopping cart has one item and it has zero value");
                return true;
            }
        }
        if (activeInvoice == null) {
            failPayment(responseHandler, PaymentErrors.BadConfiguration, "Did you call beginPayment?");
            SdkLogger.logInfo(LOG_TAG, "Payment failing - No invoice available");

            return true;
        }

        // Limits apply only to CardReader and UnencryptedCreditCard payments, and only when the
        // merchant, its limits and each bound are present. Example: with a minimum of 1.00 and a
        // grand total of 0.50, compareTo gives a value below 0 and the payment fails. A total
        // exactly equal to either bound passes.
        Merchant activeMerchant = SdkCore.getActiveMerchant();
        if (activeMerchant != null) {
            PaymentLimits paymentLimits = activeMerchant.getPaymentLimits();
            if (paymentLimits != null) {
                if (paymentType == PaymentType.CardReader || paymentType == PaymentType.UnencryptedCreditCard) {
                    BigDecimal activeInvoiceValue = activeInvoice.getGrandTotal();
                    BigDecimal minCardChargeLimit = paymentLimits.getMinCardChargeAllowed();
                    BigDecimal maxCardChargeLimit = paymentLimits.getMaxCardChargeAllowed();
                    if (minCardChargeLimit != null && activeInvoiceValue.compareTo(minCardChargeLimit) < 0) {
                        String errMsg = "Attempted to charge less than limit.  Amount: " + activeInvoiceValue
                                + "  Min Limit in Merchant.getPaymentLimits().getMinCardChargeAllowed(): " + minCardChargeLimit;
                        failPayment(responseHandler, PaymentErrors.BadConfiguration, errMsg);
                        SdkLogger.logInfo(LOG_TAG, errMsg);
                        return true;
                    }
                    if (maxCardChargeLimit != null && activeInvoiceValue.compareTo(maxCardChargeLimit) > 0) {
                        String errMsg = "Attempted to charge over the limit.  Amount: " + activeInvoiceValue
                                + "  Max Limit in Merchant.getPaymentLimits().getMaxCardChargeAllowed(): " + maxCardChargeLimit;
                        failPayment(responseHandler, PaymentErrors.BadConfiguration, errMsg);
                        SdkLogger.logInfo(LOG_TAG, errMsg);
                        return true;
                    }
                }
            }
        }
        // Okay, payment can proceed.
        return false;
    }

    @Override
    public void authorizePayment(PaymentType paymentType, TransactionController transactionController, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler) {

        SdkLogger.logDebug(LOG_TAG, "authorizePayment entry - paymentType: " + paymentType.toString());

        synchronized (state) {
            this.responseHandler = responseHandler;
            this.paymentType = paymentType;
            checkedInClient = null;

            if (ignoreHardwareReaders && paymentType == PaymentType.CardReader) {
                failPayment(responseHandler, PaymentErrors.BadConfiguration);
                return;
            }

            if (checkPaymentPreconditions(paymentType, responseHandler) == true) {
                return;
            }
            this.transactionController = transactionController;
            if (PaymentType.CardReader == this.paymentType) {
                // With no reader available, the sale fails and is reset to idle.
                if (!hasAvailableReaders()) {
                    failPayment(responseHandler, PaymentErrors.NoDeviceForCardPresentPayment);
                } else {
                    startAuthorization();
                }
            } else if (PaymentType.Cash == this.paymentType) {
                activeInvoice.setPaymentMethod(PaymentMethod.CASH);
                startAuthorization();
            } else if (PaymentType.Cheque == this.paymentType) {
                activeInvoice.setPaymentMethod(PaymentMethod.CHECK);
                startAuthorization();
            } else {
                failPayment(responseHandler, PaymentErrors.NotYetImplemented);
            }
        }
    }

    private void startTimeout() {
        // Schedules TimeoutTask on a new Timer thread. If it fires, the sale fails with
        // TimeoutWaitingForSwipe.
        timer = new Timer();
        timer.schedule(new TimeoutTask(), TIMEOUT_MS);
    }

    /**
     * Synchronized on this object rather than on state. A second call finds timer null and does
     * nothing.
     */
    private synchronized void cancelTimeout() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private void onTimeout() {
        // Runs on the Timer thread; postErrorToHandler moves the error itself to the main thread.
        failWithErrorCode(PaymentErrors.TimeoutWaitingForSwipe);
    }

    /**
     * The invoice and card must already be in place. The state change stops magnetic-reader
     * listening before the invoice is sent, and the current cardData is captured for the server
     * path.
     */
    private void startAuthorization() {
        SdkLogger.logDebug(LOG_TAG, "moveStateToProcessingPayment entry");

        setState(PaymentState.AuthorizingPayment);
        beginServerAuthorization(activeInvoice, cardData);
    }

    @Override
    public void authorizePayment(SecureCreditCard card, TransactionController transactionController, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler) {
        SdkLogger.logDebug(LOG_TAG, "authorizePayment entry with card data");

        synchronized (state) {
            this.responseHandler = responseHandler;

            if (!validateCardInput(responseHandler, card)) return;

            if (card.getEncryptionMode() == SecureCreditCard.EncryptionMode.Encrypted) {
                this.paymentType = PaymentType.CardReader;
            } else {
                this.paymentType = PaymentType.UnencryptedCreditCard;
            }
            this.cardData = card;
            checkedInClient = null;

            if (checkPaymentPreconditions(paymentType, responseHandler) == true) {
                return;
            }

            this.transactionController = transactionController;
            activeInvoice.setPaymentMethod(PaymentMethod.CREDITCARD);

            startAuthorization();
        }
    }

    /**
     * Uses the opposite convention to checkPaymentPreconditions: true means the card passes. A
     * card needs either secure data or a raw number, plus an encryption mode. Each missing piece
     * fails the sale and resets it to idle.
     */
    private boolean validateCardInput(DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler, SecureCreditCard card) {
        if (card == null) {
            failPayment(responseHandler, PaymentErrors.NoPaymentInfoPresent, "Credit card information missing.");
            SdkLogger.logInfo(LOG_TAG, "Credit card information missing from the SecureCreditCard object.");
            return false;
        }
        if (card.getSecureData() == null && card.getRawCardNumber() == null) {
            failPayment(responseHandler, PaymentErrors.BadConfiguration, "Credit card data missing.");
            SdkLogger.logInfo(LOG_TAG, "Credit card data missing from the SecureCreditCard object.");
            return false;
        }
        if (card.getEncryptionMode() == null) {
            failPayment(responseHandler, PaymentErrors.BadConfiguration, "Credit card EncryptionMode missing.");
            SdkLogger.logInfo(LOG_TAG, "EncryptionMode missing from the SecureCreditCard object.");
            return false;
        }
        return true;
    }

    // authorizePayment (with checked-in client)

    @Override
    public void authorizePayment(CheckedInClient client, TransactionController transactionController, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler) {
        // Pays with a checked-in client's token instead of a card. cardData is cleared, so
        // takeMerchantPayment chooses authorizeToken with the client's check-in id. The client is
        // dereferenced for logging before anything else, so it must not be null.
        SdkLogger.logDebug(LOG_TAG, "authorizePayment entry with Checked In Client   ClientId:" + client.getCheckInId());

        synchronized (state) {
            this.responseHandler = responseHandler;

            paymentType = PaymentType.CheckedInPayment;
            checkedInClient = client;
            cardData = null;
            if (checkPaymentPreconditions(paymentType, responseHandler) == true) {
                return;
            }

            this.transactionController = transactionController;
            activeInvoice.setPaymentMethod(PaymentMethod.CHECKIN);

            startAuthorization();
        }
    }

    /**
     * Forgets everything tied to one sale, including the void retry count. State, payment type,
     * controller, reader type and pending reader event are left as they are, so callers set the
     * state themselves.
     */
    private void clearPaymentData() {
        SdkLogger.logDebug(LOG_TAG, "Clearing payment data!!!!");
        activeInvoice = null;
        responseHandler = null;
        cardData = null;
        checkedInClient = null;
        transactionRecord = null;
        voidRetryCount = 0;
    }

    /**
     * Reports the error on the main thread, then steps back so the sale can be tried again.
     * Card-reader sales return to PaymentTypeAvailable and keep the swiped card. All others return
     * to NeedPaymentType, which restarts card listening. If voiding has begun, setState keeps
     * VoidingPayment instead.
     */
    private void endAuthorizeWithError(PPError<PaymentErrors> errorOut) {

        postErrorToHandler(errorOut);

        if (paymentType == PaymentType.CardReader) {
            setState(PaymentState.PaymentTypeAvailable);
        } else {
            setState(PaymentState.NeedPaymentType);
        }
    }

    /**
     * Used after a failed finalize. The error is posted, then handleApprovedCard runs for the
     * current card and emits WaitingForSignature when a signature is required. Its state changes
     * are subject to the VoidingPayment rule in setState.
     */
    private void failAndAwaitDecision(PPError<PaymentErrors> error) {
        postErrorToHandler(error);
        handleApprovedCard();
    }

    /**
     * The handler reference is captured now, so a later authorize that replaces responseHandler
     * does not redirect this error. A null handler makes the task do nothing.
     */
    private void postErrorToHandler(final PPError<PaymentErrors> error) {
        SdkLogger.logError(LOG_TAG, "asyncEndAuthorizeAttempt : error : " + error.getErrorCode() + " ResponseHandler : " + (responseHandler == null ? null : responseHandler.getClass()));
        PaymentErrorTask uiTask = new PaymentErrorTask(error, responseHandler);
        mainHandler.post(uiTask);

    }

    private void failWithErrorCode(PaymentErrors errorCode) {
        endAuthorizeWithError(new PPError<PaymentErrors>(errorCode));
    }

    // Moves data back to the main thread

    private void postSuccess(TransactionRecord record) {
        // The reader type is captured at posting time. ReaderSuccessTask uses it to decide whether
        // the sale goes idle after success.
        SdkLogger.logDebug(LOG_TAG, "asyncAuthorizePaymentCompleteSuccess : ReaderType: " + readerType);
        ReaderSuccessTask uiTask = new ReaderSuccessTask(record, readerType);
        mainHandler.post(uiTask);
    }

    /**
     * Used only by finalizePayment. The posted task delivers the final record and then returns the
     * sale to idle.
     */
    private void postFinalizeSuccess(TransactionRecord record) {
        PaymentSuccessTask task = new PaymentSuccessTask(record);
        mainHandler.post(task);
    }


    /**
     * Draws the signature onto an opaque white ARGB_8888 bitmap before JPEG compression, so
     * transparent areas become white in a format that stores no alpha. Quality 100 is used. The
     * DEFAULT Base64 flag wraps lines in the output string.
     */
    private String encodeSignatureImage(Bitmap bitmap) {
        Paint paint = new Paint(Paint.DITHER_FLAG);
        Bitmap flattened = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(flattened);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0.0F, 0.0F, paint);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        flattened.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] jpegBytes = stream.toByteArray();
        return Base64.encodeToString(jpegBytes, Base64.DEFAULT);
    }

    /**
     * Re-enters the server path with the current invoice and card, without checking preconditions
     * or changing state.
     */
    private void resumeAuthorization() {
        beginServerAuthorization(activeInvoice, cardData);
    }

    /**
     * Moves to ProceedWithAuthorizingPayment, which cancelPayment refuses, then saves the invoice
     * again. If the save returns an id, the server id, number and URL are copied onto the active
     * invoice before the payment is taken. With no id, or no result at all, the first reported
     * error is mapped, the invoice is marked failed and the sale steps back through
     * endAuthorizeWithError.
     */
    private void processPaymentOnServer() {

        SdkLogger.logDebug(LOG_TAG, "processPaymentWithBackend entry");
        setState(PaymentState.ProceedWithAuthorizingPayment);
        emitPaymentEvent(PaymentEventType.ProcessingPayment);
        final String serverInvoiceId = activeInvoice.getId();
        SdkLogger.logDebug(LOG_TAG, "invoiceId: " + serverInvoiceId);

        final TransactionManagerImpl tm = this;
        InvoiceManager.getInstance().saveInvoice(activeInvoice, new ResponseCallback<PaymentResult>() {
            @Override
            public void invoke(PaymentResult resultObj) {
                if (null != resultObj) {
                    if (resultObj.getInvoiceId() != null) {

                        activeInvoice.setInvoiceId(resultObj.getInvoiceId());
                        activeInvoice.setInvoiceNumber(resultObj.getInvoiceNumber());
                        activeInvoice.setInvoiceUrl(resultObj.getInvoiceUrl());
                        tm.takeMerchantPayment();
                        // The server total is only logged; it is never compared with the local
                        // grand total.
                        double serverTotal = resultObj.getTotal();
                        SdkLogger.logDebug(LOG_TAG, "onUpdateInvoice: serverTotal: " + serverTotal + "local total: " + activeInvoice.getGrandTotal());
                    } else {
                        ErrorResponseException exception = getErrors().get(0);
                        SdkLogger.logError("Invoice", "Invoice update failure!");

                        PPError<PaymentErrors> error = tm.mapToPPError(exception);

                        activeInvoice.markAsFailed();
                        tm.endAuthorizeWithError(error);
                    }
                } else {
                    ErrorResponseException exception = getErrors().get(0);
                    PPError<PaymentErrors> error = tm.mapToPPError(exception);
                    activeInvoice.markAsFailed();
                    tm.endAuthorizeWithError(error);
                }
            }
        });
    }

    /**
     * Compares invoice ids under the lock. It returns false when no invoice is active, which is
     * how a sale cleared by cancelPayment is detected.
     */
    private boolean isActiveInvoice(Invoice invoice) {
        boolean isActive;
        synchronized (state) {
            isActive = (this.activeInvoice != null && this.activeInvoice.getId().equals(invoice.getId()));
        }
        return isActive;
    }

    /**
     * Sends the actual authorization or capture. Card and client are copied under the lock, so the
     * request works on a snapshot even if the fields change later; a card takes precedence over a
     * client. Cash and check invoices with neither are captured directly. Anything else fails with
     * NoPaymentInfoPresent.
     */
    private void takeMerchantPayment() {
        SdkLogger.logDebug(LOG_TAG, "doMerchantTakePayment entry");
        TransactionService paymentService = PaymentService.getInstance();

        final TransactionManagerImpl tm = this;
        SecureCreditCard card = null;
        CheckedInClient checkedInClient = null;

        synchronized (state) {
            if (this.cardData != null) {
                card = this.cardData.copy();
            } else if (this.checkedInClient != null) {
                checkedInClient = this.checkedInClient.copy();
            }
        }

        // Skip taking the payment if the transaction was canceled meanwhile

        if (!isActiveInvoice(activeInvoice)) {
            SdkLogger.logDebug(LOG_TAG, "doMerchantTakePayment - tried to take payment on a canceled transaction.  Ignoring request.");
            return;
        }

        ResponseCallback<TransactionRecord> callback = new ResponseCallback<TransactionRecord>() {
            @Override
            public void invoke(TransactionRecord transactionRecord) {
                PPError<PaymentErrors> error = null;
                // Success requires both the callback's success flag and a non-null record.
                if (isSuccess() && null != transactionRecord) {
                    SdkLogger.logDebug(LOG_TAG, "doMerchantTakePayment Success");
                    tm.transactionRecord = transactionRecord;

                    // If voiding began while the request was in flight, the record just stored
                    // lets voidPayment cancel it at once instead of continuing.
                    if (tm.state == PaymentState.VoidingPayment) {
                        tm.voidPayment();
                    } else {
                        // An auth code is sent to the terminal, and the sale waits in
                        // ConfirmingAuthorization for the terminal to approve or decline. Without
                        // a code, the sale waits for a signature.
                        if (StringUtils.isNotEmpty(transactionRecord.getAuthCode())) {
                            SdkLogger.logDebug(LOG_TAG, "we have an auth code : " + transactionRecord.getAuthCode());
                            tm.sendAuthCodeToTerminal(transactionRecord.getAuthCode());
                            tm.setState(PaymentState.ConfirmingAuthorization);
                            SdkLogger.logDebug(LOG_TAG, "ConfirmingAuthorization");
                        } else {
                            tm.emitPaymentEvent(PaymentEventType.WaitingForSignature);
                            tm.setState(PaymentState.WaitingForSignature);
                            SdkLogger.logDebug(LOG_TAG, "WaitingForSignature");
                        }
                        // attach a copy of the card data to the transaction record
                        if (tm.cardData != null) {
                            ((TransactionRecordImpl) transactionRecord).setSecureCreditCard(tm.cardData.copy());
                        }

                        // Hands the record to the controller's PostAuthorize callout, or straight
                        // to the caller when there is no controller.
                        tm.emitPostAuthorizeCallout(false, transactionRecord);

                    }

                } else {
                    SdkLogger.logError(LOG_TAG, "doMerchantTakePayment FAILED");

                    // A failed authorization may still carry an auth code in its error details,
                    // and that code is still forwarded to the terminal. The error then takes the
                    // same PostAuthorize path, as ServerError when no error was reported.
                    List<ErrorResponseException> errors = getErrors();
                    ErrorResponseException exception = null;
                    if (errors != null && errors.size() > 0) {
                        exception = getErrors().get(0);
                        String authCode = tm.extractAuthCode(exception.getErrorDetails());
                        if (StringUtils.isNotEmpty(authCode)) {
                            SdkLogger.logDebug(LOG_TAG, "we have an auth code : " + authCode);
                            tm.sendAuthCodeToTerminal(authCode);
                        }
                        error = tm.mapToPPError(exception);
                    } else {
                        error = new PPError<>(PaymentErrors.ServerError, "unknown error");
                    }
                    tm.emitPostAuthorizeCallout(true, error);
                }
            }
        };
        if (card != null) {
            paymentService.authorizeCard(activeInvoice, card, callback);
        } else if (checkedInClient != null) {
            paymentService.authorizeToken(activeInvoice, checkedInClient.getCheckInId(), callback);
        } else {
            if (activeInvoice.getPaymentMethod() == PaymentMethod.CASH) {
                paymentService.capturePayment(activeInvoice, callback);
            } else if (activeInvoice.getPaymentMethod() == PaymentMethod.CHECK) {
                paymentService.capturePayment(activeInvoice, callback);
            } else {
                endAuthorizeWithError(new PPError<PaymentErrors>(PaymentErrors.NoPaymentInfoPresent, "No payment information provided in order to take a payment."));
                SdkLogger.logWarning(LOG_TAG, "processPaymentWithBackend : Attempted payment with no card data nor checked-in client info.");
            }
        }
    }

    // Returns the text following "authCode=" in the error info, or null if there is none
    private String extractAuthCode(String payErrorFullInfo) {
        // Takes everything after the first "authCode="; 9 is the length of that marker. Example:
        // the details "code=51 authCode=A1B2C3" give index 8 and the result "A1B2C3". Any text
        // after the code is kept too.
        if (payErrorFullInfo != null && payErrorFullInfo.contains("authCode")) {
            int index = payErrorFullInfo.indexOf("authCode=");
            String authCode = payErrorFullInfo.substring(index + 9);
            return authCode;
        }
        return null;
    }

    private void resetEmvState() {
        emvTerminal.resetState();
    }

    private void sendAuthCodeToTerminal(String authCode) {
        byte[] bytes = StringUtils.toBytes(authCode);
        emvTerminal.sendAuthCode(bytes);
    }

    /**
     * Maps the exception's error kind to a public PaymentErrors group. No kind gives
     * InvalidOperation, and unparsable responses give ServerError. Connection, airplane-mode and
     * no-network errors give NetworkError; socket timeouts give NetworkTimeout. Pay and card
     * rejections give PaymentDeclined, and malformed or missing fields give BadConfiguration.
     * Invoice problems give InvalidInvoiceDetail, and any other kind gives Unknown with a warning.
     * The raw error code is only logged.
     */
    public PaymentErrors mapToPaymentError(ErrorResponseException pe) {

        PaymentErrors retValue = null;

        String errorCode = pe.getErrorCode();
        ErrorKind apiError = pe.getApiCallError();

        if (apiError == null) {
            retValue = PaymentErrors.InvalidOperation;
        } else {
            if (apiError == ErrorKind.UnparsableServerError) {
                retValue = PaymentErrors.ServerError;
            } else if (apiError == ErrorKind.ConnectError || apiError == ErrorKind.AirplaneModeError || apiError == ErrorKind.NoNetworkAvailableError) {
                retValue = PaymentErrors.NetworkError;
            } else if (apiError == ErrorKind.SocketTimeoutError) {
                retValue = PaymentErrors.NetworkTimeout;

            } else if (apiError == ErrorKind.PayError
                    || apiError == ErrorKind.PayProcessingFailure
                    || apiError == ErrorKind.PayReturnedReferral
                    || apiError == ErrorKind.PayUnknownAddress
                    || apiError == ErrorKind.PayUnregisteredAccount
                    || apiError == ErrorKind.BadCard
                    || apiError == ErrorKind.CardDecryptionFailure
                    || apiError == ErrorKind.DomainCCDecryptionFailure
                    || apiError == ErrorKind.UnsupportedCardType
                    ) {
                retValue = PaymentErrors.PaymentDeclined;
            } else if (apiError == ErrorKind.InvalidField
                    || apiError == ErrorKind.InvalidFieldType
                    || apiError == ErrorKind.InvalidJson
                    || apiError == ErrorKind.MissingField
                    || apiError == ErrorKind.InvalidPhoneNumber
                    || apiError == ErrorKind.InvalidInfo) {
                retValue = PaymentErrors.BadConfiguration;

            } else if (apiError == ErrorKind.InvoiceAlreadyPaid
                    || apiError == ErrorKind.InvoiceInvalidId
                    || apiError == ErrorKind.InvoiceCannotBePaid
                    || apiError == ErrorKind.InvoiceMerchantAccountRestricted
                    || apiError == ErrorKind.InvoiceMerchantEmailMismatch
                    || apiError == ErrorKind.InvoiceMerchantPrimaryEmailNotConfirmed) {
                retValue = PaymentErrors.InvalidInvoiceDetail;
            } else {
                SdkLogger.logWarning(LOG_TAG, "An unknown error?   FIXME.  Assign this error to a specific PaymentError type : " + errorCode + " fullinfo: " + pe.getErrorDetails());
                retValue = PaymentErrors.Unknown;
            }
        }
        return retValue;
    }


    @Override
    public void doRefund(TransactionRecord record, BigDecimal amount, final DefaultResponseHandler<TransactionRecord, PPError<BasicErrors>> responseHandler) {
        SdkLogger.logDebug(LOG_TAG, "doRefund entry");
        TransactionService paymentService = PaymentService.getInstance();

        ResponseCallback<TransactionRecord> callback = new ResponseCallback<TransactionRecord>() {
            @Override
            public void invoke(TransactionRecord transactionRecord) {
                if (null != transactionRecord && transactionRecord.getTransactionId() != null) {
                    SdkLogger.logDebug(LOG_TAG, "Refund success");
                    responseHandler.onSuccess(transactionRecord);

                } else {
                    SdkLogger.logWarning(LOG_TAG, "Refund failed");
                    TransactionManagerImpl.this.postRefundError(getErrors(), responseHandler);
                }
            }
        };
        paymentService.refundAmount(record.getTransactionId(), amount, callback);
    }


    private void postRefundError(final List<ErrorResponseException> errors, DefaultResponseHandler<TransactionRecord, PPError<BasicErrors>> responseHandler) {
        RefundFailureTask uiTask = new RefundFailureTask(errors, responseHandler);
        mainHandler.post(uiTask);
    }


    /**
     * Checks whether the given transaction can be refunded.
     */
    @Override
    public void checkRefundEligibility(SecureCreditCard cardData, TransactionRecord record, final DefaultResponseHandler<Boolean, PPError<BasicErrors>> responseHandler) {
        record.getSecureCreditCard();
        String payPalInvoiceId = record.getPayPalInvoiceId();
        TransactionService paymentService = PaymentService.getInstance();

        ResponseCallback<Boolean> callback = new ResponseCallback<Boolean>() {
            @Override
            public void invoke(Boolean isEligible) {
                if (isSuccess()) {
                    responseHandler.onSuccess(isEligible);
                } else {
                    SdkLogger.logDebug(LOG_TAG, "checkRefundEligibility failed");
                    TransactionManagerImpl.this.postEligibilityError(getErrors(), responseHandler);
                }
            }
        };
        paymentService.checkRefundEligibility(cardData, payPalInvoiceId, callback);
    }


    private void postEligibilityError(final List<ErrorResponseException> errors, DefaultResponseHandler<Boolean, PPError<BasicErrors>> responseHandler) {
        RefundEligibilityTask uiTask = new RefundEligibilityTask(errors, responseHandler);
        mainHandler.post(uiTask);
    }


    @Override
    public void registerListener(TransactionListener listener) {
        SdkLogger.logDebug(LOG_TAG, "registerListener");

        if (null == listener) {
            return;
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregisterListener(TransactionListener listener) {
        SdkLogger.logDebug(LOG_TAG, "unregisterListener");

        if (null == listener) {
            return;
        }
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    public PPError<CancelPaymentErrors> cancelPayment() {
        SdkLogger.logDebug(LOG_TAG, "cancelPayment");
        synchronized (state) {
            if (state == PaymentState.ProceedWithAuthorizingPayment
                    || state == PaymentState.ConfirmingAuthorization
                    || state == PaymentState.FinalizingPayment
                    || state == PaymentState.VoidingPayment) {
                SdkLogger.logWarning(LOG_TAG, "Cancelling payment at a bad state :" + state);
                return new PPError<>(CancelPaymentErrors.IllegalState);
            }
        }
        SdkLogger.logDebug(LOG_TAG, "Cancelling payment. About to setState");
        setState(PaymentState.NotDoingPayment);
        clearPaymentData();
        SdkLogger.logDebug(LOG_TAG, "Cancelling payment....payment data is cleared");

        return new PPError<>(CancelPaymentErrors.Success);
    }

    /**
     * Posted rather than delivered inline, so listeners always run on the main thread, in posting
     * order.
     */
    private void emitPaymentEvent(PaymentEventType eventType) {
        SdkLogger.logDebug(LOG_TAG, " : emitPaymentEvent : " + eventType);

        PaymentEventEmitter eventEmitter = new PaymentEventEmitter(eventType);

        mainHandler.post(eventEmitter);
    }

    @Override
    public void onPaymentReaderConnected(ReaderTypes readerType, ReaderConnectionTypes connectionType) {
        SdkLogger.logDebug(LOG_TAG, " :onPaymentReaderConnected : " + readerType);
        this.readerType = readerType;
    }

    @Override
    public void onPaymentReaderDisconnected(ReaderTypes readerType) {
        SdkLogger.logDebug(LOG_TAG, " :onPaymentReaderDisconnected");
        if (this.readerType == readerType) {
            this.readerType = null;
        }
    }


    @Override
    public void setIgnoreHardwareReaders(boolean ignoreHardwareReaders) {
        SdkLogger.logDebug(LOG_TAG, " :setIgnoreHardwareReaders toIgnore: " + ignoreHardwareReaders);

        synchronized (state) {
            if (state != PaymentState.NotDoingPayment) {
                // Quietly do nothing
                return;
            }
            boolean prevIgnoreHardwareReaders = this.ignoreHardwareReaders;
            this.ignoreHardwareReaders = ignoreHardwareReaders;

            if (!prevIgnoreHardwareReaders && ignoreHardwareReaders) {
                //Not ignoring readers, now will ignore
                unregisterReaderListener();
            } else if (prevIgnoreHardwareReaders && !ignoreHardwareReaders) {
                //Ignoring readers, now will not ignore
                registerReaderListener();
            }
        }
    }

    @Override
    public boolean getIgnoreHardwareReaders() {
        boolean ignore;
        synchronized (state) {
            ignore = this.ignoreHardwareReaders;
        }
        return ignore;
    }

    @Override
    public void onCardReadSuccess(SecureCreditCard cardData) {
        SdkLogger.logDebug(LOG_TAG, "Swipe Success");
        synchronized (state) {
            this.cardData = cardData;
            setState(PaymentState.PaymentTypeAvailable);
        }
    }

    @Override
    public void onCardReadFailed(PPError<CardErrors> error) {
        SdkLogger.logDebug("PayPal", "onPaymentReaderError");
    }

    @Override
    public void onCardReaderEvent(PPError<CardReaderEvents> readerEvent) {
        SdkLogger.logDebug(LOG_TAG, " : onPeripheralEvent : " + readerEvent.getErrorCode());
        CardReaderEvents event = readerEvent.getErrorCode();
        switch (event) {
            case RequestToApprove:
                SdkLogger.logDebug(LOG_TAG, "Transaction Approved!!");
                handleApprovedCard();

                break;

            case RequestToDecline:
                SdkLogger.logDebug(LOG_TAG, "Transaction Declined by the terminal!!");
                pendingReaderEvent = CardReaderEvents.RequestToDecline;
                voidAndStopListening();
                break;

            case RequestToCancel:
                SdkLogger.logDebug(LOG_TAG, "Transaction Canceled by the terminal/user!!");
                pendingReaderEvent = CardReaderEvents.RequestToCancel;
                voidAndStopListening();
                break;

            case DecisionRequired:
                setState(PaymentState.UserDecisionRequired);
                break;

            case CardRemoved:
                if (state == PaymentState.WaitingForSignature ||
                        state == PaymentState.NoSignatureRequired) {
                    voidAndStopListening();
                }
                break;

            default:
                break;

        }
    }

    @Override
    public void onInvalidListeningPort() {
        SdkLogger.logDebug(LOG_TAG, "onInvalidListeningPort Called in TransactionManager");
    }

    /**
     * void the transaction that is underway and stop
     * listening for card data
     */
    private void voidAndStopListening() {
        voidPayment();
        listenForCardData(false);
    }

    /**
     * Chooses the post-approval state from the card. A card that needs a signature gives
     * WaitingForSignature plus an event to listeners; any other card gives NoSignatureRequired.
     * Without card data, nothing happens.
     */
    private void handleApprovedCard() {
        if (cardData != null) {
            if (cardData.isSignatureRequired()) {
                setState(PaymentState.WaitingForSignature);
                emitPaymentEvent(PaymentEventType.WaitingForSignature);
            } else {
                setState(PaymentState.NoSignatureRequired);
            }
        }

    }

    /**
     * Reports the exception through Checks, then builds the public error from the mapped kind, the
     * raw server code and a description. The description uses the error details when present and
     * the exception message otherwise.
     */
    private PPError<PaymentErrors> mapToPPError(ErrorResponseException pe) {
        Checks.reportError(pe);
        PaymentErrors error = mapToPaymentError(pe);
        String errorDescription = StringUtils.isNotEmpty(pe.getErrorDetails()) ? pe.getErrorDetails() : pe.getMessage();
        PPError<PaymentErrors> errorOut = new PPError<>(error, pe.getErrorCode(), errorDescription);
        return errorOut;
    }


    @Override
    public String serializeTransactionRecord(TransactionRecord transactionRecord) {
        SdkLogger.logDebug(LOG_TAG, "serializeTransactionRecord");

        if (null == transactionRecord) {
            return null;
        }
        ByteArrayOutputStream byteArrayOutputStream;
        byte[] serializedData;
        String returnedData = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(transactionRecord);
            objectOutputStream.flush();
            objectOutputStream.close();
            serializedData = Base64.encode(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
            returnedData = new String(serializedData);
        } catch (IOException e) {
            SdkLogger.logError(LOG_TAG, "TransactionRecordSerialization : IO exception during serialization");
        }
        return returnedData;
    }

    @Override
    public TransactionRecord reconstructTransactionRecord(String serializedTransactionRecord) {
        SdkLogger.logDebug(LOG_TAG, "reconstructTransactionRecord");
        ByteArrayInputStream bais;
        ObjectInputStream ois;
        TransactionRecord transactionRecord = null;

        try {
            byte[] serializedData = Base64.decode(serializedTransactionRecord.getBytes(), Base64.DEFAULT);
            bais = new ByteArrayInputStream(serializedData);
            ois = new ObjectInputStream(bais);
            transactionRecord = (TransactionRecord) ois.readObject();
        } catch (IOException e) {
            SdkLogger.logError(LOG_TAG, "TransactionRecordSerialization : IO exception during reconstruction");
            return null;
        } catch (ClassNotFoundException e) {
            SdkLogger.logError(LOG_TAG, "TransactionRecordSerialization : ClassNotFoundException during reconstruction");
            return null;
        }
        return transactionRecord;
    }

    /**
     * True means the finalize must stop, and the sale has already been failed and reset to idle.
     * The state check applies only to chip-and-pin readers, which must be waiting for a signature
     * or have none required. The record must carry a card in every case.
     */
    private boolean validateFinalizeInput(TransactionRecord transactionRecord, Bitmap signature, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler) {
        if (readerType == ReaderTypes.ChipAndPinReader) {
            if (state != PaymentState.WaitingForSignature &&
                    state != PaymentState.NoSignatureRequired) {
                failPayment(responseHandler, PaymentErrors.BadConfiguration, "Invalid state.");
                return true;
            }
        }
        if (transactionRecord == null) {
            failPayment(responseHandler, PaymentErrors.BadConfiguration, "No transaction record provided.");
            return true;
        }
        SecureCreditCard card = transactionRecord.getSecureCreditCard();
        if (card == null) {
            failPayment(responseHandler, PaymentErrors.NoPaymentInfoPresent, "No card data present in the " +
                    "transaction record.");
            return true;
        }
        return false;
    }

    @Override
    public void finalizePayment(final TransactionRecord transactionRecord, final Bitmap signature, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler) {

        // Settles an authorized payment. The EMV state is reset and the state is set to
        // FinalizingPayment before the request is sent. If the record's card holds non-empty EMV
        // data under "emv", the request carries that data with the Proceed action. Otherwise only
        // the signature is sent, as null when none was given.
        SdkLogger.logDebug(LOG_TAG, "Finalize payment entry");
        // Stopping card listening first means no new swipe can arrive during finalizing, even if
        // validation then fails.
        listenForCardData(false);

        synchronized (state) {
            if (validateFinalizeInput(transactionRecord, signature, responseHandler)) {
                SdkLogger.logError(LOG_TAG, "Incorrect state/input while calling " +
                        "finalizePayment. Hence bailing!");
                return;
            }
            resetEmvState();
            setState(PaymentState.FinalizingPayment);
            this.responseHandler = responseHandler;
            SecureCreditCard card = transactionRecord.getSecureCreditCard();
            String emvData = null;
            if (card.getSecureData() != null) {
                emvData = card.getSecureData().optString("emv");
            }
            String sig = null;
            if (signature != null) {
                sig = encodeSignatureImage(signature);
            }
            TransactionService paymentService = PaymentService.getInstance();
            ResponseCallback<TransactionRecord> callback = new ResponseCallback<TransactionRecord>() {
                @Override
                public void invoke(TransactionRecord transactionRecordFromMerchant) {
                    // Success needs a record with a transaction id, and the sale then ends on the
                    // main thread. On failure the authorization is voided first, and then the
                    // mapped error is posted.
                    if (null != transactionRecordFromMerchant && transactionRecordFromMerchant.getTransactionId() != null) {
                        SdkLogger.logDebug(LOG_TAG, "Finalize Payment success");
                        postFinalizeSuccess(transactionRecordFromMerchant);
                    } else {
                        SdkLogger.logDebug(LOG_TAG, "Finalize Payment failed");
                        voidPayment();

                        PPError<PaymentErrors> error = null;
                        List<ErrorResponseException> errors = getErrors();
                        if (errors != null && errors.size() > 0) {
                            ErrorResponseException exception = getErrors().get(0);
                            error = mapToPPError(exception);
                        } else {
                            error = new PPError<>(PaymentErrors.ServerError, "unknown error");
                        }
                        failAndAwaitDecision(error);
                    }
                }
            };

            if (StringUtils.isNotEmpty(emvData)) {
                paymentService.finalizePaymentWithDetails(transactionRecord, emvData, sig, PaymentAction.Proceed.name(), callback);
            } else {
                paymentService.finalizePayment(transactionRecord, sig, callback);
            }
        }
    }

    /**
     * True means the receipt must not be sent. The handler has already received a BadConfiguration
     * error for the missing record or bad contact.
     */
    private boolean validateReceiptRecord(TransactionRecord transactionRecord, String contactInfo, DefaultResponseHandler<Boolean, PPError<SendReceiptErrors>> responseHandler) {
        if (null == transactionRecord) {
            PPError<SendReceiptErrors> errOut = new PPError<>(SendReceiptErrors.BadConfiguration, "Transaction record required.");
            responseHandler.onError(errOut);
            return true;
        }
        PPError<SendReceiptErrors> errOut = validateReceiptContact(contactInfo);
        if (errOut != null) {
            responseHandler.onError(errOut);
            return true;
        }
        return false;
    }

    /**
     * Returns null when the contact is valid. The contact must fully match Android's email or
     * phone pattern. For example, a bare name fails both and gets the "Valid email address" error,
     * while an empty string gets the "required" error.
     */
    private PPError<SendReceiptErrors> validateReceiptContact(String contactInfo) {
        PPError<SendReceiptErrors> errOut = null;
        if (StringUtils.isEmpty(contactInfo)) {
            errOut = new PPError<>(SendReceiptErrors.BadConfiguration, "Email address or Phone number required.");
        } else if (!Patterns.EMAIL_ADDRESS.matcher(contactInfo).matches() && !Patterns.PHONE.matcher(contactInfo).matches()) {
            errOut = new PPError<>(SendReceiptErrors.BadConfiguration, "Valid email address or Phone number is required.");
        }
        return errOut;
    }

    @Override
    public void sendReceipt(TransactionRecord transactionRecord, String contactInfo, final DefaultResponseHandler<Boolean, PPError<SendReceiptErrors>> responseHandler) {
        // Sends the receipt for a record. The contact counts as an email when it matches the email
        // pattern; since validation passed, anything else matched the phone pattern. Success and
        // errors go to the handler on the callback's thread, and only the first error's message is
        // used.
        SdkLogger.logDebug(LOG_TAG, "inside sendReceipt with record");
        if (validateReceiptRecord(transactionRecord, contactInfo, responseHandler)) {
            SdkLogger.logError(LOG_TAG, "endSendReceiptEarlyIfInvalid");
            return;
        }
        SdkLogger.logDebug(LOG_TAG, "invoice id : " + transactionRecord.getPayPalInvoiceId());
        boolean isEmail = false;
        if (Patterns.EMAIL_ADDRESS.matcher(contactInfo).matches()) {
            isEmail = true;
            SdkLogger.logDebug(LOG_TAG, "email provided : " + contactInfo);
        }
        TransactionService transService = PaymentService.getInstance();
        ResponseCallback<Boolean> callback = new ResponseCallback<Boolean>() {
            @Override
            public void invoke(Boolean resultObj) {
                if (isSuccess()) {
                    responseHandler.onSuccess(resultObj);
                } else {
                    List<ErrorResponseException> errors = getErrors();
                    PPError<SendReceiptErrors> error = null;
                    if (errors != null && errors.size() > 0) {
                        ErrorResponseException exception = getErrors().get(0);
                        error = new PPError<>(SendReceiptErrors.Failure, exception.getMessage());
                    } else {
                        error = new PPError<>(SendReceiptErrors.Unknown, "Unknown error.");
                    }
                    responseHandler.onError(error);
                }
            }
        };
        transService.sendReceipt(transactionRecord, contactInfo, isEmail, callback);
    }

    /**
     * Same rule as validateReceiptRecord, applied to an invoice.
     */
    private boolean validateReceiptInvoice(Invoice invoice, String contactInfo, DefaultResponseHandler<Boolean, PPError<SendReceiptErrors>> responseHandler) {
        if (null == invoice) {
            PPError<SendReceiptErrors> errOut = new PPError<>(SendReceiptErrors.BadConfiguration, "Invoice required.");
            responseHandler.onError(errOut);
            return true;
        }
        PPError<SendReceiptErrors> errOut = validateReceiptContact(contactInfo);
        if (null != errOut) {
            responseHandler.onError(errOut);
            return true;
        }
        return false;
    }

    @Override
    public void sendReceipt(Invoice invoice, String contactInfo, final DefaultResponseHandler<Boolean, PPError<SendReceiptErrors>> responseHandler) {
        // Invoice counterpart of the record-based sendReceipt. It calls sendInvoiceReceipt with
        // the same email-or-phone decision and the same error mapping.
        SdkLogger.logDebug(LOG_TAG, "inside sendReceipt with invoice");
        if (validateReceiptInvoice(invoice, contactInfo, responseHandler)) {
            SdkLogger.logError(LOG_TAG, "endSendReceiptEarlyIfInvalid");
            return;
        }
        SdkLogger.logDebug(LOG_TAG, "invoice id : " + invoice.getId());
        boolean isEmail = false;
        if (Patterns.EMAIL_ADDRESS.matcher(contactInfo).matches()) {
            isEmail = true;
            SdkLogger.logDebug(LOG_TAG, "email provided : " + contactInfo);
        }
        TransactionService transService = PaymentService.getInstance();
        ResponseCallback<Boolean> callback = new ResponseCallback<Boolean>() {
            @Override
            public void invoke(Boolean resultObj) {
                if (isSuccess()) {
                    responseHandler.onSuccess(resultObj);
                } else {
                    List<ErrorResponseException> errors = getErrors();
                    PPError<SendReceiptErrors> error = null;
                    if (errors != null && errors.size() > 0) {
                        ErrorResponseException exception = getErrors().get(0);
                        error = new PPError<>(SendReceiptErrors.Failure, exception.getMessage());
                    } else {
                        error = new PPError<>(SendReceiptErrors.Unknown, "Unknown error.");
                    }
                    responseHandler.onError(error);
                }
            }
        };
        transService.sendInvoiceReceipt(invoice, contactInfo, isEmail, callback);
    }

    /**
     * Turns a stored terminal cancel or decline into its listener event exactly once. With no
     * pending event, it does nothing.
     */
    private void emitPendingReaderEvent() {

        PaymentEventType pendingEvent = null;
        if (pendingReaderEvent == CardReaderListener.CardReaderEvents.RequestToCancel) {
            pendingEvent = PaymentEventType.TransactionCanceled;
        } else if (pendingReaderEvent == CardReaderListener.CardReaderEvents.RequestToDecline) {
            pendingEvent = PaymentEventType.TransactionDeclined;
        }
        if (pendingEvent != null) {
            emitPaymentEvent(pendingEvent);
            pendingReaderEvent = null;
        }
    }

    private void voidPayment() {
        // Voids the authorized transaction, if any; otherwise only emits the pending reader event
        SdkLogger.logDebug(LOG_TAG, "VOID Finalize Payment called");

        // Nothing has been authorized on the server in these states, so there is nothing to void.
        // Only the pending terminal event is emitted, and the state is left as it is.
        if (state == PaymentState.NotDoingPayment
                || state == PaymentState.NeedPaymentType
                || state == PaymentState.UserDecisionRequired
                || state == PaymentState.PaymentTypeAvailable) {
            emitPendingReaderEvent();
            return;
        }

        // From here on, setState refuses everything except NotDoingPayment, so only the void's
        // outcome can end the sale.
        setState(PaymentState.VoidingPayment);

        // Without a record, no request is sent and the state stays VoidingPayment. An
        // authorization callback that later finds this state voids its own record.
        if (transactionRecord == null) {
            SdkLogger.logDebug(LOG_TAG, "No trxn record found. Either ");
        } else {
            SdkLogger.logDebug(LOG_TAG, "Txn Record : " + transactionRecord.getPayPalInvoiceId());
            TransactionService paymentService = PaymentService.getInstance();
            ResponseCallback<TransactionRecord> callback = new ResponseCallback<TransactionRecord>() {
                @Override
                public void invoke(TransactionRecord transactionRecordFromMerchant) {
                    PPError<PaymentErrors> error = null;
                    if (isSuccess()) {
                        SdkLogger.logDebug(LOG_TAG, "VOID Finalize Payment success");
                        emitPendingReaderEvent();
                        setState(PaymentState.NotDoingPayment);
                    } else {
                        SdkLogger.logDebug(LOG_TAG, "VOID Finalize Payment failed");
                        // One retry. On the first failure the count goes from 0 to 1, the void is
                        // sent again and a Retrying error is posted. On a second failure the count
                        // of 1 is not below MAX_VOID_RETRIES, so the mapped error is posted. In
                        // both cases the state stays VoidingPayment.
                        if (voidRetryCount < MAX_VOID_RETRIES) {
                            voidRetryCount++;
                            voidPayment();
                            error = new PPError<>(PaymentErrors.Retrying, "Void payment failed. Retrying.");
                        } else {
                            List<ErrorResponseException> errors = getErrors();

                            if (errors != null && errors.size() > 0) {
                                ErrorResponseException exception = getErrors().get(0);
                                error = mapToPPError(exception);
                            } else {
                                error = new PPError<>(PaymentErrors.ServerError, "unknown error");
                            }
                        }
                        postErrorToHandler(error);
                    }
                }
            };
            // A void uses the finalize-with-details call, with no EMV data, no signature and the
            // Void action name.
            paymentService.finalizePaymentWithDetails(transactionRecord, null, null, PaymentAction.Void.name(), callback);
        }
    }

    @Override
    public void onSelectPaymentDecision(List<ChipAndPinDecisionEvent> events) {
    }

    // Updates the invoice on the server and hands it to the transaction controller before authorizing
    private void beginServerAuthorization(final Invoice invoice, final SecureCreditCard card) {
        // With a controller, the invoice is saved first so the PreAuthorize callout sees server
        // ids; the callout later calls processPaymentOnServer, which saves it again. Without a
        // controller, the server path starts at once.
        if (null != transactionController) {
            InvoiceManager.getInstance().saveInvoice(activeInvoice, new ResponseCallback<PaymentResult>() {
                @Override
                public void invoke(PaymentResult resultObj) {
                    if (invoice != activeInvoice) {
                        // the sale was canceled or another one begun while the invoice was saved
                        return;
                    }
                    // The invoice and card captured at the start are handed to the PreAuthorize
                    // task. On any failure the invoice is marked failed, and the sale steps back
                    // through endAuthorizeWithError.
                    if (isSuccess() && null != resultObj && resultObj.getInvoiceId() != null) {
                        activeInvoice.setInvoiceId(resultObj.getInvoiceId());
                        activeInvoice.setInvoiceNumber(resultObj.getInvoiceNumber());
                        activeInvoice.setInvoiceUrl(resultObj.getInvoiceUrl());
                        InterceptEventTask task = new InterceptEventTask(invoice, card);
                        mainHandler.post(task);
                        double serverTotal = resultObj.getTotal();
                        SdkLogger.logDebug(LOG_TAG, "onUpdateInvoice: serverTotal: " + serverTotal + "local total: " + activeInvoice.getGrandTotal());
                    } else {
                        List<ErrorResponseException> errors = getErrors();
                        PPError<PaymentErrors> error;
                        if (errors != null && errors.size() > 0) {
                            ErrorResponseException exception = getErrors().get(0);
                            error = mapToPPError(exception);
                        } else {
                            error = new PPError<>(PaymentErrors.ServerError, "unknown error");
                        }
                        activeInvoice.markAsFailed();
                        endAuthorizeWithError(error);
                    }
                }
            });
        } else {
            processPaymentOnServer();
        }
    }

    /**
     * Whether a signature is required comes from the current card, and is false when there is no
     * card. Without a controller, the record is reported as a success at once.
     */
    private void emitPostAuthorizeCallout(boolean authFailed, TransactionRecord record) {
        SdkLogger.logDebug(LOG_TAG, "emitPostAuthorizeCallout : authfailed : " + authFailed + " Transaction record : " + record);
        if (null != transactionController) {
            SdkLogger.logDebug(LOG_TAG, "mCustomTransactionController present");
            InterceptEventTask task = new InterceptEventTask(authFailed, cardData != null && cardData.isSignatureRequired(), record);
            mainHandler.post(task);
        } else {
            postSuccess(record);
        }
    }

    /**
     * Failure counterpart: the controller sees the failure in PostAuthorize before the error
     * reaches the caller. Without a controller, the error is posted and the sale steps back.
     */
    private void emitPostAuthorizeCallout(boolean authFailed, PPError<PaymentErrors> error) {
        SdkLogger.logDebug(LOG_TAG, "emitPostAuthorizeCallout : authfailed : " + authFailed + " publicPaymentError : " + error);
        if (null != transactionController) {
            SdkLogger.logDebug(LOG_TAG, "mCustomTransactionController present");
            InterceptEventTask task = new InterceptEventTask(authFailed, error);
            mainHandler.post(task);
        } else {
            endAuthorizeWithError(error);
        }
    }

    /**
     * Does nothing when the reader monitor is off. Both starting and cancelling the wait are
     * forwarded to CardReaderManager, and repeated calls are not filtered out.
     */
    private void listenForCardData(boolean listen) {
        SdkLogger.logDebug(LOG_TAG, "listen for card swipes : " + listen);
        SdkLogger.logDebug(LOG_TAG, "IsCardReaderMonitorEnabled : " + cardReaderMonitor);
        if (cardReaderMonitor) {
            if (listen) {
                CardReaderManager.getInstance().waitForAuthorization();
            } else {
                CardReaderManager.getInstance().cancelWaitForAuthorization();
            }
        }
    }


    /**
     * Event handed to listeners. One instance is created per emission and shared by every
     * listener.
     */
    private class PaymentEventImpl implements PaymentEvent {

        @Override
        public PaymentEventType getEventType() {
            return type;
        }

        PaymentEventType type;

        public PaymentEventImpl(PaymentEventType type) {
            this.type = type;
        }
    }

    /**
     * Wraps the record given to response handlers on success. The record is null when the app's
     * controller took over in PreAuthorize.
     */
    public class PaymentResponseImpl implements PaymentResponse {
        TransactionRecord record;

        public PaymentResponseImpl(TransactionRecord record) {
            this.record = record;
        }

        @Override
        public TransactionRecord getTransactionRecord() {
            return record;
        }
    }

    /**
     * Action names sent with the finalize-with-details call: Proceed settles with EMV data and
     * Void cancels. The constant's name() is what is sent.
     */
    private enum PaymentAction {
        Proceed, Void, Sign;

        /**
         * Returns a copy of the constants array. fromName throws IllegalArgumentException for
         * unknown names.
         */
        public static PaymentAction[] copyValues() {
            return values().clone();
        }

        public static PaymentAction fromName(String name) {
            return valueOf(PaymentAction.class, name);
        }
    }

    /**
     * Steps of a sale, roughly in order: idle, waiting for a payment type, waiting for the app's
     * decision, payment type available, authorizing, server payment in flight, confirming with the
     * terminal, waiting for a signature or needing none, finalizing, and voiding. Only identity
     * comparisons are used; ordinals are never compared.
     */
    private enum PaymentState {
        NotDoingPayment, NeedPaymentType, UserDecisionRequired, PaymentTypeAvailable, AuthorizingPayment,
        ProceedWithAuthorizingPayment,
        ConfirmingAuthorization, WaitingForSignature, NoSignatureRequired,
        FinalizingPayment, VoidingPayment;

        public static PaymentState[] copyValues() {
            return values().clone();
        }

        public static PaymentState fromName(String name) {
            return valueOf(PaymentState.class, name);
        }
    }


    /*
     *   Handy tasks to get UI events running on the right thread.
     *
     */

    private class PaymentSuccessTask implements Runnable {

        private TransactionRecord transactionRecord;

        public PaymentSuccessTask(TransactionRecord transactionRecord) {
            this.transactionRecord = transactionRecord;
        }

        @Override
        public void run() {
            // Runs on the main thread after a finalize succeeds. The caller gets the record first,
            // then the sale goes idle, which emits Idle.
            responseHandler.onSuccess(new PaymentResponseImpl(transactionRecord));
            setState(PaymentState.NotDoingPayment);
        }
    }

    /**
     * Delivers an authorization success on the main thread, using the reader type captured when
     * the task was posted.
     */
    private class ReaderSuccessTask implements Runnable {

        private TransactionRecord transactionRecord;
        private ReaderTypes readerType;

        public ReaderSuccessTask(TransactionRecord transactionRecord, ReaderTypes readerType) {
            this.transactionRecord = transactionRecord;
            this.readerType = readerType;
        }

        @Override
        public void run() {
            responseHandler.onSuccess(new PaymentResponseImpl(transactionRecord));
            SdkLogger.logDebug(LOG_TAG, "Reader Type : " + readerType);
            if (readerType != ReaderTypes.ChipAndPinReader) {
                // chip and pin payments stay active until finalized or voided
                setState(PaymentState.NotDoingPayment);
            }
        }
    }

    /**
     * Runs on the main thread and notifies every registered listener in registration order.
     */
    private class PaymentEventEmitter implements Runnable {

        PaymentEventType type;

        public PaymentEventEmitter(PaymentEventType eventType) {
            type = eventType;
        }

        @Override
        public void run() {
            PaymentEvent eventImpl = new PaymentEventImpl(type);
            for (TransactionListener listener : listeners) {
                listener.onPaymentEvent(eventImpl);
            }
        }
    }

    /**
     * Delivers one payment error on the main thread to the handler captured when the task was
     * posted.
     */
    private class PaymentErrorTask implements Runnable {

        PPError<PaymentErrors> error;
        DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> handler;

        public PaymentErrorTask(PPError<PaymentErrors> error, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> handler) {
            this.error = error;
            this.handler = handler;
        }

        @Override
        public void run() {

            if (null != handler) {
                handler.onError(error);
            }
        }

    }

    /**
     * Turns the first refund error into a BasicErrors value. An unsupported operation becomes
     * NotYetImplemented; anything else becomes Failure with the details or message. No errors, or
     * a null first error, give Unknown.
     */
    private class RefundFailureTask implements Runnable {

        private List<ErrorResponseException> errors;
        DefaultResponseHandler<TransactionRecord, PPError<BasicErrors>> handler;

        public RefundFailureTask(List<ErrorResponseException> errors, DefaultResponseHandler<TransactionRecord, PPError<BasicErrors>> handler) {
            this.errors = errors;
            this.handler = handler;
        }

        @Override
        public void run() {

            PPError<BasicErrors> error = null;
            if (errors != null && errors.size() > 0) {
                ErrorResponseException exception = errors.get(0);
                if (exception != null) {
                    if (exception.getApiCallError() == ErrorKind.UnSupportedOperationError) {
                        error = new PPError<>(BasicErrors.NotYetImplemented, "Not yet implemented for your auth method");
                    } else {
                        String errorDescription = StringUtils.isNotEmpty(exception.getErrorDetails()) ? exception.getErrorDetails() : exception.getMessage();
                        error = new PPError<>(BasicErrors.Failure, errorDescription);
                    }
                    handler.onError(error);
                    return;
                }
            }
            error = new PPError<>(BasicErrors.Unknown, "Refund failed.");
            handler.onError(error);
        }

    }

    /**
     * Applies the same mapping as RefundFailureTask to the refund eligibility check, with its own
     * messages.
     */
    private class RefundEligibilityTask implements Runnable {

        private List<ErrorResponseException> errors;
        DefaultResponseHandler<Boolean, PPError<BasicErrors>> handler;

        public RefundEligibilityTask(List<ErrorResponseException> errors, DefaultResponseHandler<Boolean, PPError<BasicErrors>> handler) {
            this.errors = errors;
            this.handler = handler;
        }

        @Override
        public void run() {

            PPError<BasicErrors> error = null;
            if (errors != null && errors.size() > 0) {
                ErrorResponseException exception = errors.get(0);
                if (exception != null) {
                    if (exception.getApiCallError() == ErrorKind.UnSupportedOperationError) {
                        error = new PPError<>(BasicErrors.NotYetImplemented, "Not yet implemented for your auth method.");
                    } else {
                        String errorDescription = StringUtils.isNotEmpty(exception.getErrorDetails()) ? exception.getErrorDetails() : exception.getMessage();
                        error = new PPError<>(BasicErrors.Failure, errorDescription);
                    }
                    handler.onError(error);
                    return;
                }
            }
            error = new PPError<>(BasicErrors.Unknown, "Refund eligibility check failed.");
            handler.onError(error);
        }

    }

    /*
     * Callouts to the application's transaction controller
     */

    private class InterceptEventTask implements Runnable {

        /**
         * Chooses the callout to run, fixed by whichever constructor was used.
         */
        InterceptEventType type;
        PPError<PaymentErrors> error;
        /**
         * Defaults to CONTINUE and is replaced by the controller's answer in PreAuthorize.
         */
        TransactionController.TransactionControlAction controlAction = TransactionController.TransactionControlAction.CONTINUE;
        private Invoice invoice;
        private SecureCreditCard card;
        private TransactionRecord record;
        private boolean authFailed = false;
        private boolean signatureRequired = false;

        /**
         * Always runs on the main thread and calls transactionController, which must still be set
         * when the task runs.
         */
        @Override
        public void run() {

            switch (type) {
                case PreAuthorize:
                    SdkLogger.logDebug(LOG_TAG, "InterceptEventMessage PreAuthorize");
                    // CONTINUE restores the card captured when authorization began and goes on to
                    // the server payment. Any other answer reports success with a null record and
                    // leaves the payment to the app.
                    controlAction = transactionController.onPreAuthorize(invoice, invoice.getId());
                    if (controlAction == TransactionController.TransactionControlAction.CONTINUE) {
                        SdkLogger.logDebug(LOG_TAG, "InterceptEventMessage PreAuthorize Continue");
                        cardData = card;
                        processPaymentOnServer();
                    } else {
                        SdkLogger.logDebug(LOG_TAG, "InterceptEventMessage PreAuthorize handled by app");
                        postSuccess(null);
                    }
                    break;
                case PostAuthorize:
                    SdkLogger.logDebug(LOG_TAG, "InterceptEventMessage PostAuthorize");
                    // The controller learns whether authorization succeeded and whether a
                    // signature is needed, and it may return a signature. On success the payment
                    // is recorded on the invoice and reported to the caller. A returned signature
                    // is then used to finalize sales on readers other than chip-and-pin.
                    final Bitmap signature = transactionController.onPostAuthorize(!authFailed, signatureRequired);
                    if (!authFailed) {
                        activeInvoice.recordPayment(record);
                        postSuccess(record);
                        if (signature != null && readerType != ReaderTypes.ChipAndPinReader) {
                            // the app gave the signature: finalize once the success above is delivered
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    finalizePayment(record, signature, responseHandler);
                                }
                            });
                        }
                        SdkLogger.logDebug(LOG_TAG, "InterceptEventMessage PostAuthorize : record : " + record);
                    } else {
                        SdkLogger.logDebug(LOG_TAG, "InterceptEventMessage PostAuthorize failure : " + error);
                        // On failure the invoice is marked failed before the error is posted and
                        // the sale steps back.
                        activeInvoice.markAsFailed();
                        endAuthorizeWithError(error);
                    }
                    break;
                default:
                    break;
            }
        }


        /**
         * Post-authorize success callout, carrying the record and whether a signature is required.
         */
        public InterceptEventTask(boolean authFailed, boolean signatureRequired, TransactionRecord record) {
            type = InterceptEventType.PostAuthorize;
            this.authFailed = authFailed;
            this.signatureRequired = signatureRequired;
            this.record = record;
        }

        /**
         * Pre-authorize callout for the saved invoice and the card in use at that point.
         */
        public InterceptEventTask(Invoice invoice,
                                  SecureCreditCard card) {
            type = InterceptEventType.PreAuthorize;
            this.invoice = invoice;
            this.card = card;

        }

        /**
         * Post-authorize failure callout carrying the mapped error; no record is set.
         */
        public InterceptEventTask(boolean authFailed, PPError<PaymentErrors> error) {
            this.authFailed = authFailed;
            this.type = InterceptEventType.PostAuthorize;
            this.error = error;
        }

        public TransactionRecord getRecord() {
            return record;
        }

    }

    /**
     * Selects the branch taken by InterceptEventTask.run.
     */
    public enum InterceptEventType {
        PreAuthorize, PostAuthorize;

        public static InterceptEventType[] copyValues() {
            return values().clone();
        }

        public static InterceptEventType fromName(String name) {
            return valueOf(InterceptEventType.class, name);
        }
    }

    /**
     * Timer task that startTimeout schedules to fire after TIMEOUT_MS; it runs on the Timer's own
     * thread.
     */
    class TimeoutTask extends TimerTask {

        @Override
        public void run() {
            onTimeout();
        }
    }
}
