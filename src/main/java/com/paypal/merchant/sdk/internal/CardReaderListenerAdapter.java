package com.paypal.merchant.sdk.internal;

import android.content.Context;

import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;

import java.util.List;

/**
 * The CardReaderListenerAdapter class is an implementation of CardReaderListener, provided as a
 * convenience when implementing said interface. It is safe to base an implementation off this
 * adapter since the included methods have a noop implementation.
 */
public class CardReaderListenerAdapter implements CardReaderListener {
    /**
     * @param context The local context the adapter is executing in.
     */
    public CardReaderListenerAdapter(final Context context) {
        this.context = context;
    }

    /**
     * @param type           Type of the reader that is connected to/paired to the device.
     * @param connectionMode Connection mode.
     */
    @Override
    public void onPaymentReaderConnected(final ReaderTypes type, final ReaderConnectionTypes connectionMode) {
        // no-op
    }

    /**
     * @param type Type of the reader that was disconnected.
     */
    @Override
    public void onPaymentReaderDisconnected(final ReaderTypes type) {
        // no-op.
    }

    /**
     * Every callback below is an empty override, so a subclass only needs to override the events
     * it handles.
     */
    @Override
    public void onCardReadSuccess(final SecureCreditCard secureCreditCard) {
        // no-op
    }

    @Override
    public void onCardReadFailed(PPError<CardErrors> error) {
        //no-op
    }

    @Override
    public void onCardReaderEvent(PPError<CardReaderEvents> event) {
        //no-op
    }


    @Override
    public void onSelectPaymentDecision(List<ChipAndPinDecisionEvent> decisionEvents) {
        //no op
    }

    @Override
    public void onInvalidListeningPort() {
        //no-op
    }

    /**
     * Empty by default, so calling it on the adapter itself has no effect; subclasses that keep
     * reader state can override it.
     */
    public void reset() {
    }

    /**
     * Default reports no pending card, so callers must handle a null result.
     */
    protected SecureCreditCard getPendingCard() {
        return null;
    }

    /**
     * Default reports false, so a plain adapter never appears to be mid-read.
     */
    protected boolean isReading() {
        return false;
    }

    /**
     * The local context the adapter is executing in.
     */
    private Context context;
}
