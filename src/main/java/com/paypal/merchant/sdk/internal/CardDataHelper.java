package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.internal.model.CountryCode;

import java.util.Currency;
import java.util.Locale;

/**
 * Operations over CountryCode card data, each forwarded by CardDataHelperImpl to CardDataUtils.
 * Only isValidLuhn takes a raw number string.
 */
public interface CardDataHelper {
    CountryCode createCardData();

    String getCardTypeName(CountryCode cData);

    boolean isCardValid(CountryCode cData);

    boolean isCardNumberValid(CountryCode cData);

    boolean isCardExpired(CountryCode cData);

    boolean isValidLuhn(String cardNumber);

    boolean isCardSwiped(CountryCode cData);

    Currency getCurrency(CountryCode cData);

    String getMaskedNumber(CountryCode cData);

    String formatCardNumber(CountryCode cData, String separator);

    String getCardBrand(CountryCode cData);

    String concatValues(String delimiter, String values);

    String normalizeValue(String value);

    Locale getLocale(CountryCode cData);

    boolean isCardPresent(CountryCode cData);

    boolean isNonFullMobileCountry(CountryCode cData);

    boolean isCommercialCountry(CountryCode cData);
}
