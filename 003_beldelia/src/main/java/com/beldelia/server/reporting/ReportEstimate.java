/*
 * Builds a price estimate for generating an AI report from a scoped report map, and returns it as
 * an ordered map of token counts, explanatory text and, where possible, USD costs. The
 * five-argument build renders the evidence, instructions and input text the report client would
 * send, and sizes them with approximateTokens. It then checks configuration, model rate, catalogue
 * freshness and measurements in turn before pricing. The configuration-based overload delegates to
 * it, then adds effort, revision and a history-based estimate, which it requests only when the
 * base estimate succeeded.
 */
package com.beldelia.server.reporting;

import com.beldelia.server.RequestContainer;
import com.beldelia.server.ai.OpenAIModelCatalog;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ReportEstimate {
    private ReportEstimate() {}

    /**
     * Divides the UTF-8 byte length by three, rounding up: empty text gives 0, one to three bytes
     * give 1, and a 7-byte string gives (7 + 2) / 3 = 3. Counting bytes rather than chars makes
     * non-ASCII text weigh more.
     */
    static long approximateTokens(String text) {
        return (text.getBytes(StandardCharsets.UTF_8).length + 2L) / 3L;
    }

    public static Map<String, Object> build(Map<String, Object> scopedReport, OpenAIReportClient.Configuration configuration,
                                            ReportLanguage language, ReportingRepository reporting, RequestContainer sql) throws Exception {
        // A null configuration becomes an empty model, a zero output limit and not-configured, so
        // the base build stops at the configure reason. A blank key has the same effect even when
        // a configuration is present.
        Map<String, Object> estimate = build(scopedReport,
                configuration == null ? "" : configuration.model(),
                configuration == null ? 0 : configuration.maxOutputTokens(),
                configuration != null && !configuration.key().isBlank(), language);
        if (configuration != null) {
            estimate.put("reasoningEffort", configuration.effort().effective());
            estimate.put("requestedEffort", configuration.effort().requested());
            estimate.put("effortOrigin", configuration.effort().origin());
            estimate.put("configurationRevision", configuration.revision());
            estimate.put("reportEffort", ReportEffort.metadata(configuration.model(), configuration.defaultReasoningEffort()));
            // The history lookup runs only for an estimated status, so the repository and SQL
            // container are untouched when pricing already failed. The unavailable map reuses the
            // base reason.
            estimate.put("historyEstimate", "estimated".equals(estimate.get("status"))
                    ? ReportUsageStatistics.estimate(reporting, sql, scopedReport, configuration, language)
                    : Map.of("status", "unavailable", "sampleCount", 0, "reason", estimate.get("reason")));
        } else {
            estimate.put("reasoningEffort", "unknown");
            estimate.put("configurationRevision", "");
            estimate.put("historyEstimate", Map.of("status", "unavailable", "sampleCount", 0,
                    "reason", "Configure OpenAI to estimate the generation price."));
        }
        return estimate;
    }

    public static Map<String, Object> build(Map<String, Object> scopedReport, String model,
                                            int outputLimit, boolean configured, ReportLanguage language) throws Exception {
        // Requires a period entry in scopedReport, whose string form identifies the source in both
        // the instructions and the input text.
        String evidence = ReportEvidence.compact(scopedReport);
        String source = scopedReport.get("period").toString();
        String evidenceHash = OpenAIReportClient.sha256(evidence);
        String instructions = OpenAIReportClient.instructions(source, evidenceHash, language,
                OpenAIReportClient.evidenceSources(evidence));
        // A placeholder file id of realistic length stands in for the uploaded evidence file.
        String input = OpenAIReportClient.input(source, "file-" + "x".repeat(48), evidenceHash);
        // Evidence and prompt are sized separately, and their sum is the input scenario that
        // drives the input cost.
        long reportTokens = approximateTokens(evidence);
        long instructionTokens = approximateTokens(instructions + input);
        // One timestamp is reported as checkedAt and also passed to the catalogue freshness check,
        // so both refer to the same instant.
        long checkedAt = System.currentTimeMillis();
        Map<String, Object> estimate = new LinkedHashMap<>();
        estimate.put("checkedAt", checkedAt);
        estimate.put("evidenceBytes", evidence.getBytes(StandardCharsets.UTF_8).length);
        estimate.put("evidenceCharacters", evidence.length());
        estimate.put("evidenceTokens", reportTokens);
        estimate.put("promptTokens", instructionTokens);
        estimate.put("inputScenarioTokens", reportTokens + instructionTokens);
        estimate.put("maxOutputTokens", outputLimit);
        estimate.put("model", model);
        estimate.put("language", language.code);
        estimate.put("currency", "USD");
        estimate.put("tokenMethod", "Approximate UTF-8 bytes / 3; not a model tokenizer. JSON structure, numbers and language affect accuracy.");
        estimate.put("assumption", "Illustrative cost using the evidence token estimate plus report instructions, the full output-token budget, and one 1 GB / 20-minute PDF container session. Uses the higher ordinary-input or cache-write rate, with no cache discount.");
        estimate.put("limitation", "Evidence is uploaded as a file, not pasted into the prompt. Actual billed input depends on the summaries the AI reads and its tool turns. This scenario is not a quote or spending cap; actual charges can be lower or higher. Taxes, discounts and other applications are excluded.");
        estimate.put("pricingVersion", "openai-standard-2026-10-19-v1");
        estimate.put("pricingSource", "https://developers.openai.com/api/docs/pricing");
        estimate.put("pricingReviewed", "2026-10-19");
        OpenAIModelCatalog.Rate rate = OpenAIModelCatalog.rate(model);
        // Checks run in order and the first failing one supplies the reason. The metrics list is
        // read only after configuration, rate and freshness pass, and an empty string means every
        // check passed.
        String unavailable = !configured ? "Configure OpenAI to estimate the generation price."
                : rate == null ? "No verified price is available for the selected model."
                : !OpenAIModelCatalog.fresh(checkedAt) ? "The local pricing catalogue needs review before estimating new reports."
                : ((List<?>) scopedReport.get("metrics")).isEmpty() ? "No measurements are available for this report period." : "";
        if (!unavailable.isEmpty()) {
            estimate.put("status", "unavailable");
            estimate.put("reason", unavailable);
            return estimate;
        }
        // Applies the larger of the ordinary-input and cache-write rates. Moving the point six
        // places divides by a million, so the rates are per million tokens: a rate of 2.50 over
        // 10,000 tokens gives 25000.00, then 0.02500000 USD.
        BigDecimal inputCost = new BigDecimal(rate.input()).max(new BigDecimal(rate.write())).multiply(BigDecimal.valueOf(reportTokens + instructionTokens)).movePointLeft(6);
        // Output is priced at the full token limit, not at expected usage, so a limit of zero
        // prices output at zero.
        BigDecimal outputCost = new BigDecimal(rate.output()).multiply(BigDecimal.valueOf(outputLimit)).movePointLeft(6);
        estimate.put("inputUsd", inputCost);
        estimate.put("outputUsd", outputCost);
        estimate.put("containerUsd", OpenAIModelCatalog.CONTAINER_USD);
        // The total adds the fixed container charge to both token costs.
        estimate.put("totalUsd", inputCost.add(outputCost).add(OpenAIModelCatalog.CONTAINER_USD));
        estimate.put("status", "estimated");
        return estimate;
    }
}
