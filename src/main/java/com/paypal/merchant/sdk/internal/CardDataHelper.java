/*
 * Declares card and country queries: thirteen methods take a CountryCode, createCardData takes
 * nothing and returns one, and isValidLuhn, concatValues and normalizeValue take only strings. No
 * state or call order is declared.
 */
package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.internal.model.CountryCode;

import java.util.Currency;
import java.util.Locale;

public interface CardDataHelper {
    /**
     * Its result has the type that every CountryCode-taking method here accepts, so it can be
     * passed straight back into them.
     */
    CountryCode createCardData();

    String getCardTypeName(CountryCode countryCode);

    boolean isCardValid(CountryCode countryCode);

    boolean isCardNumberValid(CountryCode countryCode);

    boolean isCardExpired(CountryCode countryCode);

    boolean isValidLuhn(String cardNumber);

    boolean isCardSwiped(CountryCode countryCode);

    Currency getCurrency(CountryCode countryCode);

    String getMaskedNumber(CountryCode countryCode);

    String formatCardNumber(CountryCode countryCode, String separator);

    String getCardBrand(CountryCode countryCode);

    String concatValues(String delimiter, String values);

    String normalizeValue(String value);

    Locale getLocale(CountryCode countryCode);

    boolean isCardPresent(CountryCode countryCode);

    boolean isNonFullMobileCountry(CountryCode countryCode);

    boolean isCommercialCountry(CountryCode countryCode);
}
