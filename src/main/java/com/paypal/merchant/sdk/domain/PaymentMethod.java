/*
 * Fixed payment kinds. Each carries a wire string that differs from the constant name only in
 * case, for example CREDITCARD gives "CreditCard".
 */
package com.paypal.merchant.sdk.domain;

/**
 * How an invoice is paid. getMethod() is the value sent as "paymentType" to the GMAdapter.
 */
public enum PaymentMethod {

    CASH("Cash"),
    CHECK("Check"),
    CREDITCARD("CreditCard"),
    CHECKIN("Checkin");

    private final String method;

    private PaymentMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
