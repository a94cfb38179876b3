package com.paypal.merchant.sdk.internal.model;

/**
 * Mutable result holder. The text fields stay null and amount stays 0.0 until they are set.
 */
public class PaymentResult {

    private String transactionId;

    private String status;

    private String message;

    private double amount;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return this.status;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String string) {
        this.message = string;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getAmount() {
        return this.amount;
    }

}
