/*
 * Builds the JSON body that pays an invoice, either against a tab or with a card, and posts it to
 * the pay endpoint. getBody picks the shape from the invoice's payment method. CHECKIN sends the
 * tab id. CREDITCARD sends a card object in one of three forms: chip when encrypted data carries
 * EMV data, swipe when encrypted data has none, and keyed-in when the card is not encrypted or has
 * no secure data. Any other method sends only the payment type and invoice id. If a JSONException
 * occurs, the error is logged and the body is null.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.domain.PaymentMethod;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.internal.CardData;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.logging.StringUtils;
import com.paypal.merchant.sdk.internal.model.InvoiceImpl;
import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.network.ServiceRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoicePayRequest extends AbstractHereRequest {
    private InvoiceImpl invoice;
    private SecureCreditCard secureCard;
    private boolean usesTab;
    private String tabId;
    private String signature;

    /**
     * Card constructor. tabId stays null, so this form fits invoices whose payment method is
     * CREDITCARD.
     */
    public InvoicePayRequest(InvoiceImpl invoice, SecureCreditCard secureCard) {
        super();
        this.invoice = invoice;
        this.usesTab = false;
        this.secureCard = secureCard;
    }

    /**
     * Tab constructor. secureCard stays null, so this form fits invoices whose payment method is
     * CHECKIN.
     */
    public InvoicePayRequest(InvoiceImpl invoice, String tabId) {
        super();
        this.invoice = invoice;
        this.tabId = tabId;
        this.usesTab = true;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    @Override
    public String getPath() {
        return ServerConfig.getSelectedServerUrl() + "/webapps/hereapi/merchant/v1/pay";
    }

    @Override
    public ServiceRequest.HttpMethod getMethod() {
        return ServiceRequest.HttpMethod.POST;
    }

    @Override
    public String getBody() {
        JSONObject invoiceJson = new JSONObject();
        try {
            // Any method other than CHECKIN is labelled "card", including methods that get no card
            // object below.
            invoiceJson.put("paymentType", invoice.getPaymentMethod() == PaymentMethod.CHECKIN ? "tab" : "card");
            invoiceJson.put("invoiceId", invoice.getId());

            if (invoice.getPaymentMethod() == PaymentMethod.CHECKIN) {
                invoiceJson.put("tabId", tabId);
            } else if (invoice.getPaymentMethod() == PaymentMethod.CREDITCARD) {
                JSONObject cardJson = new JSONObject();
                JSONObject cardData = secureCard.getSecureData();
                // Both conditions are needed for the chip and swipe branches. An unencrypted card,
                // or one without secure data, falls through to keyed-in entry.
                if (secureCard.getEncryptionMode() == SecureCreditCard.EncryptionMode.Encrypted && cardData != null) {
                    String emvData = cardData.optString("emv");
                    if (StringUtils.isNotEmpty(emvData)) {
                        JSONObject readerJson = new JSONObject();
                        // serial and datetime are required here. If either is missing, getString
                        // throws and the whole body becomes null.
                        readerJson.put("readerSerialNumber", cardData.getString("serial"));
                        readerJson.put("vendor", "Miura");
                        cardJson.put("reader", readerJson);
                        cardJson.put("inputType", "chip");
                        cardJson.put("emvData", emvData);
                        cardJson.put("signatureRequired", cardData.optBoolean("signaturePresent", false));
                        cardJson.put("pinPresent", cardData.optBoolean("pinPresent", false));
                        // The chip timestamp goes on the top-level payload, not inside the card
                        // object.
                        invoiceJson.put("dateTime", cardData.getString("datetime"));
                    } else {
                        cardJson.put("inputType", "swipe");
                        cardJson.put("track1", cardData.get("track1"));
                        // isNull is true both for an absent key and for JSON null, so optional
                        // tracks and the print fields are only copied when they have a value.
                        // track1 has no such check, and get throws if it is absent.
                        if (!cardData.isNull("track2"))
                            cardJson.put("track2", cardData.get("track2"));
                        if (!cardData.isNull("track3"))
                            cardJson.put("track3", cardData.get("track3"));
                        if (!cardData.isNull("mp"))
                            cardJson.put("magnePrint", cardData.get("mp"));
                        if (!cardData.isNull("mpstatus"))
                            cardJson.put("magnePrintStatus", cardData.get("mpstatus"));

                        JSONObject readerJson = new JSONObject();
                        // Reader details for a swipe come from the secure data: the key serial
                        // number under CardData.ksnKey, the serial, and the reader type as vendor.
                        readerJson.put("keySerialNumber", cardData.get(CardData.ksnKey));
                        readerJson.put("readerSerialNumber", cardData.get("serial"));
                        readerJson.put("vendor", cardData.get("type"));
                        cardJson.put("reader", readerJson);
                    }
                } else {
                    // Raw card number, expiry and CVV are sent as they are. The first two
                    // characters of the expiry become the month and the rest become the year.
                    cardJson.put("inputType", "keyIn");
                    cardJson.put("accountNumber", secureCard.getRawCardNumber());
                    cardJson.put("expirationMonth", secureCard.getExpiryDate().substring(0, 2));
                    cardJson.put("expirationYear", secureCard.getExpiryDate().substring(2));
                    cardJson.put("cvv", secureCard.getCVVNumber());
                }

                invoiceJson.put("card", cardJson);
            }
        } catch (JSONException e) {
            SdkLogger.logErrorWithCause("PPHSDKS", "Error while creating invoice JSON.", e);
            SdkLogger.logError("PPHSDK", "Returning null invoice JSON due to errors.");
            // The caller receives null instead of a partial body.
            return null;
        }

        return invoiceJson.toString();
    }
}
