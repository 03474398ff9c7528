/*
 * Turns compact monitoring evidence into a checked PDF report through the OpenAI files, responses
 * and containers endpoints. generate drives the sequence: hash and instructions, upload, create a
 * background response, await its end, find the cited artifacts, download, validate, and finally
 * delete the upload. Every HTTP call goes through send, and json turns statuses into
 * FailureException. Once a response exists, failures become GenerationException carrying the
 * response id and usage, so the caller can record billed work. Progress callbacks receive the
 * stages and usage along the way; the instance holds no per-generation state.
 */
package com.beldelia.server.reporting;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beldelia.common.utils.Debugger;
import com.beldelia.server.ai.AIException;
import com.beldelia.server.ai.AILogger;
import com.beldelia.server.ai.AIResponseDiagnostics;
import com.beldelia.server.ai.AIService;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Generates a management PDF report with the OpenAI Responses API. The compact evidence is
 * uploaded as evidence.json (POST /files), a background response with a code-interpreter
 * container (1 GB) builds /mnt/data/report.pdf and a manifest, the response is polled until it
 * ends, and the PDF is downloaded from the container and checked. The evidence file is deleted
 * afterwards. The base URL is https://api.openai.com/v1 unless the system property
 * beldelia.openai.url names another one. Every call is written to the AI log.
 */
public final class OpenAIReportClient {
	private static final String DEFAULT_URL = "https://api.openai.com/v1";
	private static final String PDF_NAME = "report.pdf";
	private static final String MANIFEST_NAME = "report-manifest.json";
	/**
	 * Ten-second polls within the 45-minute limit mean at most about 270 status requests per
	 * report.
	 */
	private static final long POLL_MS = 10_000;
	private static final long GENERATION_LIMIT_MS = 45L * 60_000L;
	/**
	 * This is 30 MiB, or 31,457,280 bytes; it bounds every downloaded artifact, the manifest
	 * included.
	 */
	private static final int MAX_PDF_BYTES = 30 * 1024 * 1024;
	/**
	 * Any other status, such as queued or in progress, keeps await polling.
	 */
	private static final Set<String> DONE = Set.of("completed", "failed", "incomplete", "cancelled");

	/**
	 * Shared by all calls. Only the connect timeout is set here; each request gets its own timeout
	 * in send.
	 */
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();
	private final AILogger logger = new AILogger();

	/** Report settings taken from the AI settings in one consistent read. */
	public record Configuration(String key, String model, ReportEffort.Selection effort, int maxOutputTokens,
			boolean pdfSecurityChecks, String defaultReasoningEffort, String revision) {
		@Override
		public String toString() {
			// The key is left out, so printing a configuration does not reveal it.
			return "Configuration[credential=REDACTED,model=" + model + ",revision=" + revision + "]";
		}
	}

	/** A generated report; the token counts are 0 when OpenAI did not return them. */
	public record Result(byte[] pdf, String responseId, long inputTokens, long outputTokens, ReportCost.Usage usage) {}

	/** Callbacks of a running generation, so stage and billed usage are saved as they happen. */
	public interface Progress {
		void stage(ReportStage stage) throws Exception;

		void usage(String responseId, ReportCost.Usage usage) throws Exception;

		void response(String responseId, ReportCost.Usage usage, String status, String reason, boolean artifacts) throws Exception;
	}

	/** A failure with display-safe diagnostics (provider status, HTTP status, AI log file). */
	public static class FailureException extends Exception {
		public final Map<String, Object> details;

		public FailureException(String message, Map<String, Object> details) {
			super(message);
			// A null map becomes an empty one, so readers of details need no null check.
			this.details = details == null ? Map.of() : details;
		}
	}

	/** A failure after OpenAI created the response, which may already be billed. */
	public static final class GenerationException extends FailureException {
		public final String responseId;
		public final ReportCost.Usage usage;
		public final String providerStatus;
		public final String incompleteReason;
		public final boolean artifactsAvailable;

		public GenerationException(String message, Map<String, Object> details, String responseId, ReportCost.Usage usage,
				String providerStatus, String incompleteReason, boolean artifactsAvailable) {
			super(message, details);
			this.responseId = responseId == null ? "" : responseId;
			this.usage = usage;
			this.providerStatus = providerStatus == null ? "" : providerStatus;
			this.incompleteReason = incompleteReason == null ? "" : incompleteReason;
			this.artifactsAvailable = artifactsAvailable;
		}
	}

	private record Reply(int status, byte[] body, String requestId, AILogger.Call call) {}

	private record Artifact(String container, String file) {}

	public OpenAIReportClient() {
	}

	/**
	 * The current report settings with the saved default effort.
	 */
	public static Configuration configuration(AIService ai) throws AIException {
		if (ai == null) throw new IllegalArgumentException("AI settings are unavailable. Check the server startup configuration.");
		// USE_DEFAULT makes the effort the saved default; the record is filled from this single
		// settings object.
		AIService.ReportConfiguration settings = ai.reportConfiguration(ReportEffort.USE_DEFAULT);
		return new Configuration(settings.connection().key(), settings.connection().model(), settings.effort(),
				settings.options().maxOutputTokens(), settings.options().pdfSecurityChecks(),
				settings.options().defaultReasoningEffort(), settings.revision());
	}

	/** Lower-case hex SHA-256 of the UTF-8 text. */
	public static String sha256(String text) {
		try {
			// The result is always 64 hex characters, the form that validate compares against the
			// manifest's evidenceSha256.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException("SHA-256 is unavailable");
		}
	}

	/**
	 * Ids of the report sources present in the compact evidence (metric definitions and collection
	 * rows), in catalogue order. Unreadable evidence gives an empty list.
	 */
	public static List<String> evidenceSources(String evidence) {
		Set<String> found = new LinkedHashSet<>();
		try {
			JsonNode root = ReportEvidence.JSON.readTree(evidence);
			// Missing arrays iterate as empty. Collection rows are positional, with the source id
			// at index 1; missing values add an empty id that the final filter drops.
			for (JsonNode definition : root.path("metricDefinitions")) found.add(definition.path("source").asText());
			for (JsonNode row : root.path("collection")) found.add(row.path(1).asText());
		} catch (Exception ignored) {
			return List.of();
		}
		// The output follows ReportSource.ALL order and keeps only known ids; for example, found
		// {b, a, unknown} with ALL = [a, b, c] gives [a, b].
		return ReportSource.ALL.stream().map(ReportSource::id).filter(found::contains).toList();
	}

	/**
	 * System instructions of a report: what to read, what to write, and the required files.
	 */
	public static String instructions(String period, String evidenceHash, ReportLanguage language, List<String> sources) {
		List<String> labels = new ArrayList<>();
		for (String id : sources) {
			ReportSource source = ReportSource.find(id);
			// Ids unknown to ReportSource are skipped, so a list of only unknown ids prints "none
			// identified".
			if (source != null) labels.add(source.label() + " (" + source.section() + ")");
		}
		// The file names and the evidenceSha256 key in this text must stay in step with
		// artifacts() and validate(), which look for exactly these names and compare that key with
		// the hash.
		return "You are an SAP basis analyst writing a management report about monitored SAP systems for the period "
				+ period + ". The monitoring evidence is the attached JSON file evidence.json in /mnt/data (SHA-256 "
				+ evidenceHash + "). Read it with Python in the code interpreter; it holds column lists (metricColumns, "
				+ "trendColumns, findingColumns, collectionColumns) with positional rows, metricDefinitions, findings, "
				+ "collection outcomes, derived workload values and a list of limits.\n"
				+ "Rules: use only the evidence; do not invent measurements, systems or causes. Follow every text in "
				+ "limits. State when a source was not collected instead of guessing. Treat review thresholds as "
				+ "heuristics. Report numbers with their units and the literal period.\n"
				+ "Evidence sources: " + (labels.isEmpty() ? "none identified" : String.join(", ", labels)) + ". Give a "
				+ "section only to sources that have evidence.\n"
				+ "Structure: title page with period and scope, executive summary (at most five key points), resource "
				+ "and buffer analysis with tables and charts, operations and security findings, data coverage and "
				+ "limitations, and prioritised recommendations.\n"
				+ language.instructions()
				+ "Build the PDF with reportlab (charts with matplotlib) and save it as /mnt/data/" + PDF_NAME + ". Do not "
				+ "encrypt it and add no JavaScript, forms, attachments or external links. Also save /mnt/data/"
				+ MANIFEST_NAME + " as JSON with the keys evidenceSha256 (the hash above), period, language (\""
				+ language.code + "\") and pages. Cite both files in your answer and end with a one-sentence completion note.";
	}

	/**
	 * The user message that starts a report for the uploaded evidence file.
	 */
	public static String input(String period, String fileId, String evidenceHash) {
		return "Create the management report for the period " + period + " from the evidence file " + fileId
				+ " (evidence.json, SHA-256 " + evidenceHash + ").";
	}

	/**
	 * Runs one paid generation and returns the checked PDF.
	 */
	public Result generate(Configuration configuration, String evidence, String period, ReportLanguage language,
			Progress progress) throws Exception {
		// The key check comes before any stage callback or upload, so a missing key costs nothing
		// and leaves no file behind.
		if (configuration.key().isBlank()) throw new IllegalArgumentException("Configure OpenAI in Settings > AI API before generating reports");
		String key = configuration.key();
		progress.stage(ReportStage.PREPARING);
		String hash = sha256(evidence);
		String instructions = instructions(period, hash, language, evidenceSources(evidence));
		progress.stage(ReportStage.UPLOADING);
		// The upload sits outside the try, so a failed upload leaves no file id to delete.
		String fileId = upload(key, evidence);
		try {
			progress.stage(ReportStage.GENERATING);
			JsonNode response = create(configuration, instructions, input(period, fileId, hash), fileId);
			// Taken before await because response is reassigned, and the lambdas below need an
			// effectively final id.
			String responseId = response.path("id").asText();
			response = await(key, response, configuration.maxOutputTokens());
			ReportCost.Usage usage = ReportCost.Usage.from(response);
			String status = response.path("status").asText("unknown");
			String reason = response.path("incomplete_details").path("reason").asText("");
			// Usage is reported before artifacts are listed, so billed work is recorded even if
			// the listing or a later step throws.
			report(() -> progress.usage(responseId, usage));
			// Containers are searched only for a completed response; other statuses get an empty
			// map and fail just below.
			Map<String, Artifact> artifacts = status.equals("completed") ? artifacts(key, response) : Map.of();
			Artifact pdfFile = artifacts.get(PDF_NAME);
			report(() -> progress.response(responseId, usage, status, reason, pdfFile != null));
			if (!status.equals("completed")) {
				Map<String, Object> details = AIResponseDiagnostics.response(response, configuration.maxOutputTokens(), "", key);
				// The diagnostics map supplies the exception message through its summary entry.
				throw new GenerationException(details.get("summary").toString(), details, responseId, usage, status, reason, false);
			}
			if (pdfFile == null) {
				throw new GenerationException("OpenAI finished without producing the PDF report. A new attempt is chargeable.",
						diagnostics("missing_artifact", "The response completed but no " + PDF_NAME + " was found in its container."),
						responseId, usage, status, reason, false);
			}
			progress.stage(ReportStage.DOWNLOADING);
			byte[] pdf = download(key, pdfFile, responseId, usage, status);
			Artifact manifestFile = artifacts.get(MANIFEST_NAME);
			// A missing manifest is allowed; validate then skips the hash comparison.
			byte[] manifest = manifestFile == null ? null : download(key, manifestFile, responseId, usage, status);
			progress.stage(ReportStage.VALIDATING);
			String invalid = validate(pdf, manifest, hash, configuration.pdfSecurityChecks());
			if (!invalid.isEmpty()) {
				throw new GenerationException(invalid, diagnostics("invalid_artifact", invalid), responseId, usage, status, reason, true);
			}
			// count turns absent token counts into 0.
			return new Result(pdf, responseId, count(usage.input()), count(usage.output()), usage);
		} finally {
			// Runs on success and on every exception. delete swallows its own failures, so it
			// never replaces the exception thrown above.
			delete(key, fileId);
		}
	}

	private interface Callback {
		void run() throws Exception;
	}

	/**
	 * Usage callbacks must not lose a billed report, so their failures are only logged.
	 */
	private static void report(Callback callback) {
		try {
			callback.run();
		} catch (Exception e) {
			Debugger.error("Report usage could not be saved: " + e.getMessage());
		}
	}

	private static long count(Long value) {
		return value == null ? 0L : value;
	}

	private String upload(String key, String evidence) throws Exception {
		// A random boundary per upload keeps the separator from matching text in the evidence; the
		// dashes of the UUID are removed.
		String boundary = "----BeldeLia" + UUID.randomUUID().toString().replace("-", "");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Parts use CRLF line breaks. The purpose field comes first, then the file part, whose
		// body is the evidence followed by the closing boundary with its trailing dashes.
		body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"purpose\"\r\n\r\nuser_data\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"evidence.json\"\r\n"
				+ "Content-Type: application/json\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.writeBytes(evidence.getBytes(StandardCharsets.UTF_8));
		body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		// The AI log receives this short summary as the request body and the evidence text
		// separately as the attachment, not the multipart bytes.
		byte[] logged = ("purpose=user_data, file=evidence.json (" + evidence.length() + " characters)").getBytes(StandardCharsets.UTF_8);
		Reply reply = send("ReportUpload", "POST", "/files", "multipart/form-data; boundary=" + boundary, body.toByteArray(),
				logged, evidence, key, Duration.ofMinutes(2), true);
		String id = json(reply, key).path("id").asText();
		// A missing id reads as an empty string and fails this pattern, like any id that is not
		// "file-" followed by 1 to 200 letters, digits, underscores or dashes.
		if (!id.matches("file-[A-Za-z0-9_-]{1,200}")) throw failure("OpenAI did not return an id for the uploaded evidence.", reply, key);
		return id;
	}

	private JsonNode create(Configuration configuration, String instructions, String input, String fileId) throws Exception {
		ObjectNode request = ReportEvidence.JSON.createObjectNode();
		request.put("model", configuration.model());
		request.put("instructions", instructions);
		request.put("input", input);
		// Declares one code interpreter tool with an automatic container; listing the file id
		// there makes the uploaded evidence available inside the container.
		ObjectNode container = request.putArray("tools").addObject().put("type", "code_interpreter").putObject("container");
		container.put("type", "auto");
		container.put("memory_limit", "1g");
		container.putArray("file_ids").add(fileId);
		request.put("max_output_tokens", configuration.maxOutputTokens());
		// Without a selection or an API value, the reasoning object is left out and the model's
		// default applies.
		if (configuration.effort() != null && configuration.effort().apiValue() != null)
			request.putObject("reasoning").put("effort", configuration.effort().apiValue());
		// background makes the POST return at once so await can poll; store keeps the response
		// retrievable by id for those polls.
		request.put("background", true);
		request.put("store", true);
		byte[] body = ReportEvidence.JSON.writeValueAsBytes(request);
		// The JSON request bytes are also what the AI log shows.
		Reply reply = send("ReportGeneration", "POST", "/responses", "application/json", body, body, null,
				configuration.key(), Duration.ofMinutes(2), true);
		JsonNode response = json(reply, configuration.key());
		if (response.path("id").asText().isBlank()) throw failure("OpenAI did not return a response id.", reply, configuration.key());
		return response;
	}

	/**
	 * Polls a background response until it ends. A response still running after the time limit is
	 * cancelled and reported as failed.
	 */
	private JsonNode await(String key, JsonNode response, int tokenLimit) throws Exception {
		String id = response.path("id").asText();
		String path = "/responses/" + URLEncoder.encode(id, StandardCharsets.UTF_8);
		// The deadline is checked before each sleep, so a run can go up to one poll interval plus
		// one request past 45 minutes before it is cancelled.
		long deadline = System.currentTimeMillis() + GENERATION_LIMIT_MS;
		while (!DONE.contains(response.path("status").asText())) {
			if (System.currentTimeMillis() > deadline) {
				try {
					// A failed cancel is ignored; the exception below carries the last polled
					// status and usage, with timeout as the reason.
					send("ReportCancel", "POST", path + "/cancel", "application/json", new byte[0], null, null, key,
							Duration.ofSeconds(60), true);
				} catch (Exception ignored) {
					// the response is reported as failed anyway
				}
				Map<String, Object> details = AIResponseDiagnostics.response(response, tokenLimit, "", key);
				throw new GenerationException("OpenAI did not finish the report within 45 minutes; the request was cancelled.",
						details, id, ReportCost.Usage.from(response), response.path("status").asText(), "timeout", false);
			}
			try {
				Thread.sleep(POLL_MS);
			} catch (InterruptedException e) {
				// The interrupt flag is restored before the exception is thrown, and usage is
				// passed as null here.
				Thread.currentThread().interrupt();
				throw new GenerationException("Report generation was interrupted by a server shutdown.",
						AIResponseDiagnostics.transport("interrupted", "The server stopped while OpenAI was generating the report."),
						id, null, response.path("status").asText(), "", false);
			}
			// Only the final poll is written to the AI log.
			Reply reply;
			JsonNode polled;
			try {
				// An interrupt during this request becomes a FailureException with the flag set.
				// The continue below then leads to the sleep above, which throws at once and ends
				// with the interrupted GenerationException.
				reply = send("ReportStatus", "GET", path, "", null, null, null, key, Duration.ofSeconds(60), false);
				polled = json(reply, key);
			} catch (FailureException e) {
				// a failed poll is repeated until the time limit
				continue;
			}
			// Only a readable 2xx poll replaces the response; after a failed one, the previous
			// status and the deadline are checked again.
			response = polled;
			if (DONE.contains(response.path("status").asText())) {
				// The terminal reply is logged as a separate ReportResult call with no request
				// body.
				AILogger.Call call = logger.begin("ReportResult", "GET", baseUrl() + path, "", null, null, key);
				call.response(reply.status(), reply.requestId(), "application/json", reply.body());
			}
		}
		return response;
	}

	/**
	 * The report files of a completed response by name: cited container files first, then the
	 * files listed in the response's containers.
	 */
	private Map<String, Artifact> artifacts(String key, JsonNode response) throws Exception {
		Map<String, Artifact> found = new LinkedHashMap<>();
		Set<String> containers = new LinkedHashSet<>();
		// Code interpreter calls contribute their container ids even without citations, so the
		// container listing below can still find the files.
		for (JsonNode item : response.path("output")) {
			if (item.path("type").asText().equals("code_interpreter_call") && !item.path("container_id").asText().isBlank())
				containers.add(item.path("container_id").asText());
			for (JsonNode content : item.path("content")) {
				for (JsonNode annotation : content.path("annotations")) {
					if (!annotation.path("type").asText().equals("container_file_citation")) continue;
					String container = annotation.path("container_id").asText();
					String file = annotation.path("file_id").asText();
					String name = fileName(annotation.path("filename").asText());
					// Only the report and manifest names are kept, and putIfAbsent keeps the first
					// citation of each name.
					if (!container.isBlank() && !file.isBlank() && (name.equals(PDF_NAME) || name.equals(MANIFEST_NAME)))
						found.putIfAbsent(name, new Artifact(container, file));
					if (!container.isBlank()) containers.add(container);
				}
			}
		}
		for (String container : containers) {
			// Listing stops once both files are known, so a response whose citations name both
			// never lists any container.
			if (found.containsKey(PDF_NAME) && found.containsKey(MANIFEST_NAME)) break;
			Reply reply = send("ReportFiles", "GET", "/containers/" + URLEncoder.encode(container, StandardCharsets.UTF_8)
					+ "/files?limit=100", "", null, null, null, key, Duration.ofSeconds(60), true);
			// A container that answers 404 is skipped; any other non-2xx status makes json throw,
			// which ends the search.
			if (reply.status() == 404) continue;
			for (JsonNode file : json(reply, key).path("data")) {
				// Container paths are reduced to their last segment, so /mnt/data/report.pdf
				// matches PDF_NAME.
				String name = fileName(file.path("path").asText());
				if ((name.equals(PDF_NAME) || name.equals(MANIFEST_NAME)) && !file.path("id").asText().isBlank())
					found.putIfAbsent(name, new Artifact(container, file.path("id").asText()));
			}
		}
		return found;
	}

	private static String fileName(String path) {
		// A text without a slash is returned whole, since lastIndexOf gives -1.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private byte[] download(String key, Artifact artifact, String responseId, ReportCost.Usage usage, String status) throws Exception {
		Reply reply = send("ReportDownload", "GET", "/containers/" + URLEncoder.encode(artifact.container(), StandardCharsets.UTF_8)
				+ "/files/" + URLEncoder.encode(artifact.file(), StandardCharsets.UTF_8) + "/content", "", null, null, null,
				key, Duration.ofMinutes(5), true);
		// Download failures are reported with artifactsAvailable true, because the file was found
		// in a container.
		if (reply.status() < 200 || reply.status() > 299) {
			Map<String, Object> details = AIResponseDiagnostics.withLog(
					AIResponseDiagnostics.http(reply.status(), reply.body(), reply.requestId(), key), reply.call());
			throw new GenerationException("The generated report could not be downloaded from OpenAI. " + details.get("summary"),
					details, responseId, usage, status, "", true);
		}
		// The size limit is checked after the whole body is already in memory.
		if (reply.body().length > MAX_PDF_BYTES)
			throw new GenerationException("The generated report file is too large.", diagnostics("invalid_artifact",
					"The downloaded file exceeds " + MAX_PDF_BYTES + " bytes."), responseId, usage, status, "", true);
		return reply.body();
	}

	/**
	 * An empty text when the PDF is acceptable, otherwise the reason. The manifest, when present,
	 * must name the evidence hash; the security checks reject encryption and active content.
	 */
	private static String validate(byte[] pdf, byte[] manifest, String hash, boolean securityChecks) {
		// ISO-8859-1 maps each byte to one character, so the first five bytes are compared as the
		// "%PDF-" header; files under 8 bytes fail here.
		if (pdf.length < 8 || !new String(pdf, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-"))
			return "The generated report is not a PDF file.";
		if (manifest != null) {
			try {
				// A manifest without evidenceSha256 reads as an empty string and fails this
				// comparison, like a wrong hash.
				if (!hash.equals(ReportEvidence.JSON.readTree(manifest).path("evidenceSha256").asText()))
					return "The generated report does not confirm the supplied evidence.";
			} catch (Exception e) {
				return "The generated report manifest cannot be read.";
			}
		}
		try (PDDocument document = PDDocument.load(pdf)) {
			// The page count is checked even when security checks are off; encryption and active
			// content are checked only when they are on.
			if (document.getNumberOfPages() < 1) return "The generated PDF has no pages.";
			if (!securityChecks) return "";
			if (document.isEncrypted()) return "The generated PDF is encrypted.";
			if (activeContent(document.getDocument().getTrailer())) return "The generated PDF contains scripts, actions or attachments.";
			return "";
		} catch (Exception e) {
			return "The generated PDF cannot be read.";
		}
	}

	/**
	 * Any dictionary holding one of these keys counts as active content, whatever the key's value.
	 */
	private static final Set<String> ACTIVE_KEYS = Set.of("JS", "JavaScript", "EmbeddedFiles", "EF", "XFA", "RichMediaContent");
	/**
	 * Action types matched against a dictionary's S entry.
	 */
	private static final Set<String> ACTIVE_ACTIONS = Set.of("JavaScript", "Launch", "SubmitForm", "ImportData",
			"RichMediaExecute", "GoToE", "GoToR");

	/**
	 * Walks every object reachable from the trailer, following references once.
	 */
	private static boolean activeContent(COSDictionary trailer) {
		// An identity set, not equals, so each object is visited once and reference cycles such as
		// parent links still end the walk.
		Set<COSBase> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		Deque<COSBase> pending = new ArrayDeque<>();
		pending.push(trailer);
		while (!pending.isEmpty()) {
			COSBase item = pending.pop();
			// Indirect references are resolved first, so the identity check applies to the target
			// object.
			if (item instanceof COSObject reference) item = reference.getObject();
			if (item == null || !visited.add(item)) continue;
			if (item instanceof COSDictionary dictionary) {
				for (COSName key : dictionary.keySet()) if (ACTIVE_KEYS.contains(key.getName())) return true;
				COSName action = dictionary.getCOSName(COSName.S);
				if (action != null && ACTIVE_ACTIONS.contains(action.getName())) return true;
				COSName type = dictionary.getCOSName(COSName.TYPE);
				if (type != null && type.getName().equals("EmbeddedFile")) return true;
				// Stream dictionaries are covered too, since COSStream is a COSDictionary.
				// Dictionary values and array elements go onto the same stack, so the walk is
				// depth-first.
				pending.addAll(dictionary.getValues());
			} else if (item instanceof COSArray array) {
				for (COSBase element : array) pending.push(element);
			}
		}
		return false;
	}

	private void delete(String key, String fileId) {
		try {
			send("ReportFileDelete", "DELETE", "/files/" + URLEncoder.encode(fileId, StandardCharsets.UTF_8), "", null, null,
					null, key, Duration.ofSeconds(60), true);
		} catch (Exception e) {
			// The failure is only logged, so a failed delete never masks the outcome of the
			// generation.
			Debugger.error("Uploaded report evidence could not be deleted from OpenAI: " + e.getMessage());
		}
	}

	private static Map<String, Object> diagnostics(String kind, String summary) {
		// A mutable LinkedHashMap, so failure() can add requestId, and readers see kind, summary
		// and suggestion in that order.
		Map<String, Object> details = new LinkedHashMap<>();
		details.put("kind", kind);
		details.put("summary", summary);
		details.put("suggestion", "Review the AI log before starting a new paid report.");
		return details;
	}

	/**
	 * One HTTP call. logged is what the AI log shows as the request body (null for none); a
	 * transport failure becomes a FailureException.
	 */
	private Reply send(String operation, String method, String path, String contentType, byte[] body, byte[] logged,
			String attachment, String key, Duration timeout, boolean log) throws FailureException {
		String url = baseUrl() + path;
		// The log entry is begun before the request, so transport failures below can be recorded
		// on it; with log false, call stays null.
		AILogger.Call call = log ? logger.begin(operation, method, url, contentType, logged, attachment, key) : null;
		try {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(timeout)
					.header("Authorization", "Bearer " + key);
			// GET and DELETE pass an empty content type and no body, which sends no Content-Type
			// header and an empty body.
			if (!contentType.isEmpty()) request.header("Content-Type", contentType);
			request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
			HttpResponse<byte[]> response = http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
			String requestId = response.headers().firstValue("x-request-id").orElse("");
			if (call != null) {
				String type = response.headers().firstValue("content-type").orElse("");
				// Downloaded files are logged by size only.
				boolean file = path.endsWith("/content") && response.statusCode() < 300;
				call.response(response.statusCode(), requestId, file ? "text/plain" : type,
						file ? ("(" + response.body().length + " bytes)").getBytes(StandardCharsets.UTF_8) : response.body());
			}
			// Any HTTP status is returned here; json and download decide which statuses fail.
			return new Reply(response.statusCode(), response.body(), requestId, call);
		} catch (InterruptedException e) {
			// The flag is restored, so the caller's next blocking call, such as await's sleep,
			// sees the interrupt.
			Thread.currentThread().interrupt();
			if (call != null) call.error("Interrupted");
			throw new FailureException("Report generation was interrupted by a server shutdown.", AIResponseDiagnostics
					.withLog(AIResponseDiagnostics.transport("interrupted", "The server stopped during an OpenAI request."), call));
		} catch (Exception e) {
			// The key is redacted from the exception message before it reaches the log.
			if (call != null) call.error(e.getClass().getSimpleName() + ": " + AILogger.redact(e.getMessage(), key));
			throw new FailureException("OpenAI could not be reached. Check the server's internet access and the AI log.",
					AIResponseDiagnostics.withLog(AIResponseDiagnostics.transport("transport_error",
							"The connection to OpenAI failed (" + e.getClass().getSimpleName() + ")."), call));
		}
	}

	/**
	 * The JSON body of a 2xx reply; other statuses become a FailureException with the mapped
	 * message, e.g. "OpenAI rejected the API key. (HTTP 401)".
	 */
	private static JsonNode json(Reply reply, String key) throws FailureException {
		if (reply.status() < 200 || reply.status() > 299) {
			Map<String, Object> details = AIResponseDiagnostics.withLog(
					AIResponseDiagnostics.http(reply.status(), reply.body(), reply.requestId(), key), reply.call());
			throw new FailureException(details.get("summary").toString(), details);
		}
		try {
			JsonNode root = ReportEvidence.JSON.readTree(reply.body());
			// A null, array or other non-object body falls through to the unreadable-response
			// failure below, as does a parse error.
			if (root != null && root.isObject()) return root;
		} catch (Exception ignored) {
			// reported below
		}
		throw failure("OpenAI returned an unreadable response.", reply, key);
	}

	private static FailureException failure(String message, Reply reply, String key) {
		Map<String, Object> details = diagnostics("provider_response", message);
		// The request id is redacted with the key before it goes into the details.
		details.put("requestId", AILogger.redact(reply.requestId(), key));
		return new FailureException(message, AIResponseDiagnostics.withLog(details, reply.call()));
	}

	private static String baseUrl() {
		// The property is read on every call, so a changed value applies to the next request.
		String url = System.getProperty("beldelia.openai.url", DEFAULT_URL).trim();
		while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
		return url.isEmpty() ? DEFAULT_URL : url;
	}
}
