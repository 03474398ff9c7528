/*
 * Lets an administrator grant or revoke named permissions and group access for a user, and list
 * both with their on/off state. get() dispatches on "op" to one of four private handlers, and each
 * one first checks api.adminUser(). Permissions and allowed groups are stored in sr_users as
 * comma-separated lists. Each change reads the current list, converts it to a map, adds or removes
 * one key, joins the keys back and writes the whole column in a second statement.
 */
package com.beldelia.server.api;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.system.SRGroup;
import com.beldelia.server.user.UserPermission;
import com.beldelia.server.user.UserRights;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SAPIUserRights {
    private RequestContainer api;

    public SAPIUserRights(RequestContainer api) {
        this.api = api;
    }

    public String get() {
        String op = Web.getParameterString(api.request, "op");
        switch (op) {
            case "set":
                return set();
            case "list":
                return list();
            case "setgroup":
                return setGroup();
            case "listgroups":
                return listGroups();
            default:
                return JsonUtils.error("Incorrect Operation");
        }
    }

    /**
     * The permission name must be a UserRights constant; valueOf throws for any other name, and
     * the catch turns that into "No such permission".
     */
    private String set() {
        if (!api.adminUser()) return JsonUtils.error("Insufficient user privileges");
        String permission = Web.getParameterString(api.request, "permission");
        long userid = Web.getParameterLong(api.request, "userid");
        boolean enabled = Web.getParameterBoolean(api.request, "enabled");

        try {
            UserRights ur = UserRights.valueOf(permission);
            if (ur == null) return JsonUtils.error("No such permission");
            if (!ur.name().equals(permission)) return JsonUtils.error("No such permission");
        } catch (Exception e) {
            return JsonUtils.error("No such permission");
        }

        //Read existing, add or remove this permission and write back
        GenericTable gt = api.db.getData("select permissions from sr_users where id=? limit 1", userid);
        if (gt.error) return JsonUtils.error("Database Error");
        // The keys are rejoined from a HashMap, so the rewritten list may come back in a different
        // order: with "ADD,ALERTS" stored, disabling ALERTS writes "ADD", and enabling a key that
        // is already present leaves the set unchanged.
        HashMap<String, Boolean> map = Utils.csvtoMap(gt.getFirstString());
        if (enabled)
            map.put(permission, true);
        else
            map.remove(permission);
        String newPermissions = Utils.join(",", map.keySet());
        // The new list is also returned in the reply so the client can show the stored value
        // without reloading.
        if (api.db.executeBlocked("update sr_users set permissions=? where id=?", newPermissions, userid).error) return JsonUtils.error("Database Error");

        SRJson json = new SRJson();
        json.add("message", permission + " " + (enabled ? "enabled" : "disabled"));
        json.add("list", newPermissions);
        return json.toString();
    }

    //Lists all permissions with their status(enabled/disabled) for given user
    private String list() {
        if (!api.adminUser()) return JsonUtils.error("Insufficient user privileges");
        String query = "select permissions from sr_users where id=?";
        long userid = Web.getParameterLong(api.request, "userid");
        GenericTable gt = api.db.getData(query, userid);
        if (gt.error) return JsonUtils.error("Database Error");
        HashMap<String, Boolean> map = Utils.csvtoMap(gt.getFirstString());

        SRJson json = new SRJson();
        SRJsonNode pArray = json.addArray("permissions");

        // Only these three permissions are reported; any other key stored in the user's list is
        // read but never listed.
        UserPermission[] permissions = new UserPermission[3];
        permissions[0] = new UserPermission("ADD", "Add/Remove system,host,instance,database and change their configuration.");
        permissions[1] = new UserPermission("ALERTS", "Remove or Ignore alerts");
        permissions[2] = new UserPermission("WHITE_LIST", "Add/Remove white list elements.");

        for (UserPermission ur : permissions) {
            SRJsonNode jsonR = new SRJsonNode();
            jsonR.add("nm", ur.name);
            // A permission counts as enabled when its name appears in the stored list at all; the
            // map's Boolean value is not consulted.
            jsonR.add("en", map.containsKey(ur.name));
            jsonR.add("ds", ur.description);
            pArray.addToArray(jsonR);
        }

        return json.toString();
    }

    private String setGroup() {
        if (!api.adminUser()) return JsonUtils.error("Insufficient user privileges");
        long userid = Web.getParameterLong(api.request, "userid");
        int gid = Web.getParameterInteger(api.request, "gid");
        boolean enabled = Web.getParameterBoolean(api.request, "enabled");

        // The group must exist in the manager both to add it and to remove it; an id that is not
        // registered cannot be removed this way.
        SRGroup group = api.manager.groups.get(gid);
        if (group == null) return JsonUtils.error("No such group");
        GenericTable gt = api.db.getData("select allowedgroups from sr_users where id=?", userid);
        if (gt.error) return JsonUtils.error("Database Error");
        // Same read-modify-write pattern as set(), with integer group ids as keys; enabling a
        // group id that is already present changes nothing.
        HashMap<Integer, Boolean> map = Utils.csvtoIntegerMap(gt.getFirstString());
        if (enabled)
            map.put(gid, true);
        else
            map.remove(gid);
        String newList = Utils.join(",", map.keySet());
        if (api.db.executeBlocked("update sr_users set allowedgroups=? where id=?", newList, userid).error) return JsonUtils.error("Database Error");
        SRJson json = new SRJson();
        json.add("message", group.code() + " " + (enabled ? "added" : "removed"));
        json.add("list", newList);
        return json.toString();
    }

    //Lists all groups with their status(enabled/disabled) for given user
    private String listGroups() {
        if (!api.adminUser()) return JsonUtils.error("Insufficient user privileges");
        long userid = Web.getParameterLong(api.request, "userid");
        GenericTable gt = api.db.getData("select allowedgroups from sr_users where id=?", userid);
        if (gt.error) return JsonUtils.error("Database error");

        HashMap<Integer, Boolean> map = Utils.csvtoIntegerMap(gt.getFirstString());
        SRJson json = new SRJson();
        SRJsonNode groupsArray = json.addArray("groups");
        // Every group known to the manager is listed, and "en" is true when its id is in the
        // user's allowedgroups list.
        Iterator<Map.Entry<Integer, SRGroup>> it = api.manager.groups.list().entrySet().iterator();
        while (it.hasNext()) {
            SRGroup group = it.next().getValue();
            SRJsonNode groupNode = new SRJsonNode();
            groupNode.add("id", group.id);
            groupNode.add("cd", group.code());
            groupNode.add("nm", group.name);
            groupNode.add("en", map.containsKey(group.id));
            groupsArray.addToArray(groupNode);
        }
        return json.toString();
    }
}
