/*
 * Copies a JSON invoice reply into the InvoiceImpl given at construction: the merchant block
 * becomes the seller, each listed item is added with its quantity, and memo, payment terms,
 * number, status and payer email follow. The invoice is changed in place, so fields set before a
 * JSONException stay set even though the response is then marked failed with error 01020. The id
 * is read from the invoice at construction and written back near the end of parsing.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.domain.InvoiceItem;
import com.paypal.merchant.sdk.domain.PaymentTerms;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.model.AddressImpl;
import com.paypal.merchant.sdk.internal.model.BuyerInfoImpl;
import com.paypal.merchant.sdk.internal.model.InvoiceImpl;
import com.paypal.merchant.sdk.internal.model.InvoiceLineItem;
import com.paypal.merchant.sdk.internal.model.MerchantImpl;
import com.paypal.merchant.sdk.internal.shopping.amounts.TaxRateImpl;
import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the InvoiceImpl passed to the constructor from the "invoice" payload; getInvoice returns
 * that same object.
 */
public class InvoiceResponse extends BaseEnvelopeResponse {
    private InvoiceImpl invoice;
    private String invoiceId;

    public InvoiceResponse(InvoiceImpl invoice) {
        this.invoice = invoice;
        // Captured now so that setInvoiceId later restores the id the caller's invoice had when
        // the request was built.
        invoiceId = invoice.getId();
    }

    @Override
    public void onSuccess(JSONObject result) {
        SdkLogger.logDebug("PPHSDK", "Response Payload: " + result.toString());
        try {
            JSONObject invObj = result.getJSONObject("invoice");
            JSONObject merchantInfoObj = invObj.getJSONObject("merchantInfo");
            // Any required key missing here or in the address builder below (merchantInfo,
            // address, line1, city, state, postalCode, countryCode) throws JSONException and stops
            // parsing before any item is added.
            JSONObject merchantAddrObj = merchantInfoObj.getJSONObject("address");

            Address.Builder addrBldr = new AddressImpl.AddressBuilder();
            addrBldr.setLine1(merchantAddrObj.getString("line1"))
                    .setLine2(merchantAddrObj.optString("line2"))
                    .setCity(merchantAddrObj.getString("city"))
                    .setState(merchantAddrObj.getString("state"))
                    .setPostalCode(merchantAddrObj.getString("postalCode"))
                    .setPhoneNumber(merchantInfoObj.optString("phoneNumber"))
                    .setCountryCode(merchantAddrObj.getString("countryCode"));

            // Currency.getInstance throws IllegalArgumentException for a code it does not know,
            // and only JSONException is caught below.
            Currency currency = Currency.getInstance(invObj.getString("currencyCode"));

            MerchantImpl merchant = new MerchantImpl(merchantInfoObj.optString("businessName"), null, addrBldr.build(),
                    invObj.optString("merchantEmail"), currency, merchantInfoObj.optString("phoneNumber"));

            invoice.setSeller(merchant);

            // Retrieve the items that were added to the invoice
            JSONArray itemArray = invObj.getJSONObject("itemList").getJSONArray("item");
            // Runs once per element, the same as i < length(); an empty item array adds nothing.
            for (int i = 0; i <= itemArray.length() - 1; i++) {
                JSONObject itemObject = itemArray.getJSONObject(i);

                // The price passes through a double; valueOf keeps its short form, so 0.1 stays 0.1.
                InvoiceItem item = new InvoiceLineItem(itemObject.getString("name"), BigDecimal.valueOf(itemObject
                        .getDouble("unitPrice")));

                // If the Tax Rate is greater than 0.00 we set it on the item
                if (itemObject.optDouble("taxRate") > 0.00) {
                    // A missing taxRate makes optDouble return NaN, which fails the > 0 test, so
                    // no rate is set. The server's percent (8.25) becomes a fraction (0.0825).
                    item.setTaxRate(new TaxRateImpl(BigDecimal.valueOf(itemObject.optDouble("taxRate")).movePointLeft(2)));
                }

                // Items are added one at a time, so a missing quantity on the third item leaves
                // the first two already on the invoice when the JSONException is caught.
                invoice.addItemAndRecalculate(item, itemObject.getInt("quantity"));
            }

            invoice.setMemo(invObj.optString("merchantMemo"));
            // optString gives an empty string when paymentTerms is absent, and that is what
            // PaymentTerms.fromString then receives.
            invoice.setPaymentTerms(PaymentTerms.fromString(invObj.optString("paymentTerms")));

            invoice.setInvoiceId(invoiceId);

            // The invoice number is taken from the invoice "number" field.
            invoice.setInvoiceNumber(invObj.getString("number"));
            // Status is read from the top-level invoiceDetails object, not from the invoice
            // object.
            InvoiceImpl.Status invStatus = InvoiceImpl.Status.fromString(result.getJSONObject("invoiceDetails")
                    .getString("status"));
            invoice.setStatus(invStatus);

            BuyerInfo buyerInfo = new BuyerInfoImpl.BuyerInfoBuilder().setEmail(invObj.getString("payerEmail")).build();
            invoice.setBuyerInfo(buyerInfo);
            // Reached only when every required key was present.
            success = true;
        }

        catch (JSONException e) {
            success = false;
            addError(new ErrorResponseException("01020", "Error while processing JSON response.", ""));
            SdkLogger.logErrorWithCause("PPHSDK", "Error while processing JSON response.", e);
        }
    }

    @Override
    public void setFailure(HttpResponseData httpResponse) {
        success = false;
    }

    public InvoiceImpl getInvoice() {

        return invoice;
    }

}
