/*
 * Defines the fixed set of three-letter environment codes, folds raw stored values onto that set,
 * and keeps the UNKNOWN fallback apart from the codes a user may assign.
 */
package com.beldelia.server.environment;

import java.util.List;
import java.util.Locale;

public final class EnvironmentCode {
    public static final String UNKNOWN = "UNK";
    public static final String PRODUCTION = "PRD";
    public static final String QA = "QAS";
    public static final String DEVELOPMENT = "DEV";
    public static final List<String> ALL = List.of(UNKNOWN, PRODUCTION, QA, DEVELOPMENT);

    private EnvironmentCode() {}

    /**
     * Trims and upper-cases with the root locale, so " prd " becomes PRD; null or any value
     * outside ALL yields UNKNOWN.
     */
    public static String normalize(String environment) {
        if (environment == null) return UNKNOWN;
        String value = environment.trim().toUpperCase(Locale.ROOT);
        return ALL.contains(value) ? value : UNKNOWN;
    }

    public static boolean assignable(String environment) {
        return PRODUCTION.equals(environment) || QA.equals(environment) || DEVELOPMENT.equals(environment);
    }

    public static boolean production(String environment) {
        return PRODUCTION.equals(environment);
    }
}
