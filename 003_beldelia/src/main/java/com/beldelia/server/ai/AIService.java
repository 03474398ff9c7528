/*
 * Manages the OpenAI connection workflow and AI alert analysis on top of AISettingsStore and
 * OpenAITextClient. A key is first tested with testConnection, which lists the models it can reach
 * and records a short-lived receipt. That receipt's id must be passed back to recommend or save,
 * and the same key must be supplied again. The test, recommend and save calls share one
 * single-permit semaphore, which also serializes every access to the receipt map. Report settings
 * are read together under the store's monitor and fingerprinted into a revision string. Analysis
 * runs through a separate two-permit semaphore.
 */
package com.beldelia.server.ai;

import com.beldelia.server.reporting.ReportEffort;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.function.LongSupplier;

public final class AIService {

    private final AISettingsStore store;
    private final OpenAITextClient client;
    /**
     * Clock used for receipt timestamps, expiry and recommendation availability, so tests can
     * substitute a fixed time.
     */
    private final java.util.function.LongSupplier now;
    /**
     * Receipts stay valid for 15 minutes: 15 × 60 × 1,000 = 900,000 ms after testedAt.
     */
    private static final long TEST_VALIDITY_MS = 15L * 60L * 1_000L;
    /**
     * Keyed by random test id. Insertion order lets testConnection evict the oldest receipt first.
     * The map is not synchronized, so it may only be touched while the validation permit is held.
     */
    private final java.util.Map<String, TestReceipt> tests = new java.util.LinkedHashMap<>();

    /**
     * Result of one successful connection test. The key is kept only as a SHA-256 hash, and the
     * model list is the one the client returned. The three mutable fields cache at most one paid
     * recommendation attempt per receipt.
     */
    private static final class TestReceipt {
        final String owner;
        final byte[] keyHash;
        final java.util.List<String> models;
        final long testedAt;
        final long expiresAt;
        java.util.Map<String, Object> recommendation;
        boolean recommendationAttempted;
        String recommendationError;

        TestReceipt(
                String owner,
                byte[] keyHash,
                java.util.List<String> models,
                long testedAt,
                long expiresAt
        ) {
            this.owner = owner;
            this.keyHash = keyHash;
            this.models = models;
            this.testedAt = testedAt;
            this.expiresAt = expiresAt;
        }
    }
    /**
     * Shared by testConnection, save and recommend. tryAcquire fails at once instead of queueing,
     * so a second concurrent settings call gets an error rather than waiting.
     */
    private final Semaphore validation = new Semaphore(1);
    /**
     * At most two analyse calls run at once; a third is rejected immediately.
     */
    private final Semaphore analysis = new Semaphore(2);

    public AIService(AISettingsStore store) {
        this(store, new OpenAITextClient());
    }

    AIService(AISettingsStore store, OpenAITextClient client) {
        this(store, client, System::currentTimeMillis);
    }

    AIService(
            AISettingsStore store,
            OpenAITextClient client,
            java.util.function.LongSupplier now
    ) {
        this.store = store;
        this.client = client;
        this.now = now;
    }

    /**
     * Falls back to a placeholder configuration with a blank key, the default model id, source
     * "none" and validation time 0 when nothing is stored. Callers therefore never see null.
     */
    public AIConfiguration configuration() throws AIException {
        AIConfiguration configuration = store.load();
        return configuration == null
                ? new AIConfiguration("", "gpt-6-luna", "none", 0) : configuration;
    }



    public record ReportConfiguration(
            AIConfiguration connection,
            AISettingsStore.ReportOptions options,
            ReportEffort.Selection effort,
            String revision
    ) {
        /**
         * The connection record carries the API key, so the text form shows only the revision.
         */
        @Override
        public String toString() {
            return "ReportConfiguration[credential=REDACTED,revision=" + revision + "]";
        }
    }

    /**
     * Holds the store's monitor so that load and reportOptions, both synchronized on the store,
     * read a consistent pair. Another thread cannot save between the two reads. The revision is a
     * hex SHA-256 over the newline-joined model, configured flag, token limit, PDF check flag,
     * default effort and effort catalog version. Changing any one of them, such as the limit from
     * 100,000 to 50,000, yields a new revision. The key itself is not part of the hash.
     */
    public ReportConfiguration reportConfiguration(String effortPreference) throws AIException {
        synchronized (store) {
            AIConfiguration connection = configuration();
            AISettingsStore.ReportOptions options = store.reportOptions();
            ReportEffort.Selection effort = ReportEffort.resolve(
                    connection.model(), options.defaultReasoningEffort(), effortPreference
            );
            String material = String.join(
                    "\n", connection.model(),
                    Boolean.toString(connection.configured()),
                    Integer.toString(options.maxOutputTokens()),
                    Boolean.toString(options.pdfSecurityChecks()),
                    options.defaultReasoningEffort(), OpenAIModelCatalog.EFFORT_VERSION
            );
            String fingerprint = HexFormat.of().formatHex(fingerprint(material));
            return new ReportConfiguration(connection, options, effort, fingerprint);
        }
    }

    public Map<String, Object> status() throws AIException {
        // Uses the "default" preference, so the revision matches what a report run without an
        // explicit effort would see.
        ReportConfiguration reportConfiguration = reportConfiguration("default");
        AIConfiguration configuration = reportConfiguration.connection();
        AISettingsStore.ReportOptions options = reportConfiguration.options();
        // Map.of takes at most ten pairs and rejects null values, so this holds exactly ten
        // non-null entries. Further fields must be added with put, as below.
        Map<String, Object> status = new LinkedHashMap<>(Map.of(
                "provider", "OpenAI",
                "configured", configuration.configured(),
                "model", configuration.model(),
                "maskedKey", configuration.maskedKey(),
                "source", configuration.source(),
                "validatedAt", configuration.validatedAt(),
                "reportMaxOutputTokens", options.maxOutputTokens(),
                "reportMinOutputTokens", AISettingsStore.MIN_REPORT_TOKENS,
                "reportMaxAllowedTokens", AISettingsStore.MAX_REPORT_TOKENS,
                "reportPdfSecurityChecks", options.pdfSecurityChecks()
        ));
        status.put("reportEffort", ReportEffort.metadata(
                configuration.model(), options.defaultReasoningEffort()
        ));
        status.put("reportConfigurationRevision", reportConfiguration.revision());
        return status;
    }

    public AISettingsStore.ReportOptions reportOptions() throws AIException {
        return store.reportOptions();
    }

    public void saveReportOptions(
            int maxOutputTokens,
            boolean pdfSecurityChecks
    ) throws AIException {
        store.saveReportOptions(maxOutputTokens, pdfSecurityChecks);
    }

    public void saveReportOptions(
            int maxOutputTokens,
            Boolean pdfSecurityChecks,
            String effortPreference
    ) throws AIException {
        store.saveReportOptions(maxOutputTokens, pdfSecurityChecks, effortPreference);
    }

    public int reportTokenLimit() throws AIException {
        return store.reportTokenLimit();
    }

    public void saveReportTokenLimit(int maxOutputTokens) throws AIException {
        store.saveReportTokenLimit(maxOutputTokens);
    }

    /**
     * Only a successful model listing creates a receipt; if client.models throws, nothing is
     * stored. A blank key retests the saved key. The default model id is used only to build a
     * configured candidate for listing.
     */
    public Map<String, Object> testConnection(
            String owner,
            String key
    ) throws AIException {
        if (!validation.tryAcquire())
            throw new AIException("Another OpenAI settings operation is running. Please wait.");
        try {
            // Drops expired receipts and any earlier receipt of the same owner, so each owner
            // holds at most one live test.
            tests.entrySet().removeIf(entry ->
                    entry.getValue().expiresAt <= now.getAsLong()
                            || entry.getValue().owner.equals(owner));
            var configuration = candidate(key, "gpt-6-luna");
            var models = client.models(configuration);
            long testedAt = now.getAsLong();
            long expiresAt = testedAt + TEST_VALIDITY_MS;
            String testId = UUID.randomUUID().toString();
            // Caps the map at 32 receipts by removing the first key in insertion order, which is
            // the oldest surviving test.
            if (tests.size() >= 32) {
                tests.remove(tests.keySet().iterator().next());
            }
            tests.put(testId, new TestReceipt(
                    owner, fingerprint(configuration.key()), models, testedAt, expiresAt
            ));
            return Map.of(
                    "testId", testId,
                    "models", models,
                    "testedAt", testedAt,
                    "expiresAt", expiresAt,
                    "recommendation", ReportModelRecommendation.availability(models, testedAt)
            );
        } finally {
            validation.release();
        }
    }
    /**
     * The model must come from the tested list, and the saved validation time is the test time
     * rather than now. Clearing all receipts afterwards forces a fresh test before any later save
     * or recommendation, for every owner. The clear is skipped if store.save throws.
     */
    public void save(
            String owner,
            String testId,
            String key,
            String model
    ) throws AIException {
        if (!validation.tryAcquire())
            throw new AIException("Another OpenAI settings operation is running. Please wait.");
        try {
            var configuration = candidate(key, model);
            var receipt = receipt(owner, testId, configuration);
            if (!receipt.models.contains(configuration.model()))
                throw new AIException("Choose a model returned by the connection test.");
            store.save(new AIConfiguration(
                    configuration.key(), configuration.model(),
                    "database", receipt.testedAt));
            tests.clear();
        } finally {
            validation.release();
        }
    }

    /**
     * Returns the cached recommendation when one exists. Availability is checked before the
     * attempt flag is set, so an unavailable recommendation does not use up the receipt's one
     * attempt.
     */
    public Map<String, Object> recommend(
            String owner,
            String testId,
            String key
    ) throws AIException {
        if (!validation.tryAcquire())
            throw new AIException("Another OpenAI settings operation is running. Please wait.");
        try {
            var configuration = candidate(key, "gpt-6-luna");
            var receipt = receipt(owner, testId, configuration);
            if (receipt.recommendation != null)
                return receipt.recommendation;
            if (receipt.recommendationAttempted)
                throw new AIException(receipt.recommendationError);
            var availability = ReportModelRecommendation.availability(
                    receipt.models, now.getAsLong()
            );
            if (!Boolean.TRUE.equals(availability.get("available")))
                throw new AIException((String) availability.get("reason"));
            // Marked before the paid call with a pessimistic message. If evaluate ends with
            // anything other than AIException, the next call still refuses to pay again.
            receipt.recommendationAttempted = true;
            receipt.recommendationError =
                    "The previous recommendation did not finish. Test again before "
                            + "requesting another paid recommendation, or choose a model "
                            + "manually.";
            try {
                receipt.recommendation = ReportModelRecommendation.evaluate(
                        receipt.models, client, configuration, now.getAsLong()
                );
                return receipt.recommendation;
            } catch (AIException e) {
                // Replaces the preset message with the real failure. Later calls on this receipt
                // rethrow it instead of retrying.
                receipt.recommendationError = e.getMessage()
                        + " Test again before another paid recommendation. You can still "
                        + "choose a model and save.";
                throw new AIException(receipt.recommendationError);
            }
        } finally {
            validation.release();
        }
    }

    /**
     * Rejects unknown, foreign and expired ids with one message. A key mismatch also deletes the
     * receipt, so the test must be repeated. MessageDigest.isEqual compares the hashes in time
     * that does not depend on where they first differ.
     */
    private TestReceipt receipt(
            String owner,
            String testId,
            AIConfiguration configuration
    ) throws AIException {
        var receipt = tests.get(testId);
        if (receipt == null || !receipt.owner.equals(owner)
                || receipt.expiresAt <= now.getAsLong())
            throw new AIException(
                    "Test the OpenAI connection again. The previous test is missing or expired.");
        if (!MessageDigest.isEqual(receipt.keyHash, fingerprint(configuration.key()))) {
            tests.remove(testId);
            throw new AIException(
                    "The API key changed after testing. Test the connection again.");
        }
        return receipt;
    }

    private AIConfiguration candidate(
            String key,
            String model
    ) throws AIException {
        // A blank or null key means reuse the saved key. The configured check then rejects the
        // case where nothing usable is saved either.
        String effective = key == null || key.isBlank() ? configuration().key() : key;
        var configuration = new AIConfiguration(effective, model, "database", 0);
        if (!configuration.configured()) {
            throw new AIException("Enter your OpenAI API key.");
        }
        return configuration;
    }

    /**
     * Every Java platform must provide SHA-256, so the checked exception becomes an unchecked
     * IllegalStateException.
     */
    private static byte[] fingerprint(String value) {
        try {
            return MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable");
        }
    }

    public String analyse(String details) throws AIException {
        // The 24,000-character limit is checked before taking a permit, so oversized requests
        // never occupy an analysis slot.
        if (details.length() > 24_000) {
            throw new AIException(
                    "This alert is too large for AI analysis. Shorten its details before trying again.");
        }
        if (!analysis.tryAcquire()) {
            throw new AIException(
                    "AI analysis is busy. Please try again after the current requests finish.");
        }
        try {
            // Loads the configuration on every call, so a newly saved key or model applies to the
            // next analysis.
            return client.analyse(configuration(), details);
        } finally {
            analysis.release();
        }
    }
}
