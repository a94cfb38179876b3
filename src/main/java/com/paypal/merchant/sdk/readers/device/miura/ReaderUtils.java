package com.paypal.merchant.sdk.readers.device.miura;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Utility class holding common messages, a shared reader session, stream reading and amount formatting.
 */
class ReaderUtils {
    static final String MSG_TRANSACTION_SUCCESS = "Transaction completed successfully.";
    static final String MSG_TRANSACTIONS_DECLINED = "Transactions declined.";
    static final String MSG_TRANSACTIONS_CANCELED = "Transactions canceled.";
    static final String MSG_TRANSACTIONS_FAILED = "Transactions failed. Please try again.";
    static final String MSG_INVOICE_FAILED = "Invoice failed. Please try again.";
    static final String MSG_INVOICE_SENT = "Invoice has been sent successfully.";

    private static ReaderSession instance;

    /**
     * Created lazily once; the listener is used only on the first call, and later listeners are
     * ignored.
     */
    static ReaderSession getInstance(ReaderListener listener) {
        if (instance == null) {
            instance = new ReaderSession(listener);
        }
        return instance;
    }

    /**
     * Line breaks are dropped and lines are joined directly, using the platform default charset.
     * The stream is not closed here.
     */
    static StringBuilder readStream(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb;
    }

    // Formats an amount in minor units, e.g. 1234 -> "12.34"
    static String formatAmount(long amount) {
        String amountString = "" + amount;
        // Pad to at least three digits so amounts below one unit keep a leading zero
        if (amount >= 0) {
            while (amountString.length() < 3) {
                amountString = "0" + amountString;
            }
        }
        // 5 becomes "005", then "0.05"; 1234 becomes "12.34". The last two digits always follow
        // the point.
        return amountString.substring(0,amountString.length()-2) + "." + amountString.substring(amountString.length()-2);
    }
}
