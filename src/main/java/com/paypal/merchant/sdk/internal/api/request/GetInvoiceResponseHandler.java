/*
 * Fills an invoice that already exists from a get-invoice JSON response. It sets the seller and
 * seller address, adds each line item with its price, optional tax rate and quantity, then sets
 * payment terms, identifiers, buyer email, cashier and referrer code. The invoice passed to the
 * constructor is changed in place, and getInvoice returns that same object. A missing required
 * field throws JSONException, which sets success to false, records an error and logs it. Anything
 * applied to the invoice before the failure stays applied.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.domain.InvoiceItem;
import com.paypal.merchant.sdk.domain.PaymentTerms;
import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.model.AddressImpl;
import com.paypal.merchant.sdk.internal.model.BuyerInfoImpl;
import com.paypal.merchant.sdk.internal.model.InvoiceImpl;
import com.paypal.merchant.sdk.internal.model.InvoiceLineItem;
import com.paypal.merchant.sdk.internal.model.MerchantImpl;
import com.paypal.merchant.sdk.internal.shopping.amounts.TaxRateImpl;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetInvoiceResponseHandler extends AbstractHereResponse{

    /**
     * The caller's invoice. It is mutated by parseResponse and is not a copy.
     */
    private InvoiceImpl invoice;

    public GetInvoiceResponseHandler(InvoiceImpl invoice) {
        super();
        this.invoice = invoice;
    }

    @Override
    public void parseResponse(JSONObject response) {

        SdkLogger.logDebug("PPHSDK", "Response Payload: " + response.toString());

        try {

            JSONObject merchantJson = response.getJSONObject("merchantInfo");
            JSONObject addressJson = merchantJson.getJSONObject("address");

            // line1, city, state, postalCode and country are required. line2 is optional, and the
            // phone number comes from merchantInfo rather than from the address object.
            Address.Builder addressBuilder = new AddressImpl.AddressBuilder();

            addressBuilder
                    .setLine1(addressJson.getString("line1"))
                    .setLine2(addressJson.optString("line2"))
                    .setCity(addressJson.getString("city"))
                    .setState(addressJson.getString("state"))
                    .setPostalCode(addressJson.getString("postalCode"))
                    .setPhoneNumber(merchantJson.optString("phoneNumber"))
                    .setCountryCode(addressJson.getString("country"));

            Currency currency = Currency.getInstance(response.getString("currencyCode"));

            // Business name, merchant email and phone number are optional, and the currency code
            // at the top level is required. The second argument is passed as null.
            MerchantImpl merch = new MerchantImpl(merchantJson.optString("businessName"), null,
                    addressBuilder.build(), response.optString("merchantEmail"),
                    currency, merchantJson.optString("phoneNumber"));
            this.invoice.setSeller(merch);

            JSONArray items = response.getJSONArray("items");

            // Runs once for each element and not at all for an empty array. Each item goes to
            // addItemAndRecalculate together with its quantity.
            for(int i = 0; i <= items.length() - 1; i++) {
                JSONObject tempItem = items.getJSONObject(i);

                // valueOf keeps the double's short decimal form, so 0.1 stays 0.1.
                InvoiceItem li = new InvoiceLineItem(tempItem.getString("name"), BigDecimal.valueOf(tempItem.getDouble("unitPrice")));

                // A missing taxRate reads as NaN, which is not > 0. The server sends a percent
                // (8.25) and TaxRateImpl holds a fraction (0.0825).
                if (tempItem.optDouble("taxRate") > 0) {
                    li.setTaxRate(new TaxRateImpl(BigDecimal.valueOf(tempItem.optDouble("taxRate")).movePointLeft(2)));
                }
                if (tempItem.optString("description") != null) {
                    li.setDescription(tempItem.optString("description"));
                }

                // quantity is required. If it is missing, the method throws after earlier items
                // have already been added to the invoice.
                this.invoice.addItemAndRecalculate(li, tempItem.getInt("quantity"));
            }

            // paymentTerms, invoiceID, cashierId and partnerReferrerCode are read with optString.
            // number and payerEmail are required, and either one missing fails the parse at that
            // point.
            this.invoice.setPaymentTerms(PaymentTerms.fromString(response.optString("paymentTerms")));
            this.invoice.setInvoiceId(response.optString("invoiceID"));
            this.invoice.setInvoiceNumber(response.getString("number"));

            BuyerInfo buyerInfo = new BuyerInfoImpl.BuyerInfoBuilder().setEmail(response.getString("payerEmail")).build();
            this.invoice.setBuyerInfo(buyerInfo);

            this.invoice.setCashierId(response.optString("cashierId"));
            this.invoice.setReferrerCode(response.optString("partnerReferrerCode"));
            this.success = true;
        } catch (JSONException ex) {
            this.success = false;
            addError(new ErrorResponseException("01020", "Exception encountered when parsing the get invoice response", ""));
            SdkLogger.logErrorWithCause("PPHSDK", "Error while processing JSON response.", ex);
        }
    }

    @Override
    public void setFailure(HttpResponseData errorResponseData) {
        this.success = false;
    }

    public InvoiceImpl getInvoice() {
        return invoice;
    }
}
