/*
 * Encrypts and decrypts short text with a key given as bytes. cipher turns the key into an AES key
 * and IV by hashing, and encrpyt and decrypt run the text through it and Base64. Failures come
 * back as null or "" rather than as exceptions. Both directions must use the same key bytes, and
 * the static encrypt covers a numeric key.
 */
package com.beldelia.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The program's own cipher for stored passwords, the licence code and the probe token. AES-256/CBC
 * with the key and IV both derived (SHA-256) from the given key bytes, output as Base64 text.
 * The result is deterministic: the same key and text always give the same ciphertext, because
 * callers compare ciphertexts (user login by "pass=?", the probe hello token).
 */
public class Crypto {

	/**
	 * Same as encrpyt(Utils.longtoBytes(key), text). Returns null on failure, or for a null text.
	 */
	public static String encrypt(long key, String text) {
		return new Crypto().encrpyt(Utils.longtoBytes(key), text);
	}

	/**
	 * Returns Base64 ciphertext, or null on failure or for a null text.
	 */
	public String encrpyt(byte[] key, String text) {
		// Null in gives null out, while decrypt turns null into "".
		if (text == null) return null;
		try {
			byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(data);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Returns the plain text, or "" when the text is empty, not Base64 or not made with this key.
	 */
	public String decrypt(byte[] key, String text) {
		if (text == null || text.isEmpty()) return "";
		try {
			// The text is trimmed first, so surrounding whitespace or a trailing newline does not
			// spoil the Base64 decoding.
			byte[] data = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(text.trim()));
			return new String(data, StandardCharsets.UTF_8);
		} catch (Exception ex) {
			return "";
		}
	}

	private static Cipher cipher(int mode, byte[] key) throws Exception {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		// The key is the SHA-256 of the key bytes, 32 bytes and hence AES-256; the IV is the first
		// 16 bytes of the SHA-256 of that key, so both depend only on the key bytes.
		byte[] aesKey = sha.digest(key);
		byte[] iv = Arrays.copyOf(sha.digest(aesKey), 16);
		// PKCS5 padding fills the data to whole 16-byte blocks before Base64: 5 bytes of text give
		// 16 bytes and 16 give 32.
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
		return c;
	}
}
