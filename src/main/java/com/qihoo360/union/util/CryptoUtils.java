/*
 * Computes MD5 digests of byte arrays, strings and files, and renders them as lowercase hex
 * through HexEncoder. It also DES-encrypts text with a key taken from the MD5 of a key string. No
 * failure is thrown to the caller: a missing algorithm or an unreadable file gives null, and any
 * encryption error gives an empty string.
 */
package com.qihoo360.union.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class CryptoUtils {

	/**
	 * md5 方法
	 */

	public static byte[] md5(byte[] strSrc) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ignored) {
			ignored.printStackTrace();
		}
		// md stays null only when MD5 is unavailable. In that case null is returned, and md5Hex
		// passes it on as null.
		if (md != null) {
			md.update(strSrc);
			return md.digest();
		}
		return null;
	}

	public static String md5Hex(byte[] strSrc) {
		return HexEncoder.toHex(md5(strSrc));
	}

	public static String md5HexOfText(String src) {
		// Encodes the text with the platform default charset before hashing.
		return md5Hex(src.getBytes());
	}
	
	public static String fileMd5Hex(String strSrc) {
		byte[] md = digestFilePath(strSrc);
		if (md == null) return null;
		return HexEncoder.toHex(md);
	}
	
	/**
	 * Digest a file specified in path for data stream.
	 * 
	 * @param filePath
	 * @return digested data.
	 */
	public static byte[] digestFilePath(String filePath) {
		return digestFile(new File(filePath));
	}

	/**
	 * Digest the specified file.
	 * 
	 * @param file
	 * @return digested data in bytes array.
	 */
	public static byte[] digestFile(File file) {
		byte[] buffer = new byte[1024];
		MessageDigest digest = null;
		int len;
		BufferedInputStream bis = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			bis = new BufferedInputStream(new FileInputStream(file));
			// Reads in 1024-byte chunks and feeds only the len bytes actually read, so a short
			// final chunk is hashed correctly.
			while ((len = bis.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			// Setting bis to null after a normal close stops the finally block from closing it
			// again. On any exception, finally closes the stream and null is returned.
			bis.close();
			bis = null;
			return digest.digest();
		} catch (Exception ign) {
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception ign) {
				}
			}
		}
		return null;
	}
	
	/**
	 * DES 加密
	 * @param txt
	 * @param key
	 */
	
	public static String desEncrypt(String txt, String key) {
		try {
			SecureRandom sr = new SecureRandom();
			// The 16-byte MD5 of the key is passed to DESKeySpec, which uses only its first 8
			// bytes as the DES key.
			DESKeySpec dks = new DESKeySpec(CryptoUtils.md5(key.getBytes()));
			SecretKeyFactory keyFactory;
			keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);
			byte[] data = cipher.doFinal(txt.getBytes());
			return HexEncoder.toHex(data);
		} catch (Exception e) {
			return "";
		}
	}
}
