/*
 * Encrypts and decrypts short strings with AES-GCM under a 256-bit key read from a Base64 key
 * file, which only encrypt may create. Each result is "v2:" plus Base64 of a random 12-byte IV
 * followed by the ciphertext and its 16-byte tag. The purpose string is bound in as associated
 * data, so a value decrypts only under the purpose it was saved with. Key, plaintext and decrypted
 * byte arrays are zeroed before each call returns.
 */
package com.beldelia.server.ai;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-GCM encryption of saved AI values with a key kept in a local key file. */
final class AIKeyEncryption {
	private final Path keyFile;
	private final SecureRandom random = new SecureRandom();

	AIKeyEncryption(Path keyFile) {
		this.keyFile = keyFile;
	}

	String encrypt(String plaintext, String purpose, boolean createKey)
			throws AIException, IOException, GeneralSecurityException {
		// Decrypt passes false, so a missing file is reported instead of being replaced by a new
		// key that could not open values already saved.
		byte[] key = key(createKey);
		byte[] data = plaintext.getBytes(StandardCharsets.UTF_8);
		try {
			byte[] iv = new byte[12];
			random.nextBytes(iv);
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv, purpose).doFinal(data);
			byte[] packet = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
			return "v2:" + Base64.getEncoder().encodeToString(packet);
		} finally {
			Arrays.fill(key, (byte) 0);
			Arrays.fill(data, (byte) 0);
		}
	}

	String decrypt(String stored, String purpose) throws AIException, IOException, GeneralSecurityException {
		if (stored == null || !stored.startsWith("v2:")) {
			throw new AIException("Unsupported AI credential encryption version.");
		}
		// Bounds the input before decoding: the largest accepted packet, 2,048 bytes, encodes to
		// 2,732 Base64 characters plus the three-character prefix.
		if (stored.length() > 2_800) {
			throw new AIException("The saved AI credential is invalid.");
		}
		byte[] packet;
		try {
			packet = Base64.getDecoder().decode(stored.substring(3));
		} catch (IllegalArgumentException e) {
			throw new AIException("The saved AI credential is invalid.");
		}
		// At least 29 bytes: 12 IV bytes, the 16-byte tag and one ciphertext byte.
		if (packet.length < 29 || packet.length > 2_048) {
			throw new AIException("The saved AI credential is invalid.");
		}
		byte[] key = key(false);
		byte[] clear = null;
		try {
			byte[] iv = Arrays.copyOfRange(packet, 0, 12);
			// A wrong key, a different purpose or any altered byte fails the GCM tag check here
			// and throws.
			clear = cipher(Cipher.DECRYPT_MODE, key, iv, purpose)
					.doFinal(Arrays.copyOfRange(packet, 12, packet.length));
			return new String(clear, StandardCharsets.UTF_8);
		} finally {
			Arrays.fill(key, (byte) 0);
			if (clear != null) {
				Arrays.fill(clear, (byte) 0);
			}
		}
	}

	private byte[] key(boolean create) throws AIException, IOException {
		try {
			return readKey();
		} catch (NoSuchFileException missing) {
			if (!create) {
				throw new AIException("The OpenAI encryption key file is missing.");
			}
			if (keyFile.getParent() != null) {
				Files.createDirectories(keyFile.getParent());
			}
			byte[] key = new byte[32];
			byte[] encoded = null;
			try {
				random.nextBytes(key);
				encoded = Base64.getEncoder().encode(key);
				// 32 random bytes encode to 44 Base64 characters; the extra 45th byte holds a
				// newline, which readKey trims away.
				encoded = Arrays.copyOf(encoded, 45);
				encoded[44] = '\n';
				// CREATE_NEW fails instead of overwriting if another writer made the file first;
				// force flushes the key to storage before it is used.
				try (FileChannel channel = FileChannel.open(keyFile, StandardOpenOption.CREATE_NEW,
						StandardOpenOption.WRITE)) {
					ByteBuffer buffer = ByteBuffer.wrap(encoded);
					while (buffer.hasRemaining()) {
						channel.write(buffer);
					}
					channel.force(true);
				} catch (FileAlreadyExistsException raced) {
					// The key file was created meanwhile; use that key instead.
					return readKey();
				}
				// Returns a copy because the finally block zeroes the generated array.
				return key.clone();
			} finally {
				Arrays.fill(key, (byte) 0);
				if (encoded != null) {
					Arrays.fill(encoded, (byte) 0);
				}
			}
		}
	}

	private byte[] readKey() throws AIException, IOException {
		byte[] bytes;
		try (InputStream stream = Files.newInputStream(keyFile)) {
			// Reads one byte past the 128-byte limit, so an oversized file is detected without
			// reading all of it.
			bytes = stream.readNBytes(129);
		}
		try {
			String encoded = new String(bytes, StandardCharsets.US_ASCII).trim();
			// The trimmed text must be exactly 44 characters, the length of a 32-byte key in
			// padded Base64.
			if (bytes.length > 128 || encoded.length() != 44) {
				throw new AIException("The OpenAI encryption key file is invalid.");
			}
			byte[] key;
			try {
				key = Base64.getDecoder().decode(encoded);
			} catch (IllegalArgumentException e) {
				throw new AIException("The OpenAI encryption key file is invalid.");
			}
			if (key.length != 32) {
				Arrays.fill(key, (byte) 0);
				throw new AIException("The OpenAI encryption key file is invalid.");
			}
			return key;
		} finally {
			Arrays.fill(bytes, (byte) 0);
		}
	}

	private Cipher cipher(int mode, byte[] key, byte[] iv, String purpose) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		cipher.updateAAD(("SysRanger/OpenAI/v2/" + purpose).getBytes(StandardCharsets.UTF_8));
		return cipher;
	}
}
