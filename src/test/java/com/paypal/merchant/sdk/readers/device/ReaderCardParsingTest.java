/*
 * Checks how MiuraReader turns terminal card data into an issuer and last four digits, and how
 * UpdateInstructionsResponse reads a module list. Chip data is written as a hex string of tag,
 * length and value fields, and swipe data as the hex of its ASCII track text. The module test
 * feeds JSON straight to parseJson, with no server involved.
 */
package com.paypal.merchant.sdk.readers.device;

import com.paypal.merchant.sdk.SdkTestSupport;
import com.paypal.merchant.sdk.domain.CardIssuer;
import com.paypal.merchant.sdk.internal.api.request.UpdateInstructionsResponse;
import com.paypal.merchant.sdk.internal.logging.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

/**
 * How the terminal's card data becomes issuer and last four digits: chip data (amount, label, AID,
 * F-padded PAN) and the masked track 2 of a swipe; and how the update server's module list becomes
 * the files to download.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderCardParsingTest {

    private static String hex(String text) {
        // US-ASCII bytes as hex: "VISA CREDIT" is 11 bytes, which matches the length byte 0b in
        // front of it, and "AMERICAN EXPRESS" is 16 bytes, which matches 10.
        return StringUtils.bytesToHex(text.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void issuerAndLastFourFromChipData() {
        SdkTestSupport.start();
        MiuraReader reader = MiuraReader.getInstance();
        // The 5a field holds 8 bytes, 378282246310005f: the F pads the 15-digit number to whole
        // bytes, and the expected suffix 0005 shows the padding is dropped before the last four
        // are taken.
        String amex = "9f0206000000001250" + "5010" + hex("AMERICAN EXPRESS") + "4f07a00000002501" + "5a08378282246310005f";
        assertEquals(CardIssuer.AMEX, reader.parseCardIssuer(amex));
        assertEquals("0005", reader.extractAccountSuffix(amex));

        // Here the 5a field is a full 16 digits, 4761739001010119, so the last four are simply
        // 0119.
        String visa = "9f0206000000000025" + "500b" + hex("VISA CREDIT") + "4f07a0000000031010" + "5a084761739001010119";
        assertEquals(CardIssuer.VISA, reader.parseCardIssuer(visa));
        assertEquals("0119", reader.extractAccountSuffix(visa));
    }

    @Test
    public void issuerAndLastFourFromSwipeData() {
        SdkTestSupport.start();
        MiuraReader reader = MiuraReader.getInstance();
        // A masked track 2 in ASCII hex: the last four are the digits just before '=', 1117, even
        // though the middle digits are '*'.
        String discover = hex(";601100******1117=2512201?");
        assertEquals(CardIssuer.DISCOVER, reader.parseCardType(discover));
        assertEquals("1117", reader.extractTrackData(discover));
    }

    @Test
    public void updateModulesWithoutFileLinks() throws JSONException {
        UpdateInstructionsResponse reply = new UpdateInstructionsResponse();
        reply.parseJson(new JSONObject("{\"modules\":[{\"name\":\"Miura_OS\",\"version\":\"M000-OS-6-0\"},"
                + "{\"name\":\"Miura_CONFIG\",\"subcomponents\":[{\"name\":\"ARQCDOL.CFG\",\"version\":\"1.17\"},"
                + "{\"name\":\"CTLS.CFG\",\"version\":\"2\",\"urls\":[\"http://files.example/CTLS.CFG\"]}]}]}"));
        // The first module has no urls key and counts 0; the second gets its only url from a
        // subcomponent, so urls are gathered from subcomponents too, and ARQCDOL.CFG, which has
        // none, adds nothing.
        assertEquals(2, reply.getModules().size());
        assertEquals(0, reply.getModules().get(0).getUrlCount());
        assertEquals(Collections.singletonList("http://files.example/CTLS.CFG"), reply.getModules().get(1).getAllUrls());
    }
}
