/*
 * The callback contract that CardReaderManager's ReaderEvents calls for reader connection, card
 * reads, reader events and the choice of chip card application. Errors and events arrive as
 * PPError values whose code is one of the nested enums.
 */
package com.paypal.merchant.sdk;

import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;

import java.util.List;

/**
 * Receives card reader events. Register it with CardReaderManager.registerCardReaderListener.
 */
public interface CardReaderListener {

    /**
     * connectionMode is the reader controller's connection type at the time the reader is
     * detected.
     */
    void onPaymentReaderConnected(ReaderTypes type, ReaderConnectionTypes connectionMode);

    void onPaymentReaderDisconnected(ReaderTypes type);

    void onCardReadSuccess(SecureCreditCard secureCreditCard);

    /**
     * DecodingFailed is the only code a read failure can carry.
     */
    void onCardReadFailed(PPError<CardErrors> error);

    /**
     * The event's error code names what happened, for example CardInserted or PinIncorrect.
     */
    void onCardReaderEvent(PPError<CardReaderEvents> event);

    /**
     * Each item wraps one application the card offers. The chosen item goes back through
     * providePaymentDecision.
     */
    void onSelectPaymentDecision(List<ChipAndPinDecisionEvent> decisionEvents);

    /**
     * Reported when the reader controller finds the listening port unusable.
     */
    void onInvalidListeningPort();

    enum ReaderTypes {
        MagneticCardReader,
        ChipAndPinReader,
        UnknownReader
    }

    enum ReaderConnectionTypes {
        AudioJack,
        Bluetooth,
        UnknownConnectionType
    }

    enum CardErrors {
        DecodingFailed
    }

    enum CardReaderEvents {
        CardBlocked,
        CardChipBroken,
        CardInserted,
        CardInvalid,
        CardRemoved,
        ChargedBattery,
        ChargingBattery,
        DecisionRequired,
        LowBattery,
        NeedPin,
        NeedPinLastAttempt,
        OnBattery,
        PinBlocked,
        PinEntered,
        PinEnteredLastChance,
        PinIncorrect,
        PinVerified,
        RequestToApprove,
        RequestToCancel,
        RequestToDecline,
        RequestToFail,
        RequestToTerminate,
        SwipeNotAllowed
    }

    enum EMVConnectionStatus {
        MandatoryUpdate
    }
}
