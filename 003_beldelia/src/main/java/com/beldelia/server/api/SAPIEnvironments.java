/*
 * Dispatches environment requests by the "op" parameter and returns a JSON string for each. It
 * lists environments, previews an assignment for a system id, and applies it or updates one entry.
 * The two write operations run only on POST. An IllegalArgumentException passes its message to the
 * caller. Any other failure becomes one generic error, so callers always get JSON and never an
 * exception.
 */
package com.beldelia.server.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.environment.EnvironmentInventory;
import com.beldelia.server.environment.SystemEnvironmentAssignment;
import com.beldelia.server.user.UserRights;

import java.util.Map;

public final class SAPIEnvironments {
	private static final ObjectMapper JSON = new ObjectMapper();
	private final RequestContainer api;

	public SAPIEnvironments(RequestContainer api) {
		this.api = api;
	}

	public String get() {
		try {
			// Built before the switch, so it exists for every op, including the ones that use
			// SystemEnvironmentAssignment instead.
			EnvironmentInventory environments = new EnvironmentInventory(api);
			return switch (Web.getParameterString(api.request, "op")) {
				case "list" -> JSON.writeValueAsString(Map.of("success", true, "items", environments.list(),
						"canEdit", api.opAllowed(UserRights.ADD)));
				case "related" -> JSON.writeValueAsString(new SystemEnvironmentAssignment(api).preview(
						Web.getParameterInteger(api.request, "id")));
				// Any method other than POST gets an error before any parameter is read or
				// anything is applied.
				case "apply-related" -> !"POST".equalsIgnoreCase(api.request.getMethod())
						? JsonUtils.error("Use POST to update an environment.")
						: JSON.writeValueAsString(new SystemEnvironmentAssignment(api).apply(
						Web.getParameterInteger(api.request, "id"),
						Web.getParameterString(api.request, "environment"),
						Web.getParameterString(api.request, "revision")));
				case "update" -> !"POST".equalsIgnoreCase(api.request.getMethod())
						? JsonUtils.error("Use POST to update an environment.")
						: environments.update(Web.getParameterString(api.request, "kind"),
						Web.getParameterInteger(api.request, "id"),
						Web.getParameterString(api.request, "environment"));
				default -> JsonUtils.error("Incorrect operation");
			};
		} catch (IllegalArgumentException e) {
			return JsonUtils.error(e.getMessage());
		} catch (Exception e) {
			return JsonUtils.error("Could not load environments.");
		}
	}
}
