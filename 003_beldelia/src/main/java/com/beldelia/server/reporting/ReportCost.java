/*
 * Turns a model response's usage block into a cost estimate in nano-dollars. `Usage.from` reads
 * token counts and distinct container ids from the response JSON. `estimate` checks the model,
 * tier and usage breakdown against catalog rates. It returns either an amount with a per-part
 * breakdown, or a null amount with a reason. Both outcomes share one insertion-ordered details
 * map, so pricing metadata is present even when no price can be given.
 */
package com.beldelia.server.reporting;

import com.fasterxml.jackson.databind.JsonNode;
import com.beldelia.server.ai.OpenAIModelCatalog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class ReportCost {
    public static final String VERSION = "openai-standard-2026-10-19-v1";
    public static final String SOURCE = "https://developers.openai.com/api/docs/pricing";
    public record Usage(String model, String tier, Long input, Long cached, Long cacheWrites, Long output, Integer containers, Long reasoningTokens) {
        /**
         * Leaves reasoningTokens null; `estimate` then skips the check that reasoning tokens fit
         * within output tokens.
         */
        public Usage(String model, String tier, Long input, Long cached, Long cacheWrites, Long output, Integer containers) {
            this(model, tier, input, cached, cacheWrites, output, containers, null);
        }
        public static Usage from(JsonNode root) {
            JsonNode u = root.path("usage"), in = u.path("input_tokens_details");
            var containerIds = new HashSet<String>();
            boolean missingContainerId = false;
            // Collects distinct container ids from code interpreter calls and from file citations
            // in messages. A call with a blank id makes the count null, because sessions can no
            // longer be told apart. No ids at all also gives null. Example: two calls in container
            // "a" and a citation in "b" count as 2.
            for (var item : root.path("output")) {
                if (item.path("type").asText().equals("code_interpreter_call")) {
                    String id = item.path("container_id").asText();
                    if (id.isBlank()) missingContainerId = true; else containerIds.add(id);
                }
                if (item.path("type").asText().equals("message")) for (var content : item.path("content")) {
                    for (var annotation : content.path("annotations")) {
                        if (annotation.path("type").asText().equals("container_file_citation")) {
                            String id = annotation.path("container_id").asText();
                            if (!id.isBlank()) containerIds.add(id);
                        }
                    }
                }
            }
            return new Usage(root.path("model").asText(), root.path("service_tier").asText(),
                    count(u, "input_tokens"), count(in, "cached_tokens"), count(in, "cache_write_tokens"), count(u, "output_tokens"),
                    missingContainerId || containerIds.isEmpty() ? null : containerIds.size(), count(u.path("output_tokens_details"), "reasoning_tokens"));
        }
        private static Long count(JsonNode node, String key) {
            JsonNode value = node.path(key);
            // Missing, fractional, out-of-long-range or negative values all become null. For
            // example, 12.5 and -3 both give null.
            return value.isIntegralNumber() && value.canConvertToLong() && value.longValue() >= 0 ? value.longValue() : null;
        }
    }
    public record Estimate(Long nanoUsd, Map<String, Object> details) {}
    public static Estimate estimate(String model, Usage usage) {
        var details = new LinkedHashMap<String, Object>();
        details.put("pricingVersion", VERSION); details.put("pricingSource", SOURCE); details.put("currency", "USD");
        details.put("assumption", "Standard text rates; one 1 GB / 20-minute container session per observed container. Excludes taxes, account discounts and other applications.");
        if (usage == null) return unavailable(details, "Usage was not returned; a failed request may still have incurred charges.");
        details.put("usage", usage);
        // Accepts the exact alias, or the alias followed by a hyphen and digit groups of four, two
        // and two. `Pattern.quote` keeps dots in the alias literal.
        if (!(usage.model().equals(model) || usage.model().matches(Pattern.quote(model) + "-\\d{4}-\\d{2}-\\d{2}")))
            return unavailable(details, "The returned model does not match the saved pricing alias.");
        var rate = OpenAIModelCatalog.rate(model);
        if (rate == null) return unavailable(details, "No verified price is available for this model.");
        details.put("ratesPerMillion", Map.of("input", rate.input(), "cached", rate.cached(), "cacheWrite", rate.write(), "output", rate.output()));
        details.put("containerSessionUsd", "0.03");
        // Only the "default" service tier is priced; every other tier returns unavailable.
        if (!usage.tier().equals("default")) return unavailable(details, "No verified estimate is available for this processing tier.");
        // Cache-write tokens are only required when the rate prices cache writes.
        if (usage.input() == null || usage.cached() == null || usage.output() == null || rate.writes() && usage.cacheWrites() == null) return unavailable(details, "The token usage breakdown is incomplete.");
        if (usage.input() < 0 || usage.cached() < 0 || usage.output() < 0 || usage.cacheWrites() != null && usage.cacheWrites() < 0 || usage.containers() != null && usage.containers() < 0 || usage.reasoningTokens() != null && (usage.reasoningTokens() < 0 || usage.reasoningTokens() > usage.output())) return unavailable(details, "The token usage breakdown cannot be priced reliably.");
        // Cached and written tokens must fit inside the input count, because the full input rate
        // is charged only on the remainder. Writes against a rate without write pricing are
        // refused.
        long writes = usage.cacheWrites() == null ? 0 : usage.cacheWrites(); if (usage.cached() > usage.input() || writes > usage.input() - usage.cached() || writes > 0 && !rate.writes()) return unavailable(details, "The token usage breakdown cannot be priced reliably.");
        if (usage.input() > 128_000) return unavailable(details, "Long-context usage requires a billing review.");
        if (usage.containers() == null) return unavailable(details, "Container usage was not returned.");
        try {
            // Example: 1,000 input tokens with 200 cached and no writes at an input rate of "2.00"
            // charges 800 × 2.00 / 1,000,000 = 0.0016 USD.
            var input = tokenCost(usage.input() - usage.cached() - writes, rate.input());
            var cached = tokenCost(usage.cached(), rate.cached()); var written = tokenCost(writes, rate.write());
            var output = tokenCost(usage.output(), rate.output()); var tokens = input.add(cached).add(written).add(output);
            // Each observed container is charged one session at the catalog's container price.
            var tools = OpenAIModelCatalog.CONTAINER_USD.multiply(BigDecimal.valueOf(usage.containers()));
            // Shifts the sum nine places and rounds half up, so 0.0016 USD becomes 1,600,000.
            // `longValueExact` throws ArithmeticException past the long range, which the catch
            // turns into unavailable.
            long nano = tokens.add(tools).movePointRight(9).setScale(0, RoundingMode.HALF_UP).longValueExact();
            details.put("status", "estimated"); details.put("inputUsd", input); details.put("cachedUsd", cached);
            details.put("cacheWriteUsd", written); details.put("outputUsd", output); details.put("tokensUsd", tokens);
            details.put("toolsUsd", tools); details.put("totalUsd", usd(nano));
            return new Estimate(nano, details);
        } catch (ArithmeticException e) { return unavailable(details, "Usage is outside the supported estimate range."); }
    }
    /**
     * Rates are decimal strings per million tokens; `movePointLeft(6)` divides by a million
     * exactly, without rounding.
     */
    private static BigDecimal tokenCost(long tokens, String rate) { return new BigDecimal(rate).multiply(BigDecimal.valueOf(tokens)).movePointLeft(6); }
    /**
     * Reverses the nano scale: 1,600,000 becomes 0.001600000 USD.
     */
    public static BigDecimal usd(long nano) { return BigDecimal.valueOf(nano, 9); }
    private static Estimate unavailable(Map<String, Object> details, String reason) {
        // Adds the status and reason to the shared map, so earlier metadata such as rates stays in
        // the result.
        details.put("status", "unavailable"); details.put("reason", reason); return new Estimate(null, details);
    }
}
