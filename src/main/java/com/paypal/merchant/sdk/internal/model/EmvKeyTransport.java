/*
 * Holds EMV reader key material in one of two forms, chosen by the constructor. The file-list
 * constructor reads four named files from a Miura update into string fields, which getKeyValue
 * looks up by constant name. The JSON constructor decodes six named entries into FileInfo objects,
 * which getKeys returns. Each object fills only one form; the fields of the other stay null.
 */
package com.paypal.merchant.sdk.internal.model;

import java.util.ArrayList;

import android.util.Base64;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.readers.device.miura.FileInfo;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EmvKeyTransport {
    private static final String TAG = "EMVEncryptionKeysTransport";

    public final static String DUKPT_CHANNEL = "dukptChannel";
    public final static String INIT_KSN = "init_KSN";
    public final static String SIGNED_KEY_LOADING_CERT = "signedKeyLoadingCert";
    public final static String SIGNED_TERMINAL_CERT = "signedTerminalCert";
    public final static String SIGNED_PRODUCT_SIGNING_CERT = "signedProductSigningCert";

    private ArrayList<FileInfo> keys;
    private String initKsn;
    private String productSigningCert;
    private String terminalCert;
    private String keyLoadingCert;

    /**
     * When isFromMiuraUpdater is false nothing is stored. The passed list itself is not kept, so
     * getKeys returns null for objects built this way.
     */
    public EmvKeyTransport(ArrayList<FileInfo> keys, boolean isFromMiuraUpdater) {

        if (isFromMiuraUpdater) {
            for (FileInfo fi : keys) {
                SdkLogger.logInfo(TAG, "Adding key: " + fi);
                String name = fi.getName();
                String content = EncodingUtils.getString(fi.getContent(), "UTF-8");

                // trim trailing newline chars
                if (content.endsWith("\n")) {
                    SdkLogger.logInfo(TAG, "Has new line : " + name);
                    // Removes exactly one trailing '\n': "abc\n\n" becomes "abc\n", and "abc\r\n"
                    // keeps its '\r'.
                    if (content.length() > 0 && content.charAt(content.length() - 1) == '\n') {
                        content = content.substring(0, content.length() - 1);
                    }
                }

                // Files with other names are ignored; if a name repeats, the later file's content
                // wins.
                if (name.equals("suggested-iksn.txt")) {
                    initKsn = content;
                } else if (name.equals("prod-sign.crt")) {
                    productSigningCert = content;
                } else if (name.equals("terminal.crt")) {
                    terminalCert = content;
                } else if (name.equals("temp-keyload.crt")) {
                    keyLoadingCert = content;
                }
            }
        }
    }

    /**
     * Keys are added in the order of these calls, so the list order is fixed and skips any entry
     * that failed.
     */
    public EmvKeyTransport(JSONObject jsonObject) {
        keys = new ArrayList<>();

        readKey(jsonObject, "encryptedTmk", true);
        readKey(jsonObject, "tmkSignature", true);
        readKey(jsonObject, "encryptedIdek", false);
        readKey(jsonObject, "signedHsmPub", false);
        readKey(jsonObject, "sredInitKSN", false);
        readKey(jsonObject, "pinInitKSN", false);
    }

    /**
     * A missing element or a missing "content" or "filename" field is logged and that key is
     * skipped, so the list can be shorter. Base64 decoding errors are not caught here.
     */
    private void readKey(JSONObject jsonObject, String elementName, boolean doDecode) {
        try {
            JSONObject keyData = jsonObject.getJSONObject(elementName);
            String content = keyData.getString("content");
            String filename = keyData.getString("filename");

            FileInfo fi = new FileInfo();
            fi.setName(filename);

            byte[] byteContent = null;
            // With doDecode true the content is decoded from Base64; otherwise the text is stored
            // as its UTF-8 bytes.
            if (doDecode) {
                byteContent = Base64.decode(content, Base64.DEFAULT);
            } else {
                byteContent = EncodingUtils.getBytes(content, "UTF-8");
            }

            fi.setContent(byteContent);

            keys.add(fi);

        } catch (JSONException e) {
            SdkLogger.logError(SdkLogger.TAG, e.getMessage());
        }
    }

    public ArrayList<FileInfo> getKeys() {
        return keys;
    }

    /**
     * Unknown names return null, and a null keyName throws NullPointerException. DUKPT_CHANNEL
     * always gives "MIURA", whichever constructor was used.
     */
    public String getKeyValue(String keyName) {
        String keyValue = null;
        if (keyName.equals(INIT_KSN)) {
            keyValue = initKsn;
        } else if (keyName.equals(DUKPT_CHANNEL)) {
            keyValue = "MIURA";
        } else if (keyName.equals(SIGNED_KEY_LOADING_CERT)) {
            keyValue = keyLoadingCert;
        } else if (keyName.equals(SIGNED_TERMINAL_CERT)) {
            keyValue = terminalCert;
        } else if (keyName.equals(SIGNED_PRODUCT_SIGNING_CERT)) {
            keyValue = productSigningCert;
        }

        return keyValue;
    }

}
