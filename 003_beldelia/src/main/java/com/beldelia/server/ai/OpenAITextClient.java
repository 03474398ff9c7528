/*
 * Every call goes through send, which opens an AILogger entry before sending, records the reply or
 * the failure on it, and turns any transport error into an AIException with a message for the
 * user. parse then rejects statuses other than 2xx and bodies that are not JSON objects. models
 * uses this for the key's model list, and respond builds a request, requires a completed response
 * and joins its output text. All calls of one instance share a single HttpClient with a 20-second
 * connect timeout.
 */
package com.beldelia.server.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain text calls to the OpenAI API: the model list of a key (GET /models) and text responses
 * (POST /responses) for alert analysis and model recommendation. Every call is written to the AI
 * log. The base URL is https://api.openai.com/v1 unless the system property beldelia.openai.url
 * names another one.
 */
public class OpenAITextClient {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final String DEFAULT_URL = "https://api.openai.com/v1";
	/** Output budget of an alert analysis, reasoning included. */
	private static final int ANALYSIS_TOKENS = 4_000;

	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();
	private final AILogger logger = new AILogger();

	/** A text answer with the token counts OpenAI reported (-1 when missing). */
	record Text(String text, String model, long inputTokens, long outputTokens) {}

	/**
	 * Carries the raw reply out of send so that parse can judge its status and body; call is the
	 * log entry of that exchange.
	 */
	private record Reply(int status, byte[] body, String requestId, AILogger.Call call) {}

	public OpenAITextClient() {
	}

	/**
	 * Model ids the key can use, sorted. Also serves as the connection test.
	 */
	public List<String> models(AIConfiguration configuration) throws AIException {
		// A null body makes send issue a GET; the list gets 30 seconds, against 180 for a text
		// response.
		Reply reply = send("AIModels", "GET", "/models", null, configuration.key(), Duration.ofSeconds(30));
		JsonNode root = parse(reply);
		List<String> models = new ArrayList<>();
		for (JsonNode model : root.path("data")) {
			String id = model.path("id").asText();
			// Blank ids and repeats are skipped; for example ids b, a, a give [a, b] after
			// sorting.
			if (!id.isBlank() && !models.contains(id)) models.add(id);
		}
		// An empty list counts as a failure, so a passing call shows that the key works and sees
		// at least one model.
		if (models.isEmpty()) throw new AIException("OpenAI returned no models for this API key.");
		models.sort(String::compareTo);
		return models;
	}

	/**
	 * Explains an alert of the monitored SAP landscape for an administrator.
	 */
	public String analyse(AIConfiguration configuration, String details) throws AIException {
		String instructions = "You help administrators of SAP systems and their hosts. Explain the monitoring alert "
				+ "below in plain language: what it means, the likely causes and the checks or actions that resolve it, "
				+ "as short numbered steps. Mention SAP transactions, OS commands or database views where they help. "
				+ "Do not invent values that are not in the alert. Answer in at most 300 words.";
		return respond(configuration, "AIAnalysis", instructions, details, ANALYSIS_TOKENS).text();
	}

	/**
	 * One text response of the configured model. Reasoning models are asked for low effort, so the
	 * output budget goes to the answer.
	 */
	Text respond(AIConfiguration configuration, String operation, String instructions, String input,
			int maxOutputTokens) throws AIException {
		ObjectNode request = JSON.createObjectNode();
		request.put("model", configuration.model());
		request.put("instructions", instructions);
		request.put("input", input);
		request.put("max_output_tokens", maxOutputTokens);
		request.put("store", false);
		// Low effort is requested only when the catalogue knows the model, marks it as reasoning
		// and lists "low" among its efforts; any other model gets no reasoning field.
		OpenAIModelCatalog.EffortCapabilities effort = OpenAIModelCatalog.effortCapabilities(configuration.model());
		if (effort != null && effort.reasoning() && effort.supported().contains("low"))
			request.putObject("reasoning").put("effort", "low");
		byte[] body;
		try {
			body = JSON.writeValueAsBytes(request);
		} catch (Exception e) {
			throw new AIException("The OpenAI request could not be prepared.");
		}
		Reply reply = send(operation, "POST", "/responses", body, configuration.key(), Duration.ofSeconds(180));
		JsonNode root = parse(reply);
		String status = root.path("status").asText("");
		// Any other status, such as incomplete, becomes the summary of the response diagnostics.
		if (!status.equals("completed")) {
			throw new AIException(AIResponseDiagnostics.response(root, maxOutputTokens, reply.requestId(),
					configuration.key()).get("summary").toString());
		}
		StringBuilder text = new StringBuilder();
		// Only output_text parts of message items are kept, with other output item types skipped,
		// and they are joined without separators.
		for (JsonNode item : root.path("output")) {
			if (!item.path("type").asText().equals("message")) continue;
			for (JsonNode content : item.path("content")) {
				if (content.path("type").asText().equals("output_text")) text.append(content.path("text").asText());
			}
		}
		if (text.toString().isBlank()) throw new AIException("OpenAI returned no text.");
		JsonNode usage = root.path("usage");
		// The reported model falls back to the configured one, and missing token counts become -1,
		// so callers can tell them apart from zero.
		return new Text(text.toString().trim(), root.path("model").asText(configuration.model()),
				usage.path("input_tokens").asLong(-1), usage.path("output_tokens").asLong(-1));
	}

	private Reply send(String operation, String method, String path, byte[] body, String key, Duration timeout)
			throws AIException {
		String url = baseUrl() + path;
		// The entry is opened before sending, so a transport failure still has an entry to close
		// with call.error.
		AILogger.Call call = logger.begin(operation, method, url, body == null ? "" : "application/json", body, null, key);
		try {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(timeout)
					.header("Authorization", "Bearer " + key).header("Accept", "application/json");
			if (body == null) request.GET();
			else request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofByteArray(body));
			HttpResponse<byte[]> response = http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
			String requestId = response.headers().firstValue("x-request-id").orElse("");
			call.response(response.statusCode(), requestId, response.headers().firstValue("content-type").orElse(""),
					response.body());
			return new Reply(response.statusCode(), response.body(), requestId, call);
		} catch (InterruptedException e) {
			// Catching InterruptedException clears the thread's interrupt flag, so it is set again
			// for the caller to see.
			Thread.currentThread().interrupt();
			call.error("Interrupted");
			throw new AIException("The OpenAI request was interrupted.");
		} catch (Exception e) {
			// The exception text passes through AILogger.redact with the key before it is logged.
			call.error(e.getClass().getSimpleName() + ": " + AILogger.redact(e.getMessage(), key));
			throw new AIException("OpenAI could not be reached. Check the server's internet access and try again.");
		}
	}

	/**
	 * The JSON body of a successful reply. An HTTP error becomes the summary of its diagnostics,
	 * e.g. "OpenAI rejected the API key. (HTTP 401)".
	 */
	private static JsonNode parse(Reply reply) throws AIException {
		// A status such as 429 or 500 becomes an AIException before the body is read as JSON.
		if (reply.status() < 200 || reply.status() > 299) {
			throw new AIException(AIResponseDiagnostics.http(reply.status(), reply.body(), reply.requestId(), "")
					.get("summary").toString());
		}
		try {
			JsonNode root = JSON.readTree(reply.body());
			// A null tree or a JSON value that is not an object, such as an array, is reported the
			// same way as unreadable text.
			if (root == null || !root.isObject()) throw new IllegalStateException();
			return root;
		} catch (Exception e) {
			throw new AIException("OpenAI returned an unreadable response.");
		}
	}

	private static String baseUrl() {
		String url = System.getProperty("beldelia.openai.url", DEFAULT_URL).trim();
		while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
		return url.isEmpty() ? DEFAULT_URL : url;
	}
}
