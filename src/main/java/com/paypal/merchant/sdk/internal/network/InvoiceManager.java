/*
 * Routes invoice operations to one of two request families, chosen by the auth method in SdkCore's
 * current credentials, and builds an invoice's JSON body. Each operation reads the credentials,
 * builds a request and an empty response object, and hands both to the executor held in
 * requestExecutor. The anonymous ResponseListener gives that response object back through
 * getResponse. In deliver it traces the call, adds any errors, sets the success flag and then
 * invokes the caller's callback. InvoiceJsonBuilder maps an InvoiceImpl into nested JSON through
 * static helpers for addresses, billing info and GMT dates.
 */
package com.paypal.merchant.sdk.internal.network;

import android.text.TextUtils;

import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.domain.InvoiceItem;
import com.paypal.merchant.sdk.domain.PaymentTerms;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.domain.shopping.Discount;
import com.paypal.merchant.sdk.domain.shopping.Shipping;
import com.paypal.merchant.sdk.domain.shopping.TaxRate;
import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.ErrorCodeMapper;
import com.paypal.merchant.sdk.internal.a.request.CreateInvoiceResponse;
import com.paypal.merchant.sdk.internal.a.request.SendInvoiceResponse;
import com.paypal.merchant.sdk.internal.a.request.DeleteInvoiceRequest;
import com.paypal.merchant.sdk.internal.a.request.DeviceAuthRequestHandler;
import com.paypal.merchant.sdk.internal.a.request.GetInvoiceDetailsRequest;
import com.paypal.merchant.sdk.internal.a.request.InvoiceCancelRequest;
import com.paypal.merchant.sdk.internal.a.request.InvoiceResponse;
import com.paypal.merchant.sdk.internal.a.request.InvoiceSaveResponse;
import com.paypal.merchant.sdk.internal.a.request.InvoiceUpdateResponse;
import com.paypal.merchant.sdk.internal.a.request.SaveInvoiceRequest;
import com.paypal.merchant.sdk.internal.a.request.SendInvoiceRequest;
import com.paypal.merchant.sdk.internal.api.request.GetInvoiceResponseHandler;
import com.paypal.merchant.sdk.internal.api.request.InvoiceCreateRequest;
import com.paypal.merchant.sdk.internal.api.request.InvoiceCreateResponseHandler;
import com.paypal.merchant.sdk.internal.api.request.InvoiceDeleteRequest;
import com.paypal.merchant.sdk.internal.api.request.InvoiceDetailsResponseHandler;
import com.paypal.merchant.sdk.internal.api.request.InvoiceGetRequest;
import com.paypal.merchant.sdk.internal.api.request.InvoiceSaveRequest;
import com.paypal.merchant.sdk.internal.api.request.SimpleResponseHandler;
import com.paypal.merchant.sdk.internal.logging.AmountFormatter;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.model.BuyerInfoImpl;
import com.paypal.merchant.sdk.internal.model.InvoiceImpl;
import com.paypal.merchant.sdk.internal.model.PaymentResult;
import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.shopping.amounts.DiscountImpl;
import com.paypal.merchant.sdk.internal.shopping.amounts.ShippingImpl;
import com.paypal.merchant.sdk.internal.shopping.amounts.TaxRateImpl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the invoice manager for merchant flows
 */

public class InvoiceManager implements MerchantService {
    /**
     * Every operation below sends through this executor; it is set once in the constructor from
     * VolleyServiceImpl.getInstance().
     */
    private RequestExecutor requestExecutor;
    private RequestExecutor httpTaskExecutor;
    /**
     * Created eagerly when the class loads, so getInstance never returns null and the private
     * constructor runs once, fetching both executors at that moment.
     */
    private static MerchantService instance = new InvoiceManager();

    private InvoiceManager() {
        this.requestExecutor = VolleyServiceImpl.getInstance();
        this.httpTaskExecutor = ServiceImpl.getInstance();
    }

    /**
     * Hands out the single shared instance typed as MerchantService, so callers see only the
     * interface operations.
     */
    public static MerchantService getInstance() {
        return instance;
    }

    /**
     * Chooses the request by the current auth method: OAUTH sends the REST InvoiceCreateRequest
     * and GMADAPTER the GMAdapter one. Any other method throws error 01046 on the calling
     * thread before anything is sent, and the callback is not invoked.
     */
    @Override
    public void createInvoice(final InvoiceImpl invoice, final ResponseCallback<PaymentResult> responseCallback) {

        // Credentials are read on every call rather than cached, so a change of auth method takes
        // effect on the next operation; a null from SdkCore would fail here with a
        // NullPointerException before any request exists.
        final Credentials credentials = SdkCore.getCredentials();
        if (credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
            final InvoiceCreateRequest request = new InvoiceCreateRequest(invoice);
            // The handler wraps the same invoice object the request was built from; the executor
            // obtains it through getResponse below.
            final InvoiceCreateResponseHandler response = new InvoiceCreateResponseHandler(invoice);

            // Each deliver invokes the callback exactly once, choosing among three outcomes:
            // success, failure with server errors, or failure with no errors.
            ResponseListener<InvoiceCreateResponseHandler> callback = new ResponseListener<InvoiceCreateResponseHandler>() {
                @Override
                public void deliver(InvoiceCreateResponseHandler rawResponse) {

                    // Tracing runs before the outcome is checked, so successes and failures are
                    // both logged with the correlation id, elapsed time and errors.
                    SdkLogger.traceEvent("HereAPICreateInvoice", rawResponse.getCorrelationId(), request.elapsedMillis(), rawResponse.getErrors());

                    // Success is checked first, so any errors the handler may also hold are
                    // ignored and the created invoice is passed on.
                    if (rawResponse.isSuccess()) {
                        responseCallback.setSuccess(true);
                        responseCallback.invoke(rawResponse.getCreatedInvoice());

                    } else if (!rawResponse.isSuccess() && rawResponse.hasErrors()) {

                        // Each server error goes through ErrorCodeMapper.classifyError before it
                        // is added, so the callback receives classified errors in the iteration
                        // order of getErrors.
                        for (final ErrorResponseException err : rawResponse.getErrors()) {
                            responseCallback.addError(ErrorCodeMapper.classifyError(err));
                        }

                        // Errors are added before setSuccess and invoke, so the callback already
                        // holds them when it fires.
                        responseCallback.setSuccess(false);
                        responseCallback.invoke(null);
                    } else {
                        // A failed response with no errors still gets one synthetic error with
                        // code -1 and kind UnknownError, so this failure path always carries an
                        // error.
                        responseCallback.addError(new ErrorResponseException("-1", "The response indicates a failure but provided no message.", null, ErrorCodeMapper.ErrorKind.UnknownError));
                        responseCallback.setSuccess(false);
                        responseCallback.invoke(null);
                    }
                }

                @Override
                public InvoiceCreateResponseHandler getResponse() {
                    return response;
                }
            };

            // createInvoice returns nothing itself; the outcome reaches the caller only when the
            // executor calls deliver.
            this.requestExecutor.execute(request, callback);
        } else if(credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
            // Fully qualified because the GMADAPTER package has its own class named
            // InvoiceCreateRequest, which would clash with the imported REST one.
            final com.paypal.merchant.sdk.internal.a.request.InvoiceCreateRequest createRequest = new com.paypal.merchant.sdk.internal.a.request.InvoiceCreateRequest(invoice);
            // On this path the result comes from an InvoiceSaveResponse built around the caller's
            // invoice, rather than from a create handler.
            final InvoiceSaveResponse saveInvoiceResponse = new InvoiceSaveResponse(invoice);

            ResponseListener<InvoiceSaveResponse> callback = new ResponseListener<InvoiceSaveResponse>() {

                @Override
                public void deliver(InvoiceSaveResponse rawResponse) {

                    // Traced as CreateInvoice and timed with getElapsedMillis, while the REST path
                    // uses HereAPICreateInvoice and elapsedMillis.
                    SdkLogger.traceEvent("CreateInvoice", rawResponse.getCorrelationId(), createRequest.getElapsedMillis(), rawResponse.getErrors());
                    if(rawResponse.isSuccess()) {
                        responseCallback.setSuccess(true);
                        // On success the save response's getInvoiceInfo becomes the PaymentResult
                        // handed to the caller.
                        responseCallback.invoke(rawResponse.getInvoiceInfo());
                    } else if (!rawResponse.isSuccess() && rawResponse.hasErrors()) {
                        for(final ErrorResponseException error : rawResponse.getErrors()) {
                            responseCallback.addError(ErrorCodeMapper.classifyError(error));
                        }
                        responseCallback.setSuccess(false);
                        responseCallback.invoke(null);
                    } else {
                        // This fallback matches the REST path's, so callers see the same -1
                        // UnknownError whichever auth method is active.
                        responseCallback.addError(new ErrorResponseException("-1", "The response indicates a failure but provided no message.", null, ErrorCodeMapper.ErrorKind.UnknownError));
                        responseCallback.setSuccess(false);
                        responseCallback.invoke(null);
                    }
                }

                @Override
                public InvoiceSaveResponse getResponse() {
                    return saveInvoiceResponse;
                }
            };
            // Sent through the same executor as the REST request; only the request and response
            // types differ.
            this.requestExecutor.execute(createRequest, callback);
        } else {
            throw new ErrorResponseException("01046", "You are attempting to use a method with no authentication method specified.", null, ErrorCodeMapper.ErrorKind.NoTokenError);
        }
    }

    /**
     * Same dispatch as createInvoice. OAUTH sends an InvoiceSaveRequest, GMADAPTER sends a
     * SaveInvoiceRequest, and any other method throws 01046.
     */
    @Override
    public void saveInvoice(final InvoiceImpl invoice, final ResponseCallback<PaymentResult> responseCallback) {

        final Credentials credentials = SdkCore.getCredentials();
        if(credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
            final InvoiceSaveRequest request = new InvoiceSaveRequest(invoice);
            // Unlike the create handler, this details handler is constructed without the invoice.
            final InvoiceDetailsResponseHandler invoiceResponse = new InvoiceDetailsResponseHandler();

            ResponseListener<InvoiceDetailsResponseHandler> callback = new ResponseListener<InvoiceDetailsResponseHandler>() {

                @Override
                public void deliver(InvoiceDetailsResponseHandler rawResponse) {

                    // Saves are traced under HereAPIUpdateInvoice, so they show up as updates in
                    // the trace log.
                    SdkLogger.traceEvent("HereAPIUpdateInvoice", rawResponse.getCorrelationId(), request.elapsedMillis(), rawResponse.getErrors());

                    if (rawResponse.isSuccess()) {

                        responseCallback.setSuccess(true);
                        // On success the handler's getInvoice is passed as the PaymentResult.
                        responseCallback.invoke(rawResponse.getInvoice());

                    } else if (!rawResponse.isSuccess() && rawResponse.hasErrors()) {
                        for (final ErrorResponseException error : rawResponse.getErrors()) {
                            responseCallback.addError(ErrorCodeMapper.classifyError(error));
                        }

                        responseCallback.setSuccess(false);
                        responseCallback.invoke(null);

                    } else {
                        responseCallback.addError(new ErrorResponseException("-1", "The response indicates a failure but provided no message.", null, ErrorCodeMapper.ErrorKind.UnknownError));
                        responseCallback.setSuccess(false);
                        responseCallback.invoke(null);
                    }
                }

                @Override
                public InvoiceDetailsResponseHandler getResponse() {
                    return invoiceResponse;
                }
            };

            // The handler is filled by the executor and returned to deliver through getResponse.
            this.requestExecutor.execute(request, callback);
        } else if(credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
            final SaveInvoiceRequest saveRequest = new SaveInvoiceRequest(invoice);
            // InvoiceUpdateResponse wraps the caller's invoice, as the create path's
            // InvoiceSaveResponse does.
            final InvoiceUpdateResponse saveInvoiceResponse = new InvoiceUpdateResponse(invoice);

            ResponseListener<InvoiceUpdateResponse> callback = new ResponseListener<InvoiceUpdateResponse>() {

                @Override
                public void deliver(InvoiceUpdateResponse rawResponse) {

                    // The trace name comes from the request's getOperationName instead of a
                    // literal; every other traced call in this class passes a fixed string.
                    SdkLogger.traceEvent(saveRequest.getOperationName(), rawResponse.getCorrelationId(), saveRequest.getElapsedMillis(), rawResponse.getErrors());
                    if(rawResponse.isSuccess()) {
                        responseCallback.setSuccess(true);
                        // On success the caller receives getInvoiceInfo() from the response.
                        responseCallback.invoke(rawResponse.getInvoiceInfo());
                    } else if (!rawResponse.isSuccess() && rawResponse.hasErrors()) {
                        for(final ErrorResponseException error : rawResponse.getErrors()) {
                            responseCallback.addError(ErrorCodeMapper.classifyError(error));
                        }
                        responseCallback.setSuccess(false);
                        responseCallback.invoke(null);
                    } else {
                        responseCallback.addError(new ErrorResponseException("-1", "The response indicates a failure but provided no message.", null, ErrorCodeMapper.ErrorKind.UnknownError));
                        responseCallback.setSuccess(false);
                        responseCallback.invoke(null);
                    }
                }

                @Override
                public InvoiceUpdateResponse getResponse() {
                    return saveInvoiceResponse;
                }
            };
            // As with create, the REST and GMADAPTER branches share requestExecutor and differ
            // only in their request and response classes.
            this.requestExecutor.execute(saveRequest, callback);
        } else {
            throw new ErrorResponseException("01046", "You are attempting to use a method with no authentication method specified.", null, ErrorCodeMapper.ErrorKind.NoTokenError);
        }
    }

    /**
     * Reports a Boolean instead of a result object. OAUTH sends InvoiceDeleteRequest with a
     * SimpleResponseHandler, GMADAPTER sends DeleteInvoiceRequest with a DeviceAuthRequestHandler,
     * and any other auth method throws 01046.
     */
    @Override
    public void deleteInvoice(final InvoiceImpl invoice, final ResponseCallback<Boolean> responseCallback) {

        final Credentials credentials = SdkCore.getCredentials();
        if(credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
            // The whole invoice goes to the request; the handler is created empty, since nothing
            // but success or failure is read from it.
            final InvoiceDeleteRequest request = new InvoiceDeleteRequest(invoice);
            final SimpleResponseHandler response = new SimpleResponseHandler();

            ResponseListener<SimpleResponseHandler> callback = new ResponseListener<SimpleResponseHandler>() {

                @Override
                public void deliver(SimpleResponseHandler rawResponse) {
                    SdkLogger.traceEvent("HereAPIDeleteInvoice", rawResponse.getCorrelationId(), request.elapsedMillis(), rawResponse.getErrors());

                    if (rawResponse.isSuccess()) {

                        responseCallback.setSuccess(true);
                        // Success is reported as true, because the handler carries no invoice to
                        // return.
                        responseCallback.invoke(true);
                    } else if (!rawResponse.isSuccess() && rawResponse.hasErrors()) {
                        for (final ErrorResponseException error : rawResponse.getErrors()) {
                            responseCallback.addError(ErrorCodeMapper.classifyError(error));
                        }

                        responseCallback.setSuccess(false);
                        // Failures on this REST path pass false along with the classified errors.
                        responseCallback.invoke(false);
                    } else {
                        responseCallback.addError(new ErrorResponseException("-1", "The response indicates a failure but provided no message.", null, ErrorCodeMapper.ErrorKind.UnknownError));
                        responseCallback.setSuccess(false);
                        responseCallback.invoke(false);
                    }
                }

                @Override
                public SimpleResponseHandler getResponse() {
                    return response;
                }
            };

            // Nothing is sent unless the auth method is OAUTH or GMADAPTER; both branches end at
            // requestExecutor.execute.
            this.requestExecutor.execute(request, callback);
        }  else if(credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
            final DeleteInvoiceRequest deleteRequest = new DeleteInvoiceRequest(invoice);
            final DeviceAuthRequestHandler deleteInvoiceResponse = new DeviceAuthRequestHandler();

            ResponseListener<DeviceAuthRequestHandler> callback = new ResponseListener<DeviceAuthRequestHandler>() {

                @Override
                public void deliver(DeviceAuthRequestHandler rawResponse) {

                    // Traced as DeleteInvoice, timed with the GMADAPTER request's
                    // getElapsedMillis.
                    SdkLogger.traceEvent("DeleteInvoice", rawResponse.getCorrelationId(), deleteRequest.getElapsedMillis(), rawResponse.getErrors());
                    if(rawResponse.isSuccess()) {
                        responseCallback.setSuccess(true);
                        responseCallback.invoke(true);
                    } else if (!rawResponse.isSuccess() && rawResponse.hasErrors()) {
                        for(final ErrorResponseException error : rawResponse.getErrors()) {
                            responseCallback.addError(ErrorCodeMapper.classifyError(error));
                        }
                        responseCallback.setSuccess(false);
                        responseCallback.invoke(null);
                    } else {
                        responseCallback.addError(new ErrorResponseException("-1", "The response indicates a failure but provided no message.", null, ErrorCodeMapper.ErrorKind.UnknownError));
                        responseCallback.setSuccess(false);
                        responseCallback.invoke(null);
                    }
                }

                @Override
                public DeviceAuthRequestHandler getResponse() {
                    return deleteInvoiceResponse;
                }
            };
            this.requestExecutor.execute(deleteRequest, callback);
        } else {
            // No recognised auth method: code 01046 with NoTokenError is thrown on the caller's
            // thread before any request is built, and the callback is not invoked.
            throw new ErrorResponseException("01046", "You are attempting to use a method with no authentication method specified.", null, ErrorCodeMapper.ErrorKind.NoTokenError);
        }
    }

    /**
     * Fetches by invoice.getId(), so the id must already be set; the same invoice object is also
     * given to the response handler on both paths.
     */
    @Override
    public void getInvoice(final InvoiceImpl invoice, final ResponseCallback<InvoiceImpl> responseCallback) {

        final Credentials credentials = SdkCore.getCredentials();
        if(credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
            // Only the id goes into the request, while the whole invoice goes to
            // GetInvoiceResponseHandler on the next line.
            final InvoiceGetRequest request = new InvoiceGetRequest(invoice.getId());
            final GetInvoiceResponseHandler response = new GetInvoiceResponseHandler(invoice);

            ResponseListener<GetInvoiceResponseHandler> callback = new ResponseListener<GetInvoiceResponseHandler>() {

                @Override
                public void deliver(GetInvoiceResponseHandler rawResponse) {
                    SdkLogger.traceEvent("HereAPIGetInvoice", rawResponse.getCorrelationId(), request.elapsedMillis(), rawResponse.getErrors());

                    if (rawResponse.isSuccess()) {

                        responseCallback.setSuccess(true);
                        // The callback receives the handler's getInvoice, typed as InvoiceImpl
                        // rather than PaymentResult.
                        responseCallback.invoke(rawResponse.getInvoice());
                    } else if (!rawResponse.isSuccess() && rawResponse.hasErrors()) {
                        for (final ErrorResponseException error : rawResponse.getErrors()) {
                            responseCallback.addError(ErrorCodeMapper.classifyError(error));
                        }

                        responseCallback.setSuccess(false);
                        responseCallback.invoke(null);
                    } else {
                        responseCallback.addError(new ErrorResponseException("-1", "The response indicates a failure but provided no message.", null, ErrorCodeMapper.ErrorKind.UnknownError));
                        responseCallback.setSuccess(false);
                        responseCallback.invoke(null);
                    }
                }

                @Override
                public GetInvoiceResponseHandler getResponse() {
                    return response;
                }
            };

            this.requestExecutor.execute(request, callback);
        } else if(credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
            // The GMADAPTER fetch uses GetInvoiceDetailsRequest with the same id, and
            // InvoiceResponse wraps the caller's invoice.
            final GetInvoiceDetailsRequest detailsRequest = new GetInvoiceDetailsRequest(invoice.getId());
            final InvoiceResponse invoiceResponse = new InvoiceResponse(invoice);

            ResponseListener<InvoiceResponse> callback = new ResponseListener<InvoiceResponse>() {

                @Override
                public void deliver(InvoiceResponse rawResponse) {

                    // Traced as GetInvoice; the REST path uses HereAPIGetInvoice.
                    SdkLogger.traceEvent("GetInvoice", rawResponse.getCorrelationId(), detailsRequest.getElapsedMillis(), rawResponse.getErrors());
                    if(rawResponse.isSuccess()) {
                        responseCallback.setSuccess(true);
                        // The GMADAPTER path delivers getInvoice() as the result.
                        responseCallback.invoke(rawResponse.getInvoice());
                    } else if (!rawResponse.isSuccess() && rawResponse.hasErrors()) {
                        for(final ErrorResponseException error : rawResponse.getErrors()) {
                            responseCallback.addError(ErrorCodeMapper.classifyError(error));
                        }
                        responseCallback.setSuccess(false);
                        responseCallback.invoke(null);
                    } else {
                        responseCallback.addError(new ErrorResponseException("-1", "The response indicates a failure but provided no message.", null, ErrorCodeMapper.ErrorKind.UnknownError));
                        responseCallback.setSuccess(false);
                        responseCallback.invoke(null);
                    }
                }

                @Override
                public InvoiceResponse getResponse() {
                    return invoiceResponse;
                }
            };
            this.requestExecutor.execute(detailsRequest, callback);
        } else {
            // Same 01046 NoTokenError as the other operations when no usable auth method is set.
            throw new ErrorResponseException("01046", "You are attempting to use a method with no authentication method specified.", null, ErrorCodeMapper.ErrorKind.NoTokenError);
        }
    }

    /**
     * Only GMADAPTER can send. OAUTH reports its refusal through the callback rather than
     * throwing, and any other auth method throws 01046.
     */
    @Override
    public void sendInvoice(final String invoiceId, final ResponseCallback<PaymentResult> responseCallback) {
        final Credentials credentials = SdkCore.getCredentials();
        if(credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
            // Under OAUTH the callback fires at once with success false, one -1 UnknownError and a
            // null result, and no request is made. setSuccess runs before addError here, the
            // reverse of the listener branches, but both still precede invoke.
            responseCallback.setSuccess(false);
            responseCallback.addError(new ErrorResponseException("-1", "SendInvoice is not supported with this Authentication Method (OAUTH)", null, ErrorCodeMapper.ErrorKind.UnknownError));
            responseCallback.invoke(null);
        } else if(credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
            // Sends by id alone; the response starts empty, and on success its getInvoice becomes
            // the PaymentResult.
            final SendInvoiceRequest sendInvoiceRequest = new SendInvoiceRequest(invoiceId);
            final SendInvoiceResponse response = new SendInvoiceResponse();

            ResponseListener<SendInvoiceResponse> callback = new ResponseListener<SendInvoiceResponse>() {

                @Override
                public void deliver(SendInvoiceResponse rawResponse) {
                    // Traced as SendInvoice with the send request's elapsed time.
                    SdkLogger.traceEvent("SendInvoice", rawResponse.getCorrelationId(), sendInvoiceRequest.getElapsedMillis(), rawResponse.getErrors());
                    if(rawResponse.isSuccess()) {
                        responseCallback.setSuccess(true);
                        responseCallback.invoke(rawResponse.getInvoice());
                    } else if (!rawResponse.isSuccess() && rawResponse.hasErrors()) {
                        for(final ErrorResponseException error : rawResponse.getErrors()) {
                            responseCallback.addError(ErrorCodeMapper.classifyError(error));
                        }
                        responseCallback.setSuccess(false);
                        responseCallback.invoke(null);
                    } else {
                        //not successful and does not have errors.
                        responseCallback.addError(new ErrorResponseException("-1", "The response indicates a failure but provided no message.", null, ErrorCodeMapper.ErrorKind.UnknownError));
                        responseCallback.setSuccess(false);
                        responseCallback.invoke(null);
                    }
                }

                @Override
                public SendInvoiceResponse getResponse() {
                    return response;
                }
            };
            this.requestExecutor.execute(sendInvoiceRequest, callback);
        } else {
            // Unlike the OAUTH case just above, this case throws 01046 instead of using the
            // callback.
            throw new ErrorResponseException("01046", "You are attempting to use a method with no authentication method specified.", null, ErrorCodeMapper.ErrorKind.NoTokenError);
        }
    }

    /**
     * Under OAUTH this throws 01045 with UnSupportedOperationError instead of calling back, unlike
     * sendInvoice, which reports its OAUTH refusal through the callback.
     */
    @Override
    public void cancelInvoice(String invoiceId, ResponseCallback<PaymentResult> responseCallback) {
        final Credentials credentials = SdkCore.getCredentials();
        if(credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
            throw new ErrorResponseException("01045", "cancelInvoice is not supported with the authentication method you are using.", null, ErrorCodeMapper.ErrorKind.UnSupportedOperationError);
        } else if(credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
            final InvoiceCancelRequest cancelRequest = new InvoiceCancelRequest(invoiceId);
            // Cancel results are read through a CreateInvoiceResponse, whose getInvoice becomes
            // the PaymentResult on success.
            final CreateInvoiceResponse response = new CreateInvoiceResponse();
            // The listener captures invoiceId-derived cancelRequest and responseCallback, so those
            // must stay effectively final even though the parameters aren't declared final.
            ResponseListener<CreateInvoiceResponse> callback = new ResponseListener<CreateInvoiceResponse>() {

                @Override
                public void deliver(CreateInvoiceResponse rawResponse) {
                    // Traced as CancelInvoice, timed by the cancel request.
                    SdkLogger.traceEvent("CancelInvoice", rawResponse.getCorrelationId(), cancelRequest.getElapsedMillis(), rawResponse.getErrors());
                    if(rawResponse.isSuccess()) {
                        responseCallback.setSuccess(true);
                        responseCallback.invoke(rawResponse.getInvoice());
                    } else if (!rawResponse.isSuccess() && rawResponse.hasErrors()) {
                        for(final ErrorResponseException error : rawResponse.getErrors()) {
                            responseCallback.addError(ErrorCodeMapper.classifyError(error));
                        }
                        responseCallback.setSuccess(false);
                        responseCallback.invoke(null);
                    } else {
                        //not successful and does not have errors.
                        responseCallback.addError(new ErrorResponseException("-1", "The response indicates a failure but provided no message.", null, ErrorCodeMapper.ErrorKind.UnknownError));
                        responseCallback.setSuccess(false);
                        responseCallback.invoke(null);
                    }
                }

                @Override
                public CreateInvoiceResponse getResponse() {
                    return response;
                }
            };
            this.requestExecutor.execute(cancelRequest, callback);
        } else {
            throw new ErrorResponseException("01046", "You are attempting to use a method with no authentication method specified.", null, ErrorCodeMapper.ErrorKind.NoTokenError);
        }
    }

    /**
     * No search request is ever sent. OAUTH and GMADAPTER both throw 01045 with
     * UnSupportedOperationError, and any other method throws 01046, so the search string, id,
     * paging arguments and callback go unused.
     */
    @Override
    public void searchInvoices(String searchString, String id, int pageNum, int maxNumberPerPage, ResponseCallback<List<InvoiceImpl>> responseCallback) {
        final Credentials credentials = SdkCore.getCredentials();
        if(credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
            throw new ErrorResponseException("01045", "SearchInvoice is not supported with the authentication method you are using.", null, ErrorCodeMapper.ErrorKind.UnSupportedOperationError);
        } else if(credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
            throw new ErrorResponseException("01045", "SearchInvoice is not supported with the authentication method you are using.", null, ErrorCodeMapper.ErrorKind.UnSupportedOperationError);
        } else {
            throw new ErrorResponseException("01046", "You are attempting to use a method with no authentication method specified.", null, ErrorCodeMapper.ErrorKind.NoTokenError);
        }
    }

    /**
     * Static helpers with no shared state that turn an InvoiceImpl into the invoice JSON;
     * addressToJson and billingInfoToJson are called only from toJson here.
     */
    public static class InvoiceJsonBuilder {
        /**
         * Seconds precision and no zone in the pattern; formatDate adds the zone by formatting in
         * GMT and appending a literal Z.
         */
        private static final String ISO_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

        /**
         * invoice and getSeller() must be non-null, since a NullPointerException is not caught.
         * On a JSONException the stack trace is printed and the object built so far is returned,
         * so later fields may be missing.
         */
        public static JSONObject toJson(InvoiceImpl invoice) {
            final JSONObject json = new JSONObject();

            try {
                final PaymentTerms paymentTerms = invoice.getPaymentTerms();

                // merchantEmail, currencyCode, paymentTerms and taxInclusive are written first.
                // paymentTerms is the literal DueOnReceipt whatever the invoice's own terms, and
                // taxInclusive is the string "true" or "false", not a JSON boolean.
                json.put("merchantEmail", invoice.getSeller().getEmail());
                // Currency comes from SdkCore, not from the invoice.
                json.put("currencyCode", SdkCore.getCurrency());
                json.put("paymentTerms", "DueOnReceipt");
                json.put("taxInclusive", invoice.getTaxInclusive() ? "true" : "false");

                // TextUtils.isEmpty skips both null and empty referrer codes.
                if (!TextUtils.isEmpty(invoice.getReferrerCode())) {
                    json.put("referrerCode", invoice.getReferrerCode());
                }

                // ***** Optional Invoice Parameters *****

                // Add the invoice date, if set.
                if (invoice.getInvoiceDate() != null) {
                    json.put("invoiceDate", formatDate(invoice.getInvoiceDate()));
                }

                // Add custom logo, if any
                final String logoUrl = invoice.getSeller().getLogoUrl();
                if ((logoUrl != null) && (logoUrl.contains("https://"))) {
                    json.put("logoUrl", logoUrl);
                }

                // The due date is only sent for "due on date specified" terms; it defaults to now if not set.
                if (paymentTerms != null && paymentTerms.getTerms() != null && paymentTerms.getTerms()
                        .equals(PaymentTerms.DUE_ON_DATE_SPECIFIED.getTerms())) {

                    Date dueDate = invoice.getDueDate();
                    if (dueDate == null) {
                        dueDate = new Date();
                    }

                    json.put("dueDate", formatDate(dueDate));
                }

                // The memo is sent as note whenever it is non-null, even if empty; the
                // merchantMemo key near the end needs it non-empty.
                if (invoice.getMemo() != null) json.put("note", invoice.getMemo());

                // merchantInfo is written even when the seller has no current address; only its
                // address key is then left out.
                final JSONObject merchantSellerJsonObj = new JSONObject();
                final Address selleraddress = invoice.getSeller().getCurrentAddress();
                if (null != selleraddress) {
                    SdkLogger.logDebug("Alex+PPHSDK", "merchant address in SDK. Country code = " + selleraddress.getCountryCode());
                    merchantSellerJsonObj.put("address", addressToJson(selleraddress));
                }
                merchantSellerJsonObj.put("businessName", invoice.getSeller().getBusinessName());
                json.put("merchantInfo", merchantSellerJsonObj);

                // billingInfo and payerEmail are added only when buyer info exists, so
                // billingInfoToJson's placeholder branch is reached from here only when the buyer
                // has no shipping details.
                if (invoice.getBuyerInfo() != null) {
                    //add buyer info
                    final BuyerInfo buyerData = invoice.getBuyerInfo();
                    json.put("billingInfo", billingInfoToJson(invoice));

                    // A buyer without an email gets a fixed placeholder payer email instead of an
                    // omitted key.
                    if ((null != buyerData) && (null != buyerData.getEmail())) {
                        json.put("payerEmail", buyerData.getEmail());
                    } else {
                        json.put("payerEmail", "noreply@invoices.example");
                    }
                }

                // *** Invoice Items ***

                final JSONArray json_lineitems = new JSONArray();
                if (invoice != null) {

                    //boolean for whether or not taxes are enabled.
                    final boolean tax_enabled = invoice.getTaxEnabled();

                    // One JSON line item per entry of getItems; the quantity comes from
                    // invoice.getQuantityForItem, not from the item.
                    for (final InvoiceItem item : invoice.getItems()) {
                        final JSONObject json_lineitem = new JSONObject();
                        json_lineitem.put("name", item.getName());
                        json_lineitem.put("quantity", invoice.getQuantityForItem(item));
                        // unitPrice goes through AmountFormatter.formatAmount, while the gratuity
                        // line below puts the BigDecimal unchanged.
                        json_lineitem.put("unitPrice", AmountFormatter.formatAmount(item.getPrice()));

                        //add taxes for each line item if enabled.
                        final TaxRate tax = item.getTaxRate();
                        // Tax keys need both the invoice-level tax switch and a rate that passes
                        // TaxRateChecks.isValid; otherwise the line carries no tax fields.
                        if (tax_enabled) {
                            if (TaxRateImpl.TaxRateChecks.isValid(tax)) {
                                json_lineitem.put("taxName", tax.getName());
                                json_lineitem.put("taxRate", AmountFormatter.formatPercent(tax.getRateAsPercent()));
                            }
                        }

                        final String itemDescription = item.getDescription();
                        if (itemDescription != null) {
                            json_lineitem.put("description", itemDescription);
                        }

                        final Discount lineItemDiscount = item.getLineItemDiscount();
                        // A line discount is sent only if non-null and DiscountChecks.isApplied
                        // accepts it; otherwise the line has neither discount key.
                        if (lineItemDiscount != null) {
                            // Make sure it is a valid amount to be applied
                            if (DiscountImpl.DiscountChecks.isApplied(lineItemDiscount)) {
                                // Now look at either a total or percentage here. Discounts have both a
                                // value and a type (total off or percent)
                                final Discount.Type type = lineItemDiscount.getType();
                                // Any type other than TotalOff is sent as discountPercent, so a
                                // new Discount.Type value would be treated as a percentage. A null
                                // type throws NullPointerException, which the JSONException catch
                                // does not handle.
                                if (type.equals(Discount.Type.TotalOff)) {
                                    SdkLogger.logDebug("NetButtonTest", "adding discountAmount to line item in JSON of : " + lineItemDiscount
                                            .getValue());
                                    // The discount value is put as returned by getValue, without
                                    // AmountFormatter.
                                    json_lineitem.put("discountAmount", lineItemDiscount
                                            .getValue());
                                } else {
                                    SdkLogger.logDebug("NetButtonTest", "adding discountPercent to line item in JSON of : " + lineItemDiscount
                                            .getValue());
                                    json_lineitem.put("discountPercent", lineItemDiscount
                                            .getValue());
                                }
                            }
                        }

                        json_lineitems.put(json_lineitem);
                    }
                }

                // A non-null, non-zero tip becomes an extra line named Gratuity with quantity 1.
                // compareTo is used, so 0.00 counts as zero where equals would not: a tip of 2.50
                // adds a line with unitPrice 2.50, while a tip of 0.00 adds nothing.
                if (invoice != null && invoice.getTipAmount() != null) {
                    BigDecimal tipAmount = invoice.getTipAmount();
                    if (tipAmount != null) {
                        if (tipAmount.compareTo(BigDecimal.ZERO) != 0) {
                            final JSONObject json_lineitem = new JSONObject();
                            json_lineitem.put("name", "Gratuity");
                            json_lineitem.put("quantity", 1);
                            json_lineitem.put("unitPrice", tipAmount);
                            json_lineitems.put(json_lineitem);
                        }
                    }
                }

                // Items are nested as itemList.item, an array that is still written when empty.
                final JSONObject json_listofitems = new JSONObject().put("item", json_lineitems);
                json.put("itemList", json_listofitems);

                // *****  Discount *****

                final Discount discount = invoice.getDiscount();
                if (discount != null) {
                    // Make sure it is a valid amount to be applied
                    if (DiscountImpl.DiscountChecks.isApplied(discount)) {
                        // Now look at either a total or percentage here. Discounts have both a
                        // value and type (total off or percent)
                        final Discount.Type type = discount.getType();
                        // The invoice-level discount follows the same rule as the line discounts:
                        // TotalOff gives discountAmount, and any other type gives discountPercent.
                        if (type.equals(Discount.Type.TotalOff)) {
                            json.put("discountAmount", discount.getValue());
                        } else {
                            json.put("discountPercent", discount.getValue());
                        }
                    }
                }

                // *****  Shipping *****

                final Shipping shipping = invoice.getShipping();
                if (shipping != null) {
                    // Make sure checks are ok
                    if (ShippingImpl.ShippingChecks.isSet(shipping)) {
                        // First, add cost
                        json.put("shippingAmount", shipping.getCost());

                        // Then, add tax if it exists
                        if (ShippingImpl.ShippingChecks.hasValidTax(shipping)) {
                            String shippingTaxName = shipping.getTaxRate().getName();
                            // The shipping tax is always sent under a fixed name.
                            shippingTaxName = "ShipTax";
                            json.put("shippingTaxName", shippingTaxName);
                            // The rate goes through TaxRateFormatter.formatRate, a different
                            // formatter from the formatPercent used for line items.
                            json.put("shippingTaxRate", TaxRateImpl.TaxRateFormatter.formatRate(shipping.getTaxRate()));
                        }
                    }
                }

                // *****  Tax Calculation *****

                // Add tax after discount amount to total amount in JSON.
                json.put("taxCalculatedAfterDiscount", true);

                // *****  Memo *****
                final String merchantMemo = invoice.getMemo();
                // Unlike note above, merchantMemo is skipped for an empty memo.
                if (!TextUtils.isEmpty(merchantMemo)) {
                    json.put("merchantMemo", merchantMemo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        /**
         * Copies an address into the key set used for both seller and buyer. The country code is
         * written under both country and countryCode, and a null or empty city becomes "-", while
         * any non-empty city is kept as it is.
         */
        private static JSONObject addressToJson(final Address address) throws JSONException {
            final JSONObject addressJson = new JSONObject();
            final String city = address.getCity();
            final String c = TextUtils.isEmpty(city) ? "-" : city;
            addressJson.put("postalCode", address.getPostalCode());
            addressJson.put("id", address.getId());
            addressJson.put("city", c);
            addressJson.put("state", address.getState());
            addressJson.put("country", address.getCountryCode());
            addressJson.put("countryCode", address.getCountryCode());
            addressJson.put("line1", address.getLine1());
            addressJson.put("line2", address.getLine2());

            return addressJson;
        }

        /**
         * Uses the buyer's own data when shipping details are present and fixed placeholders
         * otherwise.
         */
        private static JSONObject billingInfoToJson(final InvoiceImpl invoice) throws JSONException {
            final JSONObject buyerJson = new JSONObject();
            final BuyerInfo buyerInfo = invoice.getBuyerInfo();
            //if buyer info has shipping details, send the buyer's own data.
            if (null != buyerInfo && null != buyerInfo.getShipping()) {
                final Address address = buyerInfo.getShipping().getAddress();
                if (null != address) {
                    buyerJson.put("address", addressToJson(address));
                }

                //send first name, last name and business name.
                String bName = buyerInfo.getBusinessName();
                // A missing or empty business name is replaced by a fixed label, while first name,
                // last name and phone are passed on as they are.
                if (TextUtils.isEmpty(bName)) {
                    bName = "PayPal Here Customer";
                }
                buyerJson.put("firstName", buyerInfo.getFirstName());
                buyerJson.put("lastName", buyerInfo.getLastName());
                buyerJson.put("businessName", bName);
                buyerJson.put("phone", buyerInfo.getPhone());
            } else {
                //send placeholder buyer data
                final Address address = BuyerInfoImpl.createEmptyAddress();
                if (null != address) {
                    buyerJson.put("address", addressToJson(address));
                }
                // The placeholder names, business and phone are fixed strings, identical for every
                // buyer without shipping details.
                buyerJson.put("firstName", "anonymous buyer");
                buyerJson.put("lastName", "anonymous buyer");
                buyerJson.put("businessName", "anonymous business");
                buyerJson.put("phone", "0000000000");
            }

            return buyerJson;
        }

        /**
         * Utility method to format a Date as Zulu ISO.
         *
         * @param date Date to format as zulu time
         * @return Zulu formatted date
         */
        public static String formatDate(final Date date) {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe, so
            // concurrent callers share none.
            final SimpleDateFormat sdf = new SimpleDateFormat(ISO_DATE_PATTERN);
            // Formatting in GMT is what makes the appended Z correct: a time of 15:30 in a zone
            // two hours ahead of GMT prints as T13:30:00Z.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            final StringBuilder sbDate = new StringBuilder(sdf.format(date)).append("Z");
            return sbDate.toString();
        }
    }
}
