/*
 * Encodes bytes as lowercase hex, two characters per byte with the high nibble first, so byte -1
 * becomes "ff". A null array gives null.
 */
package com.qihoo360.union.util;

public class HexEncoder {
	public static String toHex(byte[] data) {
		char[] hexSeq = "0123456789abcdef".toCharArray();
		if (data == null)
			return null;
		StringBuilder r = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; ++i) {
			byte b = data[i];
			r.append(hexSeq[(b >> 4) & 0x0F]);
			r.append(hexSeq[(b & 0x0F)]);
		}
		return r.toString();
	}
}
