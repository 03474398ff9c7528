/*
 * Routes table-lock requests by the op parameter to handlers for a per-system whitelist and for
 * the recent lock log. Every handler finds the system by sid and answers with a JSON error when
 * none exists. Adding and both kinds of removal also require the WHITE_LIST right, while reading
 * the whitelist or the log does not. An entry is built from gname, garg and gtarg and is removed
 * by its hash, given either directly or recomputed from those fields.
 */
package com.beldelia.server.api;

import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.system.SAPSystem;
import com.beldelia.server.system.SAPTableLockWhiteListItem;
import com.beldelia.server.user.UserRights;

public class SAPISAPTableLocks {
	private RequestContainer api;

	public SAPISAPTableLocks(RequestContainer api) {
		this.api = api;
	}

	public String get() {
		String op=api.request.getParameter("op");
		
		// A missing op is caught here because a switch on a null String would throw
		// NullPointerException.
		if (op==null) return JsonUtils.error("Incorrect Operation");

		switch(op)
		{
		case "white_list_add":	return whiteListAdd();
		case "white_list_remove":return whiteListRemove();
		case "white_list_remove_with_args":return whiteListRemoveWithArgs();
		case "white_list_get": return whiteListGet();
		case "recent_locks":return recentLocks();
		}
		return JsonUtils.error("Incorrect Operation");
	}
	
	private String whiteListAdd()
	{
		if (!api.opAllowed(UserRights.WHITE_LIST)) return JsonUtils.error("Insufficient user privileges");

		int sid = Web.getParameterInteger(api.request, "sid");
		SAPTableLockWhiteListItem item = new SAPTableLockWhiteListItem(sid);
		item.gname = Web.getParameterString(api.request, "gname");
		item.garg = Web.getParameterString(api.request, "garg");
		item.gtarg = Web.getParameterString(api.request, "gtarg");
		// Blank means empty or whitespace only; one filled field is enough, but an entry with all
		// three blank is refused.
		if (item.gname.isBlank() && item.garg.isBlank() && item.gtarg.isBlank())
			return JsonUtils.error("You need to fill at least one field");

		SAPSystem system = api.manager.systems.get(sid);
		if (system == null)
			return JsonUtils.error("Incorrect parameter");

		// The exist check before put keeps duplicates out and reports them as an error instead of
		// a silent success.
		if (system.whiteListTableLock.exist(item)) return JsonUtils.error("Already exist");
		
		system.whiteListTableLock.put(item);

		return JsonUtils.success();
	}
	private String whiteListRemoveWithArgs()
	{
		if (!api.opAllowed(UserRights.WHITE_LIST)) return JsonUtils.error("Insufficient user privileges");

		int sid = Web.getParameterInteger(api.request, "sid");
		SAPTableLockWhiteListItem item = new SAPTableLockWhiteListItem(sid);
		item.gname = Web.getParameterString(api.request, "gname");
		item.garg = Web.getParameterString(api.request, "garg");
		item.gtarg = Web.getParameterString(api.request, "gtarg");
		// The hash is computed from the same three fields used when adding, so a client can remove
		// an entry by its values without knowing its hash.
		String hash=item.hash();
		
		// A hash shorter than five characters is rejected before the system is even looked up.
		if (hash.length() < 5) return JsonUtils.error("Incorrect parameters");
		
		SAPSystem system = api.manager.systems.get(sid);
		if (system == null) return JsonUtils.error("Incorrect sid");
		
		// Here the result of remove is turned into JSON and returned to the client.
		return system.whiteListTableLock.remove(hash).json();
	}
	private String whiteListRemove()
	{
		if (!api.opAllowed(UserRights.WHITE_LIST)) return JsonUtils.error("Insufficient user privileges");

		int sid = Web.getParameterInteger(api.request, "sid");
		String hash = Web.getParameterString(api.request, "hash");
		if (hash.isBlank()) return JsonUtils.error("Incorrect hash parameter");

		SAPSystem system = api.manager.systems.get(sid);
		if (system == null)
			return JsonUtils.error("Incorrect sid");

		system.whiteListTableLock.remove(hash);

		return JsonUtils.success();
	}
	private String whiteListGet()
	{
		int sid = Web.getParameterInteger(api.request, "sid");

		SAPSystem system = api.manager.systems.get(sid);
		if (system == null)
			return JsonUtils.error("Incorrect parameter");

		return system.whiteListTableLock.json();
	}
	private String recentLocks()
	{
		int sid = Web.getParameterInteger(api.request, "sid");
		int limit = Web.getParameterInteger(api.request, "limit");
		// The row count is capped, so limit=1000 becomes 500; rows come newest first by tm.
		if (limit>500) limit=500;

		String sql="select * from sr_sap_table_lock_logs STL "
				+ " where sid=? "
				+ " order by tm desc limit "+limit;
		
		return api.manager.dbSAPTableLocks.getData(sql, sid).toJSON().toString();
	}	
}
