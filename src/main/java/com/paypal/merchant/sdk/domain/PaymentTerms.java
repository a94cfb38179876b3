/*
 * Lists invoice payment terms, each paired with a string such as "Net30" that getTerms returns and
 * fromString parses.
 */
package com.paypal.merchant.sdk.domain;

public enum PaymentTerms {
    DUE_ON_RECEIPT("DueOnReceipt"),
    DUE_ON_DATE_SPECIFIED("DueOnDateSpecified"),
    NET10("Net10"),
    NET15("Net15"),
    NET30("Net30"),
    NET45("Net45");


    private String mTerms;

    PaymentTerms(String terms) {
        mTerms = terms;
    }

    public String getTerms() {
        return mTerms;
    }

    /**
     * Ignores case, so "net30" gives NET30; unmatched text returns null, and null input throws
     * NullPointerException.
     */
    public static PaymentTerms fromString(String terms) {
        PaymentTerms [] valids = PaymentTerms.values();
        for(PaymentTerms valid : valids) {
            if(terms.equalsIgnoreCase(valid.getTerms()))
                return valid;
        }

        return null;
    }
}
