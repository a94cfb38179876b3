package com.paypal.merchant.sdk.internal;

/**
 * Several values repeat ErrorCodes ("580022", "580031", "600001", "600002", "600020", "600025"),
 * so ErrorCodeMapper tests each pair in one branch. SuccessCode "0" has no branch there and would
 * map to ServiceError.
 */
@SuppressWarnings("unused")
public class ResponseCodes {
    public static final String SuccessCode = "0";
    public static final String AuthenticationErrorCode = "520003";
    public static final String InvoicePaidAndClosedCode = "570065";                 //Invoice has been paid and is closed
    public static final String InvalidFieldCode = "580022";                         //Global error
    public static final String BadCardCode = "580031";                              //bad credit card code
    public static final String PayErrorCode = "600001";                             //generic pay error
    public static final String PayProcessingFailureCode = "600002";                 //Payment failed
    public static final String FailedToGetInvoiceDetailsCode = "600013";            //Failed to get invoice details
    public static final String InvoiceCannotBePaidCode = "600018";                  //Invoice could not be paid
    public static final String UnsupportedCardTypeCode = "600020";                    //Card type not supported
    public static final String CardDecryptionFailureCode = "600025";                //Card decryption failure
    public static final String InvalidLatitudeCode = "520002";
    /**
     * Same string as InvalidFieldCode.
     */
    public static final String InvalidLongitudeCode = "580022";
    public static final String InvalidPhoneNumberCode = "600043";                   //Invalid phone number
}
