/*
 * Static catalog of OpenAI model data used for report configuration. It holds per-model
 * reasoning-effort capabilities, per-model prices kept as decimal strings, and the models offered
 * for PDF reports with their context and output sizes. Lookups return null for unknown models.
 * candidates intersects the PDF list with the models an account can reach, and comparisonCost
 * prices a token count in BigDecimal. EFFORT_VERSION feeds the report configuration revision in
 * AIService, so changing it changes every revision.
 */
package com.beldelia.server.ai;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class OpenAIModelCatalog {

    public static final String REVIEWED = "2026-10-19";
    public static final String VERSION = "openai-standard-2026-10-19-v1";
    public static final String SOURCE = "https://developers.openai.com/api/docs/pricing";
    public static final String EFFORT_REVIEWED = "2026-11-04";
    public static final String EFFORT_VERSION = "openai-effort-2026-11-04-v1";

    public static final BigDecimal CONTAINER_USD = new BigDecimal("0.03");

    /**
     * Prices are strings so they become exact BigDecimal values, avoiding binary floating-point
     * rounding. The writes flag marks models whose write price is above zero.
     */
    public record Rate(String input, String cached, String write, String output, boolean writes) {}

    public record EffortCapabilities(
            boolean reasoning,
            List<String> supported,
            String defaultEffort
    ) {
        /**
         * List.copyOf makes the supported list an unmodifiable copy and rejects null elements.
         */
        public EffortCapabilities {
            supported = List.copyOf(supported);
        }
    }

    /**
     * Models without reasoning have an empty supported list and a "not_applicable" default.
     */
    private static final Map<String, EffortCapabilities> EFFORTS = Map.ofEntries(
            Map.entry("gpt-6-luna", new EffortCapabilities(
                    true, List.of("none", "low", "medium", "high", "xhigh", "max"), "medium")),
            Map.entry("gpt-6-sol", new EffortCapabilities(
                    true, List.of("none", "low", "medium", "high", "xhigh", "max"), "medium")),
            Map.entry("gpt-6.1-sol", new EffortCapabilities(
                    true, List.of("low", "medium", "high", "xhigh", "max"), "medium")),
            Map.entry("gpt-6-astra", new EffortCapabilities(
                    true, List.of("low", "medium", "high", "xhigh", "max"), "unknown")),
            Map.entry("o3", new EffortCapabilities(
                    true, List.of("low", "medium", "high"), "medium")),
            Map.entry("gpt-4.1-mini", new EffortCapabilities(
                    false, List.of(), "not_applicable")),
            Map.entry("gpt-4o-mini", new EffortCapabilities(
                    false, List.of(), "not_applicable"))
    );
    private static final Map<String, Rate> RATES = Map.ofEntries(
            Map.entry("gpt-6-luna", new Rate("0.10", "0.01", "0.125", "0.50", true)),
            Map.entry("gpt-6-sol", new Rate("2.00", "0.20", "2.50", "10.00", true)),
            Map.entry("gpt-6.1-sol", new Rate("2.00", "0.10", "2.50", "10.00", true)),
            Map.entry("gpt-6-astra", new Rate("10.00", "1.00", "12.50", "50.00", true)),
            Map.entry("gpt-4.1-mini", new Rate("0.40", "0.10", "0", "1.60", false)),
            Map.entry("gpt-4o-mini", new Rate("0.15", "0.075", "0", "0.60", false)),
            Map.entry("o3", new Rate("2.00", "0.50", "0", "8.00", false))
    );

    public record Candidate(
            String id,
            int contextTokens,
            int maxOutputTokens,
            String profile
    ) {
        public String source() {
            return "https://developers.openai.com/api/docs/models/" + id;
        }
    }

    private static final List<Candidate> PDF_MODELS = List.of(
            new Candidate("gpt-6-luna", 1_050_000, 128_000,
                    "Efficient model intended for bounded tasks and frequent automation."),
            new Candidate("gpt-6-sol", 1_050_000, 128_000,
                    "General model for complex analysis and coding tasks."),
            new Candidate("gpt-6.1-sol", 1_050_000, 128_000,
                    "General model for complex work with a focus on efficiency."),
            new Candidate("gpt-6-astra", 1_050_000, 128_000,
                    "Higher capability model for demanding analysis and deliverables."),
            new Candidate("o3", 200_000, 100_000,
                    "Earlier reasoning model for technical writing, analysis and Python tool use.")
    );

    /**
     * Returns null for any model without a price, which candidates uses to exclude it.
     */
    public static Rate rate(String model) {
        return RATES.get(model);
    }

    public static EffortCapabilities effortCapabilities(String model) {
        return EFFORTS.get(model);
    }

    /**
     * True while the validation date, taken in UTC, is on or before the catalog review date plus
     * 90 days. The 90th day itself still counts as fresh.
     */
    public static boolean fresh(long validatedMillis) {
        return !Instant.ofEpochMilli(validatedMillis).atZone(ZoneOffset.UTC).toLocalDate()
                .isAfter(LocalDate.parse(REVIEWED).plusDays(90));
    }

    /**
     * Keeps the order of PDF_MODELS, not of the given list, and duplicate ids in the input
     * collapse in the set. Empty input yields an empty list. A model needs a price, at least
     * 30,000 context tokens and at least 10,000 output tokens.
     */
    public static List<Candidate> candidates(List<String> available) {
        var offered = new HashSet<>(available);
        return PDF_MODELS.stream().filter(model ->
                        offered.contains(model.id()) && rate(model.id()) != null)
                .filter(model -> model.contextTokens() >= 30_000
                        && model.maxOutputTokens() >= 10_000)
                .toList();
    }

    /**
     * Unpriced models fail with NullPointerException. Input is charged at the higher of the input
     * and write rates, and the sum is divided by one million. Example: input 2.00, write 2.50,
     * 1,000,000 input tokens and output 10.00 for 100,000 tokens. That gives 2,500,000 + 1,000,000
     * = 3,500,000, then 3.5, plus 0.03 with a container, for 3.53.
     */
    public static BigDecimal comparisonCost(
            String model,
            long inputTokens,
            long outputTokens,
            boolean usesContainer
    ) {
        var rate = Objects.requireNonNull(rate(model));
        BigDecimal input = new BigDecimal(rate.input())
                .max(new BigDecimal(rate.write()))
                .multiply(BigDecimal.valueOf(inputTokens));
        BigDecimal output = new BigDecimal(rate.output())
                .multiply(BigDecimal.valueOf(outputTokens));
        return input.add(output).movePointLeft(6)
                .add(usesContainer ? CONTAINER_USD : BigDecimal.ZERO);
    }

    /**
     * Only static members; no instances.
     */
    private OpenAIModelCatalog() {}
}
