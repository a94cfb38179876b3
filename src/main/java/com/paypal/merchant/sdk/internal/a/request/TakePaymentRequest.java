/*
 * Builds the JSON body that takes payment on an invoice. It sends an error-language envelope, the
 * buyer name, a fixed email, optional card secure data, a signature, a check-in id and the device
 * location. It also sends the payment type, currency, grand total, invoice id and a flags string
 * of resubmit actions. signature and checkinId are null until their setters run, and any setter
 * call must come before getBody.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.domain.PaymentMethod;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.model.InvoiceImpl;
import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class TakePaymentRequest extends BaseRequest {

    private SecureCreditCard creditCard;
    private InvoiceImpl invoice;
    private final static String operationName = "MerchantTakePaymentRequest";
    private String signature;
    private String checkinId;

    public TakePaymentRequest(InvoiceImpl invoice,
            SecureCreditCard creditCard) {
        this.invoice = invoice;
        this.creditCard = creditCard;
        this.signature = null;
    }

    /**
     * Without a card, getBody never adds secureData.
     */
    public TakePaymentRequest(InvoiceImpl invoice) {
        this.invoice = invoice;
        this.creditCard = null;
        this.signature = null;
    }

    public void setCheckinId(String checkinId) {
        this.checkinId = checkinId;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    @Override
    public String getPath() {
        return ServerConfig.buildEndpointUrl("MerchantTakePayment");
    }

    @Override
    public String getBody() {
        JSONObject takePaymentRequestJSON = new JSONObject();

        try {
            // Build Envelope.
            JSONObject requestEnvelope = new JSONObject();
            requestEnvelope.put("errorLanguage", "en_US");
            takePaymentRequestJSON.put("requestEnvelope", requestEnvelope);

            // putOpt skips null values, so a missing first or last name leaves out that key.
            takePaymentRequestJSON.putOpt("firstName", invoice.getBuyerInfo()
                    .getFirstName());
            takePaymentRequestJSON.putOpt("lastName", invoice.getBuyerInfo()
                    .getLastName());
            // The email is always this fixed address, not one taken from the invoice.
            takePaymentRequestJSON.put("email", "noreply@merchant.example");

            // set payment type
            SdkLogger.logDebug("PPHSDK", "PaymentMethod on invoice = "
                    + invoice.getPaymentMethod());
            // Sets the method on the caller's invoice itself, so the credit-card default stays on
            // the invoice after this call.
            if (null == invoice.getPaymentMethod()) {
                invoice.setPaymentMethod(PaymentMethod.CREDITCARD);
            }
            // Card data is sent only when a card is present and the invoice method's code equals
            // the credit-card code.
            if (creditCard != null
                    && invoice.getPaymentMethod().getMethod() == PaymentMethod.CREDITCARD
                    .getMethod()) {
                // When taking the payment use either the keyed in card details
                // or secure
                // data from swipe
                if (creditCard.getEncryptionMode() == SecureCreditCard.EncryptionMode.Encrypted) {
                    // Encrypted cards send whatever getSecureData returns. Other cards send a
                    // keyed object with the raw number, expiry date and CVV.
                    takePaymentRequestJSON.put("secureData",creditCard.getSecureData());
                } else {
                    JSONObject cardObject = new JSONObject();
                    cardObject.put("type", "key");
                    cardObject.put("acct", creditCard.getRawCardNumber());
                    cardObject.put("expdate", creditCard.getExpiryDate());
                    cardObject.put("cvv2", creditCard.getCVVNumber());
                    takePaymentRequestJSON.put("secureData", cardObject);
                }
            }

            if (this.signature != null) {
                takePaymentRequestJSON.put("signature", signature);
            }

            if (this.checkinId != null) {
                takePaymentRequestJSON.put("checkinId", checkinId);
            }

            // Add location parameters to the request
            double latitude = SdkCore.getLatitude();
            double longitude = SdkCore.getLongitude();

            JSONObject location = new JSONObject();
            // Location is sent only when at least one coordinate is non-zero. For example,
            // latitude 0.0 and longitude 0.0 send no location, while 51.5 and 0.0 send both, as
            // strings.
            if ((0.0 != longitude) || (0.0 != latitude)) {
                location.put("longitude", String.valueOf(longitude));
                location.put("latitude", String.valueOf(latitude));

                takePaymentRequestJSON.put("location", location);
            }

            takePaymentRequestJSON.put("paymentType", invoice.getPaymentMethod().getMethod());
            takePaymentRequestJSON.put("currency", invoice.getSeller().getMerchantCurrency());
            // The grand total is sent as a double, not as a string.
            takePaymentRequestJSON.put("total", invoice.getGrandTotal().doubleValue());
            takePaymentRequestJSON.put("invoiceId", invoice.getId());

            // Always present; it is an empty string when the invoice has no resubmit actions.
            takePaymentRequestJSON.put("flags", buildFlags());

        } catch (JSONException e) {
            SdkLogger.logErrorWithCause("MerchantTakePaymentRequest",
                    "JSONException in getPayloadAsString of MerchantTakePaymentRequest.",e);
        }
        return takePaymentRequestJSON.toString();
    }

    /**
     * Joins the toString of each resubmit action with commas, in iteration order. Two actions
     * shown as X and Y give "X,Y", and no actions give "".
     */
    private String buildFlags() {
        StringBuilder result = new StringBuilder();
        for (InvoiceImpl.ResubmitAction action : invoice.getResubmitActions()) {
            result.append(action.toString());
            result.append(",");
        }
        if (result.length() > 0) {
            // remove last comma
            result.setLength(result.length() - 1);
        }
        return result.toString();
    }

}
