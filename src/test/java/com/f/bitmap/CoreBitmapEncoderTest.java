/*
 * Robolectric tests for BitmapEncoder. One encodes a 10x2 drawing as a 1-bit BMP and checks the
 * header, the pixel bytes and the saved file. The other checks the negative codes that
 * encodeBitmap and saveBitmap return.
 */
package com.f.bitmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreBitmapEncoderTest {
    private String nomedia;

    @Before
    public void setUp() throws Exception {
        // A real temp file; the second test appends ".missing" to get a path that does not exist,
        // which yields -4.
        File f = File.createTempFile("print", ".nomedia");
        f.deleteOnExit();
        nomedia = f.getPath();
    }

    /** 10x2: top row white except x=1, bottom row black except x=9. */
    private static Bitmap drawn() {
        Bitmap bmp = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 10; x++) {
            bmp.setPixel(x, 0, x == 1 ? Color.BLACK : Color.WHITE);
            bmp.setPixel(x, 1, x == 9 ? Color.WHITE : Color.BLACK);
        }
        return bmp;
    }

    @Test
    public void encodesA1BitBmpAndSavesTheSameBytes() throws Exception {
        byte[] bmp = new BitmapEncoder().encodeBitmap(1, drawn(), nomedia);

        ByteBuffer b = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals('B', bmp[0]);
        assertEquals('M', bmp[1]);
        // 54 header + 8 palette + 2 rows of 4 bytes (10 bits padded to 4 bytes)
        assertEquals(70, bmp.length);
        // Little-endian BMP header fields: file size at 2, pixel data offset at 10 (54 + 8), width
        // at 18, height at 22 and bits per pixel at 28.
        assertEquals(70, b.getInt(2));
        assertEquals(62, b.getInt(10));
        assertEquals(10, b.getInt(18));
        assertEquals(2, b.getInt(22));
        assertEquals(1, b.getShort(28));
        // rows bottom-up, white = 1, leftmost pixel in the top bit
        assertArrayEquals(new byte[] {0x00, 0x40, 0, 0}, java.util.Arrays.copyOfRange(bmp, 62, 66));
        // The bottom row, 0000000001, gave 0x00 0x40 above; the top row, 1011111111, gives 0xBF
        // 0xC0, with the last six bits of the second byte zero.
        assertArrayEquals(new byte[] {(byte) 0xBF, (byte) 0xC0, 0, 0}, java.util.Arrays.copyOfRange(bmp, 66, 70));

        assertEquals(1, new BitmapEncoder().saveBitmap(1, drawn(), nomedia, "/receipts", "r1"));
        // The folder "/receipts" and name "r1" are expected to land at receipts/r1.bmp under
        // external storage.
        File saved = new File(Environment.getExternalStorageDirectory(), "receipts/r1.bmp");
        assertArrayEquals(bmp, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void refusesWhatItsChecksRefuse() {
        BitmapEncoder encoder = new BitmapEncoder();
        Bitmap wide = Bitmap.createBitmap(195, 1, Bitmap.Config.ARGB_8888);
        // Width 195 makes type 1 fail with -11, as a one-byte array from encodeBitmap and as the
        // return code of saveBitmap.
        assertArrayEquals(new byte[] {-11}, encoder.encodeBitmap(1, wide, nomedia));
        assertEquals(-11, encoder.saveBitmap(1, wide, nomedia, "/r", "x"));
        // the same width fits the next printer type
        assertEquals(62 + 28, encoder.encodeBitmap(2, wide, nomedia).length);
        assertArrayEquals(new byte[] {-15}, encoder.encodeBitmap(5, wide, nomedia));
        assertArrayEquals(new byte[] {-4}, encoder.encodeBitmap(2, wide, nomedia + ".missing"));
    }
}
