/*
 * passThrough hands back the very array it receives, not a copy.
 */
package com.f.bitmap;

public class BytePassthrough {

	byte[] passThrough(byte[] imgByte){
		
		byte[] bytes=new byte[imgByte.length];
		return imgByte;
	}
}
