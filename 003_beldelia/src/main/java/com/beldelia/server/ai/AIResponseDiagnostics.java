/*
 * Turns a provider response body, an HTTP error or a transport failure into an ordered map of
 * diagnostics with a user summary and suggestion. http parses the body and reuses response for the
 * shared fields, then replaces kind, summary and suggestion. withLog copies any of these maps and
 * adds the log file name and warning of an AILogger call. Text taken from the provider passes
 * through text before it is stored.
 */
package com.beldelia.server.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Builds compact diagnostics from provider metadata. Free text is redacted, stripped of control
 * characters and clipped.
 */
public final class AIResponseDiagnostics {
	private static final ObjectMapper JSON = new ObjectMapper();

	private AIResponseDiagnostics() {}

	private static String text(String value, String apiKey) {
		// Strips control characters except newline and tab, then clips to 1,200 characters; a null
		// value becomes empty.
		String clean = AILogger.redact(value, apiKey).replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "");
		return clean.substring(0, Math.min(1_200, clean.length()));
	}

	public static Map<String, Object> response(JsonNode root, int tokenLimit, String requestId, String apiKey) {
		Map<String, Object> value = new LinkedHashMap<>();
		String status = root.path("status").asText("unknown");
		String reason = root.path("incomplete_details").path("reason").asText("");
		value.put("kind", "provider_response");
		value.put("providerStatus", text(status, apiKey));
		value.put("reason", text(reason, apiKey));
		value.put("responseId", text(root.path("id").asText(), apiKey));
		value.put("requestId", text(requestId, apiKey));
		value.put("errorCode", text(root.path("error").path("code").asText(), apiKey));
		value.put("errorMessage", text(root.path("error").path("message").asText(), apiKey));
		value.put("maxOutputTokens", tokenLimit);
		for (String field : List.of("input_tokens", "output_tokens")) {
			// Token counts are added only when numeric, so absent usage leaves these keys out.
			if (root.path("usage").path(field).isNumber()) {
				value.put(field.equals("input_tokens") ? "inputTokens" : "outputTokens",
						root.path("usage").path(field).asLong());
			}
		}
		if (root.path("usage").path("output_tokens_details").path("reasoning_tokens").isNumber()) {
			value.put("reasoningTokens", root.path("usage").path("output_tokens_details")
					.path("reasoning_tokens").asLong());
		}
		String summary = "OpenAI returned status '" + text(status, apiKey) + "' before completing the report.";
		String suggestion = "Review the provider details and AI log before starting a new paid report.";
		// Compares the raw reason: max_output_tokens with a limit of 4000 gives a summary ending
		// "(configured limit: 4000)."; any other non-blank reason keeps the generic suggestion.
		if (reason.equals("max_output_tokens")) {
			summary = "OpenAI reached the generation token limit before finishing the report (configured limit: "
					+ tokenLimit + ").";
			suggestion = "Increase the report output-token limit in Settings > AI API, or select a smaller report scope. A new attempt is chargeable.";
		} else if (reason.equals("content_filter")) {
			summary = "OpenAI stopped the report because of a content filter.";
			suggestion = "Review the supplied evidence and provider details before making another request.";
		} else if (!reason.isBlank()) {
			summary = "OpenAI stopped before completing the report: " + text(reason, apiKey) + ".";
		}
		value.put("summary", summary);
		value.put("suggestion", suggestion);
		return value;
	}

	public static Map<String, Object> http(int status, byte[] body, String requestId, String apiKey) {
		JsonNode parsed = JSON.createObjectNode();
		try {
			// A null or non-JSON body keeps the empty object, so the provider fields come out
			// empty.
			JsonNode candidate = JSON.readTree(body);
			if (candidate != null) {
				parsed = candidate;
			}
		} catch (Exception ignored) {
			// Not JSON: keep the empty object.
		}
		// The limit of 0 does not matter because maxOutputTokens is removed below, and the summary
		// and suggestion are overwritten.
		Map<String, Object> value = response(parsed, 0, requestId, apiKey);
		value.put("kind", "http_error");
		value.put("httpStatus", status);
		value.remove("maxOutputTokens");
		String errorCode = Objects.toString(value.get("errorCode"), "");
		String summary = switch (status) {
			case 401 -> "OpenAI rejected the API key.";
			case 403 -> "OpenAI denied access to this operation.";
			case 404 -> "The requested OpenAI model or file is unavailable.";
			// A 429 counts as billing exhaustion only for these error codes: insufficient_quota
			// gives "OpenAI billing or quota is exhausted. (HTTP 429)", and any other code reads
			// as a rate limit.
			case 429 -> Set.of("insufficient_quota", "billing_hard_limit_reached", "billing_not_active",
					"usage_limit_reached").contains(errorCode)
							? "OpenAI billing or quota is exhausted." : "OpenAI's rate or usage limit was reached.";
			case 400 -> "OpenAI rejected the request parameters.";
			// Statuses without a case, such as 502, get the server-error text when 500 or above
			// and a generic text otherwise.
			default -> status >= 500 ? "OpenAI returned a server error." : "OpenAI could not complete the request.";
		};
		value.put("summary", summary + " (HTTP " + status + ")");
		value.put("suggestion", status == 429 ? "Check the OpenAI project's billing and usage limits before starting another report."
				: (status == 401 || status == 403 ? "Check the key and its permissions in Settings > AI API."
				: (status == 400 ? "Check the provider message for model, tool or token-limit restrictions."
				: "Review the provider details before starting a new paid report.")));
		return value;
	}

	public static Map<String, Object> transport(String kind, String summary) {
		// Copied into a LinkedHashMap so callers can add entries; Map.of throws
		// NullPointerException on a null kind or summary, and its order is not fixed.
		return new LinkedHashMap<>(Map.of("kind", kind, "summary", summary, "suggestion",
				"Check connectivity and the AI log before retrying. OpenAI may have processed and charged for the request."));
	}

	public static Map<String, Object> withLog(Map<String, Object> value, AILogger.Call call) {
		// Works on a copy, leaving the input map unchanged; a null call adds no log entries.
		Map<String, Object> copy = new LinkedHashMap<>(value);
		if (call != null) {
			copy.put("logFile", call.filename());
			copy.put("logWarning", call.warning());
		}
		return copy;
	}
}
