/*
 * Stand-in for the OpenAI-style AI service (HTTP + JSON) that OpenAITextClient and
 * OpenAIReportClient call. It listens on loopback only and serves just those endpoints: the model
 * list, text responses derived from the request, and for reports the file upload, a background
 * response whose "code interpreter container" holds a PDF built with PDFBox from the uploaded
 * evidence plus its manifest, polling, cancel, the container file list and download, and the file
 * delete. Token usage is counted from the text sent and produced (about four characters a token).
 * Only the API keys given at start are accepted; any other key gets HTTP 401.
 *
 *   java -cp "target/classes:$(cat target/classpath.txt)" com.beldelia.stubs.AIServiceStandIn PORT KEY...
 *
 * and start the server with -Dbeldelia.openai.url=http://127.0.0.1:PORT/v1
 */
package com.beldelia.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AIServiceStandIn {
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final List<String> MODELS = List.of("gpt-4.1-mini", "gpt-6-luna", "gpt-6-sol", "text-embedding-3-small");

	private final Set<String> keys;
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final Map<String, ObjectNode> responses = new ConcurrentHashMap<>();
	/** container id -> file id -> (path, content) */
	private final Map<String, Map<String, Object[]>> containers = new ConcurrentHashMap<>();

	private AIServiceStandIn(Set<String> keys) {
		this.keys = keys;
	}

	public static void main(String[] args) throws Exception {
		System.out.println("AI service stand-in on " + start(Integer.parseInt(args[0]), List.of(args).subList(1, args.length)));
	}

	/** Starts on 127.0.0.1 (port 0 = a free one) and returns the base URL to give the clients. */
	public static String start(int port, List<String> keys) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		AIServiceStandIn service = new AIServiceStandIn(Set.copyOf(keys));
		server.createContext("/v1/", service::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "AIServiceStandIn");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
	}

	private void handle(HttpExchange exchange) {
		try (exchange) {
			String method = exchange.getRequestMethod();
			String[] path = exchange.getRequestURI().getPath().substring("/v1/".length()).split("/");
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !auth.startsWith("Bearer ") || !keys.contains(auth.substring(7))) {
				error(exchange, 401, "invalid_api_key", "Incorrect API key provided.");
				return;
			}
			byte[] body = exchange.getRequestBody().readAllBytes();
			String route = method + " " + path[0] + "/" + path.length;
			switch (route) {
				case "GET models/1" -> models(exchange);
				case "POST files/1" -> upload(exchange, body);
				case "DELETE files/2" -> delete(exchange, path[1]);
				case "POST responses/1" -> create(exchange, (ObjectNode) JSON.readTree(body));
				case "GET responses/2" -> poll(exchange, path[1], false);
				case "POST responses/3" -> poll(exchange, path[1], path[2].equals("cancel"));
				case "GET containers/3" -> containerFiles(exchange, path[1]);
				case "GET containers/5" -> download(exchange, path[1], path[3]);
				default -> error(exchange, 404, "not_found", "Unknown path " + exchange.getRequestURI().getPath());
			}
		} catch (Exception e) {
			try {
				error(exchange, 500, "server_error", e.toString());
			} catch (Exception ignored) {
				// connection gone
			}
		}
	}

	private void models(HttpExchange exchange) throws Exception {
		ArrayNode data = JSON.createArrayNode();
		// Every model gets the same created time and owner, and the list is fixed to these four,
		// unlike the real service, whose list carries each model's own values.
		for (String id : MODELS) data.addObject().put("id", id).put("object", "model").put("created", 1_700_000_000L).put("owned_by", "system");
		reply(exchange, 200, JSON.createObjectNode().put("object", "list").set("data", data));
	}

	private void upload(HttpExchange exchange, byte[] body) throws Exception {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(type == null ? "" : type);
		byte[] content = null;
		String name = "", purpose = "";
		if (boundary.find()) {
			String text = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : text.split("--" + Pattern.quote(boundary.group(1)))) {
				int split = part.indexOf("\r\n\r\n");
				if (split < 0) continue;
				String headers = part.substring(0, split), value = part.substring(split + 4).replaceFirst("\r\n$", "");
				Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
				if (filename.find()) {
					name = filename.group(1);
					content = value.getBytes(StandardCharsets.ISO_8859_1);
				} else if (headers.contains("name=\"purpose\"")) purpose = value;
			}
		}
		if (content == null || purpose.isEmpty()) {
			error(exchange, 400, "invalid_request", "A multipart body with purpose and file is required.");
			return;
		}
		String id = "file-" + hex(24);
		files.put(id, content);
		reply(exchange, 200, JSON.createObjectNode().put("id", id).put("object", "file").put("bytes", content.length)
				.put("created_at", System.currentTimeMillis() / 1000).put("filename", name).put("purpose", purpose));
	}

	private void delete(HttpExchange exchange, String id) throws Exception {
		if (files.remove(id) == null) error(exchange, 404, "not_found", "No such file: " + id);
		else reply(exchange, 200, JSON.createObjectNode().put("id", id).put("object", "file").put("deleted", true));
	}

	private void create(HttpExchange exchange, ObjectNode request) throws Exception {
		String model = request.path("model").asText();
		if (!MODELS.contains(model)) {
			error(exchange, 400, "model_not_found", "The model '" + model + "' does not exist or you do not have access to it.");
			return;
		}
		ObjectNode response = JSON.createObjectNode().put("id", "resp_" + hex(24)).put("object", "response")
				.put("created_at", System.currentTimeMillis() / 1000).put("status", "in_progress").put("model", model)
				.put("service_tier", "default").put("background", request.path("background").asBoolean());
		response.set("reasoning", request.path("reasoning").isObject() ? request.get("reasoning") : JSON.nullNode());
		response.putArray("output");
		JsonNode fileIds = request.path("tools").path(0).path("container").path("file_ids");
		// Only a request whose first tool names container file_ids runs in the background, and
		// only its first file id is used. The background field is just echoed, so a text request
		// with background true comes back completed at once, unlike the real service, which
		// returns it queued.
		if (fileIds.isArray() && fileIds.size() > 0) {
			byte[] evidence = files.get(fileIds.path(0).asText());
			if (evidence == null) {
				error(exchange, 404, "not_found", "No such file: " + fileIds.path(0).asText());
				return;
			}
			response.put("status", "queued");
			responses.put(response.path("id").asText(), response);
			ObjectNode snapshot = response.deepCopy();
			Thread worker = new Thread(() -> report(response, request, evidence), "AIServiceStandIn-report");
			worker.setDaemon(true);
			worker.start();
			reply(exchange, 200, snapshot);
			return;
		}
		// Text responses are not kept in responses, so polling their id gives 404, unlike the real
		// service, which stores responses by default and returns them.
		String text = answer(request.path("instructions").asText(), request.path("input").asText());
		long input = tokens(request.path("instructions").asText() + request.path("input").asText());
		finish(response, text, List.of(), input, tokens(text), request.path("max_output_tokens").asLong(Long.MAX_VALUE));
		reply(exchange, 200, response);
	}

	/** A text answer built from the request: the recommendation JSON, or notes on the alert text. */
	private static String answer(String instructions, String input) {
		if (instructions.contains("Reply with JSON")) {
			try {
				JsonNode cheapest = null;
				for (JsonNode candidate : JSON.readTree(input).path("candidates"))
					if (cheapest == null || candidate.path("estimatedReportUsd").asDouble() < cheapest.path("estimatedReportUsd").asDouble())
						cheapest = candidate;
				if (cheapest != null)
					return JSON.writeValueAsString(Map.of("model", cheapest.path("id").asText(), "reason",
							cheapest.path("id").asText() + " has the lowest estimated report cost (" + cheapest.path("estimatedReportUsd").asText()
									+ " USD) of the candidates; its profile: " + cheapest.path("profile").asText()));
			} catch (Exception e) {
				// not the expected input: answered as plain text below
			}
		}
		Matcher host = Pattern.compile("Host:(\\S+)").matcher(input);
		Matcher sid = Pattern.compile("SID:(\\S+)").matcher(input);
		String where = (host.find() ? " on host " + host.group(1) : "") + (sid.find() ? " of system " + sid.group(1) : "");
		String alert = input.replaceAll("\\s*(Host|SID):\\S+", "").trim();
		return "The alert" + where + " reads: \"" + alert + "\".\n"
				+ "1. Check whether the condition \"" + alert.split("[.\\n]")[0].trim() + "\" is still present" + where + ".\n"
				+ "2. Compare the time it started with recent changes, jobs and load" + where + ".\n"
				+ "3. Resolve the cause, then confirm that the alert clears at the next check.";
	}

	private void report(ObjectNode response, JsonNode request, byte[] evidence) {
		try {
			synchronized (response) {
				response.put("status", "in_progress");
			}
			String evidenceText = new String(evidence, StandardCharsets.UTF_8);
			JsonNode root = JSON.readTree(evidence);
			Matcher language = Pattern.compile("language \\(\"([A-Za-z-]+)\"\\)").matcher(request.path("instructions").asText());
			String lang = language.find() ? language.group(1) : "en";
			byte[] pdf = pdf(root, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(evidence)), lang);
			int pages;
			try (PDDocument document = PDDocument.load(pdf)) {
				pages = document.getNumberOfPages();
			}
			byte[] manifest = JSON.writeValueAsBytes(Map.of("evidenceSha256", HexFormat.of().formatHex(
					MessageDigest.getInstance("SHA-256").digest(evidence)), "period", root.path("period").asText(), "language", lang, "pages", pages));
			String container = "cntr_" + hex(24), pdfId = "cfile_" + hex(24), manifestId = "cfile_" + hex(24);
			Map<String, Object[]> content = new ConcurrentHashMap<>();
			content.put(pdfId, new Object[] {"/mnt/data/report.pdf", pdf});
			content.put(manifestId, new Object[] {"/mnt/data/report-manifest.json", manifest});
			containers.put(container, content);
			String text = "The management report for " + root.path("period").asText() + " is saved as /mnt/data/report.pdf ("
					+ pages + " pages) with its manifest /mnt/data/report-manifest.json. The report is complete.";
			List<ObjectNode> annotations = new ArrayList<>();
			for (String[] file : new String[][] {{pdfId, "report.pdf"}, {manifestId, "report-manifest.json"}}) {
				int at = text.indexOf(file[1]);
				annotations.add(JSON.createObjectNode().put("type", "container_file_citation").put("container_id", container)
						.put("file_id", file[0]).put("filename", file[1]).put("start_index", at).put("end_index", at + file[1].length()));
			}
			String code = "import json\nevidence = json.load(open('/mnt/data/evidence.json'))\n# " + root.path("metrics").size()
					+ " metric rows, " + root.path("findings").size() + " findings -> report.pdf";
			long input = tokens(request.path("instructions").asText() + request.path("input").asText() + evidenceText);
			synchronized (response) {
				if (!response.path("status").asText().equals("in_progress")) return;
				response.withArray("output").addObject().put("id", "ci_" + hex(24)).put("type", "code_interpreter_call")
						.put("status", "completed").put("container_id", container).put("code", code);
				finish(response, text, annotations, input, tokens(code) + pdf.length / 40, request.path("max_output_tokens").asLong(Long.MAX_VALUE));
			}
		} catch (Exception e) {
			synchronized (response) {
				response.put("status", "failed").putObject("error").put("code", "server_error").put("message", e.toString());
			}
		}
	}

	/** Adds the answer message and usage; an answer over the output limit ends "incomplete". */
	private static void finish(ObjectNode response, String text, List<ObjectNode> annotations, long input, long output, long limit) {
		boolean cut = output > limit;
		if (cut) {
			text = text.substring(0, (int) Math.min(text.length(), limit * 4));
			annotations = List.of();
		}
		ObjectNode content = response.withArray("output").addObject().put("id", "msg_" + hex(24)).put("type", "message")
				.put("status", cut ? "incomplete" : "completed").put("role", "assistant").putArray("content").addObject()
				.put("type", "output_text").put("text", text);
		content.putArray("annotations").addAll(annotations);
		response.put("status", cut ? "incomplete" : "completed");
		if (cut) response.putObject("incomplete_details").put("reason", "max_output_tokens");
		long used = Math.min(output, limit);
		ObjectNode usage = response.putObject("usage").put("input_tokens", input).put("output_tokens", used).put("total_tokens", input + used);
		// Cached, cache-write and reasoning tokens are always 0 here, while the real service
		// reports the counts it measured.
		usage.putObject("input_tokens_details").put("cached_tokens", 0).put("cache_write_tokens", 0);
		usage.putObject("output_tokens_details").put("reasoning_tokens", 0);
	}

	private void poll(HttpExchange exchange, String id, boolean cancel) throws Exception {
		ObjectNode response = responses.get(id);
		if (response == null) {
			error(exchange, 404, "not_found", "No response with id " + id);
			return;
		}
		synchronized (response) {
			if (cancel && Set.of("queued", "in_progress").contains(response.path("status").asText())) response.put("status", "cancelled");
			reply(exchange, 200, response.deepCopy());
		}
	}

	private void containerFiles(HttpExchange exchange, String container) throws Exception {
		Map<String, Object[]> content = containers.get(container);
		if (content == null) {
			error(exchange, 404, "not_found", "No container " + container);
			return;
		}
		ArrayNode data = JSON.createArrayNode();
		content.forEach((id, file) -> data.addObject().put("id", id).put("object", "container.file").put("container_id", container)
				.put("path", (String) file[0]).put("bytes", ((byte[]) file[1]).length).put("source", "assistant"));
		reply(exchange, 200, JSON.createObjectNode().put("object", "list").set("data", data));
	}

	private void download(HttpExchange exchange, String container, String id) throws Exception {
		Object[] file = containers.getOrDefault(container, Map.of()).get(id);
		if (file == null) {
			error(exchange, 404, "not_found", "No file " + id + " in container " + container);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		send(exchange, 200, (byte[]) file[1]);
	}

	/** The report PDF: period and scope, measurements, findings, coverage, limits and recommendations. */
	private static byte[] pdf(JsonNode evidence, String hash, String language) throws Exception {
		Map<String, String> labels = new LinkedHashMap<>(), units = new LinkedHashMap<>();
		for (JsonNode definition : evidence.path("metricDefinitions")) {
			labels.put(definition.path("id").asText(), definition.path("label").asText(definition.path("id").asText()));
			units.put(definition.path("id").asText(), definition.path("unit").asText(""));
		}
		JsonNode entities = evidence.path("entities");
		Page page = new Page();
		page.line(PDType1Font.HELVETICA_BOLD, 18, "SAP Management Report");
		page.line(PDType1Font.HELVETICA, 11, "Period: " + evidence.path("period").asText() + " (" + evidence.path("type").asText()
				+ (evidence.path("partialPeriod").asBoolean() ? ", partial period" : "") + ", UTC)");
		List<String> systems = new ArrayList<>();
		for (JsonNode system : evidence.path("systems")) systems.add(system.path("name").asText());
		page.line(PDType1Font.HELVETICA, 11, "Scope: " + String.join(", ", systems) + "   Language: " + language);
		page.line(PDType1Font.HELVETICA, 8, "Evidence SHA-256: " + hash);
		page.heading("Executive summary");
		page.line(PDType1Font.HELVETICA, 10, evidence.path("metrics").size() + " measured series, " + evidence.path("findings").size()
				+ " findings, " + evidence.path("collection").size() + " collection outcomes.");
		page.heading("Measurements");
		for (JsonNode row : evidence.path("metrics")) {
			String metric = row.path(1).asText();
			page.line(PDType1Font.HELVETICA, 9, entities.path(row.path(0).asText()).asText(row.path(0).asText()) + " - "
					+ labels.getOrDefault(metric, metric) + (row.path(2).asText().isEmpty() ? "" : " [" + row.path(2).asText() + "]")
					+ ": n=" + row.path(4).asText() + ", mean=" + row.path(5).asText() + ", min=" + row.path(6).asText() + ", max="
					+ row.path(7).asText() + ", last=" + row.path(8).asText() + " " + units.getOrDefault(metric, ""));
		}
		page.heading("Findings");
		if (evidence.path("findings").size() == 0) page.line(PDType1Font.HELVETICA, 9, "No measured value crossed a review threshold.");
		for (JsonNode row : evidence.path("findings"))
			page.line(PDType1Font.HELVETICA, 9, row.path(0).asText() + " " + entities.path(row.path(1).asText()).asText(row.path(1).asText())
					+ " " + row.path(2).asText() + ": " + evidence.path("findingMessages").path(row.path(10).asInt()).asText());
		page.heading("Data coverage");
		for (JsonNode row : evidence.path("collection"))
			page.line(PDType1Font.HELVETICA, 9, entities.path(row.path(0).asText()).asText(row.path(0).asText()) + " - "
					+ row.path(1).asText() + ": " + row.path(2).asText() + " (" + row.path(4).asText() + " outcomes, " + row.path(5).asText() + " days)");
		page.heading("Limitations");
		for (JsonNode limit : evidence.path("limits")) page.line(PDType1Font.HELVETICA, 9, "- " + limit.asText());
		page.heading("Recommendations");
		if (evidence.path("findingMessages").size() == 0)
			page.line(PDType1Font.HELVETICA, 9, "Keep collection enabled and review the next period.");
		int n = 1;
		for (JsonNode message : evidence.path("findingMessages")) page.line(PDType1Font.HELVETICA, 9, (n++) + ". " + message.asText());
		return page.save();
	}

	/** Lines written down A4 pages, wrapped at the margin; a new page starts when one is full. */
	private static final class Page {
		private final PDDocument document = new PDDocument();
		private PDPageContentStream stream;
		private float y;

		void heading(String text) throws Exception {
			y -= 8;
			line(PDType1Font.HELVETICA_BOLD, 13, text);
		}

		void line(PDFont font, float size, String text) throws Exception {
			StringBuilder clean = new StringBuilder();
			for (char c : text.toCharArray()) clean.append(c >= 32 && c < 127 || c >= 160 && c < 256 ? c : '?');
			String rest = clean.toString();
			while (!rest.isEmpty()) {
				int end = rest.length();
				while (end > 1 && font.getStringWidth(rest.substring(0, end)) / 1000 * size > 495) end = rest.lastIndexOf(' ', end - 1) > 0 ? rest.lastIndexOf(' ', end - 1) : end - 1;
				if (stream == null || y < 60) {
					if (stream != null) stream.close();
					PDPage page = new PDPage(PDRectangle.A4);
					document.addPage(page);
					stream = new PDPageContentStream(document, page);
					y = 790;
				}
				y -= size * 1.4f;
				stream.beginText();
				stream.setFont(font, size);
				stream.newLineAtOffset(50, y);
				stream.showText(rest.substring(0, end));
				stream.endText();
				rest = rest.substring(end).trim();
			}
		}

		byte[] save() throws Exception {
			try (document) {
				stream.close();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				document.save(out);
				return out.toByteArray();
			}
		}
	}

	private static long tokens(String text) {
		return (text.length() + 3) / 4;
	}

	private static String hex(int length) {
		return UUID.randomUUID().toString().replace("-", "").substring(0, Math.min(32, length));
	}

	private static void error(HttpExchange exchange, int status, String code, String message) throws Exception {
		ObjectNode body = JSON.createObjectNode();
		// Every error other than 401 is typed api_error, whereas the real service types rejected
		// requests, such as an unknown model or a missing file, as invalid_request_error.
		body.putObject("error").put("message", message).put("type", status == 401 ? "invalid_request_error" : "api_error").put("code", code);
		reply(exchange, status, body);
	}

	private static void reply(HttpExchange exchange, int status, JsonNode body) throws Exception {
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		send(exchange, status, JSON.writeValueAsBytes(body));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws Exception {
		exchange.getResponseHeaders().set("x-request-id", "req_" + hex(24));
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}
}
