/*
 * Static helpers that return a random UUID string and the MD5 of a string's UTF-8 bytes as hex.
 */
package com.talravo.webframe.helper;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Hashing helpers: random ids and MD5 digests as text.
 */
public class HashEnc {
	// 随机UUID文本
	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	// 32位小写十六进制的MD5
	public static String MD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
			// Signum 1 keeps the digest positive, and %032x pads with leading zeros, so a digest
			// that starts with 0x00 still yields 32 characters.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
