/*
 * Declares one callback, onPaymentEvent, whose PaymentEvent reports one of six PaymentEventType
 * values.
 */
package com.paypal.merchant.sdk;

public interface TransactionListener {

    void onPaymentEvent(PaymentEvent paymentEvent);

    enum PaymentEventType {
        Idle,
        GettingPaymentInfo,
        ProcessingPayment,
        WaitingForSignature,
        TransactionCanceled,
        TransactionDeclined
    }

    interface PaymentEvent {
        PaymentEventType getEventType();
    }

}
