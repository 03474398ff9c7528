/*
 * Validates and resolves the reasoning effort used for reports. `preference` checks a stored
 * default, and `resolve` combines the model, that default and a per-request choice into the
 * requested value, effective value, origin and the value to send to the API. `metadata` reports a
 * model's known efforts together with what the stored default resolves to.
 */
package com.beldelia.server.reporting;

import com.beldelia.server.ai.OpenAIModelCatalog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ReportEffort {
    public static final String MODEL_DEFAULT = "model_default", USE_DEFAULT = "default";
    private static final Set<String> VALUES = Set.of("none", "minimal", "low", "medium", "high", "xhigh", "max");
    public record Selection(String requested, String effective, String origin, String apiValue) {}
    private ReportEffort() {}
    public static String preference(String value) {
        // Only "model_default" or one of the listed efforts passes; null becomes "" and is
        // rejected.
        if (!MODEL_DEFAULT.equals(value) && !VALUES.contains(Objects.toString(value, "")))
            throw new IllegalArgumentException("Choose a valid default report reasoning effort.");
        return value;
    }
    public static Selection resolve(String model, String defaultEffort, String requested) {
        defaultEffort = preference(defaultEffort);
        // A null or empty request means use the stored default.
        String request = requested == null || requested.isEmpty() ? USE_DEFAULT : requested;
        boolean useDefault = USE_DEFAULT.equals(request);
        String selected = useDefault ? defaultEffort : request;
        OpenAIModelCatalog.EffortCapabilities capabilities = OpenAIModelCatalog.effortCapabilities(model);
        String effective, apiValue;
        // With "model_default" the effort comes from the catalog. For an unknown model it is
        // "unknown" and apiValue is null, leaving no effort value to send.
        if (useDefault && MODEL_DEFAULT.equals(selected)) {
            effective = capabilities == null ? "unknown" : capabilities.defaultEffort();
            apiValue = VALUES.contains(effective) ? effective : null;
        } else {
            // Explicit efforts, whether from an override or from a stored default naming a
            // concrete value, must be in the model's supported set. Any effort is rejected when
            // the model is unknown.
            if (capabilities == null || !capabilities.supported().contains(selected))
                throw new IllegalArgumentException("The selected reasoning effort is not supported by this model. Choose a supported effort or Model default in AI settings.");
            effective = selected; apiValue = selected;
        }
        return new Selection(request, effective, useDefault ? "default" : "override", apiValue);
    }
    public static Map<String, Object> metadata(String model, String defaultEffort) {
        var c = OpenAIModelCatalog.effortCapabilities(model);
        // Resolves as a plain default request, so a stored default that the model does not support
        // throws here too.
        var s = resolve(model, defaultEffort, USE_DEFAULT);
        var m = new LinkedHashMap<String, Object>();
        m.put("known", c != null); m.put("supported", c == null ? List.of() : c.supported()); m.put("modelDefault", c == null ? "unknown" : c.defaultEffort());
        m.put("defaultEffort", defaultEffort); m.put("effectiveDefault", s.effective()); m.put("reviewed", "2026-11-04");
        return m;
    }
}
