/*
 * Unit tests of two AI helpers that run without the server. One is AIKeyEncryption, which stores
 * an API key encrypted with a key file and bound to a model name. The other is
 * AIResponseDiagnostics, which turns an HTTP status and body into a message for the user.
 */
package com.beldelia.server.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;

class AIRulesTest {

	@Test
	void storedKeyEncryption(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("openai-encryption-key.txt");
		// With false and no key file yet, encrypt throws. With true it creates the file, which
		// every later instance here reads.
		assertThrows(AIException.class, () -> new AIKeyEncryption(file).encrypt("sk-secret-0000000000", "gpt-6-luna", false));
		String stored = new AIKeyEncryption(file).encrypt("sk-secret-0000000000", "gpt-6-luna", true);
		assertTrue(stored.startsWith("v2:") && !stored.contains("secret"));
		// Encrypting the same key again gives a different stored value, so equal keys cannot be
		// spotted by comparing stored text.
		assertNotEquals(stored, new AIKeyEncryption(file).encrypt("sk-secret-0000000000", "gpt-6-luna", false));
		// a new instance reads the same key file; the purpose (model) is bound to the ciphertext
		assertEquals("sk-secret-0000000000", new AIKeyEncryption(file).decrypt(stored, "gpt-6-luna"));
		assertThrows(GeneralSecurityException.class, () -> new AIKeyEncryption(file).decrypt(stored, "gpt-6-sol"));
	}

	@Test
	void errorStatusMapping() {
		byte[] quota = "{\"error\":{\"code\":\"insufficient_quota\"}}".getBytes(StandardCharsets.UTF_8);
		// The status picks the message. For 429 the body's error code decides between quota and
		// rate limit, and a body that is not JSON, empty or null falls back to the status alone.
		assertEquals("OpenAI rejected the API key. (HTTP 401)", summary(401, new byte[0]));
		assertEquals("OpenAI billing or quota is exhausted. (HTTP 429)", summary(429, quota));
		assertEquals("OpenAI's rate or usage limit was reached. (HTTP 429)", summary(429, "not json".getBytes(StandardCharsets.UTF_8)));
		assertEquals("The requested OpenAI model or file is unavailable. (HTTP 404)", summary(404, null));
		assertEquals("OpenAI returned a server error. (HTTP 503)", summary(503, null));
	}

	private static String summary(int status, byte[] body) {
		// A request id and the key are passed as context; only the summary field is compared.
		return AIResponseDiagnostics.http(status, body, "req_1", "sk-secret-0000000000").get("summary").toString();
	}
}
