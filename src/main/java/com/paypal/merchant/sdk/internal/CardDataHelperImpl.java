package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.internal.model.CountryCode;

import java.util.Currency;
import java.util.Locale;

/**
 * Stateless: every method forwards its arguments unchanged to the matching static method in
 * CardDataUtils, so results and null handling are those of CardDataUtils. Because it holds no
 * state, one instance can be shared.
 */
public class CardDataHelperImpl implements CardDataHelper {

    @Override
    public CountryCode createCardData() {
        return CardDataUtils.createCardData();
    }

    @Override
    public String getCardTypeName(CountryCode cData) {
        return CardDataUtils.getCardTypeName(cData);
    }

    @Override
    public boolean isCardValid(CountryCode cData) {
        return CardDataUtils.isCardValid(cData);
    }

    @Override
    public String getMaskedNumber(CountryCode cData) {
        return CardDataUtils.getMaskedNumber(cData);
    }

    @Override
    public boolean isCardSwiped(CountryCode cData) {
        return CardDataUtils.isCardSwiped(cData);
    }

    @Override
    public Currency getCurrency(CountryCode cData) {
        return CardDataUtils.getCurrency(cData);
    }

    @Override
    public boolean isCardNumberValid(CountryCode cData) {
        return CardDataUtils.isCardNumberValid(cData);
    }

    @Override
    public boolean isCardExpired(CountryCode cData) {
        return CardDataUtils.isCardExpired(cData);
    }

    /**
     * Takes the bare number string rather than card data.
     */
    @Override
    public boolean isValidLuhn(String cardNumber) {
        return CardDataUtils.isValidLuhn(cardNumber);
    }

    @Override
    public String formatCardNumber(CountryCode cData, String separator) {
        return CardDataUtils.formatCardNumber(cData, separator);
    }

    @Override
    public String getCardBrand(CountryCode cData) {
        return CardDataUtils.getCardBrand(cData);
    }

    @Override
    public String concatValues(String delimiter, String values) {
        return CardDataUtils.concatValues(delimiter, values);
    }

    @Override
    public String normalizeValue(String value) {
        return CardDataUtils.normalizeValue(value);
    }

    @Override
    public Locale getLocale(CountryCode cData) {
        return CardDataUtils.getLocale(cData);
    }

    @Override
    public boolean isCardPresent(CountryCode cData) {
        return CardDataUtils.isCardPresent(cData);
    }

    @Override
    public boolean isNonFullMobileCountry(CountryCode cData) {
        return CardDataUtils.isNonFullMobileCountry(cData);
    }

    @Override
    public boolean isCommercialCountry(CountryCode cData) {
        return CardDataUtils.isCommercialCountry(cData);
    }
}
