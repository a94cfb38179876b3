/*
 * Implements CardDataHelper by passing each call, with its arguments unchanged, to the static
 * method of the same name on CardDataUtils and returning that result. The class holds no fields,
 * so every instance behaves the same. Results, null handling and exceptions all come from
 * CardDataUtils.
 */
package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.internal.model.CountryCode;

import java.util.Currency;
import java.util.Locale;

/**
 * Nothing is stored per instance. Going through the interface lets callers hold a CardDataHelper
 * instead of calling CardDataUtils statically.
 */
public class CardDataHelperImpl implements CardDataHelper {

    @Override
    public CountryCode createCardData() {
        return CardDataUtils.createCardData();
    }

    @Override
    public String getCardTypeName(CountryCode countryCode) {
        return CardDataUtils.getCardTypeName(countryCode);
    }

    @Override
    public boolean isCardValid(CountryCode countryCode) {
        return CardDataUtils.isCardValid(countryCode);
    }

    @Override
    public String getMaskedNumber(CountryCode countryCode) {
        return CardDataUtils.getMaskedNumber(countryCode);
    }

    @Override
    public boolean isCardSwiped(CountryCode countryCode) {
        return CardDataUtils.isCardSwiped(countryCode);
    }

    @Override
    public Currency getCurrency(CountryCode countryCode) {
        return CardDataUtils.getCurrency(countryCode);
    }

    @Override
    public boolean isCardNumberValid(CountryCode countryCode) {
        return CardDataUtils.isCardNumberValid(countryCode);
    }

    @Override
    public boolean isCardExpired(CountryCode countryCode) {
        return CardDataUtils.isCardExpired(countryCode);
    }

    @Override
    public boolean isValidLuhn(String cardNumber) {
        // This is the only card check here that takes a raw number string rather than a
        // CountryCode. The string is forwarded exactly as received.
        return CardDataUtils.isValidLuhn(cardNumber);
    }

    @Override
    public String formatCardNumber(CountryCode countryCode, String separator) {
        // The separator is forwarded as given, alongside the CountryCode. How it is placed between
        // digits is decided in CardDataUtils.
        return CardDataUtils.formatCardNumber(countryCode, separator);
    }

    @Override
    public String getCardBrand(CountryCode countryCode) {
        return CardDataUtils.getCardBrand(countryCode);
    }

    @Override
    public String concatValues(String delimiter, String values) {
        // Both strings pass through as given, and how delimiter and values combine is decided in
        // CardDataUtils.
        return CardDataUtils.concatValues(delimiter, values);
    }

    @Override
    public String normalizeValue(String value) {
        return CardDataUtils.normalizeValue(value);
    }

    @Override
    public Locale getLocale(CountryCode countryCode) {
        return CardDataUtils.getLocale(countryCode);
    }

    @Override
    public boolean isCardPresent(CountryCode countryCode) {
        return CardDataUtils.isCardPresent(countryCode);
    }

    @Override
    public boolean isNonFullMobileCountry(CountryCode countryCode) {
        return CardDataUtils.isNonFullMobileCountry(countryCode);
    }

    @Override
    public boolean isCommercialCountry(CountryCode countryCode) {
        return CardDataUtils.isCommercialCountry(countryCode);
    }
}
