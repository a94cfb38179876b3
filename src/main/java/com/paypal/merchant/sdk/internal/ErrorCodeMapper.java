/*
 * Turns the string error code carried by an ErrorResponseException into an ErrorKind and stores
 * that kind back on the same exception. classifyError reads the code once, then walks an if-else
 * chain that compares it case-insensitively against local constants and constants in ErrorCodes
 * and ResponseCodes. The first match sets the kind and skips every later branch, and a code that
 * matches no branch gets ServiceError. Several constants share the same text across those classes,
 * so for those codes the branch order decides the kind, not the constant's name. The class keeps
 * no state, and classifyError changes only its argument.
 */
package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;

/**
 * Error codes and their mapping to {@link ErrorKind}.
 */
public class ErrorCodeMapper {

    /**
     * Values that classifyError assigns from raw codes; ServiceError is its fallback.
     */
    public enum ErrorKind {
        /**
         * Adding a kind here has no effect by itself; it takes effect only when a classifyError
         * branch sets it.
         */
        InvalidField, InvalidFieldType, InvalidJson, InvalidPhoneNumber, InvalidInfo, MissingField, AccountAlreadyActivated,
        AccountRestricted, InvoiceAlreadyPaid, BadCard, CardDecryptionFailure, PayUnknownAddress, PayUnregisteredAccount,
        PayError, PayReturnedReferral, UnsupportedCardType, InvoiceInvalidId, InvoiceMerchantAccountRestricted,
        InvoiceMerchantEmailMismatch, InvoiceMerchantPrimaryEmailNotConfirmed, DomainCCDecryptionFailure, FailedToGetInvoiceDetails,
        InvoiceCannotBePaid, OAuthInvalidToken, OAuthMissingToken, OAuthScopeFailure, AsfMissingCertificate, AuthenticationError,
        UnsupportedRegion, TabCircularTab, TabDisabled, TabNoFundingSource, TabNotFound, LocationAlreadyExists, LocationClosed,
        LocationDeleted, LocationNotFound, LocationNotOwned, InvalidLocationUpdate, InvalidLatitude, InvalidLongitude,
        PayProcessingFailure, ServiceError, UnparsableServerError, ConnectError, AirplaneModeError, NoNetworkAvailableError,
        SocketTimeoutError, RequestAlreadyInFlight, NoTokenError, UnknownError, UnSupportedOperationError
    }

    /**
     * These are client-side codes in the 01xxx range. Of them, classifyError tests only 01003,
     * 01016, 01034, 01035, 01038, 01046 and 01047, so a code such as 01001 falls through to
     * ServiceError.
     */
    public static final String ErrorCode01001 = "01001";
    public static final String ErrorCode01002 = "01002";
    public static final String SocketTimeoutErrorCode = "01003";
    public static final String ErrorCode01004 = "01004";
    public static final String ErrorCode01005 = "01005";
    public static final String ErrorCode01006 = "01006";
    public static final String ErrorCode01007 = "01007";
    public static final String ErrorCode01008 = "01008";
    public static final String ErrorCode01009 = "01009";
    public static final String ErrorCode01010 = "01010";
    public static final String ErrorCode01011 = "01011";
    public static final String ErrorCode01012 = "01012";
    public static final String ErrorCode01013 = "01013";
    public static final String ErrorCode01014 = "01014";
    public static final String ErrorCode01015 = "01015";
    public static final String NoNetworkAvailableErrorCode = "01016";
    public static final String ErrorCode01017 = "01017";
    public static final String ErrorCode01018 = "01018";
    public static final String ErrorCode01019 = "01019";
    public static final String ErrorCode01020 = "01020";
    public static final String ErrorCode01021 = "01021";
    public static final String ErrorCode01022 = "01022";
    public static final String ErrorCode01023 = "01023";
    public static final String ErrorCode01024 = "01024";
    public static final String ErrorCode01025 = "01025";
    public static final String ErrorCode01026 = "01026";
    public static final String ErrorCode01027 = "01027";
    public static final String ErrorCode01028 = "01028";
    public static final String ErrorCode01029 = "01029";
    public static final String ErrorCode01030 = "01030";
    public static final String ErrorCode01031 = "01031";
    public static final String ErrorCode01032 = "01032";
    public static final String ErrorCode01033 = "01033";
    public static final String UnparsableServerErrorCode = "01034";
    public static final String AirplaneModeErrorCode = "01035";
    public static final String ErrorCode01036 = "01036";
    public static final String ErrorCode01037 = "01037";
    public static final String ConnectErrorCode = "01038";
    public static final String ErrorCode01039 = "01039";
    public static final String ErrorCode01040 = "01040";
    public static final String ErrorCode01041 = "01041";
    public static final String ErrorCode01042 = "01042";
    public static final String ErrorCode01043 = "01043";
    public static final String ErrorCode01044 = "01044";
    public static final String UnSupportedOperationErrorCode = "01045";
    public static final String NoTokenErrorCode = "01046";
    public static final String RequestAlreadyInFlightCode = "01047";
    /**
     * Same text as ResponseCodes.AuthenticationErrorCode. classifyError tests both, and either
     * comparison gives AuthenticationError.
     */
    public static final String AuthenticationErrorCode = "520003";
    public static final String ErrorCode550024 = "550024";
    public static final String ErrorCode570047 = "570047";
    /**
     * Same text as ErrorCodes.PayProcessingFailureCode, so an error carrying this code is
     * classified as PayProcessingFailure by that branch.
     */
    public static final String ErrorCode600002 = "600002";

    /**
     * Sets the error kind matching the error code of the given error; unknown codes map to
     * {@link ErrorKind#ServiceError}.
     *
     * @return The given error.
     */
    public static ErrorResponseException classifyError(ErrorResponseException error) {
        // getErrorCode must return a non-null value. Each branch calls equalsIgnoreCase on it, so
        // a null code throws NullPointerException at the first test and no kind is set.
        final String code = error.getErrorCode();
        // Client-side codes are tested first. The comparison ignores letter case but trims
        // nothing, so " 01034" with a leading space matches no branch and ends up as ServiceError.
        if (code.equalsIgnoreCase(UnparsableServerErrorCode)) {
            error.setApiCallError(ErrorKind.UnparsableServerError);
        } else if (code.equalsIgnoreCase(ConnectErrorCode)) {
            error.setApiCallError(ErrorKind.ConnectError);
        } else if (code.equalsIgnoreCase(AirplaneModeErrorCode)) {
            error.setApiCallError(ErrorKind.AirplaneModeError);
        } else if (code.equalsIgnoreCase(NoNetworkAvailableErrorCode)) {
            error.setApiCallError(ErrorKind.NoNetworkAvailableError);
        } else if (code.equalsIgnoreCase(SocketTimeoutErrorCode)) {
            error.setApiCallError(ErrorKind.SocketTimeoutError);
        } else if (code.equalsIgnoreCase(RequestAlreadyInFlightCode)) {
            // RequestAlreadyInFlight (01047) and NoToken (01046) are also checked before any
            // server code. No server constant starts with 01, so the order among the client codes
            // does not change any result.
            error.setApiCallError(ErrorKind.RequestAlreadyInFlight);
        } else if (code.equalsIgnoreCase(NoTokenErrorCode)) {
            error.setApiCallError(ErrorKind.NoTokenError);
        } else if (code.equalsIgnoreCase(ErrorCodes.InvalidFieldCode)
                || code.equalsIgnoreCase(ResponseCodes.InvalidFieldCode)) {
            error.setApiCallError(ErrorKind.InvalidField);
        } else if (code.equalsIgnoreCase(ErrorCodes.InvalidFieldTypeCode)) {
            error.setApiCallError(ErrorKind.InvalidFieldType);
        } else if (code.equalsIgnoreCase(ErrorCodes.InvalidJsonCode)) {
            error.setApiCallError(ErrorKind.InvalidJson);
        } else if (code.equalsIgnoreCase(ErrorCodes.MissingFieldCode)) {
            error.setApiCallError(ErrorKind.MissingField);
        } else if (code.equalsIgnoreCase(ResponseCodes.InvalidPhoneNumberCode)) {
            // 600043 appears only in ResponseCodes and has a branch of its own.
            error.setApiCallError(ErrorKind.InvalidPhoneNumber);
        } else if (code.equalsIgnoreCase(ErrorCodes.AccountAlreadyActivatedCode)) {
            error.setApiCallError(ErrorKind.AccountAlreadyActivated);
        } else if (code.equalsIgnoreCase(ErrorCodes.AccountRestrictedCode)) {
            error.setApiCallError(ErrorKind.AccountRestricted);
        } else if (code.equalsIgnoreCase(ErrorCodes.InvoiceAlreadyPaidCode)
                || code.equalsIgnoreCase(ResponseCodes.InvoicePaidAndClosedCode)) {
            error.setApiCallError(ErrorKind.InvoiceAlreadyPaid);
        } else if (code.equalsIgnoreCase(ErrorCodes.BadCardCode)
                || code.equalsIgnoreCase(ResponseCodes.BadCardCode)) {
            error.setApiCallError(ErrorKind.BadCard);
        } else if (code.equalsIgnoreCase(ErrorCodes.PayUnknownAddressCode)) {
            error.setApiCallError(ErrorKind.PayUnknownAddress);
        } else if (code.equalsIgnoreCase(ErrorCodes.PayUnregisteredAccountCode)) {
            error.setApiCallError(ErrorKind.PayUnregisteredAccount);
        } else if (code.equalsIgnoreCase(ErrorCodes.PayErrorCode)
                || code.equalsIgnoreCase(ResponseCodes.PayErrorCode)) {
            // PayErrorCode is "600001" in both classes. It is kept apart from 600002, which a
            // later branch classifies as PayProcessingFailure.
            error.setApiCallError(ErrorKind.PayError);
        } else if (code.equalsIgnoreCase(ErrorCodes.PayReturnedReferralCode)) {
            error.setApiCallError(ErrorKind.PayReturnedReferral);
        } else if (code.equalsIgnoreCase(ErrorCodes.UnsupportedCardTypeCode)
                || code.equalsIgnoreCase(ResponseCodes.UnsupportedCardTypeCode)) {
            error.setApiCallError(ErrorKind.UnsupportedCardType);
        } else if (code.equalsIgnoreCase(ErrorCodes.PayProcessingFailureCode)
                || code.equalsIgnoreCase(ResponseCodes.PayProcessingFailureCode)) {
            // ErrorCodes.PayProcessingFailureCode, ResponseCodes.PayProcessingFailureCode and
            // ErrorCodes.InvalidLocationUpdateCode are all "600002", so that code lands here as
            // PayProcessingFailure. Moving the later InvalidLocationUpdate test above this one
            // would change the result.
            error.setApiCallError(ErrorKind.PayProcessingFailure);
        } else if (code.equalsIgnoreCase(ErrorCodes.CardDecryptionFailureCode)
                || code.equalsIgnoreCase(ResponseCodes.CardDecryptionFailureCode)) {
            error.setApiCallError(ErrorKind.CardDecryptionFailure);
        } else if (code.equalsIgnoreCase(ErrorCodes.InvoiceInvalidIdCode)) {
            error.setApiCallError(ErrorKind.InvoiceInvalidId);
        } else if (code.equalsIgnoreCase(ErrorCodes.InvoiceMerchantAccountRestrictedCode)) {
            error.setApiCallError(ErrorKind.InvoiceMerchantAccountRestricted);
        } else if (code.equalsIgnoreCase(ErrorCodes.InvoiceMerchantEmailMismatchCode)) {
            error.setApiCallError(ErrorKind.InvoiceMerchantEmailMismatch);
        } else if (code.equalsIgnoreCase(ErrorCodes.InvoiceMerchantEmailMismatchCodeAlt)) {
            error.setApiCallError(ErrorKind.InvoiceMerchantEmailMismatch);
        } else if (code.equalsIgnoreCase(ResponseCodes.FailedToGetInvoiceDetailsCode)) {
            error.setApiCallError(ErrorKind.FailedToGetInvoiceDetails);
        } else if (code.equalsIgnoreCase(ResponseCodes.InvoiceCannotBePaidCode)) {
            error.setApiCallError(ErrorKind.InvoiceCannotBePaid);
        } else if (code.equalsIgnoreCase(ErrorCodes.OAuthInvalidTokenCode)) {
            error.setApiCallError(ErrorKind.OAuthInvalidToken);
        } else if (code.equalsIgnoreCase(ErrorCodes.OAuthMissingTokenCode)) {
            error.setApiCallError(ErrorKind.OAuthMissingToken);
        } else if (code.equalsIgnoreCase(ErrorCodes.OAuthScopeFailureCode)) {
            error.setApiCallError(ErrorKind.OAuthScopeFailure);
        } else if (code.equalsIgnoreCase(ErrorCodes.AsfMissingCertificateCode)) {
            error.setApiCallError(ErrorKind.AsfMissingCertificate);
        } else if (code.equalsIgnoreCase(AuthenticationErrorCode)
                || code.equalsIgnoreCase(ResponseCodes.AuthenticationErrorCode)) {
            error.setApiCallError(ErrorKind.AuthenticationError);
        } else if (code.equalsIgnoreCase(ErrorCodes.UnsupportedRegionCode)) {
            error.setApiCallError(ErrorKind.UnsupportedRegion);
        } else if (code.equalsIgnoreCase(ErrorCodes.TabCircularTabCode)) {
            error.setApiCallError(ErrorKind.TabCircularTab);
        } else if (code.equalsIgnoreCase(ErrorCodes.TabDisabledCode)) {
            error.setApiCallError(ErrorKind.TabDisabled);
        } else if (code.equalsIgnoreCase(ErrorCodes.TabNoFundingSourceCode)) {
            error.setApiCallError(ErrorKind.TabNoFundingSource);
        } else if (code.equalsIgnoreCase(ErrorCodes.TabNotFoundCode)) {
            error.setApiCallError(ErrorKind.TabNotFound);
        } else if (code.equalsIgnoreCase(ErrorCodes.LocationAlreadyExistsCode)) {
            error.setApiCallError(ErrorKind.LocationAlreadyExists);
        } else if (code.equalsIgnoreCase(ErrorCodes.LocationClosedCode)) {
            error.setApiCallError(ErrorKind.LocationClosed);
        } else if (code.equalsIgnoreCase(ErrorCodes.LocationDeletedCode)) {
            error.setApiCallError(ErrorKind.LocationDeleted);
        } else if (code.equalsIgnoreCase(ErrorCodes.LocationNotFoundCode)) {
            error.setApiCallError(ErrorKind.LocationNotFound);
        } else if (code.equalsIgnoreCase(ErrorCodes.LocationNotOwnedCode)) {
            error.setApiCallError(ErrorKind.LocationNotOwned);
        } else if (code.equalsIgnoreCase(ErrorCodes.InvalidLocationUpdateCode)) {
            error.setApiCallError(ErrorKind.InvalidLocationUpdate);
        } else if (code.equalsIgnoreCase(ResponseCodes.InvalidLatitudeCode)) {
            error.setApiCallError(ErrorKind.InvalidLatitude);
        } else if (code.equalsIgnoreCase(ResponseCodes.InvalidLongitudeCode)) {
            error.setApiCallError(ErrorKind.InvalidLongitude);
        } else {
            error.setApiCallError(ErrorKind.ServiceError);
        }
        // The same instance is returned after being changed in place, so a caller can classify the
        // exception and use it in one expression. No new exception is created.
        return error;
    }
}
