/*
 * Turns an InvoiceImpl into the JSON body of a POST to the invoices endpoint. Seller details, the
 * address, the line items plus an optional gratuity line, shipping, currency, terms and buyer
 * email are written into one object. InvoiceSaveRequest reuses this getBody for its own body. A
 * JSONException returns null instead of a body, while a seller with no business name and an
 * incomplete personal name throws out of getBody.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.InvoiceItem;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.shopping.Shipping;
import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.model.InvoiceImpl;
import com.paypal.merchant.sdk.internal.shopping.amounts.ShippingImpl.ShippingChecks;
import com.paypal.merchant.sdk.internal.shopping.amounts.TaxRateImpl.TaxRateFormatter;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.logging.StringUtils;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceCreateRequest extends AbstractHereRequest {
    private InvoiceImpl invoice;

    public InvoiceCreateRequest(InvoiceImpl invoice) {
        this.invoice = invoice;
    }

    @Override
    public String getPath() {
        return ServerConfig.getSelectedServerUrl() + "/webapps/hereapi/merchant/v1/invoices";
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getBody() {
        JSONObject body = new JSONObject();
        try {
            //merchantEmail
            body.put("merchantEmail", invoice.getSeller().getEmail());
            //merchantInfo
            JSONObject merchantInfo = new JSONObject();
            // The business name takes precedence; first and last name are sent only when it is
            // null.
            if (invoice.getSeller().getBusinessName() != null) {
                merchantInfo.putOpt("businessName", invoice.getSeller().getBusinessName());
            } else {
                Merchant seller = invoice.getSeller();
                if (null == seller.getFirstName() || null == seller.getLastName()) {
                    // Only JSONException is caught below, so this RuntimeException leaves getBody
                    // and no body is produced.
                    throw new RuntimeException("Neither the business name nor the Merchant's full name is set!");
                } else {
                    merchantInfo.putOpt("firstName", seller.getFirstName());
                    merchantInfo.putOpt("lastName", seller.getLastName());
                }
            }
            merchantInfo.putOpt("phoneNumber", invoice.getSeller().getPhoneNumber());
            //no fax number or website is sent
            merchantInfo.putOpt("faxNumber", null);
            merchantInfo.putOpt("website", null);
            //address
            JSONObject address = new JSONObject();
            // put is used for line1, city, state and country and putOpt for line2 and postalCode.
            // That marks which address fields are treated as optional.
            Address paypalAddress = invoice.getSeller().getCurrentAddress();
            address.put("line1", paypalAddress.getLine1());
            address.putOpt("line2", paypalAddress.getLine2());
            address.put("city", paypalAddress.getCity());
            address.put("state", paypalAddress.getState());
            address.putOpt("postalCode", paypalAddress.getPostalCode());
            address.put("country", paypalAddress.getCountryCode());
            merchantInfo.put("address", address);
            body.put("merchantInfo", merchantInfo);
            JSONArray invoiceItems = new JSONArray();
            //add all items
            Map<InvoiceItem, Long> items = invoice.getItemQuantities();
            for (Map.Entry<InvoiceItem, Long> entry : items.entrySet()) {
                // compareTo ignores scale, so 0.00 also counts as zero. Items {Coffee 3.50, Sample
                // 0.00} send only Coffee, while a lone 0.00 item is still sent.
                if (items.size() > 1 &&
                    entry.getKey().getPrice().compareTo(BigDecimal.ZERO) == 0) {
                    // Do not include $0 items, unless it is the only item.
                    continue;
                }
                JSONObject item = new JSONObject();
                item.putOpt("name", entry.getKey().getName());
                item.putOpt("description", entry.getKey().getDescription());
                item.putOpt("quantity", entry.getValue());
                item.put("unitPrice", entry.getKey().getPrice());
                // Tax fields are written only for items that have a tax rate, and they always
                // carry the fixed tax name "tax".
                if (entry.getKey().getTaxRate() != null) {
                    item.putOpt("taxName", "tax");
                    item.putOpt("taxRate", TaxRateFormatter.formatRate(entry.getKey().getTaxRate()));
                }
                invoiceItems.put(item);
            }
            //add tip as one item
            if (invoice != null && invoice.getTipAmount() != null) {
                BigDecimal price = invoice.getTipAmount();
                // A zero tip adds no line. A tip of 2.00 becomes the item Gratuity with quantity 1
                // and unit price 2.00.
                if (price != null && price.compareTo(BigDecimal.ZERO) != 0) {
                    JSONObject item = new JSONObject();
                    item.put("name", "Gratuity");
                    item.put("quantity", 1);
                    item.put("unitPrice", price);
                    invoiceItems.put(item);
                }
            }
            body.put("items", invoiceItems);
            //shipping
            Shipping shipping = invoice.getShipping();
            // Shipping cost is sent only when ShippingChecks accepts the shipping, and its tax
            // only when the tax also passes hasValidTax.
            if (shipping != null && ShippingChecks.isSet(shipping)) {
                body.put("shippingAmount", shipping.getCost());
                if (ShippingChecks.hasValidTax(shipping)) {
                    body.put("shippingTaxName", "ShipTax");
                    body.put("shippingTaxRate", TaxRateFormatter.formatRate(shipping.getTaxRate())
                        .toString());
                }
            }
            // The currency comes from the SDK-wide setting, not from the invoice.
            body.put("currencyCode", SdkCore.getCurrency().getCurrencyCode());
            body.putOpt("invoiceDate", null);
            body.put("paymentTerms", invoice.getPaymentTerms().getTerms());
            //Partner referrer code if set
            if (StringUtils.isNotEmpty(invoice.getReferrerCode())) {
                body.put("partnerReferrerCode", invoice.getReferrerCode());
            }
            if (StringUtils.isNotEmpty(invoice.getCashierId())) {
                body.put("cashierId", invoice.getCashierId());
            }
            // These flags are sent as the strings "true"/"false", not as JSON booleans.
            body.put("taxCalculatedAfterDiscount", "true");
            // For example, a taxInclusive value of false goes out as the string "false".
            body.put("taxInclusive", String.valueOf(invoice.getTaxInclusive()));
            String buyerEmail = null;
            if (null != invoice.getBuyerInfo()) {
                buyerEmail = invoice.getBuyerInfo().getEmail();
            }
            // payerEmail is written only when buyer info exists. Its value is that buyer's email.
            if (invoice.getBuyerInfo() != null) {
                body.put("payerEmail", buyerEmail);
            }

        } catch (JSONException e) {
            SdkLogger.logErrorWithCause(
                "PPHSDKS",
                "Error while creating mInvoice JSON.",
                e
            );
            // Null tells the caller that no body could be built.
            return null;
        }
        return body.toString();
    }
}
