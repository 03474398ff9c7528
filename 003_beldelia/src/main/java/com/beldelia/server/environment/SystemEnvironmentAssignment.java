/*
 * Applies one environment code to a system and to every host, instance and database tied to it, as
 * a single batch guarded by a preview fingerprint. preview returns a snapshot holding the system,
 * its related items, the other visible systems sharing each host, whether the caller may apply to
 * all of them, and a SHA-256 revision. apply takes that revision back and rebuilds the snapshot
 * under the manager lock. It refuses if the revision differs or if any related item is hidden from
 * the caller. Only items whose code differs are written, and the cached objects are then updated
 * through EnvironmentInventory.committed.
 */
package com.beldelia.server.environment;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.database.SRQueryBatch;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.user.UserRights;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SystemEnvironmentAssignment {
    private final RequestContainer api;

    public SystemEnvironmentAssignment(RequestContainer api) { this.api = api; }

    /**
     * otherSystems holds the visible other systems sharing a host; restrictedOtherSystems is true
     * when at least one sharing system is hidden from the user.
     */
    public record RelatedItem(EnvironmentInventory.Item item, List<String> otherSystems, boolean restrictedOtherSystems) {}

    public Map<String, Object> preview(int systemId) { return read(systemId).json(); }

    /**
     * Returns a map rather than a JSON string; revision must match the value the current state
     * would produce, normally the one from the latest preview.
     */
    public Map<String, Object> apply(int systemId, String environment, String revision) {
        if (api.getUser() == null || !api.opAllowed(UserRights.ADD)) return error("Insufficient user privileges");
        if (!EnvironmentCode.assignable(environment)) return error("Select an environment.");

        synchronized (api.manager) {
            Snapshot before = read(systemId);
            // A single related item the user cannot see blocks the whole apply, so nothing the
            // user cannot see is changed.
            if (!before.allowed()) return error("Some related items are unavailable or access is denied. Apply to the system only.");
            // A mismatch means the related rows, their codes, their sharing systems or the
            // caller's visibility changed since the preview, so the client gets relatedChanged
            // instead of an overwrite.
            if (!before.revision().equals(revision)) return Map.of("success", false, "relatedChanged", true, "error", "The related items or their environments changed. Review the updated list before applying.");

            List<EnvironmentInventory.Item> items = new ArrayList<>();
            items.add(before.system());
            before.related().forEach(row -> items.add(row.item()));
            SRQueryBatch batch = new SRQueryBatch("system-environments");
            for (EnvironmentInventory.Item item : items) {
                // Items already at the target code are not written; if every item matches, the
                // batch stays empty and the database call is skipped.
                if (environment.equals(item.environment())) continue;
                String table = item.kind().equals("hosts") ? "units" : item.kind();
                String column = item.kind().equals("hosts") ? "hostenvironment" : "environment";
                batch.addMixed(new SRQuery("UPDATE "+table+" SET "+column+"=? WHERE id=? AND removed=0", environment, item.id()));
            }
            // All updates go in one executeBlocked call. committed runs only after this call
            // succeeds, so the cache stays unchanged on failure.
            if (!batch.isEmpty() && api.db.executeBlocked(batch).error) return error("Could not save the environments. No changes were applied.");

            EnvironmentInventory inventory = new EnvironmentInventory(api);
            List<Map<String, Object>> updated = new ArrayList<>();
            for (EnvironmentInventory.Item item : items) {
                // updated lists every item, including unchanged ones, each reported with the new
                // code.
                if (!environment.equals(item.environment())) inventory.committed(item.kind(), item.id(), environment);
                updated.add(Map.of("kind", item.kind(), "id", item.id(), "environment", environment));
            }
            return Map.of("success", true, "environment", environment, "updated", updated);
        }
    }

    /**
     * Builds on list's filtered inventory, so a system the user cannot see, or an id of 0 or
     * below, throws rather than returning an error map.
     */
    private Snapshot read(int systemId) {
        if (systemId <= 0) throw new IllegalArgumentException("Incorrect parameter");
        Map<String, List<EnvironmentInventory.Item>> all = new EnvironmentInventory(api).list();
        EnvironmentInventory.Item system = all.get("systems").stream().filter(row -> row.id() == systemId).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Item is unavailable or access is denied."));
        Map<Key, EnvironmentInventory.Item> items = new HashMap<>();
        // Indexes every visible item by kind and id; a related row with no entry here is one the
        // user cannot see.
        all.values().forEach(group -> group.forEach(row -> items.put(new Key(row.kind(), row.id()), row)));

        // links gathers system-host pairs from three tables, and members holds this system's
        // hosts, instances and databases. For hosts only, the outer joins add one row per other
        // live system on that host: a host shared with two systems gives two rows, and an unshared
        // host gives one row with otherid 0.
        String sql = """
            WITH links AS (
                SELECT sid,hostid FROM systemhosts WHERE removed=0
                UNION SELECT sid,hostid FROM instances WHERE removed=0
                UNION SELECT sid,hostid FROM databases WHERE removed=0
            ), members AS (
                SELECT 'hosts' AS kind,u.id FROM units u JOIN links l ON l.hostid=u.id WHERE l.sid=? AND u.removed=0
                UNION SELECT 'instances',id FROM instances WHERE sid=? AND removed=0
                UNION SELECT 'databases',id FROM databases WHERE sid=? AND removed=0
            )
            SELECT m.kind,m.id,COALESCE(s.id,0) AS otherid,COALESCE(s.code,'') AS code,COALESCE(s.gid,0) AS gid
            FROM members m
            LEFT JOIN links l ON m.kind='hosts' AND l.hostid=m.id AND l.sid<>?
            LEFT JOIN systems s ON s.id=l.sid AND s.id>0 AND s.removed=0
            ORDER BY m.kind,m.id,otherid
            """;
        // The same systemId fills all four placeholders: three select members and one excludes
        // this system from the sharing systems.
        GenericTable rows = api.db.getData(sql, systemId, systemId, systemId, systemId);
        if (rows.error) throw new IllegalStateException("Could not load related items.");

        Map<Key, Map<Integer, Membership>> related = new LinkedHashMap<>();
        while (rows.next()) {
            Key key = new Key(rows.getString("kind"), rows.getInt("id"));
            // computeIfAbsent keeps a member that has no other system, so every member gets an
            // entry.
            Map<Integer, Membership> current = related.computeIfAbsent(key, ignore -> new LinkedHashMap<>());
            int otherId = rows.getInt("otherid");
            // Keyed by other system id, so repeated links to one system collapse into one
            // Membership.
            if (otherId > 0) current.put(otherId, new Membership(otherId, rows.getString("code"), rows.getInt("gid")));
        }

        boolean allowed = api.opAllowed(UserRights.ADD);
        List<RelatedItem> out = new ArrayList<>();
        // Fingerprint of the related set, so apply can detect changes made since the preview
        StringBuilder revision = new StringBuilder(system.toString());
        for (Map.Entry<Key, Map<Integer, Membership>> row : related.entrySet()) {
            EnvironmentInventory.Item item = items.get(row.getKey());
            // Each entry adds its key, its memberships and the item's full fields, including
            // environment, so a changed code or share changes the hash. Entries follow the SQL
            // order of kind, id and otherid, so the string does not depend on the display sort
            // below.
            revision.append('\n').append(row.getKey()).append(row.getValue()).append(item);
            if (item == null) { allowed = false; continue; }
            List<String> visible = new ArrayList<>();
            boolean hidden = false;
            for (Membership membership : row.getValue().values()) {
                // A visible sharing system is shown by its code, or by its id when the code is
                // blank; a hidden one only sets the flag.
                if (api.getUser().groupAllowed(membership.group())) visible.add(membership.code().isBlank() ? String.valueOf(membership.id()) : membership.code());
                else hidden = true;
            }
            visible.sort(String.CASE_INSENSITIVE_ORDER);
            out.add(new RelatedItem(item, List.copyOf(visible), hidden));
        }
        out.sort(Comparator.comparing((RelatedItem row) -> row.item().name(), String.CASE_INSENSITIVE_ORDER).thenComparing(row -> row.item().kind()).thenComparingInt(row -> row.item().id()));
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // allowed is appended last, so a change in rights alone alters the revision.
            String value = HexFormat.of().formatHex(digest.digest(revision.append(allowed).toString().getBytes(StandardCharsets.UTF_8)));
            return new Snapshot(system, List.copyOf(out), allowed, value);
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private static Map<String, Object> error(String message) { return Map.of("success", false, "error", message); }
    private record Key(String kind, int id) {}
    private record Membership(int id, String code, int group) {}
    private record Snapshot(EnvironmentInventory.Item system, List<RelatedItem> related, boolean allowed, String revision) {
        Map<String, Object> json() { return Map.of("success", true, "system", system, "related", related, "canApplyRelated", allowed, "revision", revision); }
    }
}
