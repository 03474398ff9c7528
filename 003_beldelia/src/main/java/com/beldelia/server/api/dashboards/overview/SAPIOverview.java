/*
 * Serves the architecture overview as JSON. get loads the inventory and classification, captures
 * one snapshot from them, then branches on the "op" parameter: "details" returns a filtered page
 * of items, an empty op or "list" returns the counts together with the status summary, and any
 * other op returns an error. Failures come back as JSON error strings, not as exceptions.
 */
package com.beldelia.server.api.dashboards.overview;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.environment.EnvironmentInventory;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON endpoint for Architecture Overview counts, status and details.  Omitted numeric parameters
 * use their default and an invalid value is a client error rather than a silent fallback.
 */
public final class SAPIOverview {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final RequestContainer api;

    public SAPIOverview(final RequestContainer api) {
        this.api = api;
    }

    public String get() {
        try {
            final var inventory = new EnvironmentInventory(api).list();
            final var classification = OverviewClassification.read(api.db);
            final var snapshot = OverviewSnapshot.capture(inventory, classification, api);
            // With no request there is no op, so the default list response is built.
            final String operation = api.request == null
                ? ""
                : Web.getParameterString(api.request, "op");

            if ("details".equals(operation)) {
                final var filter = new OverviewDetails.Filter(
                    param("view"), param("category"), param("kind"), param("environment"),
                    param("health"), param("severity"), param("search"),
                    number("page", 0), number("pageSize", 10)
                );

                return JSON.writeValueAsString(OverviewDetails.list(snapshot, filter));
            }

            if (!operation.isEmpty() && !operation.equals("list"))
                return JsonUtils.error("Incorrect operation");

            // Counts are taken from the inventory and classification, while status comes from the
            // snapshot; the result is copied into a LinkedHashMap so "status" can be added after
            // the count keys.
            final Map<String, Object> response =
                new LinkedHashMap<>(OverviewCounts.summarize(inventory, classification));

            response.put("status", OverviewStatus.summarize(snapshot));

            return JSON.writeValueAsString(response);
        } catch (final IllegalArgumentException e) {
            return JsonUtils.error(e.getMessage());
        } catch (final Exception ignored) {
            return JsonUtils.error("Could not load the architecture overview.");
        }
    }

    private String param(final String name) {
        return Web.getParameterString(api.request, name);
    }

    /**
     * A blank value yields the fallback, so an empty pageSize gives 10; a non-numeric value such
     * as "abc" is a client error. No range is checked here.
     */
    private int number(final String name, final int fallback) {
        final String value = param(name);

        if (value.isBlank()) return fallback;
        try { return Integer.parseInt(value); }
        catch (final NumberFormatException ignored) { throw new IllegalArgumentException("Incorrect parameter"); }
    }
}
