/*
 * Prepares and checks one supervisor login. The constructor draws a random token, createPublickey
 * must run next, and then encryptPassword and verifyServerResponse use that key. The same instance
 * must verify the reply, because the signature is checked against its own token.
 */
package com.beldelia.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Remote (supervisor) login against the vendor API. The password is sent RSA-encrypted with the
 * given public key, together with a one-time token. The server must answer
 * {"success":true,"signature":..} where signature is the Base64 SHA256withRSA signature of that
 * token, so a reply not made by the key owner is refused.
 */
public class SRAuth {

	public String token;
	private PublicKey publicKey;

	public SRAuth() {
		// 32 random bytes give a 64-character hex token, new for each instance.
		byte[] b = new byte[32];
		new SecureRandom().nextBytes(b);
		token = HexFormat.of().formatHex(b);
	}

	/**
	 * key: Base64 of an X.509 (SubjectPublicKeyInfo) RSA public key.
	 */
	public void createPublickey(String key) throws Exception {
		// The basic Base64 decoder rejects line breaks inside the text; only surrounding blanks
		// are trimmed.
		byte[] der = Base64.getDecoder().decode(key.trim());
		publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
	}

	/**
	 * RSA/ECB/PKCS1Padding, Base64 output. createPublickey must have been called.
	 */
	public String encryptPassword(String password) throws Exception {
		// PKCS#1 v1.5 padding limits the input to the key size minus 11 bytes, for example 245
		// UTF-8 bytes for a 2048-bit key; a longer password makes doFinal throw.
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, publicKey);
		return Base64.getEncoder().encodeToString(c.doFinal(password.getBytes(StandardCharsets.UTF_8)));
	}

	public CallResult verifyServerResponse(String response) {
		JsonNode node = Jackson.create(response);
		if (node == null) return CallResult.error("Cannot parse server response");
		if (!Jackson.readBoolean(node, "success")) return CallResult.error(Jackson.read(node, "error"));
		String signature = Jackson.read(node, "signature");
		if (signature == null || signature.isEmpty()) return CallResult.error("Server response is not signed");
		try {
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initVerify(publicKey);
			// The signed data is the UTF-8 bytes of the hex token text, not the raw random bytes.
			s.update(token.getBytes(StandardCharsets.UTF_8));
			if (!s.verify(Base64.getDecoder().decode(signature))) return CallResult.error("Server response cannot be verified");
		} catch (Exception ex) {
			// Bad Base64, a missing key and a malformed signature all end here with the same
			// message.
			return CallResult.error("Server response cannot be verified");
		}
		return CallResult.success();
	}
}
