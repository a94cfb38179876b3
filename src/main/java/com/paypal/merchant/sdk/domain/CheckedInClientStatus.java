/*
 * Pairs each client status with a lowercase string and converts between the two. A static map,
 * filled from all constants, serves getEnum's lookups by name.
 */
package com.paypal.merchant.sdk.domain;

import java.util.EnumSet;
import java.util.HashMap;

/**
 * enum used for CheckedInClient Status
 */
public enum CheckedInClientStatus {

    eClientStatusUnknown("unknown"),
    eClientStatusActive("active"),
    eClientStatusCancelled("cancelled"),
    eClientStatusExpired("expired"),
    eClientStatusPaid("paid"),
    eClientStatusLeft("left"),
    eClientStatusDeleted("deleted");

    private String name;
    private static HashMap<String, CheckedInClientStatus> nameAndEnumMap = new HashMap<String,CheckedInClientStatus>();
    static {
        // Static blocks run after the constants exist, so every name is mapped before getEnum is
        // first used.
        for (CheckedInClientStatus clientStatusEnum: EnumSet.allOf(CheckedInClientStatus.class) ) {
            nameAndEnumMap.put(clientStatusEnum.getName(), clientStatusEnum);
        }
    }

    private CheckedInClientStatus(String name) {
        this.name = name;
    }

    /**
     * Case-sensitive: "Active" or null falls back to eClientStatusUnknown instead of failing.
     */
    public static CheckedInClientStatus getEnum(String name) {
        if(nameAndEnumMap.containsKey(name)) {
            return nameAndEnumMap.get(name);
        }
        return eClientStatusUnknown;
    }

    public String getName() {
        return name;
    }
}
