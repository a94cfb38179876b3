/*
 * Card presence states, with lookup by exact constant name.
 */
package com.paypal.merchant.sdk.readers.device.miura;

public enum CardPresence{
    NOT_PRESENT, PRESENT, SWIPED, LISTENING, IDLE;

    public static CardPresence[] getValues() {
        return values().clone();
    }

    /**
     * Throws IllegalArgumentException when no constant has this name.
     */
    public static CardPresence fromName(String name) {
        return Enum.valueOf(CardPresence.class, name);
    }
}
