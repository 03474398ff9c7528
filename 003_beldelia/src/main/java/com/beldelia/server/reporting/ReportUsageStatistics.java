/*
 * Keeps one usage row per report run in sr_report_usage and estimates what a new report will cost
 * from similar past rows. migrate creates the table, index and trigger, then backfills rows for
 * older runs. initialize inserts a row when a report is created. recordUsage, providerOutcome and
 * finish update that row as the provider answers and the run ends, and interrupted marks runs
 * still queued or generating as failed. estimate reads a cohort of past rows, filters and scores
 * them against the features of the new evidence, and reports quantiles of their recomputed costs.
 * features is shared by storage and estimation, so stored and target values are derived the same
 * way.
 */
package com.beldelia.server.reporting;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.database.SRQueryBatch;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.ai.OpenAIModelCatalog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Static helpers only; the private constructor stops instances from being created.
 */
public final class ReportUsageStatistics {

    /**
     * These version labels are stored in every new row and used as exact-match cohort filters in
     * estimate. Changing one starts an empty history for new reports, and older rows stop
     * matching.
     */
    public static final String WORKFLOW_VERSION = "management-pdf-v3-effort";
    public static final String ESTIMATOR_VERSION = "similar-reports-v1";
    /**
     * Names the token approximation that features applies: evidence_tokens is the UTF-8 byte count
     * divided by three, rounded up.
     */
    public static final String TOKEN_METHOD = "utf8-bytes-div3-v1";
    public static final String TOOL_CONFIGURATION = "code-interpreter-1g-standard-v1";

    /**
     * With fewer comparable samples than this, estimate returns insufficient_history instead of a
     * range.
     */
    private static final int MIN_SAMPLES = 5;
    /**
     * Caps how many rows the cohort query returns before visibility, schema and duplicate
     * filtering.
     */
    private static final int MAX_CANDIDATES = 500;
    /**
     * Only the best-scored samples up to this count feed the quantiles.
     */
    private static final int MAX_SAMPLES = 30;
    /**
     * 180 days in milliseconds: 180 × 24 × 60 × 60 × 1000 = 15,552,000,000.
     */
    private static final long HISTORY_MS = 180L * 24L * 60L * 60L * 1000L;

    private ReportUsageStatistics() {
    }

    /**
     * The table must exist before the index and trigger that reference it. The backfill loop ends
     * because each batch inserts a row for every run it selected, so the anti-join returns fewer
     * runs each round. A failed batch throws instead of retrying the same runs forever.
     */
    static void migrate(ReportingRepository repository) throws Exception {
        structural(repository, """
                CREATE TABLE IF NOT EXISTS sr_report_usage (
                  report_id TEXT PRIMARY KEY REFERENCES sr_report_run(id) ON DELETE CASCADE,
                  provider TEXT NOT NULL DEFAULT 'openai',
                  requested_model TEXT NOT NULL,
                  returned_model TEXT NOT NULL DEFAULT '',
                  requested_effort TEXT NOT NULL DEFAULT 'unknown',
                  effective_effort TEXT NOT NULL DEFAULT 'unknown',
                  effort_origin TEXT NOT NULL DEFAULT 'legacy',
                  service_tier TEXT NOT NULL DEFAULT '',
                  workflow_version TEXT NOT NULL DEFAULT 'legacy',
                  evidence_schema TEXT NOT NULL DEFAULT '',
                  tool_configuration TEXT NOT NULL DEFAULT '',
                  created_ms INTEGER NOT NULL,
                  finished_ms INTEGER NOT NULL DEFAULT 0,
                  evidence_bytes INTEGER NOT NULL DEFAULT 0,
                  evidence_tokens INTEGER NOT NULL DEFAULT 0,
                  token_method TEXT NOT NULL DEFAULT '',
                  prompt_tokens INTEGER NOT NULL DEFAULT 0,
                  metric_count INTEGER NOT NULL DEFAULT 0,
                  trend_count INTEGER NOT NULL DEFAULT 0,
                  finding_count INTEGER NOT NULL DEFAULT 0,
                  source_signature TEXT NOT NULL DEFAULT '',
                  system_count INTEGER NOT NULL DEFAULT 0,
                  entity_count INTEGER NOT NULL DEFAULT 0,
                  period_type TEXT NOT NULL DEFAULT '',
                  scope_type TEXT NOT NULL DEFAULT '',
                  report_language TEXT NOT NULL DEFAULT 'en',
                  include_maintenance INTEGER NOT NULL DEFAULT 0,
                  evidence_hash TEXT NOT NULL DEFAULT '',
                  output_budget INTEGER NOT NULL DEFAULT 0,
                  response_id TEXT NOT NULL DEFAULT '',
                  input_tokens INTEGER,
                  cached_tokens INTEGER,
                  cache_write_tokens INTEGER,
                  output_tokens INTEGER,
                  reasoning_tokens INTEGER,
                  container_count INTEGER,
                  usage_complete INTEGER NOT NULL DEFAULT 0,
                  provider_status TEXT NOT NULL DEFAULT '',
                  incomplete_reason TEXT NOT NULL DEFAULT '',
                  artifacts_available INTEGER NOT NULL DEFAULT 0,
                  local_status TEXT NOT NULL DEFAULT 'queued',
                  estimate_method TEXT NOT NULL DEFAULT '',
                  estimate_version TEXT NOT NULL DEFAULT '',
                  estimate_sample_count INTEGER NOT NULL DEFAULT 0,
                  estimated_nano_usd INTEGER,
                  estimate_low_nano_usd INTEGER,
                  estimate_high_nano_usd INTEGER,
                  pricing_version TEXT NOT NULL DEFAULT '',
                  actual_nano_usd INTEGER,
                  prediction_error_nano_usd INTEGER
                )""");
        // Column order follows the equality filters and the newest-first ordering of the cohort
        // query in estimate.
        structural(repository, "CREATE INDEX IF NOT EXISTS sr_report_usage_cohort ON sr_report_usage("
                + "provider,requested_model,effective_effort,workflow_version,tool_configuration,"
                + "created_ms DESC,evidence_bytes)");
        // Deletes the usage row when its run is deleted, matching the ON DELETE CASCADE clause
        // through a trigger.
        structural(repository, "CREATE TRIGGER IF NOT EXISTS sr_report_usage_delete "
                + "AFTER DELETE ON sr_report_run BEGIN "
                + "DELETE FROM sr_report_usage WHERE report_id=OLD.id; END");
        // Processes at most 100 unmigrated runs per round, oldest first, until none are left.
        while (true) {
            List<Map<String, Object>> rows = repository.read("""
                            SELECT r.* FROM sr_report_run r
                            LEFT JOIN sr_report_usage u ON u.report_id=r.id
                            WHERE u.report_id IS NULL
                            ORDER BY r.created_ms LIMIT 100""");
            if (rows.isEmpty()) {
                return;
            }
            SRQueryBatch batch = new SRQueryBatch("reporting_writer");
            for (Map<String, Object> row : rows) {
                batch.addMixed(legacy(row));
            }
            // Any batch error aborts the migration. Rows from earlier batches stay in place and
            // are skipped on the next run.
            if (repository.database.executeBlocked(batch).error) {
                throw new SQLException("Reporting usage history could not be upgraded");
            }
        }
    }

    /**
     * Runs one DDL statement and turns the database's error flag into an exception, so migrate
     * stops at the first failed step.
     */
    private static void structural(ReportingRepository repository, String sql) throws SQLException {
        if (repository.database.executeStructuralQuery(sql).error) {
            throw new SQLException("Reporting usage schema could not be upgraded");
        }
    }

    /**
     * features runs first, so evidence that is not a JSON object throws before any row is built.
     * The cost map is read by the field names estimate produces (status, sampleCount, typicalUsd,
     * lowUsd, highUsd) under historyEstimate. The budget figures sit at its top level.
     */
    public static SRQuery initialize(String reportId,
            OpenAIReportClient.Configuration configuration,
            String evidenceJson,
            ReportScope scope,
            ReportLanguage language,
            Map<String, Object> cost,
            long now) throws Exception {
        Map<String, Object> values = features(evidenceJson, scope.landscape, language);
        values.put("report_id", reportId);
        values.put("requested_model", configuration.model());
        values.put("created_ms", now);
        values.put("requested_effort", configuration.effort().requested());
        values.put("effective_effort", configuration.effort().effective());
        values.put("effort_origin", configuration.effort().origin());
        values.put("workflow_version", WORKFLOW_VERSION);
        values.put("tool_configuration", TOOL_CONFIGURATION);
        values.put("output_budget", configuration.maxOutputTokens());
        // A null cost becomes an empty object. Every path then yields a missing node, which gives
        // prompt_tokens 0, sample count 0 and the budget_scenario method.
        JsonNode promptCost = ReportEvidence.JSON.valueToTree(cost == null ? Map.of() : cost);
        values.put("prompt_tokens", promptCost.path("promptTokens").asLong());
        JsonNode history = promptCost.path("historyEstimate");
        values.put("estimate_method",
                history.path("status").asText().equals("estimated") ? "history" : "budget_scenario");
        values.put("estimate_version", ESTIMATOR_VERSION);
        values.put("estimate_sample_count", history.path("sampleCount").asInt());
        // asText with a default returns the fixed label when pricingVersion is absent.
        values.put("pricing_version",
                promptCost.path("pricingVersion").asText("openai-standard-2026-10-19-v1"));
        // A history estimate stores typical, low and high. Otherwise a budget total is stored only
        // as the typical value, leaving the bounds NULL. With neither, all three stay NULL.
        if (history.path("status").asText().equals("estimated")) {
            money(values, "estimated_nano_usd", history.path("typicalUsd"));
            money(values, "estimate_low_nano_usd", history.path("lowUsd"));
            money(values, "estimate_high_nano_usd", history.path("highUsd"));
        } else if (promptCost.path("status").asText().equals("estimated")) {
            money(values, "estimated_nano_usd", promptCost.path("totalUsd"));
        }
        // ON CONFLICT DO NOTHING means a repeated initialize for the same report keeps the first
        // row.
        return insert(values);
    }

    /**
     * Converts a USD amount to whole nano-USD with half-up rounding. For example, 0.0123456789
     * becomes 12,345,678.9 and then 12,345,679. A non-numeric amount leaves the column out, so it
     * is stored as NULL.
     */
    private static void money(
            Map<String, Object> values, String column, JsonNode amount) {
        if (!amount.isNumber()) {
            return;
        }
        try {
            BigDecimal nano = amount.decimalValue().movePointRight(9)
                    .setScale(0, RoundingMode.HALF_UP);
            values.put(column, nano.longValueExact());
        } catch (ArithmeticException rejected) {
            // Historical prediction receives an unknown state instead of a corrupt value.
        }
    }

    /**
     * Column names come from the map keys, so every key must be a real column. keySet and values
     * iterate in the same order, which keeps each placeholder paired with its column.
     */
    private static SRQuery insert(Map<String, Object> values) {
        return new SRQuery("INSERT INTO sr_report_usage("
                + String.join(",", values.keySet())
                + ") VALUES(" + String.join(",", Collections.nCopies(values.size(), "?"))
                + ") ON CONFLICT(report_id) DO NOTHING",
                values.values().toArray());
    }

    /**
     * Rebuilds a usage row from an older sr_report_run row. Effort is stored as unknown and
     * workflow_version keeps its 'legacy' default, so these rows never match the cohort filters in
     * estimate.
     */
    private static SRQuery legacy(Map<String, Object> row) {
        Map<String, Object> values = new LinkedHashMap<>();
        try {
            JsonNode scope = ReportEvidence.JSON.readTree(text(row, "scope_json"));
            values.putAll(features(text(row, "evidence_json"),
                    scope.path("landscape").asBoolean(),
                    ReportLanguage.parse(text(row, "report_language"))));
        } catch (Exception historical) {
            // Corrupt evidence still has durable status; it is excluded from estimates.
        }
        // Identity and status columns are added after the evidence block, so they are written even
        // when feature extraction failed.
        values.put("report_id", row.get("id"));
        values.put("requested_model", text(row, "model"));
        values.put("created_ms", number(row, "created_ms"));
        values.put("finished_ms", number(row, "finished_ms"));
        values.put("local_status", text(row, "status"));
        values.put("response_id", text(row, "response_id"));
        values.put("output_budget", number(row, "max_output_tokens"));
        values.put("requested_effort", "unknown");
        values.put("effective_effort", "unknown");
        values.put("effort_origin", "legacy");
        try {
            JsonNode cost = ReportEvidence.JSON.readTree(text(row, "cost_json"));
            if (cost != null) {
                JsonNode usage = cost.path("usage");
                values.put("returned_model", usage.path("model").asText());
                values.put("service_tier", usage.path("tier").asText());
                // Maps each column to its JSON key in the stored usage. The iteration order does
                // not matter because each value is put under its own column name.
                for (var field : Map.of("input_tokens", "input",
                        "cached_tokens", "cached",
                        "cache_write_tokens", "cacheWrites",
                        "output_tokens", "output",
                        "reasoning_tokens", "reasoningTokens",
                        "container_count", "containers").entrySet()) {
                    // Only non-negative integral values are copied. Anything else leaves the
                    // column NULL.
                    if (usage.path(field.getValue()).isIntegralNumber()
                            && usage.path(field.getValue()).asLong() >= 0) {
                        values.put(field.getKey(), usage.path(field.getValue()).asLong());
                    }
                }
                values.put("pricing_version", cost.path("pricingVersion").asText());
                if (row.get("cost_nano_usd") instanceof Number) {
                    values.put("actual_nano_usd", row.get("cost_nano_usd"));
                }
            }
        } catch (Exception historical) {
            // Omitted legacy usage remains unknown rather than being treated as zero.
        }
        return insert(values);
    }

    /**
     * Each usage column is set to COALESCE(NULLIF(?,''),column). A null or empty value therefore
     * keeps what is stored, and a later call can only fill or replace values with known ones. With
     * null usage, only the response id is touched.
     */
    public static SRQuery recordUsage(
            String reportId, String responseId, ReportCost.Usage usage) {
        List<Object> bound = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE sr_report_usage SET ");
        identity(sql, bound, responseId);
        if (usage != null) {
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("returned_model", usage.model());
            values.put("service_tier", usage.tier());
            values.put("input_tokens", usage.input());
            values.put("cached_tokens", usage.cached());
            values.put("cache_write_tokens", usage.cacheWrites());
            values.put("output_tokens", usage.output());
            values.put("reasoning_tokens", usage.reasoningTokens());
            values.put("container_count", usage.containers());
            for (var value : values.entrySet()) {
                sql.append(',').append(value.getKey()).append("=COALESCE(NULLIF(?,''),")
                        .append(value.getKey()).append(')');
                bound.add(value.getValue());
            }
            // A model name ending in -dddd-dd-dd is looked up without that suffix, so dated model
            // names find the rate of their base name.
            OpenAIModelCatalog.Rate rate = OpenAIModelCatalog.rate(usage.model() == null ? "" :
                    usage.model().replaceFirst("-\\d{4}-\\d{2}-\\d{2}$", ""));
            // MAX keeps usage_complete at 1 once set. Each count counts as known if this call
            // supplies it or the row already has it.
            sql.append(",usage_complete=MAX(usage_complete,CASE WHEN COALESCE(NULLIF(?,''),input_tokens) IS NOT NULL "
                    + "AND COALESCE(NULLIF(?,''),cached_tokens) IS NOT NULL "
                    + "AND COALESCE(NULLIF(?,''),output_tokens) IS NOT NULL "
                    + "AND COALESCE(NULLIF(?,''),container_count) IS NOT NULL "
                    + "AND (?=1 OR COALESCE(NULLIF(?,''),cache_write_tokens) IS NOT NULL) "
                    + "THEN 1 ELSE 0 END)");
            bound.add(usage.input());
            bound.add(usage.cached());
            bound.add(usage.output());
            bound.add(usage.containers());
            // A known model without cache writes does not need a cache-write count to be complete.
            bound.add(rate == null || rate.writes() ? 0 : 1);
            bound.add(usage.cacheWrites());
        }
        // Bind order must follow the placeholders: three for identity, eight usage fields, six
        // completeness values, then the report id.
        sql.append(" WHERE report_id=?");
        bound.add(reportId);
        return new SRQuery(sql.toString(), bound.toArray());
    }

    // A response id that conflicts with the stored one clears it; otherwise it fills an empty one.
    private static void identity(StringBuilder sql, List<Object> bound, String responseId) {
        sql.append("response_id=CASE WHEN response_id<>'' AND ?<>'' AND response_id<>? "
                + "THEN '' ELSE COALESCE(NULLIF(?,''),response_id) END");
        // The same value fills all three placeholders. Null becomes '', which NULLIF turns into
        // NULL. For example, stored "a" with incoming "b" gives '', stored "a" with "a" keeps "a",
        // and stored '' with "b" gives "b".
        String value = responseId == null ? "" : responseId;
        bound.add(value);
        bound.add(value);
        bound.add(value);
    }

    /**
     * Non-empty status and reason replace stored ones, empty ones keep them. MAX keeps
     * artifacts_available at 1 once any call reports artifacts.
     */
    public static SRQuery providerOutcome(String reportId, String responseId,
            String status, String reason, boolean artifacts) {
        List<Object> bound = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE sr_report_usage SET ");
        identity(sql, bound, responseId);
        sql.append(",provider_status=COALESCE(NULLIF(?,''),provider_status),"
                + "incomplete_reason=COALESCE(NULLIF(?,''),incomplete_reason),"
                + "artifacts_available=MAX(artifacts_available,?) WHERE report_id=?");
        bound.add(status);
        bound.add(reason);
        bound.add(artifacts ? 1 : 0);
        bound.add(reportId);
        return new SRQuery(sql.toString(), bound.toArray());
    }

    /**
     * Reads the run's cost_nano_usd at call time, so the run's cost must be written before this
     * runs. The error is actual minus estimated, for example 1,200,000 − 1,000,000 = 200,000, and
     * it is NULL when either side is NULL.
     */
    public static SRQuery finish(String reportId, String status, long finishedMs) {
        return new SRQuery("UPDATE sr_report_usage SET local_status=?,finished_ms=?,"
                + "actual_nano_usd=(SELECT cost_nano_usd FROM sr_report_run WHERE id=?),"
                + "prediction_error_nano_usd=(SELECT cost_nano_usd FROM sr_report_run WHERE id=?)-estimated_nano_usd "
                + "WHERE report_id=?",
                status, finishedMs, reportId, reportId, reportId);
    }

    /**
     * Chooses rows by the run table's status, not by local_status, and sets only the usage rows to
     * failed.
     */
    public static SRQuery interrupted(long finishedMs) {
        return new SRQuery("UPDATE sr_report_usage SET local_status='failed',finished_ms=? "
                + "WHERE report_id IN (SELECT id FROM sr_report_run WHERE status IN ('queued','generating'))",
                finishedMs);
    }

    /**
     * readTree can return null or a non-object. Both raise IllegalArgumentException, which legacy
     * catches and initialize passes on.
     */
    static Map<String, Object> features(
            String evidenceJson, boolean landscape, ReportLanguage language) throws Exception {
        JsonNode node = ReportEvidence.JSON.readTree(evidenceJson);
        if (node == null || !node.isObject()) {
            throw new IllegalArgumentException("Invalid report evidence");
        }
        Map<String, Object> values = new LinkedHashMap<>();
        int bytes = evidenceJson.getBytes(StandardCharsets.UTF_8).length;
        values.put("evidence_schema", node.path("schema").asText());
        values.put("evidence_bytes", bytes);
        // Rounds up: 9 bytes give 3 tokens, 10 bytes give 4, and 0 bytes give 0.
        values.put("evidence_tokens", (bytes + 2L) / 3L);
        values.put("token_method", TOKEN_METHOD);
        // size() is 0 for a missing field, so absent sections count as zero.
        values.put("metric_count", node.path("metrics").size());
        values.put("trend_count", node.path("trend").size());
        values.put("finding_count", node.path("findings").size());
        values.put("system_count", node.path("systems").size());
        // Sorted sets make source_signature independent of evidence order: sources b and a always
        // join as "a,b".
        Set<String> sources = new TreeSet<>();
        Set<String> entities = new TreeSet<>();
        for (JsonNode definition : node.path("metricDefinitions")) {
            if (!definition.path("source").asText().isBlank()) {
                sources.add(definition.path("source").asText());
            }
        }
        for (JsonNode system : node.path("systems")) {
            for (JsonNode entity : system.path("entities")) {
                entities.add(entity.asText());
            }
        }
        // Metrics are either objects or positional rows whose layout metricColumns gives. With no
        // entity column the index is -1, and array rows contribute no entity.
        int entityIndex = column(node.path("metricColumns"), "entity");
        for (JsonNode metric : node.path("metrics")) {
            String entity = metric.isObject() ? metric.path("entity").asText() :
                    entityIndex >= 0 ? metric.path(entityIndex).asText() : "";
            if (!entity.isEmpty()) {
                entities.add(entity);
            }
            if (metric.isObject() && !metric.path("source").asText().isEmpty()) {
                sources.add(metric.path("source").asText());
            }
        }
        values.put("source_signature", String.join(",", sources));
        values.put("entity_count", entities.size());
        values.put("period_type", node.path("type").asText());
        values.put("scope_type", landscape ? "landscape" : "system");
        values.put("report_language", language.code);
        values.put("include_maintenance", node.path("includeMaintenance").asBoolean() ? 1 : 0);
        // The cast holds because non-objects were rejected above. Removing createdAt and ingestion
        // lets the same evidence produced at different times hash equally, which estimate uses to
        // drop duplicates.
        ObjectNode semantic = (ObjectNode) node.deepCopy();
        semantic.remove(List.of("createdAt", "ingestion"));
        values.put("evidence_hash", OpenAIReportClient.sha256(
                ReportEvidence.JSON.writeValueAsString(semantic)));
        return values;
    }

    /**
     * Returns the index of the first matching column name, or -1 when the name is absent or
     * columns is not an array.
     */
    private static int column(JsonNode columns, String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.path(i).asText().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses the wall clock. The package-level overload takes now as a parameter.
     */
    public static Map<String, Object> estimate(ReportingRepository repository,
            RequestContainer container,
            Map<String, Object> prepared,
            OpenAIReportClient.Configuration configuration,
            ReportLanguage language) throws Exception {
        return estimate(repository, container, prepared, configuration, language,
                System.currentTimeMillis());
    }

    /**
     * result starts in the insufficient_history state with zero counts, so every early return
     * carries the full set of keys.
     */
    static Map<String, Object> estimate(ReportingRepository repository,
            RequestContainer container,
            Map<String, Object> prepared,
            OpenAIReportClient.Configuration configuration,
            ReportLanguage language,
            long now) throws Exception {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("method", ESTIMATOR_VERSION);
        result.put("pricingVersion", "openai-standard-2026-10-19-v1");
        result.put("status", "insufficient_history");
        result.put("sampleCount", 0);
        result.put("minimumSamples", MIN_SAMPLES);
        result.put("tokenLimitFailures", 0);
        result.put("outputBudgetWarning", false);
        result.put("matchQuality", "insufficient");
        if (configuration == null || configuration.effort().effective().equals("unknown")) {
            return unavailable(result,
                    "Effort is unknown; comparable report history is unavailable.");
        }
        if (OpenAIModelCatalog.rate(configuration.model()) == null
                || !OpenAIModelCatalog.fresh(now)) {
            return unavailable(result,
                    "Current verified pricing is unavailable for historical estimation.");
        }
        // The target's features come from the same features method used for stored rows, so its
        // sizes and counts compare directly.
        String evidenceJson = ReportEvidence.compact(prepared);
        boolean landscape = Boolean.TRUE.equals(prepared.get("landscape"));
        // Without an explicit flag, exactly one system means system scope and any other count
        // means landscape.
        if (!prepared.containsKey("landscape")) {
            landscape = ((Collection<?>) prepared.getOrDefault("systems", List.of())).size() != 1;
        }
        Map<String, Object> features = features(evidenceJson, landscape, language);
        // Candidates must be within half to double the target size. For 10,000 bytes the window is
        // 5,000 to 20,000. The lower bound is at least 1, which leaves out rows stored with
        // evidence_bytes 0.
        long size = number(features, "evidence_bytes");
        List<Map<String, Object>> candidates = repository.read("""
                        SELECT u.*,r.scope_json FROM sr_report_usage u
                        JOIN sr_report_run r ON r.id=u.report_id
                        WHERE u.provider='openai' AND u.requested_model=?
                          AND u.effective_effort=?
                          AND u.workflow_version=? AND u.tool_configuration=?
                          AND u.service_tier='default' AND u.created_ms>=? AND u.created_ms<=?
                          AND u.evidence_bytes>=? AND u.evidence_bytes<=?
                        ORDER BY u.created_ms DESC LIMIT\s""" + MAX_CANDIDATES,
                configuration.model(), configuration.effort().effective(), WORKFLOW_VERSION,
                TOOL_CONFIGURATION, now - HISTORY_MS, now,
                Math.max(1, size / 2), size * 2);
        List<Map<String, Object>> visible = new ArrayList<>();
        // Rows whose saved scope authorizeSaved rejects with IllegalArgumentException are skipped.
        // So are rows whose evidence schema differs from the target's.
        for (Map<String, Object> candidate : candidates) {
            try {
                ReportScope.authorizeSaved(container, ReportEvidence.JSON.readTree(text(candidate, "scope_json")));
            } catch (IllegalArgumentException notVisible) {
                continue;
            }
            if (!text(candidate, "evidence_schema").equals(text(features, "evidence_schema"))) {
                continue;
            }
            visible.add(candidate);
        }
        // Candidates are newest first, so this picks the most recent non-empty returned model.
        // Only rows with exactly that model are sampled. If none has one, only rows with an empty
        // returned model remain.
        String returnedModel = visible.stream()
                .map(candidate -> text(candidate, "returned_model"))
                .filter(value -> !value.isEmpty()).findFirst().orElse("");
        List<Sample> comparable = new ArrayList<>();
        Set<String> seenEvidence = new HashSet<>();
        Set<String> tokenFailureEvidence = new HashSet<>();
        boolean outputWarning = false;
        for (Map<String, Object> candidate : visible) {
            if (!text(candidate, "returned_model").equals(returnedModel)) {
                continue;
            }
            // Rows without an evidence hash fall back to their report id, so they never collapse
            // into one another.
            String evidenceKey = text(candidate, "evidence_hash");
            if (evidenceKey.isEmpty()) {
                evidenceKey = text(candidate, "report_id");
            }
            // Runs cut off at the output limit are counted once per evidence key and never
            // sampled. The warning is raised when such a run had at least the current output
            // budget.
            if (text(candidate, "incomplete_reason").equals("max_output_tokens")) {
                tokenFailureEvidence.add(evidenceKey);
                if (number(candidate, "output_budget") >= configuration.maxOutputTokens()) {
                    outputWarning = true;
                }
                continue;
            }
            // Only runs the provider completed, with artifacts and at least one metric, can become
            // samples.
            if (!text(candidate, "provider_status").equals("completed")
                    || number(candidate, "artifacts_available") != 1
                    || number(candidate, "metric_count") == 0) {
                continue;
            }
            if (number(candidate, "output_tokens") > configuration.maxOutputTokens()) {
                outputWarning = true;
            }
            // Cost is recomputed from stored token counts at current model pricing, not taken from
            // the stored actual cost. The null check runs first, so an unpriceable row does not
            // claim its evidence key. Because rows are newest first, the newest priceable row per
            // evidence wins.
            ReportCost.Estimate actual = ReportCost.estimate(configuration.model(), usage(candidate));
            if (actual.nanoUsd() == null || !seenEvidence.add(evidenceKey)) {
                continue;
            }
            comparable.add(new Sample(candidate, actual.nanoUsd(),
                    score(features, candidate, configuration.maxOutputTokens())));
        }
        // Lower scores mean closer matches. Ties go to the newer report.
        comparable.sort(Comparator.comparingDouble(Sample::score)
                .thenComparing(Comparator.comparingLong((Sample sample) ->
                        number(sample.row, "created_ms")).reversed()));
        if (comparable.size() > MAX_SAMPLES) {
            comparable = new ArrayList<>(comparable.subList(0, MAX_SAMPLES));
        }
        result.put("sampleCount", comparable.size());
        result.put("tokenLimitFailures", tokenFailureEvidence.size());
        result.put("outputBudgetWarning", outputWarning);
        // sampleCount, tokenLimitFailures and outputBudgetWarning are already filled, so an
        // insufficient result still reports them.
        if (comparable.size() < MIN_SAMPLES) {
            result.put("reason", "Not enough comparable completed reports; "
                    + "the full-budget scenario remains available.");
            return result;
        }
        List<Long> costs = comparable.stream().map(Sample::nano).sorted().toList();
        result.put("status", "estimated");
        result.put("typicalUsd", ReportCost.usd(quantile(costs, 0.5)));
        // With 20 or more samples the range is p10 to p90. Below that it is the observed minimum
        // to maximum, marked provisional.
        result.put("lowUsd", ReportCost.usd(quantile(costs, comparable.size() >= 20 ? 0.1 : 0.0)));
        result.put("highUsd", ReportCost.usd(quantile(costs, comparable.size() >= 20 ? 0.9 : 1.0)));
        result.put("rangeKind", comparable.size() >= 20 ? "p10_p90" : "observed");
        result.put("provisional", comparable.size() < 20);
        result.put("firstSampleMs", comparable.stream().mapToLong(s -> number(s.row, "created_ms")).min().orElse(0));
        result.put("lastSampleMs", comparable.stream().mapToLong(s -> number(s.row, "created_ms")).max().orElse(0));
        result.put("returnedModel", returnedModel);
        // close only when every kept sample scored under 0.6.
        result.put("matchQuality", comparable.stream().allMatch(s -> s.score < 0.6) ? "close" : "mixed");
        // A token median is given only when every sample has that column. Otherwise the field is
        // null, so a median from a partial subset is never reported.
        for (var field : Map.of("estimatedInputTokens", "input_tokens",
                "estimatedCachedTokens", "cached_tokens",
                "estimatedCacheWriteTokens", "cache_write_tokens",
                "estimatedOutputTokens", "output_tokens",
                "estimatedReasoningTokens", "reasoning_tokens",
                "estimatedContainerCount", "container_count").entrySet()) {
            List<Long> values = comparable.stream()
                    .filter(sample -> sample.row.get(field.getValue()) instanceof Number)
                    .map(sample -> number(sample.row, field.getValue()))
                    .sorted().toList();
            result.put(field.getKey(), values.size() == comparable.size() ? quantile(values, 0.5) : null);
        }
        return result;
    }

    /**
     * One comparable past report: its row, its recomputed cost in nano-USD, and its distance
     * score.
     */
    private record Sample(Map<String, Object> row, long nano, double score) {
    }

    /**
     * Sums log-ratio distances, with counts shifted by 1 so zeros compare, plus 0.25 per
     * categorical mismatch and the Jaccard distance of the sources. For example, 10,000 against
     * 20,000 bytes adds ln 2 ≈ 0.693, and metric counts 0 against 0 add 0.2 × ln(1/1) = 0.
     */
    private static double score(
            Map<String, Object> target, Map<String, Object> candidate, int outputBudget) {
        double value = ratio(number(target, "evidence_bytes"), number(candidate, "evidence_bytes"))
                + 0.20 * ratio(number(target, "metric_count") + 1, number(candidate, "metric_count") + 1)
                + 0.15 * ratio(number(target, "trend_count") + 1, number(candidate, "trend_count") + 1)
                + 0.10 * ratio(number(target, "finding_count") + 1, number(candidate, "finding_count") + 1)
                + 0.15 * ratio(outputBudget, Math.max(1L, number(candidate, "output_budget")));
        // Compares through toString, so a stored Integer 1 and a Long 1 read back from the
        // database both match as "1".
        for (String key : List.of("period_type", "report_language", "scope_type", "include_maintenance")) {
            if (!Objects.equals(target.get(key).toString(), candidate.get(key).toString())) {
                value += 0.25;
            }
        }
        // Splitting an empty signature gives [""]. Two empty signatures therefore add 0, while
        // empty against "a" adds 1, since the union is {"", "a"} and the intersection is empty.
        Set<String> targetSources = new HashSet<>(Arrays.asList(text(target, "source_signature").split(",")));
        Set<String> candidateSources = new HashSet<>(Arrays.asList(text(candidate, "source_signature").split(",")));
        Set<String> union = new HashSet<>(targetSources);
        union.addAll(candidateSources);
        targetSources.retainAll(candidateSources);
        value += union.isEmpty() ? 0 : 1 - (double) targetSources.size() / union.size();
        return value;
    }

    /**
     * Symmetric: ratio(5000, 10000) = ratio(10000, 5000) = ln 2 ≈ 0.693. Values below 1 are
     * clamped to 1, so zero or negative inputs never reach the logarithm.
     */
    private static double ratio(long left, long right) {
        return Math.abs(Math.log((double) Math.max(1, left) / Math.max(1, right)));
    }

    /**
     * Linear interpolation over a non-empty ascending list. For 20 values at 0.1, the position is
     * 1.9, giving v1 + 0.9 × (v2 − v1). For [10, 20, 30, 40, 50] at 0.5, the position is 2 and the
     * result is 30.
     */
    private static long quantile(List<Long> sortedValues, double quantile) {
        double position = (sortedValues.size() - 1) * quantile;
        int lower = (int) position;
        int upper = (int) Math.ceil(position);
        BigDecimal low = BigDecimal.valueOf(sortedValues.get(lower));
        BigDecimal high = BigDecimal.valueOf(sortedValues.get(upper));
        return low.add(high.subtract(low).multiply(BigDecimal.valueOf(position - lower)))
                .setScale(0, RoundingMode.HALF_UP).longValueExact();
    }

    /**
     * Keeps NULL counts as null, so ReportCost sees them as unknown rather than zero. toIntExact
     * throws if a container count exceeds the int range.
     */
    private static ReportCost.Usage usage(Map<String, Object> row) {
        Long containers = nullable(row, "container_count");
        return new ReportCost.Usage(text(row, "returned_model"), text(row, "service_tier"),
                nullable(row, "input_tokens"), nullable(row, "cached_tokens"),
                nullable(row, "cache_write_tokens"), nullable(row, "output_tokens"),
                containers == null ? null : Math.toIntExact(containers),
                nullable(row, "reasoning_tokens"));
    }

    /**
     * Marks the shared result unavailable and returns it, keeping the defaults already set.
     */
    private static Map<String, Object> unavailable(Map<String, Object> values, String reason) {
        values.put("status", "unavailable");
        values.put("reason", reason);
        return values;
    }

    /**
     * Missing or null columns read as the empty string.
     */
    private static String text(Map<String, Object> row, String column) {
        return Objects.toString(row.get(column), "");
    }

    /**
     * Non-numeric or missing values read as 0. Use nullable where unknown must stay distinct from
     * zero.
     */
    private static long number(Map<String, Object> row, String column) {
        return row.get(column) instanceof Number value ? value.longValue() : 0;
    }

    /**
     * Returns null instead of 0, so missing token counts stay unknown.
     */
    private static Long nullable(Map<String, Object> row, String column) {
        return row.get(column) instanceof Number value ? value.longValue() : null;
    }
}
