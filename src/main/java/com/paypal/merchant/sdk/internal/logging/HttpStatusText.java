/*
 * Looks up the English reason phrase for an HTTP status code, e.g. 404 gives "Not Found".
 */
package com.paypal.merchant.sdk.internal.logging;

import org.apache.http.impl.EnglishReasonPhraseCatalog;

/**
 * Reason phrases of HTTP status codes.
 */
public class HttpStatusText {

    public static String describe(int status) {
        return EnglishReasonPhraseCatalog.INSTANCE.getReason(status, null);
    }
}
