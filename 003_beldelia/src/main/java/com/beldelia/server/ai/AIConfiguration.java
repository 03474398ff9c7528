/*
 * Trims and validates an optional API key and a required model ID at construction, and reports
 * whether a key is set and a masked form of it.
 */
package com.beldelia.server.ai;

/** Validated AI settings. A blank key means no OpenAI credential is configured. */
public record AIConfiguration(String key, String model, String source, long validatedAt) {
	public static final String DEFAULT_MODEL = "gpt-6-luna";

	public AIConfiguration {
		key = key == null ? "" : key.trim();
		model = model == null ? "" : model.trim();
		if (!model.matches("[A-Za-z0-9._-]{1,100}")) {
			throw new IllegalArgumentException("Enter a valid OpenAI model ID.");
		}
		if (!key.isEmpty() && !key.matches("[A-Za-z0-9_\\-]{16,1024}")) {
			throw new IllegalArgumentException("Enter a valid OpenAI API key.");
		}
	}

	public boolean configured() {
		return !key.isBlank();
	}

	public String maskedKey() {
		// Any non-blank key has passed the 16-character minimum, so the last four characters
		// always exist.
		return configured() ? "•••• " + key.substring(key.length() - 4) : "";
	}

	@Override
	public String toString() {
		return "AIConfiguration[credential=REDACTED]";
	}
}
