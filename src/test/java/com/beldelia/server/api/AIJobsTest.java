package com.beldelia.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldelia.common.host.SRAlert;
import com.beldelia.server.Manager;
import com.beldelia.server.TestServer;
import com.beldelia.server.ai.OpenAIModelCatalog;
import com.beldelia.server.reporting.ReportObservation;
import com.beldelia.stubs.AIServiceStandIn;
import com.fasterxml.jackson.databind.JsonNode;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.List;

/** AI settings, alert analysis and management reports through the server and the AI service stand-in. */
class AIJobsTest {

	private static final String KEY = "sk-standin-" + Long.toHexString(System.nanoTime());
	private static Manager manager;
	private static TestServer.Client admin;

	@BeforeAll
	static void standIn() throws Exception {
		System.setProperty("beldelia.openai.url", AIServiceStandIn.start(0, List.of(KEY)));
		manager = TestServer.start();
		admin = TestServer.login("admin", "admin");
	}

	/** A connection test and a save with its receipt, as the settings page does. */
	private static JsonNode configure(String model) {
		JsonNode test = admin.postJson("aisettings", "op", "test", "apiKey", KEY);
		return admin.postJson("aisettings", "op", "save", "testId", test.path("testId").asText(), "apiKey", KEY, "model", model);
	}

	/**
	 * Calls once, then retries once a second up to 60 times. It returns the last reply whether or
	 * not done became true, so the caller's assertions show the final state.
	 */
	private static JsonNode waitFor(java.util.function.Supplier<JsonNode> call, java.util.function.Predicate<JsonNode> done)
			throws InterruptedException {
		JsonNode reply = call.get();
		for (int i = 0; i < 60 && !done.test(reply); i++) {
			Thread.sleep(1000);
			reply = call.get();
		}
		return reply;
	}

	@Test
	void aiSettings() {
		assertEquals("OpenAI rejected the API key. (HTTP 401)",
				admin.postJson("aisettings", "op", "test", "apiKey", "sk-wrong-key-0000000000").path("error").asText());
		JsonNode test = admin.postJson("aisettings", "op", "test", "apiKey", KEY);
		assertEquals("[\"gpt-4.1-mini\",\"gpt-6-luna\",\"gpt-6-sol\",\"text-embedding-3-small\"]", test.path("models").toString());
		JsonNode recommendation = admin.postJson("aisettings", "op", "recommend", "testId", test.path("testId").asText(), "apiKey", KEY);
		// The recommendation depends on the model catalogue being fresh at the current time. When
		// it is stale the server refuses to recommend, so both outcomes are accepted.
		if (OpenAIModelCatalog.fresh(System.currentTimeMillis()))
			assertEquals("gpt-6-luna", recommendation.path("model").asText(), recommendation.toString());
		else
			assertTrue(recommendation.path("error").asText().contains("catalogue needs review"), recommendation.toString());
		JsonNode saved = admin.postJson("aisettings", "op", "save", "testId", test.path("testId").asText(), "apiKey", KEY, "model", "gpt-6-sol");
		// The masked key shows the key's last four characters after a five-character prefix.
		assertEquals(KEY.substring(KEY.length() - 4), saved.path("maskedKey").asText().substring(5), saved.toString());
		assertEquals("Report output-token limit must be between 1,000 and 100,000.",
				admin.postJson("aisettings", "op", "report-options", "maxOutputTokens", "999").path("error").asText());
		admin.postJson("aisettings", "op", "report-options", "maxOutputTokens", "20000", "reasoningEffort", "low");
		JsonNode status = admin.json("aisettings", "op", "status");
		// The four fields are joined into one string, so a single assertion shows all of them when
		// it fails.
		assertEquals("gpt-6-sol 20000 low true", status.path("model").asText() + " " + status.path("reportMaxOutputTokens")
				+ " " + status.path("reportEffort").path("effectiveDefault").asText() + " " + status.path("configured"));
	}

	@Test
	void alertAnalysis() throws Exception {
		configure("gpt-6-luna");
		// nanoTime makes the alert text unique, so it can be picked out from alerts raised by
		// other tests.
		String details = "port " + System.nanoTime() + " closed";
		manager.alerts.creator.queue(manager.appHost(), (byte) 2, 17, "Port is not reachable", details, "");
		SRAlert alert = null;
		// A thread stores queued alerts, so this waits up to 50 × 200 ms = 10 s for the alert to
		// appear with a stored id above zero.
		for (int i = 0; i < 50 && alert == null; i++) {
			Thread.sleep(200);
			alert = manager.alerts.alerts().values().stream().filter(a -> details.equals(a.details) && a.id > 0).findFirst().orElse(null);
		}
		JsonNode reply = admin.postJson("alerts", "op", "analyse", "id", "" + alert.id);
		assertTrue(reply.path("analysis").asText().contains("Port is not reachable " + details), reply.toString());
	}

	@Test
	void managementReport() throws Exception {
		configure("gpt-6-luna");
		// A short SID that is new for each run: a nanoTime of 123456789 gives R56789.
		String code = "R" + System.nanoTime() % 100_000;
		int sid = admin.json("systems", "op", "addsystem", "sid", code, "name", "Report test", "environment", "PRD").path("id").asInt();
		// The observation goes into the ingestion queue and is written later, which is why the
		// create below is retried.
		manager.reporting.ingestion.offer(new ReportObservation("sap.sdf-mon", "s:" + sid, sid, 0, 0, "sdf_analyses", "", 3,
				System.currentTimeMillis(), false, "ok", ""));
		String today = LocalDate.now(ZoneOffset.UTC).toString();
		String[] scope = {"sid", "" + sid, "type", "daily", "period", today, "language", "en"};
		// The estimate returns the configuration revision, and create must send it back.
		String revision = admin.json("managementreport", concat(scope, "op", "estimate")).path("configurationRevision").asText();
		// creation is refused until the ingestion writer has stored the observation
		JsonNode created = waitFor(() -> admin.postJson("managementreport", concat(scope, "op", "create", "revision", revision)),
				reply -> reply.has("id"));
		String id = created.path("id").asText();
		JsonNode report = waitFor(() -> admin.json("managementreport", "op", "get", "id", id),
				reply -> !List.of("queued", "generating").contains(reply.path("status").asText()));
		assertEquals("completed", report.path("status").asText(), report.toString());
		assertEquals("estimated", report.path("cost").path("status").asText());
		assertTrue(admin.json("managementreport", "op", "list").toString().contains(id));
		// The download returns the PDF as Base64 inside JSON. Its extracted text must name the new
		// system and count the one observation offered above.
		byte[] pdf = Base64.getDecoder().decode(admin.json("managementreport", "op", "download", "id", id).path("base64").asText());
		try (PDDocument document = PDDocument.load(pdf)) {
			String text = new PDFTextStripper().getText(document);
			assertTrue(text.contains("Scope: " + code) && text.contains("Available SDF analyses: n=1"), text);
		}
		assertTrue(admin.json("managementreport", "op", "spending").path("monthly").path("known").asInt() >= 1);
	}

	/**
	 * Copies the scope and appends the extra pairs, leaving the shared scope array unchanged for
	 * the next call.
	 */
	private static String[] concat(String[] first, String... more) {
		String[] all = java.util.Arrays.copyOf(first, first.length + more.length);
		System.arraycopy(more, 0, all, first.length, more.length);
		return all;
	}
}
