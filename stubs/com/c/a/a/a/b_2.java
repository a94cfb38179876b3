// Stand-in for the device class of the MagTek audio-jack card reader library (SCRA), as
// MagtekReader uses it. It posts to the given Handler what the library posts: what=1 (arg1 1) when
// the reader opens, then what=2 and what=3 for each card read. A test plugs a reader in with
// attach(serial) and swipes a card with swipe(track1, track2, track3), giving the tracks as they
// are on the stripe (null for a track the card lacks). The stand-in reports tracks unencrypted.
package com.c.a.a.a;

import android.os.Handler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class b_2 {
    private static final Pattern TRACK1 = Pattern.compile("%B(\\d{12,19})\\^([^^]*)\\^(\\d{4})([^?]*)\\?");
    private static final Pattern TRACK2 = Pattern.compile(";(\\d{12,19})=(\\d{4})([^?]*)\\?");

    // The reader in the audio jack (its serial), null when none
    private static volatile String attachedSerial;
    private static volatile b_2 device;

    private final Handler handler;
    private volatile boolean open;
    private j config;
    private int readCount;

    // The last read, as the head got it
    private String track1;
    private String track2;
    private String track3;

    public b_2(Handler handler) {
        this.handler = handler;
        device = this;
    }

    /** Test side: a reader with this serial is plugged into the audio jack. */
    public static void attach(String serial) {
        attachedSerial = serial;
    }

    /** Test side: the reader is pulled out. */
    public static void detach() {
        attachedSerial = null;
    }

    /** Test side: a card is swiped; only an open, plugged-in reader reads it. */
    public static void swipe(String track1, String track2, String track3) {
        b_2 reader = device;
        if (reader != null && reader.P()) {
            reader.read(track1, track2, track3);
        }
    }

    private synchronized void read(String t1, String t2, String t3) {
        track1 = t1;
        track2 = t2;
        track3 = t3;
        readCount++;
        handler.obtainMessage(2).sendToTarget();
        handler.obtainMessage(3).sendToTarget();
    }

    // open
    public void R() {
        if (!open) {
            open = true;
            handler.obtainMessage(1, 1, 0).sendToTarget();
        }
    }

    // close
    public void Q() {
        open = false;
    }

    // clear buffers
    public synchronized void f() {
        track1 = null;
        track2 = null;
        track3 = null;
    }

    // connected
    public boolean P() {
        return open && attachedSerial != null;
    }

    // The configuration for this phone model, composed locally instead of by the web service
    public String c(String user, String password, int index, s deviceInfo, String url, int timeout) throws a_2 {
        if (deviceInfo == null || deviceInfo.values.isEmpty()) {
            throw new a_2("No device description for the configuration request");
        }
        StringBuilder xml = new StringBuilder("<ConfigParams>");
        for (Map.Entry<Integer, String> v : deviceInfo.values.entrySet()) {
            xml.append("<P").append(v.getKey()).append('>').append(v.getValue()).append("</P").append(v.getKey()).append('>');
        }
        return xml.append("</ConfigParams>").toString();
    }

    public j e(String xml) {
        return j.parse(xml);
    }

    public void a(j config) {
        this.config = config;
    }

    public void d(String xml) throws a_2 {
        j parsed = j.parse(xml);
        if (parsed == null) {
            throw new a_2("Not a reader configuration");
        }
        this.config = parsed;
    }

    // track 1, 2, 3 as read; "" for a track not read
    public synchronized String B() {
        return track1 == null ? "" : track1;
    }

    public synchronized String C() {
        return track2 == null ? "" : track2;
    }

    public synchronized String G() {
        return track3 == null ? "" : track3;
    }

    // masked tracks: card number digits but the first and last four become 0; null for a track
    // that could not be decoded, "" for one the card lacks
    public synchronized String E() {
        if (track1 == null) {
            return "";
        }
        Matcher m = TRACK1.matcher(track1);
        return m.matches() ? "%B" + mask(m.group(1)) + "^" + m.group(2) + "^" + m.group(3) + zeros(m.group(4)) + "?" : null;
    }

    public synchronized String F() {
        if (track2 == null) {
            return "";
        }
        Matcher m = TRACK2.matcher(track2);
        return m.matches() ? ";" + mask(m.group(1)) + "=" + m.group(2) + zeros(m.group(3)) + "?" : null;
    }

    public synchronized String D() {
        return track3 == null ? "" : zeros(track3);
    }

    // last four digits of the card number
    public synchronized String j() {
        String pan = pan();
        return pan == null ? null : pan.substring(pan.length() - 4);
    }

    // card holder name from track 1
    public synchronized String g() {
        Matcher m = track1 == null ? null : TRACK1.matcher(track1);
        return m != null && m.matches() ? m.group(2) : "";
    }

    // device serial
    public String a() {
        return attachedSerial;
    }

    // key serial number: the reader serial and its read counter
    public synchronized String K() {
        StringBuilder ksn = new StringBuilder();
        for (byte b : String.valueOf(attachedSerial).getBytes(StandardCharsets.US_ASCII)) {
            ksn.append(String.format("%02X", b));
        }
        return ksn.append(String.format("%05X", readCount)).toString();
    }

    // MagnePrint: a fingerprint of the stripe read
    public synchronized String I() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(String.valueOf(track1 + track2 + track3).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    // MagnePrint status: 0 for a good read
    public synchronized String J() {
        return String.format("%08X", pan() == null ? 1 : 0);
    }

    // decode status: "0" read, "1" nothing read, "2" bad data
    public synchronized String o() {
        if (track1 == null && track2 == null && track3 == null) {
            return "1";
        }
        return pan() == null ? "2" : "0";
    }

    private String pan() {
        Matcher m2 = track2 == null ? null : TRACK2.matcher(track2);
        if (m2 != null && m2.matches()) {
            return m2.group(1);
        }
        return null;
    }

    private static String mask(String pan) {
        StringBuilder masked = new StringBuilder(pan.substring(0, 4));
        for (int i = 4; i < pan.length() - 4; i++) {
            masked.append('0');
        }
        return masked.append(pan.substring(pan.length() - 4)).toString();
    }

    private static String zeros(String data) {
        return data.replaceAll("[0-9]", "0");
    }
}
