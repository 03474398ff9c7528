/*
 * Checks the reporting rules one at a time. It covers the cost estimate built from a response's
 * usage and the allowed range of report output tokens. It also covers how a reasoning effort is
 * chosen per model, and the evidence that ReportEvidence.build assembles from observations stored
 * in a ReportingRepository. Each test stands alone. Only the evidence test writes to disk, and its
 * database lives in a JUnit temporary folder.
 */
package com.beldelia.server.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.beldelia.server.ai.AISettingsStore;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ReportRulesTest {

	@Test
	void costAndUsageSums() throws Exception {
		// two calls in one container and a citation of it count as one container session
		JsonNode response = ReportEvidence.JSON.readTree("{\"model\":\"gpt-6-sol\",\"service_tier\":\"default\",\"output\":["
				+ "{\"type\":\"code_interpreter_call\",\"container_id\":\"c1\"},{\"type\":\"code_interpreter_call\",\"container_id\":\"c1\"},"
				+ "{\"type\":\"message\",\"content\":[{\"annotations\":[{\"type\":\"container_file_citation\",\"container_id\":\"c1\"}]}]}],"
				+ "\"usage\":{\"input_tokens\":1000,\"input_tokens_details\":{\"cached_tokens\":300,\"cache_write_tokens\":200},"
				+ "\"output_tokens\":500,\"output_tokens_details\":{\"reasoning_tokens\":100}}}");
		ReportCost.Usage usage = ReportCost.Usage.from(response);
		// Both code_interpreter_call items and the citation name container c1, so the usage counts
		// one container, not three.
		assertEquals(1, usage.containers());
		// 500 x 2.00 + 300 x 0.20 + 200 x 2.50 + 500 x 10.00 per million, plus 0.03 for the container
		assertEquals(36_560_000L, ReportCost.estimate("gpt-6-sol", usage).nanoUsd());
		// Pricing under an alias other than the model named in the response gives an estimate
		// whose details carry this reason.
		assertEquals("The returned model does not match the saved pricing alias.",
				ReportCost.estimate("gpt-6-luna", usage).details().get("reason"));
		ReportCost.Usage flex = new ReportCost.Usage("gpt-6-sol", "flex", 1000L, 0L, 0L, 500L, 1);
		// The same counts on the flex tier get no price at all: nanoUsd is null rather than zero.
		assertNull(ReportCost.estimate("gpt-6-sol", flex).nanoUsd());
	}

	@Test
	void reportTokenLimits() {
		// Both ends of the range are accepted: 1,000 and 100,000 pass, while 999 and 100,001 throw
		// IllegalArgumentException.
		AISettingsStore.validateReportTokens(1_000);
		AISettingsStore.validateReportTokens(100_000);
		assertThrows(IllegalArgumentException.class, () -> AISettingsStore.validateReportTokens(999));
		assertThrows(IllegalArgumentException.class, () -> AISettingsStore.validateReportTokens(100_001));
	}

	@Test
	void effortSelection() {
		// With the saved effort at MODEL_DEFAULT and an empty override, gpt-6-luna resolves to
		// medium. gpt-4.1-mini takes no effort at all, which shows as not_applicable with a null
		// last field.
		assertEquals(new ReportEffort.Selection("default", "medium", "default", "medium"),
				ReportEffort.resolve("gpt-6-luna", ReportEffort.MODEL_DEFAULT, ""));
		assertEquals(new ReportEffort.Selection("default", "not_applicable", "default", null),
				ReportEffort.resolve("gpt-4.1-mini", ReportEffort.MODEL_DEFAULT, "default"));
		// An explicit override wins over the saved effort: low saved and high requested gives
		// high, marked as an override.
		assertEquals(new ReportEffort.Selection("high", "high", "override", "high"),
				ReportEffort.resolve("gpt-6-luna", "low", "high"));
		// An effort the model does not accept, here none for gpt-6.1-sol, is refused with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> ReportEffort.resolve("gpt-6.1-sol", "none", "default"));
	}

	@Test
	void evidenceSelectionAndCoverage(@TempDir Path dir) throws Exception {
		// Yesterday in UTC, so the daily period lies wholly in the past.
		LocalDate day = LocalDate.now(ZoneOffset.UTC).minusDays(1);
		long start = day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
		try (ReportingRepository repository = new ReportingRepository(dir.resolve("reporting.db"))) {
			// h:1 has 50 and 90 at 60,000 and 400,000 ms past midnight, plus 99 inside
			// maintenance. h:2 is outside the scope set below.
			List<ReportObservation> rows = List.of(cpu("h:1", 50, start + 60_000, false), cpu("h:1", 90, start + 400_000, false),
					cpu("h:1", 99, start + 700_000, true), cpu("h:2", 10, start + 60_000, false));
			// The write built by observations is run with executeBlocked, and its result must show
			// no error before the evidence is read back.
			assertFalse(repository.database.executeBlocked(repository.observations(rows, "batch-1")).error);
			ReportScope scope = new ReportScope();
			scope.entities.add("h:1");
			scope.systems.add(Map.of("id", 1, "name", "T01", "entities", Set.of("h:1")));
			Map<String, Object> evidence = ReportEvidence.build(repository, Map.of(), scope,
					ReportEvidence.Period.parse("daily", day.toString()), false);
			// only the scoped entity outside maintenance; 2 of 288 five-minute windows
			List<Map<String, Object>> metrics = (List<Map<String, Object>>) evidence.get("metrics");
			// The maintenance row is left out, so the mean is (50 + 90) / 2 = 70. The two rows
			// fall in windows 0 and 1 of 300,000 ms each, and 2 / 288 is 0.694 %, shown rounded as
			// 0.69.
			assertEquals(1, metrics.size());
			assertEquals(List.of(70.0, 0.69, true), List.of(metrics.get(0).get("mean"), metrics.get(0).get("coverage"),
					metrics.get(0).get("review")));
			assertEquals(1, ((List<?>) evidence.get("findings")).size());
		}
	}

	/**
	 * Builds an ok cpu observation. The digits after the two-character prefix of the entity id are
	 * parsed into the fourth field, so h:1 gives 1, and an id with no digits there throws
	 * NumberFormatException.
	 */
	private static ReportObservation cpu(String entity, double value, long time, boolean maintenance) {
		return new ReportObservation("st06", entity, 0, Integer.parseInt(entity.substring(2)), 0, "cpu", "", value, time,
				maintenance, "ok", "");
	}
}
