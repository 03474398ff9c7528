/*
 * Pins Crypto as other code depends on it. encrpyt and decrypt round-trip with the same key bytes,
 * and the static encrypt(long, text) equals encrpyt with Utils.longtoBytes of that long. Equal key
 * and text give equal ciphertext, so stored values can be compared by equality. decrypt gives ""
 * for null or non-Base64 input.
 */
package com.beldelia.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CryptoTest {

	@Test
	void decryptReturnsWhatEncrpytMadeWithTheSameKey() {
		// as SAPISMTPSettings stores an SMTP password and Mails reads it back
		byte[] key = Utils.longtoBytes(1_700_000_000_000L + 613847);
		String enc = new Crypto().encrpyt(key, "s3cret pässword");
		// This only shows the text was changed; the round trip below is the real check.
		assertNotEquals("s3cret pässword", enc);
		assertEquals("s3cret pässword", new Crypto().decrypt(key, enc));
	}

	@Test
	void staticEncryptUsesTheLongAsKeyBytes() {
		// RouterInventory/SAPISAPRfc store with Crypto.encrypt(t+839725), SAPRFCConnector reads with longtoBytes(t+839725)
		long t = 1_700_000_000_000L;
		String enc = Crypto.encrypt(t + 839725L, "rfcpass");
		assertEquals(new Crypto().encrpyt(Utils.longtoBytes(t + 839725L), "rfcpass"), enc);
		assertEquals("rfcpass", new Crypto().decrypt(Utils.longtoBytes(t + 839725L), enc));
	}

	@Test
	void sameKeyAndTextGiveTheSameCiphertext() {
		// login compares stored pass by equality, ProbeHandler compares the hello token
		byte[] salt = Utils.longtoBytes(1234L + 1381579);
		String source = "host_127.0.0.2_Linux_root_1234";
		assertEquals(new Crypto().encrpyt(salt, source), new Crypto().encrpyt(salt, source));
		// A key one apart must change the output, so the key really takes part.
		assertNotEquals(new Crypto().encrpyt(salt, source), new Crypto().encrpyt(Utils.longtoBytes(1235L + 1381579), source));
	}

	@Test
	void wrongKeyOrGarbageDoesNotDecrypt() {
		String enc = new Crypto().encrpyt("A".getBytes(), "{\"plan\":1}");
		// A wrong key only has to not give back the plaintext; what it returns instead is left
		// open.
		assertNotEquals("{\"plan\":1}", new Crypto().decrypt("B".getBytes(), enc));
		assertEquals("", new Crypto().decrypt("A".getBytes(), "not base64 !"));
		assertEquals("", new Crypto().decrypt("A".getBytes(), null));
	}
}
