package com.paypal.merchant.sdk.domain;

import java.util.Currency;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

/**
 *  Interface to represent the Merchant.
 */
public interface Merchant extends PayPalUser {

    /**
     * The string in parentheses is the wire name used by getEnum.
     */
    enum MobilityTypeEnum {
        MOBILE ("mobile"),
        FIXED("fixed");

        private String name;
        MobilityTypeEnum(String newValue) { name = newValue; }
        public String getName() { return name; }
        /**
         * Declared before the static block so the map exists when the loop fills it.
         */
        private static HashMap<String, MobilityTypeEnum> nameAndEnumMap = new HashMap<String,MobilityTypeEnum>();
        static {
            for (MobilityTypeEnum mobilityTypeEnum: EnumSet.allOf(MobilityTypeEnum.class) ) {
                nameAndEnumMap.put(mobilityTypeEnum.getName(), mobilityTypeEnum);
            }
        }

        /**
         * Case-sensitive. Null or any unlisted name falls back to MOBILE and never returns null.
         */
        public static MobilityTypeEnum getEnum(String name) {
            if(nameAndEnumMap.containsKey(name)) {
                return nameAndEnumMap.get(name);
            }
            return MOBILE;
        }
    }

    enum AvailabilityTypeEnum  {
        OPEN ("open"),
        CLOSED ("closed");

        private String name;
        AvailabilityTypeEnum(String newValue) { name = newValue; }
        public String getName() { return name; }
        private static HashMap<String, AvailabilityTypeEnum> nameAndEnumMap = new HashMap<String,AvailabilityTypeEnum>();
        static {
            for (AvailabilityTypeEnum availabilityTypeEnum: EnumSet.allOf(AvailabilityTypeEnum.class) ) {
                nameAndEnumMap.put(availabilityTypeEnum.getName(), availabilityTypeEnum);
            }
        }
        /**
         * Case-sensitive. Null or any unlisted name falls back to OPEN, so an unreadable value
         * reads as open.
         */
        public static AvailabilityTypeEnum getEnum(String name) {
            if(nameAndEnumMap.containsKey(name)) {
                return nameAndEnumMap.get(name);
            }
            return OPEN;
        }



    }

    // Describes the various
    // limits in place for a
    // particular merchant
    PaymentLimits getPaymentLimits();

    /**
     *  A user's merchant identification
     *  number (returned as a string) .
     */
    String getMerchantId();
    void setMerchantId(String newValue) ;


    /**
     *  The status for this merchant.
     */
    String getMerchantStatus();


    /**
     * Returns the available payment types that this merchant supports.
     */
    List<AvailablePaymentTypes> getAllowedPaymentTypes();


    /**
     * The business name for this merchant.
     */
    String getBusinessName();
    void setBusinessName(String newValue);

    /**
     * Gets the URL where the logo for this merchant is stored.
     */
    String getLogoUrl();
    void setLogoUrl(String logoUrl);

    /**
     * The checked-in location of this merchant, if any.
     */
    CheckedInMerchantLocation getCheckedInMerchant();

    /**
     * Sets the currently held address for
     * a user.
     */
    void setAddress(Address newValue);


    /**
     * Fetches the currently held address
     * for the merchant.
     */
    Address getCurrentAddress();

    /**
     * The currency that the merchant has set as their
     * default currency.
     */
    Currency getMerchantCurrency();
    void setMerchantCurrency(Currency newValue);


    /**
     * An internal name that this
     * merchant has specified (distinct from the
     * display name).
     */
    String getInternalName();
    void setInternalName(String name);


    MobilityTypeEnum getMobilityType();
    void setMobilityType(MobilityTypeEnum newValue);

    AvailabilityTypeEnum getAvailabilityType();
    void setAvailabilityType(AvailabilityTypeEnum newValue);

    /**
     * Fetches the Referrer Code that has been set for the user's account.
     */
    String getReferrerCode();


    MerchantPrivilege getMerchantPrivilege();


    /**
     * AvailablePaymentTypeNone is a member, so a non-empty list can still mean no payment type.
     */
    enum AvailablePaymentTypes {
        AvailablePaymentTypeNone,
        AvailablePaymentTypeCard,
        AvailablePaymentTypeCheckin,
        AvailablePaymentTypeChip
    }
}
