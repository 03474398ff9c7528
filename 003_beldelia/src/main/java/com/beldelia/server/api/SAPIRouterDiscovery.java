/*
 * Serves the SAProuter onboarding operations for one SAP system: it checks the caller and the
 * system, then starts, cancels, polls or commits a discovery job held by the manager's
 * RouterDiscovery. Every branch that succeeds falls through to the same status lookup, so each
 * operation answers with the same JSON shape: success plus the job's current state. Failures map
 * to three replies: an expired or unknown job, the message of an invalid-input exception, or a
 * generic onboarding failure.
 */
package com.beldelia.server.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.Manager;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.sap.router.RouterDiscovery;
import com.beldelia.server.sap.router.RouterInventory;
import com.beldelia.server.sap.router.RouterRfcProbe;
import com.beldelia.server.system.SAPSystem;
import com.beldelia.server.user.User;
import com.beldelia.server.user.UserRights;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class SAPIRouterDiscovery {
	private static final ObjectMapper JSON = new ObjectMapper();
	private final RequestContainer api;

	public SAPIRouterDiscovery(RequestContainer api) { this.api = api; }

	public String get(String op) {
		try {
			int sid = Web.getParameterInteger(api.request, "sid");
			SAPSystem system = api.manager.systems.get(sid);
			User user = api.getUser();
			// The caller needs a user, an existing system, the Add right and access to the
			// system's group. Any miss returns access_denied before any other parameter is read.
			if (user == null || system == null || !api.opAllowed(UserRights.ADD)
					|| !user.groupAllowed(system.gid)) {
				return JSON.writeValueAsString(Map.of("success", false, "error",
					"System unavailable or Add permission denied", "code", "access_denied"));
			}
			RouterDiscovery discovery = api.manager.routerDiscovery;
			// The id is read for every operation. For saproutertest it is replaced by the id that
			// start returns, so the closing status call reports the job just created.
			String id = param("id");
			switch (op) {
				case "saproutertest" -> id = discovery.start(user.id, sid, new RouterDiscovery.Input(param("host"),
					param("instance"), param("client"), param("user"), param("password"), param("router"),
					param("alias"), param("environment"), Web.getParameterInteger(api.request, "ostype")),
					new RouterRfcProbe());
				// Nothing to do here: the shared status call after the switch builds the reply.
				case "saprouterstatus" -> {}
				case "saproutercancel" -> discovery.cancel(user.id, sid, id);
				case "saprouteradd" -> {
					String raw = param("selected");
					// The selection is bounded before and after parsing: raw text over 16384
					// characters is rejected, and so is an array with more than 32 entries. Every
					// entry must be a JSON string, and the LinkedHashSet drops duplicates while
					// keeping first-seen order, so ["a","b","a"] yields a, b.
					if (raw.length() > 16384) throw new IllegalArgumentException("Invalid selection");
					JsonNode tree = JSON.readTree(raw);
					if (tree == null || !tree.isArray() || tree.size() > 32) {
						throw new IllegalArgumentException("Select discovered instances first");
					}
					Set<String> ids = new LinkedHashSet<>();
					for (JsonNode item : tree) {
						if (!item.isTextual()) throw new IllegalArgumentException("Invalid selection");
						ids.add(item.asText());
					}
					Manager manager = api.manager;
					// The lambda is the callback that add uses to store the chosen instances. It
					// captures the manager, user and sid from this request.
					discovery.add(user.id, sid, id, ids, (systemId, input, selected, progress) ->
						RouterInventory.add(manager, user, sid, systemId, input, selected, progress));
				}
				default -> { return JsonUtils.error("Unknown SAProuter operation"); }
			}
			return JSON.writeValueAsString(Map.of("success", true, "job",
				discovery.status(user.id, sid, id)));
		} catch (RouterDiscovery.Unavailable e) {
			return "{\"success\":false,\"code\":\"discovery_unavailable\",\"error\":"
				+ "\"This check is unavailable or expired. Run Check again.\"}";
		} catch (IllegalArgumentException e) {
			return JsonUtils.error(e.getMessage());
		} catch (Exception e) {
			// Any other exception gets a generic message, so internal details are never returned
			// to the client.
			return JsonUtils.error("SAProuter onboarding could not complete. Refresh the check and try again.");
		}
	}

	private String param(String name) { return Web.getParameterString(api.request, name); }
}
