package com.beldelia.server.api;

import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.ai.AIException;
import com.beldelia.server.reporting.OpenAIReportClient;
import com.beldelia.server.reporting.ReportEstimate;
import com.beldelia.server.reporting.ReportEvidence;
import com.beldelia.server.reporting.ReportLanguage;
import com.beldelia.server.reporting.ReportReadiness;
import com.beldelia.server.reporting.ReportScope;
import com.beldelia.server.reporting.ReportingService;
import com.beldelia.server.user.UserRights;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * AI management reports kept by ReportingService (data/reporting.db and the PDFs in
 * data/management-reports). A report covers one system ("sid") or, with sid 0, every accessible
 * system, for a "daily" (yyyy-MM-dd) or "monthly" (yyyy-MM) period.
 */
public class SAPIManagementReport {
	private RequestContainer api;

	public SAPIManagementReport(RequestContainer api) {
		this.api = api;
	}

	public String get() {
		ReportingService reporting = api.manager.reporting;
		if(reporting == null) return JsonUtils.error("Management reports are unavailable. Check the server startup configuration.");

		try {
			Map<String, Object> data = new LinkedHashMap<>();
			switch(Web.getParameterString(api.request, "op")) {
				case "list":
					data.put("reports", reporting.jobs.list(api));
					break;
				case "get":
					data.putAll(reporting.jobs.get(api, Web.getParameterString(api.request, "id"), false));
					break;
				case "download":
					// filename and the PDF as base64
					data.putAll(reporting.jobs.get(api, Web.getParameterString(api.request, "id"), true));
					break;
				case "spending":
					data.putAll(reporting.jobs.spending(api));
					break;
				case "readiness":
					data.putAll(ReportReadiness.build(reporting, scope(), period(), includeMaintenance()));
					break;
				case "estimate":
					data.putAll(estimate(reporting));
					break;
				case "create":
					data.put("id", create(reporting));
					break;
				default:
					return JsonUtils.error("Incorrect operation");
			}
			data.put("success", true);
			return ReportEvidence.JSON.writeValueAsString(data);
		}
		catch(IllegalArgumentException | AIException e) {
			// These messages are written for display.
			return JsonUtils.error(e.getMessage());
		}
		catch(Exception e) {
			return JsonUtils.error("The management report request could not be completed");
		}
	}

	private ReportScope scope() {
		return ReportScope.resolve(api, Web.getParameterInteger(api.request, "sid"));
	}

	private ReportEvidence.Period period() {
		return ReportEvidence.Period.parse(Web.getParameterString(api.request, "type"), Web.getParameterString(api.request, "period"));
	}

	private boolean includeMaintenance() {
		return Web.getParameterBoolean(api.request, "includeMaintenance");
	}

	private ReportLanguage language() {
		return ReportLanguage.parse(Web.getParameterString(api.request, "language"));
	}

	/**
	 * The price estimate for the evidence of the selected scope and period. Its
	 * configurationRevision is what "create" expects back as "revision".
	 */
	private Map<String, Object> estimate(ReportingService reporting) throws Exception {
		Map<String, Object> evidence = ReportEvidence.build(reporting, scope(), period(), includeMaintenance());
		OpenAIReportClient.Configuration configuration = api.manager.ai == null ? null : OpenAIReportClient.configuration(api.manager.ai);
		return ReportEstimate.build(evidence, configuration, language(), reporting.repository, api);
	}

	/**
	 * Queues a paid generation; needs the ADD right and a POST. The revision of the shown estimate
	 * must still match the AI settings.
	 */
	private String create(ReportingService reporting) throws Exception {
		if(!api.opAllowed(UserRights.ADD)) throw new IllegalArgumentException("Insufficient user privileges");
		if(!"POST".equals(api.request.getMethod())) throw new IllegalArgumentException("Create reports with a POST request");
		if(api.manager.ai == null) throw new IllegalArgumentException("AI settings are unavailable. Check the server startup configuration.");

		ReportScope scope = scope();
		Map<String, Object> evidence = ReportEvidence.build(reporting, scope, period(), includeMaintenance());
		OpenAIReportClient.Configuration configuration = OpenAIReportClient.configuration(api.manager.ai);
		return reporting.jobs.create(api, scope, evidence, language(), configuration, Web.getParameterString(api.request, "revision"));
	}
}
