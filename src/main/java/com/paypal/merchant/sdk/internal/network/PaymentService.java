/*
 * Sends payment operations (card or token authorization, capture, void, refund eligibility,
 * refunds, finalization, receipts) and builds a card request body, choosing one of two request
 * families by the auth method of the credentials read from SdkCore on each call. Each network call
 * pairs a request with a fresh response holder inside an anonymous ResponseListener and hands both
 * to the shared RequestExecutor. The listener's deliver logs a trace event, then either marks the
 * callback successful and invokes it with a result, or adds classified errors, marks it failed and
 * invokes it with null (checkRefundEligibility can invoke false). Unsupported or missing auth
 * methods are reported at once through the same callback, with no request sent.
 */
package com.paypal.merchant.sdk.internal.network;

import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.domain.credentials.Credentials.AuthMethod;
import com.paypal.merchant.sdk.internal.ErrorCodeMapper;
import com.paypal.merchant.sdk.internal.ErrorCodeMapper.ErrorKind;
import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.TransactionRecordImpl;
import com.paypal.merchant.sdk.internal.a.request.CheckRefundEligibilityRequest;
import com.paypal.merchant.sdk.internal.a.request.EligibilityResponse;
import com.paypal.merchant.sdk.internal.a.request.NVPRefundResponse;
import com.paypal.merchant.sdk.internal.a.request.SuccessFlagResponse;
import com.paypal.merchant.sdk.internal.a.request.TakePaymentRequest;
import com.paypal.merchant.sdk.internal.a.request.TransactionResponse;
import com.paypal.merchant.sdk.internal.a.request.TxnNumResponse;
import com.paypal.merchant.sdk.internal.api.request.BooleanResponseHandler;
import com.paypal.merchant.sdk.internal.api.request.FinalizePaymentRequest;
import com.paypal.merchant.sdk.internal.api.request.InvoicePayRequest;
import com.paypal.merchant.sdk.internal.api.request.RefundRequest;
import com.paypal.merchant.sdk.internal.api.request.RefundResponseHandler;
import com.paypal.merchant.sdk.internal.api.request.SendReceiptRequest;
import com.paypal.merchant.sdk.internal.api.request.TakePaymentResponseHandler;
import com.paypal.merchant.sdk.internal.api.request.TransactionNumberResponse;
import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.model.InvoiceImpl;

import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * Transaction service implementation.
 * This is a singleton, obtained through #getInstance()
 */
public class PaymentService implements TransactionService {
    /**
     * Eager singleton: the instance, and so the executor lookup in the constructor, is created
     * when the class loads, and every getInstance call returns this same object.
     */
    private static TransactionService instance = new PaymentService();
    /**
     * Runs every network request this service builds; assigned once in the constructor and never
     * replaced.
     */
    private RequestExecutor executor;
    /**
     * Overwritten with the current SdkCore credentials at the start of most public methods, so it
     * holds whatever the latest such call read; the two finalize methods use a local variable
     * instead.
     */
    private Credentials credentials;

    /**
     * Private so the static field above is the only instance.
     */
    private PaymentService() {
        executor = VolleyServiceImpl.getInstance();
    }

    /**
     * Retrieves the Instance of this class
     *
     * @return The instance of PaymentService class
     */
    public static TransactionService getInstance() {
        // Returns the object created at class load; nothing is built lazily here.
        return instance;
    }

    @Override
    public void authorizeCard(final InvoiceImpl invoice, final SecureCreditCard creditCard, final ResponseCallback<TransactionRecord> callback) {
        // Credentials are re-read on every call, so a change in SdkCore takes effect on the next
        // operation. getAuthMethod is then compared against OAUTH, then GMADAPTER, and anything
        // else falls to the no-auth error.
        credentials = SdkCore.getCredentials();

        // OAuth path: the invoice and card go into an InvoicePayRequest, and the reply is read
        // into a TakePaymentResponseHandler.
        if (credentials.getAuthMethod() == AuthMethod.OAUTH) {
            final InvoicePayRequest takePaymentRequest = new InvoicePayRequest(invoice, creditCard);
            final TakePaymentResponseHandler takePaymentResponseHandler = new TakePaymentResponseHandler();

            // getResponse gives the executor the holder created just above; deliver receives a
            // response of that type and turns it into a callback result.
            ResponseListener<TakePaymentResponseHandler> commandCallback = new ResponseListener<TakePaymentResponseHandler>() {
                @Override
                public void deliver(final TakePaymentResponseHandler commandResponse) {
                    // The event name joins a fixed prefix with the upper-cased payment method,
                    // e.g. a method whose toString is "card" gives "HereAPIPay.CARD"; correlation
                    // id, elapsed time and errors are logged whatever the outcome.
                    SdkLogger.traceEvent("HereAPIPay." + invoice.getPaymentMethod().toString().toUpperCase(), commandResponse.getCorrelationId(), takePaymentRequest.elapsedMillis(), commandResponse.getErrors());

                    if (commandResponse.isSuccess()) {
                        callback.setSuccess(true);
                        // Success builds a detailed record holding the transaction number, handle,
                        // auth code and response code. finalizePayment and finalizePaymentWithDetails
                        // later read the invoice id, handle and response code from a record.
                        callback.invoke(invoice.createDetailedRecord(commandResponse.getTransactionNumber(), commandResponse.getTransactionHandle(),
                                commandResponse.getAuthCode(), commandResponse.getResponseCode()));
                    } else if (!commandResponse.isSuccess() && commandResponse.hasErrors()) {
                        // Each server error is passed through ErrorCodeMapper.classifyError before
                        // reaching the callback, so callers see the mapped error, not the raw one.
                        for (ErrorResponseException e : commandResponse.getErrors()) {
                            callback.addError(ErrorCodeMapper.classifyError(e));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else { // don't know the error - should never hit this
                        // A failure with no errors still reaches the caller with one error, code
                        // "-1" and kind UnknownError, so a failed callback in this branch always
                        // carries at least one error.
                        callback.addError(new ErrorResponseException("-1", "The response indicates a failure but provided no message.", null, ErrorKind.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public TakePaymentResponseHandler getResponse() {
                    return takePaymentResponseHandler;
                }
            };
            // The result reaches the caller only through deliver; authorizeCard itself returns
            // nothing.
            executor.execute(takePaymentRequest, commandCallback);
        } else if (credentials.getAuthMethod() == AuthMethod.GMADAPTER) {
            // GMADAPTER path: the same invoice and card go into a TakePaymentRequest, and the
            // reply is read into a TransactionResponse.
            final TakePaymentRequest gmAdapterRequest = new TakePaymentRequest(invoice, creditCard);
            final TransactionResponse response = new TransactionResponse();

            ResponseListener<TransactionResponse> commandCallback = new ResponseListener<TransactionResponse>() {
                @Override
                public void deliver(TransactionResponse transactionResponse) {
                    // Uses the "MerchantTakePayment." prefix, and this request class exposes
                    // elapsed time through getElapsedMillis rather than elapsedMillis.
                    SdkLogger.traceEvent("MerchantTakePayment." + invoice.getPaymentMethod().toString().toUpperCase(),
                            transactionResponse.getCorrelationId(), gmAdapterRequest.getElapsedMillis(), transactionResponse.getErrors());

                    if (transactionResponse.isSuccess()) {
                        callback.setSuccess(true);
                        // As in the OAuth branch, success yields a detailed record with number,
                        // handle, auth code and response code, the fields finalizePayment later
                        // reads.
                        callback.invoke(invoice.createDetailedRecord(transactionResponse.getTxnNum(), transactionResponse.getTxnHandle(),
                                transactionResponse.getAuthCode(), transactionResponse.getResponseCode()));
                    } else if (!transactionResponse.isSuccess() && transactionResponse.hasErrors()) { // explicitly check for errors just in case
                        for (ErrorResponseException e : transactionResponse.getErrors()) {
                            callback.addError(ErrorCodeMapper.classifyError(e));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else { // some sort of odd failure
                        // Reached when the response is not successful and hasErrors is false; it
                        // still adds whatever getErrors returns but, unlike the OAuth branch, adds
                        // no UnknownError of its own.
                        callback.setSuccess(false);
                        for (ErrorResponseException e : transactionResponse.getErrors()) {
                            callback.addError(ErrorCodeMapper.classifyError(e));
                        }
                        callback.invoke(null);
                    }
                }

                @Override
                public TransactionResponse getResponse() {
                    return response;
                }
            };

            executor.execute(gmAdapterRequest, commandCallback);
        } else {
            // Any auth method other than OAUTH or GMADAPTER ends here, synchronously, without a
            // request being sent.
            reportNoAuthMethod(callback);
        }
    }

    /**
     * Authorizes a payment on the invoice using a token instead of card data.
     *
     * @param invoice  the invoice to pay
     * @param token    the token identifying the payment source
     * @param callback the callback notifying the result
     */
    @Override
    public void authorizeToken(final InvoiceImpl invoice, final String token, final ResponseCallback<TransactionRecord> callback) {
        // Same dispatch as authorizeCard, but the payment source is a token string instead of card
        // data.
        credentials = SdkCore.getCredentials();

        if (credentials.getAuthMethod() == AuthMethod.OAUTH) {
            // The token goes to the InvoicePayRequest constructor in place of a card.
            final InvoicePayRequest takePaymentRequest = new InvoicePayRequest(invoice, token);
            final TakePaymentResponseHandler takePaymentResponseHandler = new TakePaymentResponseHandler();

            ResponseListener<TakePaymentResponseHandler> commandCallback = new ResponseListener<TakePaymentResponseHandler>() {
                @Override
                public void deliver(final TakePaymentResponseHandler commandResponse) {
                    // log request:
                    SdkLogger.traceEvent("HereAPIPay." + invoice.getPaymentMethod().toString().toUpperCase(), commandResponse.getCorrelationId(), takePaymentRequest.elapsedMillis(), commandResponse.getErrors());

                    if (commandResponse.isSuccess()) {
                        callback.setSuccess(true);
                        // Success yields a plain transaction record built from the transaction
                        // number only, unlike authorizeCard, which returns the detailed record
                        // with handle and response code.
                        callback.invoke(invoice.createTransactionRecord(commandResponse.getTransactionNumber()));
                    } else if (!commandResponse.isSuccess() && commandResponse.hasErrors()) {
                        for (ErrorResponseException e : commandResponse.getErrors()) {
                            callback.addError(ErrorCodeMapper.classifyError(e));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else { // don't know the error - should never hit this
                        // Same fallback as authorizeCard: a synthesized "-1" UnknownError so the
                        // failure is never reported empty in this branch.
                        callback.addError(new ErrorResponseException("-1", "The response indicates a failure but provided no message.", null, ErrorKind.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public TakePaymentResponseHandler getResponse() {
                    return takePaymentResponseHandler;
                }
            };
            executor.execute(takePaymentRequest, commandCallback);
        } else if (credentials.getAuthMethod() == AuthMethod.GMADAPTER) {
            // The GMADAPTER request is built from the invoice alone; the token is supplied
            // afterwards as the check-in id.
            final TakePaymentRequest gmAdapterRequest = new TakePaymentRequest(invoice);
            // Must be set before execute below, since the request is sent as built at that point.
            gmAdapterRequest.setCheckinId(token);
            final TransactionResponse response = new TransactionResponse();

            ResponseListener<TransactionResponse> commandCallback = new ResponseListener<TransactionResponse>() {
                @Override
                public void deliver(TransactionResponse commandResponse) {
                    // Same trace name scheme as authorizeCard's GMADAPTER branch.
                    SdkLogger.traceEvent("MerchantTakePayment." + invoice.getPaymentMethod().toString().toUpperCase(),
                            commandResponse.getCorrelationId(), gmAdapterRequest.getElapsedMillis(), commandResponse.getErrors());

                    if (commandResponse.isSuccess()) { // the overall call succeeded
                        callback.setSuccess(true);
                        // As in the OAuth branch, the record carries only the transaction number.
                        callback.invoke(invoice.createTransactionRecord(commandResponse.getTxnNum()));
                    } else if (!commandResponse.isSuccess() && commandResponse.hasErrors()) { // it failed, with an error code. wrap it up.
                        for (ErrorResponseException e : commandResponse.getErrors()) {
                            callback.addError(ErrorCodeMapper.classifyError(e));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else { // it failed without an error
                        // As in authorizeCard's GMADAPTER branch, no synthesized error is added
                        // when hasErrors is false.
                        callback.setSuccess(false);
                        for (ErrorResponseException e : commandResponse.getErrors()) {
                            callback.addError(ErrorCodeMapper.classifyError(e));
                        }
                        callback.invoke(null);
                    }
                }

                @Override
                public TransactionResponse getResponse() {
                    return response;
                }
            };

            // Result is delivered only through the listener above.
            executor.execute(gmAdapterRequest, commandCallback);
        } else {
            reportNoAuthMethod(callback);
        }
    }

    @Override
    public void capturePayment(InvoiceImpl invoice, ResponseCallback<TransactionRecord> callback) {
        // Capture and void both pass the same arguments to processPayment, so the request sent
        // depends only on the invoice and the current auth method.
        processPayment(invoice, callback);
    }

    @Override
    public void voidPayment(InvoiceImpl invoice, ResponseCallback<TransactionRecord> callback) {
        // Identical to capturePayment; see processPayment.
        processPayment(invoice, callback);
    }

    /**
     * Shared body for capture and void: OAuth is rejected as unsupported, GMADAPTER sends a
     * TakePaymentRequest built from the invoice alone, and anything else gets the no-auth error.
     */
    private void processPayment(final InvoiceImpl invoice, final ResponseCallback<TransactionRecord> callback) {
        credentials = SdkCore.getCredentials();

        if (credentials.getAuthMethod() == AuthMethod.OAUTH) {
            // Reported synchronously; no request is built for OAuth.
            reportUnsupportedOperation(callback);
        } else if (credentials.getAuthMethod() == AuthMethod.GMADAPTER) {
            final TakePaymentRequest request = new TakePaymentRequest(invoice);
            // Only a success flag and errors are read from this reply, so no transaction data
            // comes back.
            final SuccessFlagResponse response = new SuccessFlagResponse();

            ResponseListener<SuccessFlagResponse> commandCallback = new ResponseListener<SuccessFlagResponse>() {
                @Override
                public void deliver(SuccessFlagResponse commandResponse) {
                    // log request:
                    SdkLogger.traceEvent("MerchantTakePayment." + invoice.getPaymentMethod().toString().toUpperCase(),
                            commandResponse.getCorrelationId(), request.getElapsedMillis(), commandResponse.getErrors());

                    if (commandResponse.isSuccess()) {
                        // void and capture operations don't need a TransactionRecord after success, so return an empty object
                        callback.setSuccess(true);
                        // The record is created with an empty transaction number, so callers get a
                        // non-null result on success but no usable number.
                        callback.invoke(invoice.createTransactionRecord(""));
                    } else if (!commandResponse.isSuccess() && commandResponse.hasErrors()) {
                        for (ErrorResponseException e : commandResponse.getErrors()) {
                            callback.addError(ErrorCodeMapper.classifyError(e));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        // consider the operation to have failed, but not necessarily having errors
                        callback.setSuccess(false);
                        for (ErrorResponseException e : commandResponse.getErrors()) {
                            callback.addError(ErrorCodeMapper.classifyError(e));
                        }
                        callback.invoke(null);
                    }
                }

                @Override
                public SuccessFlagResponse getResponse() {
                    return response;
                }
            };
            // Result is delivered only through the listener above.
            executor.execute(request, commandCallback);
        } else {
            reportNoAuthMethod(callback);
        }
    }

    /**
     * Wildcard callback type lets both Boolean and TransactionRecord callbacks use this; it adds
     * one error with code "01046" and kind NoTokenError, marks failure, and invokes with null.
     */
    private void reportNoAuthMethod(ResponseCallback<?> callback) {
        callback.addError(new ErrorResponseException("01046", "You are attempting to use a method with no authentication method specified.", null, ErrorKind.NoTokenError));
        callback.setSuccess(false);
        callback.invoke(null);
    }

    /**
     * Same order as reportNoAuthMethod (add error, mark failure, invoke null) but with code
     * "01045" and kind UnSupportedOperationError.
     */
    private void reportUnsupportedOperation(ResponseCallback<?> callback) {
        callback.addError(new ErrorResponseException("01045", "this operation is not supported with the authentication method you are using.", null, ErrorKind.UnSupportedOperationError));
        callback.setSuccess(false);
        callback.invoke(null);
    }

    @Override
    public void checkRefundEligibility(SecureCreditCard card, String invoiceId, final ResponseCallback<Boolean> callback) {
        // A card without secure data is treated as an empty JSON object, so the optString calls
        // below still run and yield empty strings instead of failing.
        JSONObject secureData = card.getSecureData() != null ? card.getSecureData() : new JSONObject();
        // optString returns an empty string for a missing key, so emv and the serial are sent as
        // "" when the card lacks them.
        String emv = secureData.optString("emv");
        String csn = secureData.optString("serial");
        String hasSig = secureData.optString("signaturePresent");
        String hasPin = secureData.optString("pinPresent");
        // Unlike the other entry points, credentials are read only after the card data has been
        // extracted; the order has no effect on the request.
        credentials = SdkCore.getCredentials();

        // The test is "not OAuth", so GMADAPTER and any other method, including none, go to the
        // network here; no no-auth error is reported by this method.
        if (credentials.getAuthMethod() != AuthMethod.OAUTH) {
            // Only the exact string "true" sets the flag; for example "TRUE", "1" or a missing key
            // all give false.
            Boolean sigBool = (hasSig == null) ? false : hasSig.equals("true");
            Boolean pinBool = (hasPin == null) ? false : hasPin.equals("true");
            // The request carries the invoice id, EMV data, the two flags and the card serial, in
            // that order.
            final CheckRefundEligibilityRequest request = new CheckRefundEligibilityRequest(invoiceId, emv, sigBool, pinBool, csn);

            final EligibilityResponse response = new EligibilityResponse();

            ResponseListener<EligibilityResponse> commandCallback = new ResponseListener<EligibilityResponse>() {
                @Override
                public void deliver(EligibilityResponse commandResponse) {
                    // log request:
                    SdkLogger.traceEvent("MerchantCheckRefundEligibility",
                            commandResponse.getCorrelationId(), request.getElapsedMillis(), commandResponse.getErrors());

                    if (commandResponse.isSuccess()) {
                        callback.setSuccess(true);
                        // Success passes the server's eligibility answer; it may be false even
                        // though the call itself succeeded.
                        callback.invoke(commandResponse.isEligible());
                    } else if (!commandResponse.isSuccess() && commandResponse.hasErrors()) {
                        for (ErrorResponseException e : commandResponse.getErrors()) {
                            callback.addError(ErrorCodeMapper.classifyError(e));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        // consider the operation to have failed, but not necessarily having errors
                        callback.setSuccess(false);
                        for (ErrorResponseException e : commandResponse.getErrors()) {
                            callback.addError(ErrorCodeMapper.classifyError(e));
                        }
                        // This branch invokes with false, while the error branch above invokes
                        // with null, so callers may see either on failure.
                        callback.invoke(false);
                    }
                }

                @Override
                public EligibilityResponse getResponse() {
                    return response;
                }
            };
            executor.execute(request, commandCallback);
        } else {
            // Refund eligibility is rejected for OAuth without sending anything.
            reportUnsupportedOperation(callback);
        }
    }

    @Override
    public void refundAmount(String txnId, BigDecimal amount, ResponseCallback<TransactionRecord> callback) {
        // Both branches build a refund request from txnId and amount. Any other auth method gets the
        // "no auth method" error without a network call.
        credentials = SdkCore.getCredentials();
        // OAuth path uses the RefundRequest from the api package and reads the reply into a
        // RefundResponseHandler.
        if (credentials.getAuthMethod() == AuthMethod.OAUTH) {
            final RefundRequest refundRequest = new RefundRequest(txnId, amount);
            final RefundResponseHandler refundResponseHandler = new RefundResponseHandler();

            ResponseListener<RefundResponseHandler> commandCallback = new ResponseListener<RefundResponseHandler>() {
                @Override
                public void deliver(final RefundResponseHandler refundResponse) {
                    // Trace name is fixed, with no payment-method suffix.
                    SdkLogger.traceEvent("HereAPIRefund", refundResponse.getCorrelationId(), refundRequest.elapsedMillis(), refundResponse.getErrors());
                    if (refundResponse.isSuccess()) {
                        callback.setSuccess(true);
                        // The record holds the refund id in its first field; the other three
                        // fields are null.
                        callback.invoke(new TransactionRecordImpl(refundResponse.getRefundId(), null, null, null));
                    } else if (!refundResponse.isSuccess() && refundResponse.hasErrors()) {
                        for (ErrorResponseException e : refundResponse.getErrors()) {
                            callback.addError(ErrorCodeMapper.classifyError(e));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else { // don't know the error, should never hit this
                        // Same "-1" UnknownError fallback as the authorization methods.
                        callback.addError(new ErrorResponseException("-1", "The response indicates a failure but provided no message.", null, ErrorKind.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public RefundResponseHandler getResponse() {
                    return refundResponseHandler;
                }
            };
            executor.execute(refundRequest, commandCallback);
        } else if (credentials.getAuthMethod() == AuthMethod.GMADAPTER) {
            // The fully qualified name is needed because this RefundRequest shares its simple name
            // with the imported api class used in the OAuth branch.
            final com.paypal.merchant.sdk.internal.a.request.RefundRequest refundRequest = new com.paypal.merchant.sdk.internal.a.request.RefundRequest(txnId, amount);
            final NVPRefundResponse refundResponseHandler = new NVPRefundResponse();

            ResponseListener<NVPRefundResponse> commandCallback = new ResponseListener<NVPRefundResponse>() {
                @Override
                public void deliver(final NVPRefundResponse refundResponse) {
                    // Logged as "NVPAPIRefund"; elapsed time comes from elapsedMillis here, as in
                    // the OAuth branch.
                    SdkLogger.traceEvent("NVPAPIRefund", refundResponse.getCorrelationId(), refundRequest.elapsedMillis(), refundResponse.getErrors());
                    if (refundResponse.isSuccess()) {
                        callback.setSuccess(true);
                        // The refund's transaction number fills the first record field; the rest
                        // stay null.
                        callback.invoke(new TransactionRecordImpl(refundResponse.getTxnNum(), null, null, null));
                    } else if (!refundResponse.isSuccess() && refundResponse.hasErrors()) { // refund failed with an error
                        for (ErrorResponseException e : refundResponse.getErrors()) {
                            callback.addError(ErrorCodeMapper.classifyError(e));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else { // don't know the error, should never hit this
                        // Unlike the other GMADAPTER branches, this one does add the synthesized
                        // UnknownError when no errors are present.
                        callback.addError(new ErrorResponseException("-1", "The response indicates a failure but provided no message.", null, ErrorKind.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public NVPRefundResponse getResponse() {
                    return refundResponseHandler;
                }
            };
            // we're doing an NVP request
            executor.execute(refundRequest, commandCallback);
        } else {
            // Any other auth method gets the no-auth error synchronously.
            reportNoAuthMethod(callback);
        }
    }

    @Override
    public void finalizePayment(TransactionRecord transaction, final String signatureBase64, final ResponseCallback<TransactionRecord> callback) {
        // A local variable shadows the shared field, so this method reads credentials without
        // overwriting it.
        final Credentials credentials = SdkCore.getCredentials();
        if (AuthMethod.OAUTH == credentials.getAuthMethod()) {
            // Invoice id, handle and response code come from the given record, so it should be one
            // that carries them, such as the detailed record from authorizeCard; the signature is
            // passed as given.
            final FinalizePaymentRequest finalizePaymentRequest = new FinalizePaymentRequest(transaction.getPayPalInvoiceId(), transaction.getTransactionHandle(),
                    transaction.getResponseCode(), signatureBase64);
            final TransactionNumberResponse finalizePaymentNumberResponse = new TransactionNumberResponse();

            ResponseListener<TransactionNumberResponse> commandCallback = new ResponseListener<TransactionNumberResponse>() {
                @Override
                public void deliver(final TransactionNumberResponse finalizeResponse) {
                    SdkLogger.traceEvent("HereAPIFinalizeTransaction", finalizeResponse.getCorrelationId(), finalizePaymentRequest.elapsedMillis(), finalizeResponse.getErrors());
                    if (finalizeResponse.isSuccess()) {
                        callback.setSuccess(true);
                        // The finalized transaction number fills the first record field; the other
                        // fields are null.
                        callback.invoke(new TransactionRecordImpl(finalizeResponse.getTxnNumber(), null, null, null));
                    } else if (!finalizeResponse.isSuccess() && finalizeResponse.hasErrors()) { // it failed with an error
                        for (ErrorResponseException e : finalizeResponse.getErrors()) {
                            callback.addError(ErrorCodeMapper.classifyError(e));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else { // don't know the error, should never hit this
                        // Same "-1" UnknownError fallback as elsewhere in the OAuth branches.
                        callback.addError(new ErrorResponseException("-1", "The response indicates a failure but provided no message.", null, ErrorKind.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public TransactionNumberResponse getResponse() {
                    return finalizePaymentNumberResponse;
                }
            };
            // Result is delivered only through the listener above.
            executor.execute(finalizePaymentRequest, commandCallback);
        } else if (AuthMethod.GMADAPTER == credentials.getAuthMethod()) {
            // The literal "Sign" fills the same argument slot that finalizePaymentWithDetails fills
            // with action.
            final com.paypal.merchant.sdk.internal.a.request.FinalizePaymentRequest finalizePaymentRequest =
                    new com.paypal.merchant.sdk.internal.a.request.FinalizePaymentRequest(transaction.getPayPalInvoiceId(),
                            transaction.getTransactionHandle(), "Sign", transaction.getResponseCode(), signatureBase64);
            // Only a transaction number and errors are read from this reply.
            final TxnNumResponse finalizePaymentNumberResponse = new TxnNumResponse();

            ResponseListener<TxnNumResponse> commandCallback = new ResponseListener<TxnNumResponse>() {
                @Override
                public void deliver(final TxnNumResponse finalizeResponse) {
                    // Logged as "MerchantFinalizeTransaction" with elapsed time from
                    // getElapsedMillis.
                    SdkLogger.traceEvent("MerchantFinalizeTransaction", finalizeResponse.getCorrelationId(),
                            finalizePaymentRequest.getElapsedMillis(), finalizeResponse.getErrors());

                    if (finalizeResponse.isSuccess()) {
                        callback.setSuccess(true);
                        // Same record shape as the OAuth branch: transaction number only.
                        callback.invoke(new TransactionRecordImpl(finalizeResponse.getTxnNum(), null, null, null));
                    } else if (!finalizeResponse.isSuccess() && finalizeResponse.hasErrors()) {
                        for (ErrorResponseException e : finalizeResponse.getErrors()) {
                            callback.addError(ErrorCodeMapper.classifyError(e));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else { // don't know the error, should never hit this
                        // This GMADAPTER branch adds the synthesized UnknownError when no errors
                        // are present.
                        callback.addError(new ErrorResponseException("-1", "The response indicates a failure but provided no message.", null, ErrorKind.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public TxnNumResponse getResponse() {
                    return finalizePaymentNumberResponse;
                }
            };
            executor.execute(finalizePaymentRequest, commandCallback);
        } else {
            // Any other auth method gets the no-auth error synchronously.
            reportNoAuthMethod(callback);
        }
    }

    @Override
    public void finalizePaymentWithDetails(TransactionRecord transaction, final String emvData, final String signatureBase64, final String action, final ResponseCallback<TransactionRecord> callback) {

        // Uses a local credentials variable, as finalizePayment does, so the shared field is
        // left unchanged.
        final Credentials credentials = SdkCore.getCredentials();
        // The action parameter is not used in this branch; only emvData is added to the OAuth
        // request.
        if (AuthMethod.OAUTH == credentials.getAuthMethod()) {
            // Same as finalizePayment, with the EMV data added to the request.
            final FinalizePaymentRequest finalizePaymentRequest = new FinalizePaymentRequest(transaction.getPayPalInvoiceId(), transaction.getTransactionHandle(),
                    transaction.getResponseCode(), signatureBase64, emvData);
            // Reply handling matches finalizePayment's OAuth branch exactly.
            final TransactionNumberResponse finalizePaymentNumberResponse = new TransactionNumberResponse();

            ResponseListener<TransactionNumberResponse> commandCallback = new ResponseListener<TransactionNumberResponse>() {
                @Override
                public void deliver(final TransactionNumberResponse finalizeResponse) {
                    // Same trace name as finalizePayment, so the two calls cannot be told apart in
                    // the log by name.
                    SdkLogger.traceEvent("HereAPIFinalizeTransaction", finalizeResponse.getCorrelationId(), finalizePaymentRequest.elapsedMillis(), finalizeResponse.getErrors());
                    if (finalizeResponse.isSuccess()) {
                        callback.setSuccess(true);
                        // Transaction number only, as in finalizePayment.
                        callback.invoke(new TransactionRecordImpl(finalizeResponse.getTxnNumber(), null, null, null));
                    } else if (!finalizeResponse.isSuccess() && finalizeResponse.hasErrors()) { // it failed with an error
                        for (ErrorResponseException e : finalizeResponse.getErrors()) {
                            callback.addError(ErrorCodeMapper.classifyError(e));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else { // don't know the error, should never hit this
                        // Same "-1" UnknownError fallback.
                        callback.addError(new ErrorResponseException("-1", "The response indicates a failure but provided no message.", null, ErrorKind.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public TransactionNumberResponse getResponse() {
                    return finalizePaymentNumberResponse;
                }
            };
            // Result is delivered only through the listener above.
            executor.execute(finalizePaymentRequest, commandCallback);
        } else if (AuthMethod.GMADAPTER == credentials.getAuthMethod()) {
            // action goes where finalizePayment passes "Sign", and emvData is added after the
            // signature.
            final com.paypal.merchant.sdk.internal.a.request.FinalizePaymentRequest finalizePaymentRequest =
                    new com.paypal.merchant.sdk.internal.a.request.FinalizePaymentRequest(transaction.getPayPalInvoiceId(),
                            transaction.getTransactionHandle(), action, transaction.getResponseCode(), signatureBase64, emvData);
            // Only a transaction number and errors are read from this reply.
            final TxnNumResponse finalizePaymentNumberResponse = new TxnNumResponse();

            // The handling below matches finalizePayment's GMADAPTER branch.
            ResponseListener<TxnNumResponse> commandCallback = new ResponseListener<TxnNumResponse>() {
                @Override
                public void deliver(final TxnNumResponse finalizeResponse) {
                    SdkLogger.traceEvent("MerchantFinalizeTransaction", finalizeResponse.getCorrelationId(),
                            finalizePaymentRequest.getElapsedMillis(), finalizeResponse.getErrors());

                    if (finalizeResponse.isSuccess()) {
                        callback.setSuccess(true);
                        callback.invoke(new TransactionRecordImpl(finalizeResponse.getTxnNum(), null, null, null));
                    } else if (!finalizeResponse.isSuccess() && finalizeResponse.hasErrors()) {
                        for (ErrorResponseException e : finalizeResponse.getErrors()) {
                            callback.addError(ErrorCodeMapper.classifyError(e));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else { // don't know the error, should never hit this
                        callback.addError(new ErrorResponseException("-1", "The response indicates a failure but provided no message.", null, ErrorKind.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public TxnNumResponse getResponse() {
                    return finalizePaymentNumberResponse;
                }
            };
            // Result is delivered only through the listener above.
            executor.execute(finalizePaymentRequest, commandCallback);
        } else {
            // Any other auth method gets the no-auth error synchronously.
            reportNoAuthMethod(callback);
        }
    }

    /**
     * Runs synchronously and sends nothing: it builds the same request a card authorization would
     * and returns its body as a string.
     */
    @Override
    public String tokenizeCard(InvoiceImpl invoice, SecureCreditCard card, String signature) {
        credentials = SdkCore.getCredentials();
        // Stays null when the auth method is neither OAUTH nor GMADAPTER, and that null is
        // returned; no error is reported in that case.
        String tokenString = null;

        if (credentials.getAuthMethod() == AuthMethod.OAUTH) {
            // Built exactly as in authorizeCard's OAuth branch, so the body matches what that call
            // would send, plus any signature.
            final InvoicePayRequest request = new InvoicePayRequest(invoice, card);

            // A null signature leaves the request unchanged. In the OAuth branch the value is
            // passed through setSignature.
            if (null != signature) {
                request.setSignature(signature);
            }
            // The request must be fully configured before getBody, since the body is read only
            // once, here.
            tokenString = request.getBody();
        } else if (credentials.getAuthMethod() == AuthMethod.GMADAPTER) {
            // Built exactly as in authorizeCard's GMADAPTER branch.
            final TakePaymentRequest request = new TakePaymentRequest(invoice, card);

            if (null != signature) {
                // In the GMADAPTER branch the same parameter also goes to setSignature.
                request.setSignature(signature);
            }
            // The body is read after the optional signature is set, so it includes it.
            tokenString = request.getBody();
        }

        // Returns the request body from whichever branch ran, or null.
        return tokenString;
    }

    @Override
    public void sendReceipt(TransactionRecord record, String recipientAddress, boolean isEmail, ResponseCallback<Boolean> callback) {
        // Receipts are sent only with OAuth; GMADAPTER is rejected as unsupported and anything
        // else gets the no-auth error.
        credentials = SdkCore.getCredentials();
        if (credentials.getAuthMethod() == AuthMethod.OAUTH) {
            // The invoice argument is null, so sendReceiptInternal builds the request from the
            // record.
            sendReceiptInternal(null, record, recipientAddress, isEmail, callback);
        } else if (credentials.getAuthMethod() == AuthMethod.GMADAPTER) {
            reportUnsupportedOperation(callback);
        } else {
            reportNoAuthMethod(callback);
        }
    }

    @Override
    public void sendInvoiceReceipt(Invoice invoice, String recipientAddress, boolean isEmail, ResponseCallback<Boolean> callback) {
        // Same dispatch as sendReceipt, but the receipt is keyed by an invoice rather than a
        // transaction record.
        credentials = SdkCore.getCredentials();
        if (credentials.getAuthMethod() == AuthMethod.OAUTH) {
            // The record argument is null, so sendReceiptInternal builds the request from the
            // invoice.
            sendReceiptInternal(invoice, null, recipientAddress, isEmail, callback);
        } else if (credentials.getAuthMethod() == AuthMethod.GMADAPTER) {
            reportUnsupportedOperation(callback);
        } else {
            reportNoAuthMethod(callback);
        }
    }

    /**
     * Picks the request constructor by which source is present: a non-null record wins; otherwise
     * the invoice is used, even if it is also null.
     */
    private void sendReceiptInternal(Invoice invoice, TransactionRecord record, String recipientAddress, boolean isEmail, final ResponseCallback<Boolean> callback) {
        SendReceiptRequest sendReceiptRequest = null;

        if (record != null) {
            sendReceiptRequest = new SendReceiptRequest(record, recipientAddress, isEmail);
        } else {
            sendReceiptRequest = new SendReceiptRequest(invoice, recipientAddress, isEmail);
        }

        // Copied into a final local because the anonymous listener below reads it and the variable
        // above is assigned twice.
        final SendReceiptRequest request = sendReceiptRequest;
        final BooleanResponseHandler sendReceiptResponseHandler = new BooleanResponseHandler();

        ResponseListener<BooleanResponseHandler> commandCallback = new ResponseListener<BooleanResponseHandler>() {
            @Override
            public void deliver(final BooleanResponseHandler sendReceiptResponse) {
                // log request:
                SdkLogger.traceEvent("HereAPISendReceip", sendReceiptResponse.getCorrelationId(), request.elapsedMillis(), sendReceiptResponse.getErrors());

                if (sendReceiptResponse.isSuccess()) {
                    callback.setSuccess(true);
                    // Success invokes with true, while both failure branches invoke with null, so
                    // callers get true or null, never false.
                    callback.invoke(true);
                } else if (!sendReceiptResponse.isSuccess() && sendReceiptResponse.hasErrors()) {
                    for (ErrorResponseException e : sendReceiptResponse.getErrors()) {
                        callback.addError(ErrorCodeMapper.classifyError(e));
                    }
                    callback.setSuccess(false);
                    callback.invoke(null);
                } else { // don't know the error - should never hit this
                    // Same "-1" UnknownError fallback as the other OAuth branches.
                    callback.addError(new ErrorResponseException("-1", "The response indicates a failure but provided no message.", null, ErrorKind.UnknownError));
                    callback.setSuccess(false);
                    callback.invoke(null);
                }
            }

            @Override
            public BooleanResponseHandler getResponse() {
                return sendReceiptResponseHandler;
            }
        };
        // Result is delivered only through the listener above; the public methods that call this
        // return nothing.
        executor.execute(request, commandCallback);
    }
}
