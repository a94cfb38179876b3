/*
 * Static helpers that take a CountryCode built from the default Locale. Country queries derive a
 * Locale or a Currency from that code, with US or USD as the fallback. Only isValidLuhn,
 * normalizeValue and concatValues work on card text they are given.
 */
package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.internal.model.CountryCode;

import java.util.Currency;
import java.util.Locale;

/**
 * Static helpers behind CardDataHelperImpl. The config they work on is a CountryCode: the
 * device's country, or US (the default merchant's country) when the device names none. A
 * CountryCode holds no card, so the card queries answer from the code alone.
 */
public final class CardDataUtils {

    /**
     * The fallback for getLocale when the country is null and for a device locale with no
     * two-letter country.
     */
    private static final String DEFAULT_COUNTRY = "US";

    private CardDataUtils() {
    }

    public static CountryCode createCardData() {
        String country = Locale.getDefault().getCountry();
        // A default locale with country "" or a three-character region fails the length check and
        // gives US. "DE" is kept as it is.
        return new CountryCode(country != null && country.length() == 2 ? country : DEFAULT_COUNTRY);
    }

    public static String getCardTypeName(CountryCode countryCode) {
        return countryCode == null ? null : countryCode.getDisplayName();
    }

    public static boolean isCardValid(CountryCode countryCode) {
        return isCardNumberValid(countryCode) && !isCardExpired(countryCode);
    }

    public static boolean isCardNumberValid(CountryCode countryCode) {
        return countryCode != null && countryCode.getCode() != null;
    }

    public static boolean isCardExpired(CountryCode countryCode) {
        return false;
    }

    /**
     * The Luhn (mod 10) check over the digits of the number; other characters are skipped.
     */
    public static boolean isValidLuhn(String cardNumber) {
        String digits = normalizeValue(cardNumber);
        // Returns false for null or for text with no digits, for example "--".
        if (digits == null || digits.length() == 0) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        // Walks from the rightmost digit and doubles every second one. For "18", 8 adds 8, then 1
        // is doubled to 2, the sum is 10, and the number is valid.
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (doubled) {
                d *= 2;
                // Subtracting 9 equals adding the two digits of the doubled value. For example, 7
                // doubled is 14, and 14 minus 9 is 5, which is 1 plus 4.
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    public static boolean isCardSwiped(CountryCode countryCode) {
        return false;
    }

    /**
     * The currency of the country, or USD when the country has none.
     */
    public static Currency getCurrency(CountryCode countryCode) {
        try {
            // Currency.getInstance throws when the locale's country is not one it knows or has no
            // currency, so the catch falls back to USD.
            return Currency.getInstance(getLocale(countryCode));
        } catch (RuntimeException e) {
            return Currency.getInstance("USD");
        }
    }

    public static String getMaskedNumber(CountryCode countryCode) {
        return countryCode == null ? null : countryCode.getCode();
    }

    public static String formatCardNumber(CountryCode countryCode, String separator) {
        return countryCode == null ? null : countryCode.getCode();
    }

    public static String getCardBrand(CountryCode countryCode) {
        return getCardTypeName(countryCode);
    }

    /**
     * Joins the comma-separated values with the delimiter.
     */
    public static String concatValues(String delimiter, String values) {
        // Each comma becomes the delimiter. For example, "a,b,c" with " | " gives "a | b | c".
        // Spaces after the commas are kept.
        return values == null ? null : values.replace(",", delimiter);
    }

    /**
     * Keeps only the digits of the value.
     */
    public static String normalizeValue(String value) {
        // For example, "4111-1111 1111" becomes "411111111111".
        return value == null ? null : value.replaceAll("[^0-9]", "");
    }

    public static Locale getLocale(CountryCode countryCode) {
        // The language is empty, so only the country part of the locale is set.
        return new Locale("", countryCode == null ? DEFAULT_COUNTRY : countryCode.getCode());
    }

    public static boolean isCardPresent(CountryCode countryCode) {
        return countryCode != null;
    }

    /**
     * The project holds no list of such countries, so none is one.
     */
    public static boolean isNonFullMobileCountry(CountryCode countryCode) {
        return false;
    }

    /**
     * The project holds no list of such countries, so every country counts as commercial, as a
     * missing country does in UserProfile.
     */
    public static boolean isCommercialCountry(CountryCode countryCode) {
        return true;
    }
}
