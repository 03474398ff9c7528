/*
 * Serves the autodiscovery API. get() first checks that the caller is a local administrator, then
 * dispatches on the "op" request parameter to the Autodiscovery service or to DiscoveryInventory
 * and DiscoveryInsertion, and writes the collected map as JSON. Validation failures are thrown as
 * IllegalArgumentException or IllegalStateException and reach the client as their own message; any
 * other failure becomes one generic error. Insertion operations add more gates: the ADD right, the
 * POST method and group checks on the destination, all before anything is tested, saved or
 * configured.
 */
package com.beldelia.server.api.discovery;

import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.autodiscovery.Autodiscovery;
import com.beldelia.server.autodiscovery.DiscoveryConfig;
import com.beldelia.server.host.Host;
import com.beldelia.server.user.UserRights;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class SAPIAutoDiscovery
{
private final RequestContainer api;
private final Autodiscovery service;

public SAPIAutoDiscovery(final RequestContainer request, final Autodiscovery autodiscovery)
{
api = request;
service = autodiscovery;
}

public String get()
{
// The check runs before the try block, so a refused caller gets its error without the service
// being touched.
if (!allowed(api)) return JsonUtils.error("Autodiscovery requires a local administrator account");
try
{
// LinkedHashMap keeps "success" as the first JSON key, followed by the other keys in the order
// each case adds them.
final Map<String, Object> result = new LinkedHashMap<>();
result.put("success", Boolean.valueOf(true));
switch(param("op"))
{
case "settings":
result.putAll(service.settings()); break;
case "save":
service.save(DiscoveryConfig.parse(requiredConfig()));
result.put("config", service.config());
result.put("status", service.status());
break;
case "estimate":
result.put("estimate", service.estimates(DiscoveryConfig.parse(requiredConfig()))); break;
case "start":
service.begin(DiscoveryConfig.parse(requiredConfig()));
result.put("config", service.config());
result.put("status", service.status());
break;
case "pause":
service.pause();
result.put("status", service.status());
break;
case "resume":
service.resumeScan();
result.put("status", service.status());
break;
case "stop":
service.stopScan();
result.put("status", service.status());
break;
case "status":
result.put("status", service.status()); break;
case "results":
final String query = param("query");
String filter = param("filter");
// A query longer than 256 characters is rejected. An empty filter falls back to "all", and any
// value outside the three names is rejected. Both offsets go through offset(), so "abc" or "70000"
// fail as an invalid page offset.
if (query.length() > 256) throw new IllegalArgumentException("Search is too long");
if (filter.isEmpty()) filter = "all";
if (!Set.of("all", "responsive", "nonresponsive").contains(filter)) throw new IllegalArgumentException("Invalid host filter");
result.putAll(service.results(query, filter, offset("offset"), param("ip"), offset("portOffset")));
break;
case "prepareInsertion":
case "insert":
case "testDatabase":
case "configureRfc":
if (!api.opAllowed(UserRights.ADD)) throw new IllegalArgumentException("Insufficient user privileges");
if (!"POST".equalsIgnoreCase(api.request.getMethod()))
throw new IllegalArgumentException("Insertion operations require POST.");
final String kind = param("kind");
// All insertion operations share these steps: the service resolves the item from run id, ip, kind
// and item id, and the selection parameter is then parsed against that item.
final DiscoveryInventory.Target selected = DiscoveryInventory.Target.from(kind,
service.insertionItem(param("runId"), param("ip"), kind, param("itemId")));
final DiscoveryInventory inventory = new DiscoveryInventory(api.db);
final DiscoveryInventory.Form form = DiscoveryInventory.Form.parse(selected, param("selection"));
// prepareInsertion passes whether the selection is blank; the insert branch below always passes
// false.
if (param("op").equals("prepareInsertion"))
result.putAll(inventory.prepare(selected, form, param("selection").isBlank()));
else if (param("op").equals("testDatabase"))
{
checkDestination(form.groupId, form.hostId);
DiscoveryInsertion.testDatabase(api.db, selected, form);
}
else if (param("op").equals("configureRfc"))
{
// configureRfc needs a receipt stored by an earlier insert with the same requestId. Without one it
// refuses; with one, the caller must also be allowed on the saved group.
final DiscoveryInventory.Saved saved = inventory.receipt(param("requestId"), selected);
if (saved == null) throw new IllegalArgumentException("Insert the instance before configuring RFC.");
if (!api.getUser().groupAllowed(saved.groupId())) throw new IllegalArgumentException("Insufficient user privileges");
result.put("rfcStatus", DiscoveryInsertion.configureRfc(api.manager, selected,
saved, DiscoveryInsertion.Rfc.parse(param("credentials"))));
}
else
{
// The insert path runs prepare again to get the resolved group and host ids and checks them
// against the caller's rights. Only then does it save, so a refused destination leaves nothing
// stored.
@SuppressWarnings("unchecked")
final Map<String, Object> resolved = (Map<String, Object>) inventory.prepare(
selected, form, false).get("resolved");
checkDestination(((Number) resolved.get("groupId")).intValue(),
((Number) resolved.get("hostId")).intValue());
final DiscoveryInventory.Saved saved = inventory.save(selected, form, param("requestId"));
result.put("saved", saved.json());
result.put("warnings", DiscoveryInsertion.activate(api.manager, saved, selected));
}
break;
default : throw new IllegalArgumentException("Unknown Autodiscovery operation");
}
return DiscoveryConfig.JSON.writeValueAsString(result);
}
catch(final IllegalArgumentException | IllegalStateException error)
{
return JsonUtils.error(error.getMessage());
}
catch(final Exception | LinkageError error)
{
// LinkageError is caught too, so even a class loading failure returns the generic message instead
// of escaping the request.
return JsonUtils.error("Autodiscovery request failed. Refresh the page and try again.");
}
}

/**
 * An id of zero or below skips its check, and a host id that matches no known host is let through.
 * Otherwise the caller must be allowed on the host's group list.
 */
private void checkDestination(final int groupId, final int hostId)
{
if (groupId > 0 && !api.getUser().groupAllowed(groupId))
throw new IllegalArgumentException("Insufficient user privileges");
if (hostId > 0)
{
final Host host = api.manager.hosts.get(hostId);
if (host != null && !api.getUser().groupAllowed(host.gidlist()))
throw new IllegalArgumentException("Insufficient user privileges");
}
}

/**
 * Requires an administrator whose request and user are both not marked remote. RemoteConnector
 * marks its users remote, so requests arriving through it are always refused here.
 */
public static boolean allowed(final RequestContainer request)
{
return request != null && request.getUser() != null && request.adminUser() && !request.remote && !request.getUser().remote;
}

private String requiredConfig()
{
final String configuration = param("config");
if (configuration.isBlank()) throw new IllegalArgumentException("Discovery settings are required");
return configuration;
}

private String param(final String name)
{
return Web.getParameterString(api.request, name);
}

/**
 * An empty value gives 0, "120" gives 120, and "-1", "70000" or "x" all throw the same validation
 * error.
 */
private int offset(final String name)
{
final String raw = param(name);
if (raw.isEmpty()) return 0;
try
{
final int parsed = Integer.parseInt(raw);
if (parsed >= 0 && parsed <= 65536) return parsed;
}
catch(final NumberFormatException error)
{
// Reported below as one consistent validation failure.
}
throw new IllegalArgumentException("Invalid page offset");
}
}
