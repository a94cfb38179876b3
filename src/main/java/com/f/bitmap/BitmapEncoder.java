/*
 * Packs an Android Bitmap into a one-bit-per-pixel BMP, where only pure white pixels become 1
 * bits, and either writes it to a .bmp file under external storage or returns it as a byte array.
 * saveBitmap and encodeBitmap check that a given path exists and that the width fits the type
 * code, then read the pixels. The private encoders pack rows bottom-up, pad each row to four bytes
 * and prepend the 62-byte header from buildHeader. saveBitmap leaves the folder and name in static
 * fields for writeFile, and encodeBitmap sets dataSize for encodePixels; failures are the negative
 * codes below.
 */
package com.f.bitmap;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapEncoder {

	/**
	 * Negative values are failures and SUCCESS is 1; ERR_FILE_NOT_FOUND covers both a missing
	 * nomediaFile path and a .bmp file that cannot be opened.
	 */
	private static final int ERR_FILE_NOT_FOUND = -4;
	private static final int ERR_WIDTH_TYPE1 = -11;
	private static final int ERR_WIDTH_TYPE2 = -12;
	private static final int ERR_WIDTH_TYPE3 = -13;
	private static final int ERR_WIDTH_TYPE4 = -14;
	private static final int ERR_ENCODE_FAILED = -16;
	private static final int SUCCESS = 1;
	private static final int ERR_WRITE_FAILED = -17;
	private static final int ERR_INVALID_TYPE = -15;
	private static final int ERR_FRAME_TOO_LARGE = -3;
	/**
	 * Cap on packed pixel bytes, row padding included: at width 832 a row is 104 bytes, so 9615
	 * rows (999,960 bytes) pass and the 9616th row (1,000,064) is rejected.
	 */
	private static final int MAX_DATA_BYTES = 1*1000000;
	/**
	 * Set by encodeBitmap from the image size and read by encodePixels to size its result buffer.
	 */
	private int dataSize = 0;
	/**
	 * Static, so shared by every instance; saveBitmap sets both and writeFile reads them to build
	 * the output path.
	 */
	private static String folder = "";
	private static String fileName = "";

	public BitmapEncoder() {
	}

	/**
	 * Returns SUCCESS or a negative code; the nomediaFile path is only checked for existence, and
	 * that check runs before the type and width checks.
	 */
	public int saveBitmap(int type, Bitmap bitmap, String nomediaFile, String folderPath, String name) {
		File file = new File(nomediaFile);
		if (!file.exists()) {
			return ERR_FILE_NOT_FOUND;
		}
		int width = bitmap.getWidth();
        // Each type code has a maximum width of 194, 384, 576 or 832 pixels, so a 400-pixel bitmap
        // passes type 3 but fails type 2 with ERR_WIDTH_TYPE2; any other type gives
        // ERR_INVALID_TYPE.
        if(type==1) {
        	if(width > 194) {
        		return ERR_WIDTH_TYPE1;
        	}
        } else if(type==2) {
        	if(width > 384) {
        		return ERR_WIDTH_TYPE2;
        	}
        } else if(type==3) {
        	if(width > 576) {
        		return ERR_WIDTH_TYPE3;
        	}
        } else if(type==4) {
        	if(width > 832) {
        		return ERR_WIDTH_TYPE4;
        	}
        } else {
        	return ERR_INVALID_TYPE;
        }
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		// Stored before encoding because writeFile takes the folder and name from these static
		// fields, not from parameters.
		folder = folderPath;
		fileName = name;
		
		// Copies all pixels row-major with stride width, so pixel (x, y) lands at x + width * y.
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		return encodePixelsToFile(pixels, width, height);
	}
	

	/**
	 * Returns ERR_FRAME_TOO_LARGE past the byte cap or ERR_ENCODE_FAILED on any exception while
	 * packing; otherwise it writes the header and rows through writeFile and returns that method's
	 * code.
	 */
	private int encodePixelsToFile(int[] pixels, int width, int height) {

		int row = 1;
		int x = 0;
		int y = 0;

		int rowBytes = getPaddedRowBytes(width);
		long totalmem = 0;

		ByteArrayOutputStream bytearraystream = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytearraystream);

		try {

			int index = 0;
			int bitIndex = 0;
			// One buffer serves every row and is zeroed first, so padding bytes and bits past the
			// last pixel stay 0.
			byte[] rowData = new byte[rowBytes];
			// BMP rows are stored bottom-up
			for (y = height - 1; y >= 0; --y) {

				for (int i = 0; i < rowBytes; ++i) {
					rowData[i] = 0;
				}

				for (x = 0; x < width; ++x) {

					// Pixel x maps to byte x / 8 and to bit x % 8 counted from the top, so x = 10
					// lands in byte 1 under mask 0x20.
					index = x / 8;
					bitIndex = x % 8;

					int pixel = pixels[x + width * y];
					// Alpha is ignored, so a fully transparent 0x00FFFFFF pixel still becomes a 1
					// bit.
					int redComponent = Color.red(pixel);
					int greenComponent = Color.green(pixel);
					int blueComponent = Color.blue(pixel);

					// pure white pixels become 1 bits, everything else 0
					if ((redComponent == 0xFF) && (greenComponent == 0xFF) && (blueComponent == 0xFF)) {
						rowData[index] = setBit(rowData[index],bitIndex, 1);
					} else {
						rowData[index] = setBit(rowData[index],bitIndex, 0);
					}
				}

				// Padded bytes are counted and checked before the row is written, so a rejected
				// row never reaches the stream.
				totalmem= totalmem + rowData.length;

				if (totalmem > MAX_DATA_BYTES) {
					return ERR_FRAME_TOO_LARGE;
				}

				dataOut.write(rowData);
				row += 1;

			}

		} catch (Exception e) {
			
			return ERR_ENCODE_FAILED;
		}

		// row started at 1 and rose once per written row, and this point is reached only after
		// every row was written, so rowCount equals height.
		int rowCount = row - 1;


		// If buildHeader throws, status stays 0, which matches none of the named codes.
		int status = 0;
		try {
			byte[] bmphead = buildHeader(width, rowCount);
			byte[] outbytes = bytearraystream.toByteArray();
			status = writeFile(bmphead, outbytes);

		} catch (IOException e) {
			e.printStackTrace();
		}
		return status;
	}


	private int writeFile(byte[] bmphead, byte[] outbytes){
		// folder is appended to the storage root with no separator, so folder "/prints" and name
		// "a" give <root>/prints/a.bmp; missing directories are created first.
		String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		File file = new File(sdPath + folder);
		
		if (!file.exists()) {
	        file.mkdirs();
	     }
		try {
		 // The header is written before the pixel rows, matching the pixel offset of 62 recorded
		 // in the header.
		 FileOutputStream fos = new FileOutputStream(new File(sdPath + folder + "/" + fileName + ".bmp"));
	     fos.write(bmphead);
		 fos.write(outbytes);
		 fos.close();
		 return SUCCESS;
		} catch (FileNotFoundException e) {
		  e.printStackTrace();
		  return ERR_FILE_NOT_FOUND;
		} catch (IOException e) {
		  e.printStackTrace();
		  return ERR_WRITE_FAILED;
		}
	}
	
	/**
	 * Runs the same existence, type and width checks as saveBitmap but returns the BMP bytes. Each
	 * failure comes back as a one-byte array holding the negative code, which cannot be mistaken
	 * for a result because any encoded result carries the 62-byte header.
	 */
	public byte[] encodeBitmap(int type, Bitmap bitmap, String nomediaFile) {
		byte[] errorByte = new byte[1];
		File file = new File(nomediaFile);
		if (!file.exists()) {
			errorByte[0] = ERR_FILE_NOT_FOUND;
			return errorByte;
		}
		int width = bitmap.getWidth();
        if(type==1) {
        	if(width > 194) {
        		errorByte[0] = ERR_WIDTH_TYPE1;
        		return errorByte;
        	}
        } else if(type==2) {
        	if(width > 384) {
        		errorByte[0] = ERR_WIDTH_TYPE2;
        		return errorByte;
        	}
        } else if(type==3) {
        	if(width > 576) {
        		errorByte[0] = ERR_WIDTH_TYPE3;
        		return errorByte;
        	}
        } else if(type==4) {
        	if(width > 832) {
        		errorByte[0] = ERR_WIDTH_TYPE4;
        		return errorByte;
        	}
        } else {
        	errorByte[0] = ERR_INVALID_TYPE;
        	return errorByte;
        }
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// Header plus height rows, each rounded up to whole 32-bit words: width 194 needs 7 words,
		// or 28 bytes a row, so 100 rows give 62 + 2800 = 2862.
		dataSize =(62 + ((height)*((width / 32) + (width % 32 == 0 ? 0 : 1)) * 4));
		return encodePixels(pixels, width, height);
	}
	
	/**
	 * Packs rows the same way as encodePixelsToFile but joins header and rows in memory with
	 * concatArray; it relies on encodeBitmap having set dataSize first.
	 */
	private byte[] encodePixels(int[] pixels, int width, int height) {
		byte[] errorByte = new byte[1];
		int row = 1;
		int x = 0;
		int y = 0;

		int rowBytes = getPaddedRowBytes(width);
		long totalmem = 0;

		ByteArrayOutputStream bytearraystream = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytearraystream);

		try {

			int index = 0;
			int bitIndex = 0;
			byte[] rowData = new byte[rowBytes];
			// BMP rows are stored bottom-up
			for (y = height - 1; y >= 0; --y) {

				for (int i = 0; i < rowBytes; ++i) {
					rowData[i] = 0;
				}

				for (x = 0; x < width; ++x) {

					index = x / 8;
					bitIndex = x % 8;

					int pixel = pixels[x + width * y];
					int redComponent = Color.red(pixel);
					int greenComponent = Color.green(pixel);
					int blueComponent = Color.blue(pixel);

					// pure white pixels become 1 bits, everything else 0
					if ((redComponent == 0xFF) && (greenComponent == 0xFF) && (blueComponent == 0xFF)) {
						rowData[index] = setBit(rowData[index],bitIndex, 1);
					} else {
						rowData[index] = setBit(rowData[index],bitIndex, 0);
					}
				}

				totalmem= totalmem + rowData.length;

				if (totalmem > MAX_DATA_BYTES) {
					errorByte[0] = ERR_FRAME_TOO_LARGE;
					return errorByte;
				}
				dataOut.write(rowData);
				row += 1;

			}

		} catch (Exception e) {
			errorByte[0] = ERR_ENCODE_FAILED;
			return errorByte;
		}

		int rowCount = row - 1;

		byte[] databytes = new byte[dataSize];
		try {
			byte[] bmphead = buildHeader(width, rowCount);
			byte[] outbytes = bytearraystream.toByteArray();
			databytes = concatArray(bmphead, outbytes);

		} catch (IOException e) {
			errorByte[0] = ERR_WRITE_FAILED;
		}
		return databytes;
	}
	
	/**
	 * Header bytes first, then data: a 62-byte header and 2800 row bytes give a 2862-byte array.
	 */
	private byte[] concatArray(byte[] byteone, byte[] bytetwo) {
        int dataLen = byteone.length + bytetwo.length; 
        byte[] totalData = new byte[dataLen]; 
        int bytetwoCounter = 0;
        for (int iCount = 0 ; iCount < totalData.length; iCount++) {
            if (byteone.length > iCount) {
            	totalData[iCount] = byteone[iCount];
            } else { 
            	totalData[iCount] = bytetwo[bytetwoCounter]; 
            	bytetwoCounter++; 
            
            }
        }
      
		return totalData;
	}

	// Builds the file header, info header and two-entry palette of a 1-bit BMP
	private byte[] buildHeader(int width, int lines) throws IOException {
		// 62 header bytes plus the padded rows, so width 384 (48-byte rows) with 100 lines gives
		// 4862; the value also presizes the stream.
		int file_size = 54 + 8 + (lines) * getPaddedRowBytes(width);


		ByteArrayOutputStream bytearraystream = new ByteArrayOutputStream(file_size);
		DataOutputStream dataOut = new DataOutputStream(bytearraystream);
		byte[] bmphead;

		// Bytes 'B' and 'M', then the file size, a zero reserved field and the pixel offset 62
		// make up the 14-byte file header.
		dataOut.writeByte(0x42);
		dataOut.writeByte(0x4D);
		dataOut.writeInt(reverseInt(file_size));
		dataOut.writeInt(0);
		dataOut.writeInt(reverseInt(54 + 8));
		// 40-byte info header: width, height (positive, so rows run bottom-up), one plane, one bit
		// per pixel, then six zero fields for compression, image size, resolution and color
		// counts.
		dataOut.writeInt(reverseInt(40));
		dataOut.writeInt(reverseInt(width));
		dataOut.writeInt(reverseInt(lines));
		dataOut.writeShort(reverseShort((short) 1));
		dataOut.writeShort(reverseShort((short) 1));
		dataOut.writeInt(0);
		dataOut.writeInt(0);
		dataOut.writeInt(0);
		dataOut.writeInt(0);
		dataOut.writeInt(0);
		dataOut.writeInt(0);
		// Two palette entries of four bytes each in blue, green, red, reserved order: index 0 is
		// black and index 1 is white, matching white pixels packed as 1 bits.
		dataOut.writeByte(0x00);
		dataOut.writeByte(0x00);
		dataOut.writeByte(0x00);
		dataOut.writeByte(0xFF);
		dataOut.writeByte(0xFF);
		dataOut.writeByte(0xFF);
		dataOut.writeByte(0xFF);
		dataOut.writeByte(0xFF);
		bmphead = bytearraystream.toByteArray();

		bytearraystream.close();
		return bmphead;
	}


	// Sets or clears the bit at pos, counting from the most significant bit
	private byte setBit(byte bytebuff, int pos, int bitValue) {

		// pos 0 gives mask 0x80 and pos 7 gives 0x01, so the leftmost pixel sits in the high bit.
		byte mask = (byte) (1 << (7 - pos));

		if (bitValue == 0) {

			bytebuff = (byte) (bytebuff & ~mask);
		} else {

			bytebuff = (byte) (bytebuff | mask);
		}

		return bytebuff;
	}

	// Bytes per row, padded to a multiple of 4
	private int getPaddedRowBytes(int width) {
		// Rounds up to whole bytes, then up to a multiple of 4, so width 194 needs 25 bytes and is
		// padded to 28, while width 384 stays at 48.
		int rowBytes = (width + 7) / 8;

		if (rowBytes % 4 != 0) {

			rowBytes /= 4;
			rowBytes += 1;
			rowBytes *= 4;
		}

		return rowBytes;
	}

	// Swaps byte order so DataOutputStream writes little-endian
	private int reverseInt(int value) {
		// The low byte moves to the top: 62 (0x0000003E) becomes 0x3E000000, which writeInt emits
		// as 3E 00 00 00. The mask on each step drops the sign bits that the arithmetic shift
		// brings in.
		int reversed = value & 0xFF;
		reversed <<= 8;
		value >>= 8;
		reversed |= value & 0xFF;
		reversed <<= 8;
		value >>= 8;
		reversed |= value & 0xFF;
		reversed <<= 8;
		value >>= 8;
		reversed |= value & 0xFF;

		return reversed;
	}

	private short reverseShort(short value) {
		// 1 (0x0001) becomes 0x0100, which writeShort emits as 01 00.
		short reversed = (short) (value & 0xFF);
		reversed = (short) (reversed << 8);
		value = (short) (value >> 8);
		reversed |= value & 0xFF;

		return reversed;
	}

}
