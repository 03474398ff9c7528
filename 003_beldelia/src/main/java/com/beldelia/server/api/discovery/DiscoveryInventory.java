/*
 * Turns one discovered instance or database into inventory rows (group, system, host, monitored
 * item) and records each insertion as a receipt keyed by a caller-supplied request ID, so a
 * repeated request returns the stored result. Target.from checks the raw discovery map and derives
 * a source key and port, and Form layers JSON settings over defaults taken from that Target.
 * prepare and save both run resolve over the current group, system and host rows to collect
 * blocking issues. save then builds one batch that resolves or creates each parent through a
 * one-row temporary context table, checks conflicts, inserts or reuses the item and writes the
 * receipt, which receipt, previous and checkFingerprint read back.
 */
package com.beldelia.server.api.discovery;

import com.fasterxml.jackson.databind.JsonNode;
import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.database.SRQueryBatch;
import com.beldelia.common.utils.Crypto;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.autodiscovery.DiscoveryConfig;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Idempotent inventory insertion for discovered instances and databases. */
public final class DiscoveryInventory {
  /**
   * Serves every lookup and the insertion batch; the receipts table is created only inside that
   * batch, so lookups check first that it exists.
   */
  private final DatabaseSQLite db;

  public DiscoveryInventory(DatabaseSQLite db) {
    this.db = db;
  }

  /**
   * key is kind, ip and discovery id joined by slashes, which ties receipts to one discovered
   * source across requests; number is the two-digit instance number.
   */
  public record Target(String key, String kind, String sid, String host, String ip, String number,
      String name, int port, boolean abap) {
    /**
     * Rejects an unknown kind, a missing or malformed number, or a database not reported with the
     * accepted type, each as IllegalArgumentException.
     */
    public static Target from(String endpoint, Map<String, String> info) {
      if (!Set.of("instance", "database").contains(endpoint))
        throw invalid("Invalid discovered item type");
      String number = info.getOrDefault("number", "");
      // Exactly two digits are required, so "7" and "007" fail, and the parseInt calls below
      // cannot throw.
      if (!number.matches("[0-9]{2}"))
        throw invalid("A two-digit instance number is required before insertion.");
      if (endpoint.equals("database") && !info.getOrDefault("type", "").equals("SAP HANA"))
        throw invalid("Only identified SAP HANA databases can be inserted here.");
      // Default port derives from the instance number; instances may override it with a
      // discovered HTTP port.
      int port = endpoint.equals("database") ? 30015 + 100 * Integer.parseInt(number)
          : 50013 + 100 * Integer.parseInt(number);
      // For instances the port is chosen in order: derived default, then httpPort if within
      // 1..65535, then the explicit port of an http propertiesEndpoint, so the URI wins when both
      // exist. Example: number 02 gives 50213, httpPort 8000 replaces it, and an endpoint on port
      // 8001 replaces that; a database with number 02 keeps 30215.
      if (endpoint.equals("instance")) {
        try {
          // A missing or non-numeric httpPort throws NumberFormatException here, leaving the
          // current port.
          int httpPort = Integer.parseInt(info.getOrDefault("httpPort", ""));
          if (httpPort > 0 && httpPort <= 65535)
            port = httpPort;
        } catch (NumberFormatException ignored) {
        }
        try {
          // A malformed endpoint throws IllegalArgumentException; an https scheme or a URI without
          // a port (getPort -1) leaves the port unchanged.
          URI endpointUri = URI.create(info.getOrDefault("propertiesEndpoint", ""));
          if ("http".equals(endpointUri.getScheme()) && endpointUri.getPort() > 0)
            port = endpointUri.getPort();
        } catch (IllegalArgumentException ignored) {
        }
      }
      // host falls back to ip when absent; a present but blank host is replaced by ip in the
      // constructor call below.
      String ip = info.getOrDefault("ip", ""), host = info.getOrDefault("host", ip);
      // A missing id still yields a key ending in a slash, so such items from one ip share a key.
      String key = endpoint + "/" + ip + "/" + info.getOrDefault("id", "");
      // features is pipe-separated; abap is true only for an exact, case-sensitive ABAP token.
      boolean abap = Arrays.stream(info.getOrDefault("features", "").split("\\|"))
          .anyMatch("ABAP"::equals);
      return new Target(key, endpoint, info.getOrDefault("sid", ""), host.isBlank() ? ip : host, ip,
          number, info.getOrDefault("name", ""), port, abap);
    }
  }

  /**
   * Mutable settings for one insertion. The three ids use 0 for nothing chosen, -1 for an explicit
   * request to create a new row, and a positive value for an existing row, as resolve reads them.
   */
  public static final class Form {
    public int groupId, systemId, hostId, port;
    public String groupCode = "", groupName = "", systemCode = "", systemName = "", hostName = "",
        hostAlias = "", name = "", alias = "", user = "", password = "";

    /**
     * Without a discovered name the item is named from its kind and number: database 00 becomes
     * HDB00, instance 10 becomes "Instance 10".
     */
    public static Form defaults(Target t) {
      Form f = new Form();
      f.systemCode = t.sid;
      f.systemName = t.sid;
      f.hostName = t.host;
      f.name = t.name.isBlank() ? (t.kind.equals("database") ? "HDB" : "Instance ") + t.number
          : t.name;
      f.port = t.port;
      return f;
    }

    /**
     * Null or blank JSON returns the defaults untouched; otherwise absent fields keep their
     * defaults and present fields must have the right JSON type and stay within length or range.
     */
    public static Form parse(Target t, String json) {
      Form f = defaults(t);
      if (json == null || json.isBlank())
        return f;
      // The size check runs before parsing, so oversized input is rejected without building a
      // tree.
      if (json.length() > 16_384)
        throw invalid("Insertion settings are too large.");
      try {
        JsonNode n = DiscoveryConfig.JSON.readTree(json);
        if (n == null || !n.isObject())
          throw invalid("Invalid insertion settings.");
        // Ids accept -1 up to Integer.MAX_VALUE; anything lower is rejected rather than read as
        // "none".
        f.groupId = integer(n, "groupId", 0, -1, Integer.MAX_VALUE);
        f.systemId = integer(n, "systemId", 0, -1, Integer.MAX_VALUE);
        f.hostId = integer(n, "hostId", 0, -1, Integer.MAX_VALUE);
        f.port = integer(n, "port", t.port, 1, 65_535);
        f.groupCode = text(n, "groupCode", "", 20);
        f.groupName = text(n, "groupName", "", 250);
        f.systemCode = text(n, "systemCode", f.systemCode, 20);
        f.systemName = text(n, "systemName", f.systemName, 250);
        f.hostName = text(n, "hostName", f.hostName, 253);
        f.hostAlias = text(n, "hostAlias", "", 250);
        f.name = text(n, "name", f.name, 250);
        f.alias = text(n, "alias", "", 250);
        f.user = text(n, "user", "", 250);
        // The password may be long and is kept untrimmed, so leading and trailing spaces survive.
        f.password = text(n, "password", "", 2_048, false);
        // The SID comparison ignores case and is skipped when discovery reported no SID.
        if (!t.sid.isBlank() && !t.sid.equalsIgnoreCase(f.systemCode))
          throw invalid("The system ID must match the discovered SID.");
      } catch (IllegalArgumentException error) {
        throw error;
      } catch (Exception error) {
        throw invalid("Invalid insertion settings.");
      }
      return f;
    }

    /**
     * Leaves out user and password, so credentials reach neither the prepare response nor the
     * fingerprint; the LinkedHashMap keeps key order fixed, so equal settings serialize
     * identically.
     */
    public Map<String, Object> publicValues() {
      Map<String, Object> value = new LinkedHashMap<>();
      value.put("groupId", groupId);
      value.put("systemId", systemId);
      value.put("hostId", hostId);
      value.put("groupCode", groupCode);
      value.put("groupName", groupName);
      value.put("systemCode", systemCode);
      value.put("systemName", systemName);
      value.put("hostName", hostName);
      value.put("hostAlias", hostAlias);
      value.put("name", name);
      value.put("alias", alias);
      value.put("port", port);
      return value;
    }
  }

  /**
   * itemId is the monitored item's row id; created is true only when the batch inserted that row
   * rather than reusing one.
   */
  public record Saved(String requestId, String kind, int groupId, int systemId, int hostId,
      int itemId, boolean created) {
    public Map<String, Object> json() {
      return Map.of("requestId", requestId, "kind", kind, "groupId", groupId, "systemId", systemId,
          "hostId", hostId, "id", itemId, "created", created, "href",
          (kind.equals("instance") ? "#/instance/" : "#/database/") + itemId);
    }
  }

  /**
   * Every row map gets the same eleven keys, filled through getInt or getString, whatever columns
   * the query selects; a lookup error becomes IllegalStateException instead of an empty list.
   */
  private List<Map<String, Object>> rows(String sql, Object... args) {
    GenericTable data = db.getData(sql, args);
    if (data.error)
      throw new IllegalStateException("Inventory lookup failed.");
    List<Map<String, Object>> rows = new ArrayList<>();
    while (data.next()) {
      Map<String, Object> row = new LinkedHashMap<>();
      for (String column : List.of("id", "gid", "sid", "hostid", "port"))
        row.put(column, data.getInt(column));
      for (String column : List.of("code", "name", "ip", "inr", "type", "alias"))
        row.put(column, data.getString(column));
      rows.add(row);
    }
    return rows;
  }

  /**
   * A null row gives 0, the same value resolve uses for "not resolved".
   */
  private static int id(Map<String, Object> value) {
    return value == null ? 0 : ((Number) value.get("id")).intValue();
  }

  /**
   * Returns the first row with that id, or null when none matches.
   */
  private static Map<String, Object> byId(List<Map<String, Object>> values, int id) {
    return values.stream().filter(value -> id(value) == id).findFirst().orElse(null);
  }

  /**
   * Lowercases and strips trailing dots, so "Host.Example." equals "host.example", matching the
   * lower(rtrim(name,'.')) comparison in the SQL.
   */
  private static String normalized(String value) {
    return value.toLowerCase(Locale.ROOT).replaceAll("\\.+$", "");
  }

  /**
   * Ordered by lowercase code, then id, so the list order is stable.
   */
  private List<Map<String, Object>> groups() {
    return rows("SELECT id,code,name FROM groups WHERE removed=0 ORDER BY lower(code),id");
  }

  /**
   * Returns systems with this SID across all groups; resolve narrows them to the chosen group.
   */
  private List<Map<String, Object>> systems(Form form) {
    return rows(
        "SELECT id,gid,code,name FROM systems WHERE removed=0 AND lower(code)=lower(?) ORDER BY id",
        form.systemCode);
  }

  /**
   * A host qualifies by normalized name, by ip or by the selected id, so a selected host stays in
   * the list even after its name or ip changed.
   */
  private List<Map<String, Object>> hosts(Target target, Form form) {
    return rows(
        "SELECT id,name,ip,alias FROM units WHERE removed=0 AND machine NOT IN (5,6) AND (lower(rtrim(name,'.'))=lower(rtrim(?,'.')) OR ip=? OR id=?) ORDER BY id",
        form.hostName, target.ip, form.hostId);
  }

  /**
   * Builds the dialog payload. With usePrevious it copies the ids of the newest still-valid
   * receipt for this source into form, plus the live item's name, port and alias, so the caller's
   * form is changed in place.
   */
  public Map<String, Object> prepare(Target target, Form form, boolean usePrevious) {
    if (usePrevious) {
      Saved saved = previous(target);
      if (saved != null) {
        form.groupId = saved.groupId;
        form.systemId = saved.systemId;
        form.hostId = saved.hostId;
        // Only databases have an alias column; instances select an empty literal so both row
        // shapes match.
        List<Map<String, Object>> existing = rows("SELECT id,name,"
            + (target.kind.equals("database") ? "alias" : "'' AS alias") + ",port FROM "
            + table(target) + " WHERE id=? AND removed=0", saved.itemId);
        if (!existing.isEmpty()) {
          form.name = existing.get(0).get("name").toString();
          form.port = ((Number) existing.get(0).get("port")).intValue();
          form.alias = existing.get(0).get("alias").toString();
        }
      }
    }
    // Systems and hosts are queried after the receipt ids were copied, so a previously used host
    // is found by id.
    List<Map<String, Object>> groups = groups(), systems = systems(form);
    List<Map<String, Object>> hosts = hosts(target, form);
    // Preselect the group coded "SAP" when it is the only one and no group was chosen yet.
    if (usePrevious && form.groupId == 0) {
      List<Map<String, Object>> sap = groups.stream()
          .filter(group -> group.get("code").toString().equalsIgnoreCase("SAP")).toList();
      if (sap.size() == 1)
        form.groupId = id(sap.get(0));
    }
    Resolution resolved = resolve(target, form, groups, systems, hosts);
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("defaults", form.publicValues());
    result.put("groups", groups);
    result.put("systems", systems);
    result.put("hosts", hosts);
    result.put("issues", resolved.issues);
    result.put("ready", resolved.issues.isEmpty());
    // An empty map rather than null, because the result is handed on as a plain value map.
    result.put("existing", resolved.item == null ? Map.of() : resolved.item);
    result.put("resolved", Map.of("groupId", resolved.group, "systemId", resolved.system,
        "hostId", resolved.host));
    return result;
  }

  private record Resolution(int group, int system, int host, Map<String, Object> item,
      List<String> issues) {
  }

  /**
   * Collects issues in check order and returns group, system and host as 0 wherever they stay
   * unresolved; the existing item is looked up only when both system and host resolve.
   */
  private Resolution resolve(Target target, Form form, List<Map<String, Object>> groups,
      List<Map<String, Object>> systems, List<Map<String, Object>> hosts) {
    List<String> issues = new ArrayList<>();
    int group = 0, system = 0, host = 0;
    Map<String, Object> item = null;
    // A positive id must still be among the live groups.
    if (form.groupId > 0) {
      if (byId(groups, form.groupId) == null)
        issues.add("The selected group is no longer available.");
      else
        group = form.groupId;
    } else if (form.groupId == -1) {
      // Creating a group needs both code and name, even when a live group with that code exists
      // and is reused below.
      if (form.groupCode.isBlank() || form.groupName.isBlank())
        issues.add("Enter a group name and description.");
      List<Map<String, Object>> matches = groups.stream()
          .filter(value -> value.get("code").toString().equalsIgnoreCase(form.groupCode)).toList();
      if (matches.size() > 1)
        issues.add("Several groups have this name. Select an existing group.");
      else if (matches.size() == 1)
        group = id(matches.get(0));
    } else
      issues.add("Select or create a group first.");
    // An empty SID adds an issue but does not stop the checks that follow.
    if (form.systemCode.isBlank())
      issues.add("SID is required");
    // A chosen system must still exist with this SID and belong to the group resolved above.
    if (form.systemId > 0) {
      Map<String, Object> selected = byId(systems, form.systemId);
      if (selected == null || ((Number) selected.get("gid")).intValue() != group)
        issues.add("Select a system in the chosen group with the discovered SID.");
      else
        system = form.systemId;
    } else {
      // Without a chosen system, a single system with this SID in the resolved group is taken;
      // chosenGroup > 0 stops any automatic match while no group is resolved.
      final int chosenGroup = group;
      List<Map<String, Object>> matches = systems.stream()
          .filter(value -> ((Number) value.get("gid")).intValue() == chosenGroup && chosenGroup > 0)
          .toList();
      if (matches.size() > 1)
        issues.add("Several systems match this SID. Select an existing system.");
      else if (matches.size() == 1)
        system = id(matches.get(0));
      else if (!systems.isEmpty() && form.systemId != -1)
        issues.add(
            "This SID exists in another group. Select that system or choose to create a system here.");
    }
    // A description is needed only when a system will be created.
    if (system == 0 && form.systemName.isBlank())
      issues.add("Enter a system description.");
    if (form.hostId > 0) {
      if (byId(hosts, form.hostId) == null)
        issues.add("The selected host is no longer available.");
      else
        host = form.hostId;
    } else {
      // Automatic host matching needs both the normalized name and the exact ip; candidates
      // matching only one of them make the user choose, unless hostId is -1.
      List<Map<String, Object>> matches = hosts.stream()
          .filter(value -> normalized(value.get("name").toString()).equals(normalized(form.hostName))
              && target.ip.equals(value.get("ip")))
          .toList();
      if (matches.size() == 1)
        host = id(matches.get(0));
      else if (matches.size() > 1 || (!hosts.isEmpty() && form.hostId != -1))
        issues.add("Confirm which existing host to use, or explicitly create a new host.");
    }
    // A new host name must start with a letter or digit and have at most 253 letters, digits,
    // dots, underscores or hyphens in all.
    if (host == 0 && !form.hostName.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,252}"))
      issues.add("Enter a valid hostname or IP address.");
    if (form.name.isBlank())
      issues.add("Enter a name for the discovered item.");
    // Only databases check credentials: either both fields are filled or both are empty.
    if (target.kind.equals("database") && (form.user.isBlank() != form.password.isBlank()))
      issues.add("Enter both database credentials, or leave both empty.");
    if (system > 0 && host > 0) {
      List<Map<String, Object>> existing;
      // Any live instance on this host with this instance number but another system is a conflict;
      // one in the same system becomes the existing item.
      if (target.kind.equals("instance")) {
        existing = rows(
            "SELECT id,sid,name,port FROM instances WHERE removed=0 AND hostid=? AND inr=?", host,
            target.number);
        final int chosenSystem = system;
        if (existing.stream()
            .anyMatch(value -> ((Number) value.get("sid")).intValue() != chosenSystem))
          issues.add("This host and instance number already belong to another system.");
      } else
        existing = rows(
            "SELECT id,sid,name,port,type FROM databases WHERE removed=0 AND hostid=? AND sid=? AND (lower(name)=lower(?) OR (type='hdb' AND inr=? AND port=?))",
            host, system, form.name, target.number, form.port);
      // More than one candidate blocks insertion; exactly one is reused and shown with a link.
      if (existing.size() > 1)
        issues.add("Several monitored items match. Resolve the duplicate inventory before inserting.");
      else if (existing.size() == 1) {
        item = new LinkedHashMap<>(existing.get(0));
        // A database matched by name with a type other than hdb cannot be reused.
        if (target.kind.equals("database") && !"hdb".equals(item.get("type")))
          issues.add("A different database type already uses this name.");
        item.put("href", (target.kind.equals("instance") ? "#/instance/" : "#/database/") + id(item));
      }
    }
    return new Resolution(group, system, host, item, issues);
  }

  private static String table(Target target) {
    return target.kind.equals("instance") ? "instances" : "databases";
  }

  /**
   * The receipts table appears only after the first save batch, so this avoids querying a missing
   * table.
   */
  private boolean hasReceipts() {
    return db.doesExist("SELECT name FROM sqlite_master WHERE type='table' AND name=?", RECEIPTS);
  }

  /**
   * Finds the receipt for this request ID, kind and source key; the LEFT JOINs confirm that each
   * referenced row is still live and still consistent, with the system in the group and the item
   * on that system and host. Returns null when the table or receipt is missing.
   */
  public Saved receipt(String requestId, Target target) {
    if (!hasReceipts())
      return null;
    GenericTable data = db.getData(
        "SELECT r.*,g.id AS active_group,s.id AS active_system,h.id AS active_host,i.id AS active_item FROM "
            + RECEIPTS
            + " r LEFT JOIN groups g ON g.id=r.gid AND g.removed=0 LEFT JOIN systems s ON s.id=r.sid AND s.gid=r.gid AND s.removed=0 LEFT JOIN units h ON h.id=r.hid AND h.removed=0 LEFT JOIN "
            + table(target) + " i ON i.id=r.iid AND i.sid=r.sid AND i.hostid=r.hid AND i.removed=0 WHERE request_id=? AND kind=? AND source_key=?",
        requestId, target.kind, target.key);
    if (data.error)
      throw new IllegalStateException("Inventory lookup failed.");
    if (!data.next())
      return null;
    // A 0 for any active id means one of those joins found no live, consistent row, so the stored
    // result is refused rather than returned.
    if (data.getInt("active_group") == 0 || data.getInt("active_system") == 0
        || data.getInt("active_host") == 0 || data.getInt("active_item") == 0)
      throw invalid("The earlier insertion has changed. Reopen the discovered item.");
    // created_item holds the changes() count recorded by the batch, so 1 means the item was
    // inserted.
    return new Saved(requestId, target.kind, data.getInt("gid"), data.getInt("sid"),
        data.getInt("hid"), data.getInt("iid"), data.getInt("created_item") == 1);
  }

  /**
   * Picks the newest receipt for this kind and source whose referenced rows are all still live and
   * consistent, then reads it through receipt for the same checks.
   */
  private Saved previous(Target target) {
    if (!hasReceipts())
      return null;
    GenericTable data = db
        .getData("SELECT r.request_id FROM " + RECEIPTS + " r JOIN " + table(target)
            + " i ON i.id=r.iid AND i.removed=0 JOIN groups g ON g.id=r.gid AND g.removed=0 JOIN systems s ON s.id=r.sid AND s.gid=r.gid AND s.removed=0 JOIN units h ON h.id=r.hid AND h.removed=0 WHERE r.kind=? AND source_key=? AND i.sid=r.sid AND i.hostid=r.hid ORDER BY r.created DESC LIMIT 1",
            target.kind, target.key);
    if (data.error)
      throw new IllegalStateException("Inventory lookup failed.");
    return data.next() ? receipt(data.getString("request_id"), target) : null;
  }

  /**
   * The request ID must be 16 to 80 letters, digits or hyphens. A repeated ID returns its stored
   * receipt, a new one is resolved again and inserted in one batch.
   */
  public Saved save(Target target, Form form, String requestId) {
    if (!requestId.matches("[A-Za-z0-9-]{16,80}"))
      throw invalid("Invalid insertion request ID.");
    String fingerprint = fingerprint(target, form);
    // A replay is accepted only when the settings fingerprint matches the stored one.
    Saved previous = receipt(requestId, target);
    if (previous != null) {
      checkFingerprint(requestId, fingerprint);
      return previous;
    }
    // Resolves again against fresh rows instead of trusting the prepare result, and throws the
    // first issue found.
    Resolution resolved = resolve(target, form, groups(), systems(form),
        hosts(target, form));
    if (!resolved.issues.isEmpty())
      throw invalid(resolved.issues.get(0));
    long now = System.currentTimeMillis();
    // An empty password is stored as an empty string; a null from encryption stops the save before
    // any statement runs.
    String password = form.password.isEmpty() ? ""
        : Crypto.encrypt(now + 147_654L, form.password);
    if (password == null)
      throw new IllegalStateException("Could not protect database credentials.");
    // Statements run in the order added, in one executeBlocked call; ids move between them through
    // the context row instead of Java variables.
    SRQueryBatch batch = new SRQueryBatch("Autodiscovery insertion");
    add(batch,
        "CREATE TABLE IF NOT EXISTS autodiscovery_insertions (request_id TEXT PRIMARY KEY,source_key TEXT NOT NULL,kind TEXT NOT NULL,fingerprint TEXT NOT NULL,gid INTEGER NOT NULL CHECK(gid>0),sid INTEGER NOT NULL CHECK(sid>0),hid INTEGER NOT NULL CHECK(hid>0),iid INTEGER NOT NULL CHECK(iid>0),created_item INTEGER NOT NULL,created INTEGER NOT NULL)");
    // The CHECK constraints do the aborting: an assign that stores 0 or a guard that sets ok to 0
    // makes its UPDATE fail, and the batch reports an error.
    add(batch,
        "CREATE TEMP TABLE IF NOT EXISTS autodiscovery_insert_context (gid INTEGER CHECK(gid>0),sid INTEGER CHECK(sid>0),hid INTEGER CHECK(hid>0),iid INTEGER CHECK(iid>0),created_item INTEGER DEFAULT 0,ok INTEGER CHECK(ok=1))");
    // Clears any leftover row, then inserts exactly one, so each later UPDATE and each *_ID_REF
    // subquery sees a single row.
    add(batch, "DELETE FROM autodiscovery_insert_context");
    add(batch, "INSERT INTO autodiscovery_insert_context(ok) VALUES(1)");
    // Even a resolved group is looked up again, so a group removed since resolve fails its CHECK.
    if (resolved.group > 0)
      assign(batch, "gid", "SELECT id FROM groups WHERE id=? AND removed=0", resolved.group);
    else {
      // The group is inserted only when no live group has this code; if two exist afterwards,
      // assign stores 0 and the batch fails.
      add(batch,
          "INSERT INTO groups(code,name,created,type,displayorder) SELECT ?,?,?,'',10000 WHERE NOT EXISTS (SELECT 1 FROM groups WHERE lower(code)=lower(?) AND removed=0)",
          form.groupCode, form.groupName, now, form.groupCode);
      assign(batch, "gid", "SELECT id FROM groups WHERE lower(code)=lower(?) AND removed=0",
          form.groupCode);
    }
    // A resolved system must still belong to the context group and still carry the SID.
    if (resolved.system > 0)
      assign(batch, "sid",
          "SELECT id FROM systems WHERE id=? AND gid=" + GROUP_ID_REF
              + " AND lower(code)=lower(?) AND removed=0",
          resolved.system, form.systemCode);
    else {
      // The last parameter feeds the NOT EXISTS check, so a system with this SID in the group is
      // reused, not duplicated.
      add(batch,
          "INSERT INTO systems(code,name,created,hash,gid,type,typeName,displayorder) SELECT ?,?,?,?,"
              + GROUP_ID_REF
              + ",0,'system',10000 WHERE NOT EXISTS (SELECT 1 FROM systems WHERE gid="
              + GROUP_ID_REF + " AND lower(code)=lower(?) AND removed=0)",
          form.systemCode, form.systemName, now, Utils.randomString(100), form.systemCode);
      assign(batch, "sid", "SELECT id FROM systems WHERE gid=" + GROUP_ID_REF
          + " AND lower(code)=lower(?) AND removed=0", form.systemCode);
    }
    if (resolved.host > 0)
      assign(batch, "hid",
          "SELECT id FROM units WHERE id=? AND removed=0 AND machine NOT IN (5,6)", resolved.host);
    else {
      // Unless a new host was explicitly requested, this fails when a live unit matches the name
      // or the ip but not both.
      if (form.hostId != -1)
        guard(batch,
            "NOT EXISTS (SELECT 1 FROM units WHERE removed=0 AND (lower(rtrim(name,'.'))=lower(rtrim(?,'.')) OR ip=?) AND NOT (lower(rtrim(name,'.'))=lower(rtrim(?,'.')) AND ip=?))",
            form.hostName, target.ip, form.hostName, target.ip);
      // A unit with the same normalized name and ip is reused; otherwise one is inserted with the
      // fixed values shown.
      add(batch,
          "INSERT INTO units(name,alias,machine,ostype,ostitle,hostenvironment,ip,port,created,lastactivity) SELECT ?,?,0,0,'','UNK',?,0,?,0 WHERE NOT EXISTS (SELECT 1 FROM units WHERE lower(rtrim(name,'.'))=lower(rtrim(?,'.')) AND ip=? AND removed=0)",
          form.hostName, form.hostAlias, target.ip, now, form.hostName, target.ip);
      assign(batch, "hid",
          "SELECT id FROM units WHERE lower(rtrim(name,'.'))=lower(rtrim(?,'.')) AND ip=? AND removed=0",
          form.hostName, target.ip);
    }
    // Links system and host once; an existing live link is left alone.
    add(batch,
        "INSERT INTO systemhosts(scode,sid,hostid,name,created,type,typeName) SELECT s.code,s.id,h.id,h.name,?,0,'host' FROM systems s,units h WHERE s.id="
            + SYSTEM_ID_REF + " AND h.id=" + HOST_ID_REF
            + " AND NOT EXISTS (SELECT 1 FROM systemhosts WHERE sid=" + SYSTEM_ID_REF
            + " AND hostid=" + HOST_ID_REF + " AND removed=0)",
        now);
    if (target.kind.equals("instance")) {
      // Blocks when this host's instance number already belongs to another live system.
      guard(batch,
          "NOT EXISTS (SELECT 1 FROM instances WHERE hostid=" + HOST_ID_REF
              + " AND inr=? AND sid<>" + SYSTEM_ID_REF + " AND removed=0)",
          target.number);
      // The trailing target.number feeds the NOT EXISTS check, so an existing instance for this
      // host and number is kept.
      add(batch,
          "INSERT INTO instances(name,type,typeName,hostid,inr,sid,scode,port,created,lastactivity) SELECT ?,1,'instance',"
              + HOST_ID_REF
              + ",?,id,code,?,?,0 FROM systems WHERE id=" + SYSTEM_ID_REF
              + " AND NOT EXISTS (SELECT 1 FROM instances WHERE hostid=" + HOST_ID_REF
              + " AND inr=? AND removed=0)",
          form.name, target.number, target.port, now, target.number);
      // changes() still counts the previous INSERT, so created_item becomes 1 for a new row and 0
      // when the insert was skipped.
      add(batch, "UPDATE " + CONTEXT_TABLE + " SET created_item=changes()");
      assign(batch, "iid", "SELECT id FROM instances WHERE hostid=" + HOST_ID_REF
          + " AND sid=" + SYSTEM_ID_REF + " AND inr=? AND removed=0", target.number);
    } else {
      // The same predicate drives both the NOT EXISTS insert check and the iid lookup, so the
      // lookup finds the new row or the reused one.
      String existing = "SELECT id FROM databases WHERE hostid=" + HOST_ID_REF
          + " AND sid=" + SYSTEM_ID_REF
          + " AND removed=0 AND (lower(name)=lower(?) OR (type='hdb' AND inr=? AND port=?))";
      // The last three parameters feed the embedded NOT EXISTS query, not the inserted columns.
      add(batch,
          "INSERT INTO databases(type,typename,name,alias,sid,scode,hostid,inr,port,created,user,pass,userupdated) SELECT 'hdb','Hana',?,?,id,code,"
              + HOST_ID_REF
              + ",?,?,?,?,?,? FROM systems WHERE id=" + SYSTEM_ID_REF
              + " AND NOT EXISTS (" + existing + ")",
          form.name, form.alias, target.number, form.port, now, form.user, password, now,
          form.name, target.number, form.port);
      add(batch, "UPDATE " + CONTEXT_TABLE + " SET created_item=changes()");
      assign(batch, "iid", existing, form.name, target.number, form.port);
      // A reused database row must be of type hdb, or the batch fails.
      guard(batch, "EXISTS (SELECT 1 FROM databases WHERE id=" + ITEM_ID_REF
          + " AND type='hdb')");
    }
    // Copies the context ids into the receipt; request_id is the primary key, so a second receipt
    // for the same ID fails the batch.
    add(batch,
        "INSERT INTO "
            + RECEIPTS
            + "(request_id,source_key,kind,fingerprint,gid,sid,hid,iid,created_item,created) SELECT ?,?,?,?,gid,sid,hid,iid,created_item,? FROM "
            + CONTEXT_TABLE, requestId, target.key,
        target.kind, fingerprint, now);
    add(batch, "DELETE FROM " + CONTEXT_TABLE);
    // After a failed batch, a receipt for this ID, perhaps from a concurrent identical request, is
    // still returned once its fingerprint matches.
    if (db.executeBlocked(batch).error) {
      Saved saved = receipt(requestId, target);
      if (saved != null) {
        checkFingerprint(requestId, fingerprint);
        return saved;
      }
      throw new IllegalStateException("Insertion could not be confirmed. Retry to check whether the item was saved.");
    }
    // Reading the receipt back returns the stored ids and created flag instead of values from this
    // method.
    Saved saved = receipt(requestId, target);
    if (saved == null)
      throw new IllegalStateException("Insertion result is unavailable. Retry the same request.");
    return saved;
  }

  /**
   * Throws when no receipt pairs this request ID with this fingerprint.
   */
  private void checkFingerprint(String requestId, String fingerprint) {
    if (!db.doesExist("SELECT 1 FROM " + RECEIPTS + " WHERE request_id=? AND fingerprint=?",
        requestId, fingerprint))
      throw invalid("The insertion settings changed. Reopen the discovered item before retrying.");
  }

  /**
   * SHA-256 in hex over the source key followed by the JSON of publicValues; credentials are
   * excluded, so changing only user or password leaves it the same.
   */
  private static String fingerprint(Target target, Form form) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(
          (target.key + DiscoveryConfig.JSON.writeValueAsString(form.publicValues()))
              .getBytes(StandardCharsets.UTF_8)));
    } catch (Exception error) {
      throw new IllegalStateException("Could not prepare insertion.");
    }
  }

  /**
   * Name of the persistent receipts table that save creates and the lookups query.
   */
  private static final String RECEIPTS = "autodiscovery_insertions";
  private static final String CONTEXT_TABLE = "autodiscovery_insert_context";
  /**
   * Each *_ID_REF is a scalar subquery on the one context row, pasted into SQL so later statements
   * use ids set by earlier ones.
   */
  private static final String GROUP_ID_REF = "(SELECT gid FROM " + CONTEXT_TABLE + ")";
  private static final String SYSTEM_ID_REF = "(SELECT sid FROM " + CONTEXT_TABLE + ")";
  private static final String HOST_ID_REF = "(SELECT hid FROM " + CONTEXT_TABLE + ")";
  private static final String ITEM_ID_REF = "(SELECT iid FROM " + CONTEXT_TABLE + ")";

  private static void add(SRQueryBatch batch, String sql, Object... params) {
    batch.addMixed(new SRQuery(sql, params));
  }

  /**
   * count(*) and min(id) run over the given query as a subquery, so duplicates store 0 and the
   * column's CHECK rejects it.
   */
  private static void assign(SRQueryBatch batch, String column, String sql, Object... params) {
    // Stores the single matching id, or 0 when the lookup is empty or ambiguous.
    add(batch, "UPDATE " + CONTEXT_TABLE + " SET " + column + "=(SELECT CASE WHEN count(*)=1 THEN min(id) ELSE 0 END FROM ("
        + sql + "))", params);
  }

  /**
   * A false condition sets ok to 0, which CHECK(ok=1) rejects, failing the batch at this point.
   */
  private static void guard(SRQueryBatch batch, String condition, Object... params) {
    add(batch,
        "UPDATE " + CONTEXT_TABLE + " SET ok=CASE WHEN " + condition + " THEN 1 ELSE 0 END",
        params);
  }

  static String text(JsonNode value, String field, String fallback, int max) {
    return text(value, field, fallback, max, true);
  }

  /**
   * An explicit JSON null is a node that is not textual, so it is rejected rather than taken as
   * the fallback; the length limit applies before trimming.
   */
  static String text(JsonNode value, String field, String fallback, int max, boolean trim) {
    JsonNode item = value.get(field);
    if (item == null)
      return fallback;
    if (!item.isTextual())
      throw invalid("Invalid insertion field: " + field);
    String text = item.asText();
    if (text.length() > max || text.indexOf('\0') >= 0)
      throw invalid("Invalid insertion field: " + field);
    return trim ? text.trim() : text;
  }

  /**
   * isIntegralNumber rejects 5.0 and "5", canConvertToInt rejects values outside int range, and
   * then min and max are checked.
   */
  static int integer(JsonNode value, String field, int fallback, int min, int max) {
    JsonNode item = value.get(field);
    if (item == null)
      return fallback;
    if (!item.isIntegralNumber() || !item.canConvertToInt() || item.intValue() < min
        || item.intValue() > max)
      throw invalid(field.equals("port") ? "SQL port must be a whole number between 1 and 65535."
          : "Invalid insertion field: " + field);
    return item.intValue();
  }

  /**
   * Validation errors use IllegalArgumentException, which parse rethrows unchanged; lookup
   * failures use IllegalStateException instead.
   */
  private static IllegalArgumentException invalid(String message) {
    return new IllegalArgumentException(message);
  }
}
