/*
 * Writes a redacted text log of one AI HTTP exchange. begin creates a uniquely named file and
 * records the request, and the returned Call later appends the response or an error. Every write
 * goes through redact with the call's key. Any file failure stops further writes for that call and
 * sets a warning that callers can show. Bodies are pretty-printed as JSON, kept as text or shown
 * as Base64, depending on content type and first byte.
 */
package com.beldelia.server.ai;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * AI request/response log, one file per call.
 *
 * <p>Logging is best-effort: if the directory or file cannot be created or written, the failure is
 * caught internally and the returned call reports a warning. Every text is redacted before it is written,
 * and a global sequence number keeps the file names of separate calls apart.
 */
public final class AILogger {
	/**
	 * Static, so numbering is shared by all loggers in the JVM; it restarts at 1 on each run, so
	 * names from earlier runs can collide, and begin then moves to the next number.
	 */
	private static final AtomicLong SEQUENCE = new AtomicLong();
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
	private final Path directory;

	public AILogger() {
		this(Path.of("ailogs"));
	}

	AILogger(Path directory) {
		this.directory = directory;
	}

	public Call begin(String operation, String method, String url, String requestType, byte[] body,
			String attachment, String apiKey) {
		Call call = new Call(apiKey);
		try {
			Files.createDirectories(directory);
			// Every character other than a letter, digit, underscore or hyphen becomes an
			// underscore, so "chat report/v1" becomes "chat_report_v1"; only an empty operation
			// leaves the name blank.
			String type = operation.replaceAll("[^A-Za-z0-9_-]", "_");
			if (type.isBlank()) {
				type = "AIRequest";
			}
			type = type.substring(0, Math.min(type.length(), 80));
			while (true) {
				// The name joins type, the day as yyyyMMdd and an eight-digit zero-padded sequence
				// number.
				Path path = directory.resolve(type + "_" + DAY.format(LocalDate.now()) + "_"
						+ String.format("%08d", SEQUENCE.incrementAndGet()) + ".txt");
				try {
					// createFile fails if the name exists, so two calls cannot share a file.
					Files.createFile(path);
					call.path = path;
					break;
				} catch (FileAlreadyExistsException exists) {
					// Name already taken; try the next sequence number.
				}
			}
			call.append("Started: " + OffsetDateTime.now() + "\nOperation: " + type + "\nRequest: " + method
					+ " " + url + "\nContent-Type: " + requestType + "\n\n=== SENT REQUEST ===\n"
					+ render(body, requestType) + (attachment == null ? "" : "\n\n=== ATTACHED DATA (evidence.json) ===\n" + attachment)
					+ "\n");
		} catch (Exception fileProblem) {
			// Any failure here, including a null operation, marks the call as failed, so its later
			// appends do nothing.
			call.unavailable();
		}
		return call;
	}

	public static String redact(String value, String apiKey) {
		if (value == null) {
			return "";
		}
		String text = value;
		if (apiKey != null && !apiKey.isEmpty()) {
			text = text.replace(apiKey, "[REDACTED]");
		}
		// After the literal key, also masks Bearer tokens and sk- tokens with eight or more
		// following characters, so "Bearer abc.123" becomes "Bearer [REDACTED]".
		return text.replaceAll("(?i)Bearer\\s+[A-Za-z0-9._-]+", "Bearer [REDACTED]")
				.replaceAll("sk-[A-Za-z0-9_-]{8,}", "[REDACTED]");
	}

	private static String render(byte[] body, String requestType) {
		if (body == null || body.length == 0) {
			return "(empty body)";
		}
		String type = requestType == null ? "" : requestType.toLowerCase(Locale.ROOT);
		// Treated as JSON when the content type says so or the body starts with a brace or
		// bracket; unparsable JSON falls back to raw UTF-8.
		boolean json = type.contains("json") || body[0] == '{' || body[0] == '[';
		if (json) {
			try {
				return JSON.writerWithDefaultPrettyPrinter().writeValueAsString(JSON.readTree(body));
			} catch (IOException invalidJson) {
				return new String(body, StandardCharsets.UTF_8);
			}
		}
		if (type.startsWith("text/") || type.startsWith("multipart/")) {
			return new String(body, StandardCharsets.UTF_8);
		}
		// Any other type is shown as MIME Base64, which wraps lines at 76 characters.
		return "Base64 binary body (" + body.length + " bytes):\n" + Base64.getMimeEncoder().encodeToString(body);
	}

	/** Log file of one API invocation. */
	public static final class Call {
		private final String apiKey;
		private Path path;
		private boolean warning;

		private Call(String apiKey) {
			this.apiKey = apiKey;
		}

		public String filename() {
			return path == null ? "" : path.getFileName().toString();
		}

		public String warning() {
			return warning ? "AI request logging failed. Check the ailogs folder permissions and free disk space." : "";
		}

		private void unavailable() {
			if (!warning) {
				// Reported only for the first failure of this call.
				System.err.println("AI request logging failed; check ailogs permissions and disk space.");
			}
			warning = true;
		}

		/**
		 * Synchronized so that concurrent writes to one file do not interleave.
		 */
		private synchronized void append(String text) {
			if (path == null || warning) {
				return;
			}
			try {
				Files.writeString(path, AILogger.redact(text, apiKey), StandardCharsets.UTF_8,
						StandardOpenOption.APPEND);
			} catch (Exception fileProblem) {
				unavailable();
			}
		}

		public void response(int status, String requestId, String responseType, byte[] body) {
			append("\n=== RECEIVED RESPONSE ===\nFinished: " + OffsetDateTime.now() + "\nHTTP status: " + status
					+ "\nRequest ID: " + requestId + "\nContent-Type: " + responseType + "\n\n"
					+ AILogger.render(body, responseType) + "\n");
		}

		public void error(String message) {
			append("\n=== REQUEST ERROR ===\nFinished: " + OffsetDateTime.now() + "\n" + message + "\n");
		}

		@Override
		public String toString() {
			return "AI log: " + filename();
		}
	}
}
