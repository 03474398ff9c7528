/*
 * Declares report progress stages in order, each exposing a lowercase code.
 */
package com.beldelia.server.reporting;

import java.util.Locale;

public enum ReportStage {
    QUEUED, PREPARING, UPLOADING, GENERATING, DOWNLOADING, VALIDATING, SAVING, COMPLETED;

    public String code() {
        return name().toLowerCase(Locale.ROOT);
    }
}
