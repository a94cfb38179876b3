/*
 * Maps a card number prefix, or a chip card's issuer label, to a brand. Both lookups walk values()
 * in declaration order and fall back to UNKNOWN.
 */
package com.paypal.merchant.sdk.domain;

/**
 * Card issuers, told apart by the leading digits of the card number or by the issuer name a
 * chip card reports.
 */
public enum CardIssuer {

    VISA("Visa", "4"),
    /**
     * Order matters, because getType returns the first issuer with a matching prefix.
     */
    MASTERCARD("MasterCard", "51", "52", "53", "54", "55", "22", "23", "24", "25", "26", "27"),
    AMEX("Amex", "34", "37"),
    DISCOVER("Discover", "6011", "65", "644", "645", "646", "647", "648", "649"),
    /**
     * UNKNOWN has no prefixes, so getType can never match it by prefix and only returns it as the
     * fallback.
     */
    UNKNOWN("Unknown");

    private final String codeName;
    private final String[] prefixes;

    private CardIssuer(String codeName, String... prefixes) {
        this.codeName = codeName;
        this.prefixes = prefixes;
    }

    public String getCodeName() {
        return codeName;
    }

    /**
     * Picks the issuer by the card number or its first digits; null or an unknown prefix gives
     * UNKNOWN.
     */
    public static CardIssuer getType(String cardNumberOrPrefix) {
        if (cardNumberOrPrefix != null) {
            // trim() removes only outer whitespace. For example, " 6011 0000" becomes "6011 0000",
            // which matches DISCOVER. An empty string matches no prefix.
            String number = cardNumberOrPrefix.trim();
            for (CardIssuer issuer : values()) {
                for (String prefix : issuer.prefixes) {
                    if (number.startsWith(prefix)) {
                        return issuer;
                    }
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * Matches an issuer name or label (e.g. "VISA CREDIT", "Mastercard") without regard to case.
     */
    public static CardIssuer getEnum(String name) {
        if (name != null) {
            // Strips everything but letters, digits included, then uppercases. For example, "VISA
            // CREDIT" becomes "VISACREDIT", which starts with VISA.
            String label = name.replaceAll("[^A-Za-z]", "").toUpperCase();
            for (CardIssuer issuer : values()) {
                if (issuer != UNKNOWN && (label.startsWith(issuer.name()) || label.startsWith(issuer.codeName.toUpperCase()))) {
                    return issuer;
                }
            }
            // A full name such as "American Express" becomes "AMERICANEXPRESS", which matches
            // neither AMEX nor "Amex", so it is handled here.
            if (label.startsWith("AMERICANEXPRESS")) {
                return AMEX;
            }
        }
        return UNKNOWN;
    }
}
