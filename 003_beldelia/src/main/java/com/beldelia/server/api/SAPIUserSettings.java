/*
 * Stores and returns key/value settings for the logged-in user. set() upserts one setting and
 * getAll() returns all of them. Both resolve the user from the request container and reject a
 * missing user or one with an id below 1.
 */
package com.beldelia.server.api;

import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.user.User;

public class SAPIUserSettings {
    private RequestContainer api;

    public SAPIUserSettings(RequestContainer api) {
        this.api = api;
    }

    public String get() {
        String op = Web.getParameterString(api.request, "op");
        switch (op) {
            case "set":
                return set();
            case "getall":
                return getAll();
            default:
                return JsonUtils.error("Incorrect Operation");
        }
    }

    private String set() {
        User user = api.getUser(); //ensure user is logged in
        if (user == null || user.id < 1) return JsonUtils.error("Not logged in");
        String key = Web.getParameterString(api.request, "key");
        String value = Web.getParameterString(api.request, "value");
        String sql;
        // Both statements take their parameters in the same order (value, name, userid), so a
        // single executeBlocked call serves whichever one the existence check picks.
        if(api.db.doesExist("select value from usersettings where name=? and userid=?", key, user.id))
            sql = "update usersettings set value=? where name=? and userid=?";
        else
            sql = "insert into usersettings(value,name,userid) values(?,?,?)";
        if (api.db.executeBlocked(sql,value, key, user.id).error) return JsonUtils.error("Database Error");
        return JsonUtils.success();
    }


    private String getAll() {
        User user = api.getUser(); //ensure user is logged in
        if (user == null || user.id < 1) return JsonUtils.error("Not logged in");
        // The name column is aliased to "key", so that is the field name the client sees in the
        // JSON rows.
        String query = "select name as key,value from usersettings where userid=?";
        return api.db.selectAsJSON(query, user.id);
    }
}
