/*
 * Both entry points start from OpenAIModelCatalog.candidates, the catalogue models that appear in
 * the key's list. Each candidate is priced from the catalogue for a fixed report scenario, and the
 * cheapest one becomes the evaluator, which reads every candidate row and picks one. evaluate
 * first reruns availability, so every refusal there also prevents the paid request. An answer is
 * accepted only when it names a candidate. The result carries the estimates, the catalogue version
 * and, when OpenAI reported token counts, the actual cost of the request.
 */
package com.beldelia.server.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Recommends a model for management PDF reports among the reviewed catalogue models that the
 * tested key can use. availability is free; evaluate makes one paid text request to the cheapest
 * candidate, which weighs the candidates' profiles against their estimated report cost.
 */
public final class ReportModelRecommendation {

	private static final ObjectMapper JSON = new ObjectMapper();
	/** Token scenario of one typical report, used to compare candidate costs. */
	private static final long REPORT_INPUT_TOKENS = 60_000;
	/**
	 * reportCost caps this at each candidate's own output limit.
	 */
	private static final long REPORT_OUTPUT_TOKENS = 30_000;
	/** Output budget of the recommendation request. */
	private static final int ANSWER_TOKENS = 2_000;
	/** Rough input size of the recommendation request, for its price estimate. */
	private static final long REQUEST_INPUT_TOKENS = 1_500;

	private ReportModelRecommendation() {}

	/**
	 * Whether a paid recommendation can run for these models: "available" (Boolean), "reason"
	 * (text, blank when available), the candidate ids and the estimated price of the request.
	 */
	static Map<String, Object> availability(List<String> models, long now) {
		List<OpenAIModelCatalog.Candidate> candidates = OpenAIModelCatalog.candidates(models);
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("catalogVersion", OpenAIModelCatalog.VERSION);
		result.put("catalogReviewed", OpenAIModelCatalog.REVIEWED);
		result.put("candidates", candidates.stream().map(OpenAIModelCatalog.Candidate::id).toList());
		String reason = "";
		// The checks run in this order and the first failure sets the reason: a stale catalogue,
		// no candidates, then a single candidate, where there is nothing to compare.
		if (!OpenAIModelCatalog.fresh(now))
			reason = "The local model and pricing catalogue needs review before a model can be recommended.";
		else if (candidates.isEmpty())
			reason = "None of the models available to this API key is in the reviewed report model list. Choose a model manually.";
		else if (candidates.size() == 1)
			reason = "Only " + candidates.get(0).id() + " is suitable for reports with this API key, so no comparison is needed.";
		// The flag is derived from the reason, so the two cannot disagree.
		result.put("available", reason.isEmpty());
		result.put("reason", reason);
		if (reason.isEmpty()) {
			String evaluator = cheapest(candidates).id();
			result.put("evaluator", evaluator);
			// Prices the recommendation request itself, REQUEST_INPUT_TOKENS in and ANSWER_TOKENS
			// out, at the evaluator's rates rather than a report's.
			result.put("estimatedCostUsd", OpenAIModelCatalog.comparisonCost(evaluator, REQUEST_INPUT_TOKENS,
					ANSWER_TOKENS, false));
		}
		return result;
	}

	/**
	 * Runs the paid recommendation and returns the chosen model with its reason and the compared
	 * candidates. Any answer that does not name a candidate is rejected.
	 */
	static Map<String, Object> evaluate(List<String> models, OpenAITextClient client, AIConfiguration configuration,
			long now) throws AIException {
		Map<String, Object> availability = availability(models, now);
		// Checking again here means no paid request runs when availability refuses, for example
		// because the catalogue is stale.
		if (!Boolean.TRUE.equals(availability.get("available"))) throw new AIException((String) availability.get("reason"));
		List<OpenAIModelCatalog.Candidate> candidates = OpenAIModelCatalog.candidates(models);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (OpenAIModelCatalog.Candidate candidate : candidates) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("id", candidate.id());
			row.put("profile", candidate.profile());
			row.put("contextTokens", candidate.contextTokens());
			row.put("maxOutputTokens", candidate.maxOutputTokens());
			// Each row carries its own report estimate, so the evaluator sees the prices it is
			// asked to weigh.
			row.put("estimatedReportUsd", reportCost(candidate));
			row.put("source", candidate.source());
			rows.add(row);
		}
		OpenAIModelCatalog.Candidate evaluator = cheapest(candidates);
		String instructions = "You choose the OpenAI model that should write a monthly management PDF report about SAP "
				+ "systems. The model reads a JSON evidence file of up to 80,000 characters with Python in a code "
				+ "interpreter container, analyses resource and operations measurements, and builds a multi-page PDF "
				+ "with tables and charts using reportlab. Weigh reliability of analysis, tool use and document "
				+ "quality against the estimated cost per report. Choose exactly one id from the candidate list. "
				+ "Reply with JSON only, without code fences: {\"model\":\"<id>\",\"reason\":\"<at most two sentences>\"}.";
		String input;
		try {
			input = JSON.writeValueAsString(Map.of("candidates", rows));
		} catch (Exception e) {
			throw new AIException("The recommendation request could not be prepared.");
		}
		// Only the model is replaced by the evaluator; the key, source and validation time of the
		// configuration stay as they are.
		OpenAITextClient.Text answer = client.respond(new AIConfiguration(configuration.key(), evaluator.id(),
				configuration.source(), configuration.validatedAt()), "AIRecommendation", instructions, input, ANSWER_TOKENS);
		JsonNode choice = answer(answer.text());
		String model = choice.path("model").asText("").trim();
		// Any id outside the candidate list, including an empty one, is refused, even when it
		// names a real model.
		if (candidates.stream().noneMatch(candidate -> candidate.id().equals(model)))
			throw new AIException("OpenAI did not recommend one of the available models. Choose a model manually.");
		// Control characters become spaces, and the reason is then cut to 600 characters.
		String reason = choice.path("reason").asText("").replaceAll("[\\p{Cntrl}]", " ").trim();
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("model", model);
		result.put("reason", reason.substring(0, Math.min(600, reason.length())));
		result.put("candidates", rows);
		result.put("evaluatedBy", evaluator.id());
		result.put("evaluatedAt", now);
		result.put("catalogVersion", OpenAIModelCatalog.VERSION);
		result.put("pricingSource", OpenAIModelCatalog.SOURCE);
		result.put("assumption", "Estimated report cost uses " + REPORT_INPUT_TOKENS + " input and " + REPORT_OUTPUT_TOKENS
				+ " output tokens with one container session; actual reports can cost less or more.");
		// The request cost is left out when either token count is -1, rather than estimated.
		if (answer.inputTokens() >= 0 && answer.outputTokens() >= 0)
			result.put("requestCostUsd", OpenAIModelCatalog.comparisonCost(evaluator.id(), answer.inputTokens(),
					answer.outputTokens(), false));
		return result;
	}

	private static BigDecimal reportCost(OpenAIModelCatalog.Candidate candidate) {
		// Example: a candidate limited to 16,000 output tokens is priced for 60,000 in and 16,000
		// out instead of 30,000, which lowers its estimate.
		return OpenAIModelCatalog.comparisonCost(candidate.id(), REPORT_INPUT_TOKENS,
				Math.min(REPORT_OUTPUT_TOKENS, candidate.maxOutputTokens()), true);
	}

	private static OpenAIModelCatalog.Candidate cheapest(List<OpenAIModelCatalog.Candidate> candidates) {
		// Stream.min keeps the first of equal elements, so ties go to the candidate earlier in the
		// list; callers only reach this with at least two candidates, so orElseThrow is not hit.
		return candidates.stream().min(Comparator.comparing(ReportModelRecommendation::reportCost)).orElseThrow();
	}

	/**
	 * The JSON object in the answer; text around it (such as code fences) is ignored.
	 */
	private static JsonNode answer(String text) throws AIException {
		// Takes the span from the first { to the last }, so a reply wrapped in code fences or
		// preceded by a sentence still parses; two objects, or stray braces in surrounding prose,
		// make the span unreadable.
		int start = text.indexOf('{');
		int end = text.lastIndexOf('}');
		try {
			if (start >= 0 && end > start) {
				JsonNode node = JSON.readTree(text.substring(start, end + 1));
				if (node != null && node.isObject()) return node;
			}
		} catch (Exception ignored) {
			// reported below
		}
		throw new AIException("OpenAI returned a recommendation that could not be read. Choose a model manually.");
	}
}
