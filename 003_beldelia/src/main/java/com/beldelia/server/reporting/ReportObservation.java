/*
 * Validates one reporting sample when it is built and exposes two derived views of it: whether it
 * counts as a fact, and its five-minute window. The record constructor checks the source, text
 * lengths, time and value for every sample. It applies metric-kind rules only when the outcome is
 * "ok": period totals need a daily or monthly period key, and events need a fact key plus a daily
 * key. The shorter constructor passes empty period and fact keys, so an ok sample built with it is
 * rejected when its metric is a period total or an event.
 */
package com.beldelia.server.reporting;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Set;

/** Single reporting sample, optionally tied to a source calendar period and a fact identity. */
public record ReportObservation(String source, String entity, int sid, int hid, int iid, String metric,
        String dimension, double value, long time, boolean maintenance, String outcome, String detail, String periodKey,
        String factKey) {
    public ReportObservation(String source, String entity, int sid, int hid, int iid, String metric, String dimension,
            double value, long time, boolean maintenance, String outcome, String detail) {
        this(source, entity, sid, hid, iid, metric, dimension, value, time, maintenance, outcome, detail, "", "");
    }

    public ReportObservation {
        if (ReportSource.find(source) == null) throw new IllegalArgumentException("Unknown source");
        if (entity.length() > 40 || dimension.length() > 160 || detail.length() > 240)
            throw new IllegalArgumentException("Observation exceeds reporting limits");
        if (time < 1 || !Double.isFinite(value)) throw new IllegalArgumentException("Invalid observation");
        // Metric rules run only for ok outcomes; other outcomes face just the source, length, time
        // and finiteness checks above and the key-length check below.
        if (outcome.equals("ok")) {
            ReportMetric m = ReportMetric.get(metric);
            // The metric must belong to this sample's source. A negative value is allowed only for
            // signed_gauge metrics, and a percent unit caps the value at 100.
            if (!m.source().equals(source) || value < 0 && !m.kind().equals("signed_gauge")
                    || m.unit().equals("%") && value > 100)
                throw new IllegalArgumentException("Invalid metric value");
            // The pattern checks only shape, so a day or month that fits the digits but does not
            // exist passes here and is caught by the calendar parse below.
            if (m.kind().equals("period_total") && !periodKey.matches("(D:\\d{4}-\\d{2}-\\d{2}|M:\\d{4}-\\d{2})"))
                throw new IllegalArgumentException("A source period is required");
            if (m.kind().equals("event") && (factKey.isBlank() || !periodKey.matches("D:\\d{4}-\\d{2}-\\d{2}")))
                throw new IllegalArgumentException("An event identity and date are required");
            if (m.kind().equals("period_total") || m.kind().equals("event")) {
                try {
                    if (periodKey.startsWith("D:")) LocalDate.parse(periodKey.substring(2));
                    else YearMonth.parse(periodKey.substring(2));
                } catch (DateTimeException e) {
                    throw new IllegalArgumentException("Invalid source calendar period", e);
                }
            }
        }
        // These key limits apply to every outcome, not only ok.
        if (periodKey.length() > 32 || factKey.length() > 160) throw new IllegalArgumentException("Invalid fact identity");
    }
    public boolean fact() {
        // True only for ok samples whose metric kind is period_total or event, the same kinds that
        // needed keys in the constructor.
        return outcome.equals("ok") && Set.of("period_total", "event")
                .contains(ReportMetric.get(metric).kind());
    }
    /**
     * Integer division floors the time to a 300,000 ms bucket; for example, 1,000,000 becomes 3 ×
     * 300,000 = 900,000.
     */
    public long window() { return time / 300_000 * 300_000; }
}
