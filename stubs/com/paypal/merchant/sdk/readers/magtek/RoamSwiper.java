// Stand-in for the Roam audio-jack card swiper (its SDK and the wrapper CreditCardReaders drives).
// When enabled it probes the audio jack and reports, later on the main thread, whether a Roam
// reader answers (a test plugs one in with attach(serial)); while looking for a swipe it turns the
// tracks a test swipes (swipe(track1, track2)) into a card with the reader's serial and a key serial
// number that counts its reads, or reports a failed read for a stripe it can't decode.
package com.paypal.merchant.sdk.readers.magtek;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.paypal.merchant.sdk.domain.CardIssuer;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.internal.CardReaderCallback;
import com.paypal.merchant.sdk.internal.SecureCreditCardImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RoamSwiper {
    private static final Pattern TRACK2 = Pattern.compile(";(\\d{12,19})=(\\d{4})([^?]*)\\?");
    private static final Pattern NAME = Pattern.compile("\\^([^^/]*)/?([^^]*)\\^");

    private static RoamSwiper instance;
    private static volatile String roamInJack;
    private static int readCount;

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile CardReaderCallback listener;
    private volatile boolean enabled;
    private volatile boolean listening;

    /** Test side: a Roam reader with this serial is (null: is not) what is plugged into the audio jack. */
    public static void attach(String serial) {
        roamInJack = serial;
    }

    /** Test side: a card is swiped through the Roam reader. */
    public static void swipe(String track1, String track2) {
        RoamSwiper swiper = instance;
        if (swiper != null && swiper.enabled && swiper.listening && roamInJack != null) {
            swiper.listening = false;
            swiper.deliver(roamInJack, track1, track2);
        }
    }

    public static synchronized RoamSwiper getInstance(Context context) {
        if (instance == null) {
            instance = new RoamSwiper();
        }
        return instance;
    }

    public void setListener(CardReaderCallback callback) {
        listener = callback;
    }

    public void removeListener(CardReaderCallback callback) {
        if (listener == callback) {
            listener = null;
        }
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
        if (!enable) {
            listening = false;
            return;
        }
        main.post(new Runnable() {
            public void run() {
                CardReaderCallback l = listener;
                if (l != null && enabled) {
                    l.onReaderStatusChanged(roamInJack != null, CardReaderCallback.ReaderType.RoamPayReader,
                            CardReaderCallback.ReaderFamily.MagneticCardReader);
                }
            }
        });
    }

    public void lookForSwipe() {
        listening = true;
    }

    public void stopListening() {
        listening = false;
    }

    private void deliver(final String serial, final String track1, final String track2) {
        main.post(new Runnable() {
            public void run() {
                CardReaderCallback l = listener;
                if (l == null) {
                    return;
                }
                Matcher m = track2 == null ? null : TRACK2.matcher(track2);
                if (m == null || !m.matches()) {
                    l.onCardReadFailed();
                    return;
                }
                String pan = m.group(1);
                String first = null;
                String last = null;
                Matcher name = track1 == null ? null : NAME.matcher(track1);
                if (name != null && name.find()) {
                    last = name.group(1).trim();
                    first = name.group(2).trim();
                }
                JSONObject secure = new JSONObject();
                try {
                    secure.put("type", "ROAM");
                    // The tracks are stored in clear, and the KSN is built from the serial and a
                    // read counter. The real encrypting reader hands over encrypted track data
                    // under its own KSN.
                    secure.put("track1", track1);
                    secure.put("track2", track2);
                    secure.put("serial", serial);
                    StringBuilder ksn = new StringBuilder();
                    for (byte b : serial.getBytes()) {
                        ksn.append(String.format("%02X", b));
                    }
                    secure.put("ksn", ksn.append(String.format("%05X", ++readCount)).toString());
                } catch (JSONException e) {
                    l.onCardReadFailed();
                    return;
                }
                l.onCardRead(new SecureCreditCardImpl.Builder()
                        .withCardHolderName(first, last)
                        .withSecureData(secure)
                        .withFirstFour(pan.substring(0, 4))
                        .withLastFour(pan.substring(pan.length() - 4))
                        .withCardIssuer(CardIssuer.getType(pan.substring(0, 6)))
                        .withDataSourceType(SecureCreditCard.DataSourceType.ROAM)
                        .build());
            }
        });
    }
}
