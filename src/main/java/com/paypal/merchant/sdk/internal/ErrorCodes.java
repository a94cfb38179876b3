package com.paypal.merchant.sdk.internal;

/**
 * Codes are strings compared as text. Two values are shared: "600039" by InvalidFieldTypeCode and
 * LocationDeletedCode, and "600002" by PayProcessingFailureCode and InvalidLocationUpdateCode.
 * ErrorCodeMapper resolves each one to the first branch that tests it.
 */
@SuppressWarnings("unused")
public class ErrorCodes {
    //Global Errors
    public static final String
            InvalidFieldCode = "580022",
            MissingFieldCode = "580029",
            BadCardCode = "580031";
    //pay specific errors
    public static final String
            PayErrorCode = "600001",
            PayProcessingFailureCode = "600002",
            AccountAlreadyActivatedCode = "600005",
            PayUnregisteredAccountCode = "600006",
            PayUnknownAddressCode = "600008",
            TabDisabledCode = "600009",
            TabNotFoundCode = "600010",
            PayReturnedReferralCode = "600012",
            UnsupportedCardTypeCode = "600020",
            AccountRestrictedCode = "600021",
            UnsupportedRegionCode = "600024",
            CardDecryptionFailureCode = "600025",
            LocationClosedCode = "600026",
            LocationNotOwnedCode = "600027",
            LocationNotFoundCode = "600028",
            LocationAlreadyExistsCode = "600029",
            TabNoFundingSourceCode = "600030",
            OAuthMissingTokenCode = "600031",
            OAuthInvalidTokenCode = "600032",
            OAuthScopeFailureCode = "600033",
            AsfMissingCertificateCode = "600034",
            TabCircularTabCode = "600035",
            InvoiceInvalidIdCode = "600036",
            InvoiceAlreadyPaidCode = "600037",
            InvalidJsonCode = "600038",
            InvalidFieldTypeCode = "600039",
            LocationDeletedCode = "600039",
            InvoiceMerchantEmailMismatchCode = "600040",
            InvoiceMerchantAccountRestrictedCode = "600041",
            InvoiceMerchantEmailMismatchCodeAlt = "600042",
            InvalidLocationUpdateCode = "600002";
}
