/*
 * Persists AI settings in two single-row SQLite tables: the connection (model, encrypted key,
 * validation time) and the report options. The constructor creates both tables. It then upgrades
 * an older report-options table by adding any missing columns, so later reads can select all three
 * option columns. Public reads and writes are synchronized on the instance, which AIService also
 * locks to read several values together. The key is encrypted and decrypted through
 * AIKeyEncryption together with the row's model. Failures surface as AIException with user-facing
 * text, and only the phase and exception type are logged.
 */
package com.beldelia.server.ai;

import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.utils.Debugger;
import com.beldelia.server.reporting.ReportEffort;

import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;

public final class AISettingsStore {

    /**
     * The default equals the maximum, so a fresh install uses the highest allowed limit.
     */
    public static final int DEFAULT_REPORT_TOKENS = 100_000;
    public static final int MIN_REPORT_TOKENS = 1_000;
    public static final int MAX_REPORT_TOKENS = 100_000;

    public record ReportOptions(
            int maxOutputTokens,
            boolean pdfSecurityChecks,
            String defaultReasoningEffort
    ) {
        /**
         * Options created without an effort use "model_default", the same value the column
         * defaults to.
         */
        public ReportOptions(int maxOutputTokens, boolean pdfSecurityChecks) {
            this(maxOutputTokens, pdfSecurityChecks, "model_default");
        }

        /**
         * Every ReportOptions, including ones read from the database, passes the token range check
         * and ReportEffort.preference. Invalid stored values therefore fail at read time.
         */
        public ReportOptions {
            validateReportTokens(maxOutputTokens);
            ReportEffort.preference(defaultReasoningEffort);
        }
    }

    private final DatabaseSQLite database;
    private final AIKeyEncryption encryption;

    public AISettingsStore(DatabaseSQLite database, Path directory) throws AIException {
        this.database = database;
        this.encryption = new AIKeyEncryption(directory.resolve("openai-encryption-key.txt"));
        // CHECK(id=1) limits the table to one row, which the upserts below rely on.
        if (database.executeBlocked(
                "CREATE TABLE IF NOT EXISTS sr_ai_connection ("
                        + "id INTEGER PRIMARY KEY CHECK(id=1),"
                        + "model TEXT NOT NULL,"
                        + "key_ciphertext TEXT NOT NULL,"
                        + "validated_ms INTEGER NOT NULL"
                        + ")").error) {
            throw new AIException("AI credential storage is unavailable.");
        }
        if (database.executeBlocked(
                "CREATE TABLE IF NOT EXISTS sr_ai_report_options ("
                        + "id INTEGER PRIMARY KEY CHECK(id=1),"
                        + "max_output_tokens INTEGER NOT NULL,"
                        + "pdf_security_checks INTEGER NOT NULL DEFAULT 1 CHECK(pdf_security_checks IN (0,1)),"
                        + "default_reasoning_effort TEXT NOT NULL DEFAULT 'model_default'"
                        + ")").error) {
            throw new AIException("AI report settings storage is unavailable.");
        }
        var columns = database.getData("PRAGMA table_info(sr_ai_report_options)");
        if (columns.error) {
            throw new AIException("AI report settings storage is unavailable.");
        }
        boolean hasPdfSecurityChecks = false;
        boolean hasDefaultEffort = false;
        while (columns.next()) {
            if (columns.getString("name").equals("pdf_security_checks")) {
                hasPdfSecurityChecks = true;
            }
            if (columns.getString("name").equals("default_reasoning_effort")) {
                hasDefaultEffort = true;
            }
        }
        // SQLite needs a constant default when adding a NOT NULL column. Existing rows get checks
        // enabled and "model_default".
        if (!hasPdfSecurityChecks && database.executeBlocked(
                "ALTER TABLE sr_ai_report_options "
                        + "ADD COLUMN pdf_security_checks INTEGER NOT NULL DEFAULT 1 CHECK(pdf_security_checks IN (0,1))").error) {
            throw new AIException("AI report settings could not be upgraded.");
        }
        if (!hasDefaultEffort && database.executeBlocked(
                "ALTER TABLE sr_ai_report_options "
                        + "ADD COLUMN default_reasoning_effort TEXT NOT NULL DEFAULT 'model_default'").error) {
            throw new AIException("AI report settings could not be upgraded.");
        }
    }

    /**
     * The range is inclusive: 1,000 and 100,000 pass, while 999 or 100,001 throw
     * IllegalArgumentException.
     */
    public static void validateReportTokens(int value) {
        if (value < MIN_REPORT_TOKENS || value > MAX_REPORT_TOKENS) {
            throw new IllegalArgumentException(
                    "Report output-token limit must be between 1,000 and 100,000.");
        }
    }

    public synchronized ReportOptions reportOptions() throws AIException {
        var data = database.getData(
                "SELECT max_output_tokens,pdf_security_checks,default_reasoning_effort "
                        + "FROM sr_ai_report_options WHERE id=1");
        if (data.error) {
            throw new AIException("AI report settings cannot be read.");
        }
        // With no saved row, returns the default of 100,000 tokens, PDF checks on and
        // "model_default" effort.
        return data.next() ? new ReportOptions(
                data.getInt("max_output_tokens"),
                data.getInt("pdf_security_checks") != 0,
                data.getString("default_reasoning_effort")
        ) : new ReportOptions(DEFAULT_REPORT_TOKENS, true);
    }

    public int reportTokenLimit() throws AIException {
        return reportOptions().maxOutputTokens();
    }

    /**
     * Changes only the limit, keeping the current PDF flag; the effort is kept through the null
     * passed on.
     */
    public synchronized void saveReportTokenLimit(
            int maxOutputTokens
    ) throws AIException {
        saveReportOptions(maxOutputTokens, reportOptions().pdfSecurityChecks());
    }

    public synchronized void saveReportOptions(
            int maxOutputTokens,
            boolean pdfSecurityChecks
    ) throws AIException {
        saveReportOptions(maxOutputTokens, pdfSecurityChecks, null);
    }

    /**
     * A null flag or null effort keeps the stored value. The effort is resolved against the saved
     * connection model, or the default model id when none exists, before anything is written. A
     * rejection there leaves the row unchanged. The upsert writes all three columns into row 1.
     */
    public synchronized void saveReportOptions(
            int maxOutputTokens,
            Boolean pdfSecurityChecks,
            String defaultReasoningEffort
    ) throws AIException {
        validateReportTokens(maxOutputTokens);
        ReportOptions current = reportOptions();
        String effort = defaultReasoningEffort == null
                ? current.defaultReasoningEffort()
                : ReportEffort.preference(defaultReasoningEffort);
        GenericTable row = row();
        ReportEffort.resolve(
                row.next() ? row.getString("model") : "gpt-6-luna",
                effort,
                "default"
        );
        boolean securityChecks = pdfSecurityChecks == null
                ? current.pdfSecurityChecks()
                : pdfSecurityChecks;
        SRQuery query = new SRQuery(
                "INSERT INTO sr_ai_report_options("
                        + "id,max_output_tokens,pdf_security_checks,default_reasoning_effort"
                        + ") VALUES(1,?,?,?) "
                        + "ON CONFLICT(id) DO UPDATE SET "
                        + "max_output_tokens=excluded.max_output_tokens,"
                        + "pdf_security_checks=excluded.pdf_security_checks,"
                        + "default_reasoning_effort=excluded.default_reasoning_effort",
                maxOutputTokens, securityChecks ? 1 : 0, effort);
        query.source = "ai_settings";
        if (database.executeBlocked(query).error) {
            throw new AIException("AI report settings could not be saved.");
        }
    }

    /**
     * Returns the cursor unadvanced; callers must call next() to learn whether a connection row
     * exists.
     */
    private GenericTable row() throws AIException {
        var data = database.getData(
                "SELECT model,key_ciphertext,validated_ms FROM sr_ai_connection WHERE id=1");
        if (data.error) {
            throw new AIException("AI credential storage cannot be read.");
        }
        return data;
    }

    /**
     * Returns null when no connection is saved, which AIService.configuration turns into its
     * placeholder. The stored model is passed to decrypt together with the ciphertext.
     */
    public synchronized AIConfiguration load() throws AIException {
        var data = row();
        if (!data.next()) {
            return null;
        }
        try {
            String model = data.getString("model");
            return new AIConfiguration(
                    encryption.decrypt(data.getString("key_ciphertext"), model),
                    model,
                    "database",
                    data.getLong("validated_ms")
            );
        } catch (AIException e) {
            throw e;
        } catch (IOException | SecurityException e) {
            throw failure("key file access", e,
                    "The OpenAI encryption key file could not be read or written.");
        } catch (GeneralSecurityException | RuntimeException e) {
            throw failure("decryption", e, "The saved OpenAI key could not be decrypted.");
        }
    }

    /**
     * Re-resolves the stored default effort against the new model, so saving a model that cannot
     * use that effort is refused before encryption.
     */
    synchronized void save(AIConfiguration configuration) throws AIException {
        ReportEffort.resolve(
                configuration.model(),
                reportOptions().defaultReasoningEffort(),
                "default"
        );
        // Creation is allowed only when no connection row exists yet, that is, on the first save.
        String ciphertext = encrypt(configuration, !row().next());
        SRQuery query = new SRQuery(
                "INSERT INTO sr_ai_connection(id,model,key_ciphertext,validated_ms) "
                        + "VALUES(1,?,?,?) "
                        + "ON CONFLICT(id) DO UPDATE SET "
                        + "model=excluded.model,"
                        + "key_ciphertext=excluded.key_ciphertext,"
                        + "validated_ms=excluded.validated_ms",
                configuration.model(), ciphertext, configuration.validatedAt());
        query.source = "ai_settings";
        if (database.executeBlocked(query).error) {
            throw new AIException("The OpenAI test passed, but the settings could not be saved. "
                    + "Refresh the page to check the current configuration.");
        }
    }

    private String encrypt(
            AIConfiguration configuration,
            boolean allowCreate
    ) throws AIException {
        try {
            return encryption.encrypt(
                    configuration.key(),
                    configuration.model(),
                    allowCreate
            );
        } catch (IOException | SecurityException e) {
            throw failure("key file access", e,
                    "The OpenAI encryption key file could not be read or written.");
        } catch (GeneralSecurityException | RuntimeException e) {
            throw failure("encryption", e,
                    "The OpenAI key could not be encrypted. Check the server Java cryptography configuration.");
        }
    }

    /**
     * The log line carries only the phase and the exception's simple class name. The user gets the
     * fixed message.
     */
    private AIException failure(String phase, Exception cause, String message) {
        Debugger.error(
                "AI settings " + phase + " failed (" + cause.getClass().getSimpleName() + ")"
        );
        return new AIException(message);
    }
}
