/*
 * Turns byte arrays into strings using a named charset. A null array comes back as null, and an
 * unknown charset name is rethrown as an unchecked IllegalStateException that carries the name.
 */
package com.qihoo360.union.codec;

import java.io.UnsupportedEncodingException;

public class StringDecoder {

	private static IllegalStateException encodingError(String enc, UnsupportedEncodingException e) {
		return new IllegalStateException(enc + ": " + e);
	}
	
	public static String decode(byte[] bytes, String encoding) {
		if (bytes == null) return null;
		try {
			return new String(bytes, encoding);
		} catch (UnsupportedEncodingException e) {
			throw encodingError(encoding, e);
		}
	}
	
	public static String decodeUtf8(byte[] bytes) {
		return decode(bytes, "UTF-8");
	}
	
}
