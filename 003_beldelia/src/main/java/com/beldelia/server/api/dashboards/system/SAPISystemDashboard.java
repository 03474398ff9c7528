/*
 * Builds the dashboard JSON for one system. get picks the op (default "sections") and checks the
 * admin right for "admin". It then creates a DashboardContext, which validates the system, and
 * merges the ObjectNodes from DashboardSAP, DashboardHosts, DashboardInstances and
 * DashboardDatabase into one "sections" object. A later setAll overwrites any earlier key with the
 * same name.
 */
package com.beldelia.server.api.dashboards.system;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;

/**
 * JSON endpoint of the system dashboard. Every reply holds the system ("sid") and the sections
 * the helpers build; each section carries its own status, so one failing source does not fail the
 * page.
 *
 * <ul>
 * <li>op "sections" (default): the sections of one tab ("tab", default overview). SAP tabs are
 * overview, abap, performance, jobs and operations (workload period from "periodType" D/W/M and
 * "period" yyyy-mm-dd); "hosts" adds host history, capacity and availability, "instances" the
 * instance metrics and "database" the metrics of database "databaseid" (0 = the first).</li>
 * <li>op "live": the fast-changing host and work-process sections only.</li>
 * <li>op "admin": SAP users, certificates, admin users and licenses; administrators only.</li>
 * </ul>
 */
public final class SAPISystemDashboard {
	private final RequestContainer api;

	public SAPISystemDashboard(final RequestContainer api) {
		this.api = api;
	}

	public String get() {
		try {
			// A missing or empty op means "sections".
			final String op = param("op").isEmpty() ? "sections" : param("op");
			if (!op.equals("sections") && !op.equals("live") && !op.equals("admin"))
				return JsonUtils.error("Incorrect operation");
			// Rights are checked before the context is built, so a non-administrator's request
			// never reaches the system lookup.
			if (op.equals("admin") && !api.adminUser())
				return JsonUtils.error("Insufficient user privileges");

			// Throws IllegalArgumentException for a missing or forbidden system.
			final DashboardContext context = new DashboardContext(api, Web.getParameterInteger(api.request, "sid"));

			// "abapInstance" is null when the context has no ABAP instance; "generatedAt" is in
			// milliseconds.
			final ObjectNode response = DashboardJson.obj("success", true,
				"system", DashboardJson.obj("id", context.system.id, "code", context.system.getCode(),
					"name", context.system.name, "abap", context.isAbap,
					"abapInstance", context.abap == null ? null : context.abap.id),
				"generatedAt", System.currentTimeMillis());
			final ObjectNode sections = DashboardJson.obj();

			// "live" never reads "tab", so the same two sections come back whatever tab is open.
			if (op.equals("live")) {
				sections.setAll(DashboardHosts.live(context));
				sections.setAll(DashboardSAP.live(context));
			} else if (op.equals("admin")) {
				// The admin view passes no tab, an empty period and the admin flag set to true.
				sections.setAll(DashboardSAP.sections(context, null, "", "", true));
			} else {
				// An unknown tab name is passed on to DashboardSAP as given, and the host part
				// then falls back to the live sections.
				final String tab = param("tab").isEmpty() ? "overview" : param("tab");
				sections.setAll(DashboardSAP.sections(context, tab, param("periodType"), param("period"), false));
				// Only overview and hosts get the full host sections; every other tab gets the
				// live host sections only.
				if (tab.equals("overview") || tab.equals("hosts"))
					sections.setAll(DashboardHosts.sections(context, tab));
				else
					sections.setAll(DashboardHosts.live(context));
				// Instance metrics go through the probe, so they are read only on request, or on
				// the overview of a system without ABAP.
				if (tab.equals("instances") || (tab.equals("overview") && !context.isAbap))
					sections.setAll(DashboardInstances.sections(context));
				// Example: the overview of an ABAP system gets the SAP, host and database
				// sections, while the overview of a non-ABAP system gets the SAP, host and
				// instance sections instead.
				if (tab.equals("database") || (tab.equals("overview") && context.isAbap))
					sections.setAll(DashboardDatabase.sections(context, Web.getParameterInteger(api.request, "databaseid")));
			}

			response.set("sections", sections);
			// A serialization failure is caught by the general handler below and becomes the
			// generic error.
			return DashboardJson.MAPPER.writeValueAsString(response);
		} catch (final IllegalArgumentException e) {
			// The message of an IllegalArgumentException reaches the client as it is, for example
			// the one DashboardContext throws for a missing or forbidden system.
			return JsonUtils.error(e.getMessage());
		} catch (final Exception e) {
			return JsonUtils.error("Could not load the system dashboard.");
		}
	}

	/**
	 * Reads one request parameter as a string.
	 */
	private String param(final String name) {
		return Web.getParameterString(api.request, name);
	}
}
