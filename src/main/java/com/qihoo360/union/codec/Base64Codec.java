/*
 * Turns bytes into Base64 characters with Android's encoder, on one line without wrapping.
 */
package com.qihoo360.union.codec;

import android.util.Base64;

public class Base64Codec {

	public static char[] encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP).toCharArray();
	}
}
