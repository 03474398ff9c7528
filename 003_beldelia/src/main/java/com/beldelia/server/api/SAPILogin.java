/*
 * Handles user accounts and sessions in the sr_users table, picked by the op parameter: login,
 * logout, session checks and admin-only account changes. A login resolves credentials either
 * through a remote supervisor check or against the stored encrypted password. setUserRights then
 * loads group and permission data onto the User before it is stored as the session's "user"
 * attribute, which later calls read through api.getUser(). Passwords are stored encrypted with a
 * key derived from the account's created timestamp, so addUser, userLogin and setPassword must all
 * derive it the same way.
 */
package com.beldelia.server.api;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.QueryResult;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Crypto;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SRAuth;
import com.beldelia.common.utils.SRHashParameters;
import com.beldelia.common.utils.SRPoster;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.user.DefaultUserSettings;
import com.beldelia.server.user.User;
import com.beldelia.server.user.UserType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class SAPILogin {

	private RequestContainer api;

	public String get(RequestContainer api) {
		// The container is stored in a field on each call so that the private handlers below can
		// reach the request, session and database.
		this.api = api;
		String op = Web.getParameterString(this.api.request, "op");
		switch (op) {
		case "login":
			return login();
		case "check":
			return check();
		case "setpassword":
			return setPassword();
		case "setmoderator":
			return setModerator();
		case "setdescription":
			return setDescription();
		case "logout":
			return logout();
		case "users":
			return users();
		case "adduser":
			return addUser();
		case "removeuser":
			return removeUser();
		case "details":
			return details();
		case "self":
			return self();

		}

		return JsonUtils.error("Incorrect Operation");
	}

	private String addUser() {
		if (!api.adminUser())
			return JsonUtils.error("Insufficient user privileges");

		String user = Web.getParameterString(api.request, "name");
		String fullname = Web.getParameterString(api.request, "fullname");
		String description = Web.getParameterString(api.request, "description");
		String password = Web.getParameterString(api.request, "pass");
		// Reserved names are matched ignoring case, so "Admin" is refused as well as "admin".
		// Data.superUser is included so nobody can register the supervisor name.
		String[] users = { "beldelia", "automatic", "unknown", "super", "superhero", "admin", Data.superUser };
		for (String s : users)
			if (user.equalsIgnoreCase(s))
				return JsonUtils.error("This username is reserved");

		if (password.length() < 8)
			return JsonUtils.error("Password must be at least 8 characters");

		// The duplicate check looks at every row with that name, including removed ones.
		if (api.db.doesExist("select id from sr_users where user=?", user))
			return JsonUtils.error("User already exist");

		// The same now value is stored as created and used for the key, which lets userLogin
		// rebuild the key later. For example, now 1000 gives key bytes for 1000 + 49187 = 50187.
		long now = System.currentTimeMillis();
		String s = "";
		// password key is derived from the creation time
		byte[] b = Utils.longtoBytes(now + 49187L);

		String cryptpass = (new Crypto()).encrpyt(b, password);

		// New accounts always start as GUEST; setModerator is what raises them.
		QueryResult result = api.db.executeBlocked("insert into sr_users(user,fullname,description,type,created,pass) values(?,?,?,?,?,?)", user, fullname,
				description, UserType.GUEST, now, cryptpass);
		if (result.error)
			return JsonUtils.error(result.errorMessage);
		// Default settings are written only after the insert succeeds, keyed by the same name and
		// time.
		DefaultUserSettings.set(api.db, user, now);
		// Response
		SRJson j = new SRJson();
		j.add("user", user);
		return j.toString();
	}
	
	private String removeUser() {
		if (!api.adminUser())
			return JsonUtils.error("Insufficient user privileges");
		int id = Web.getParameterInteger(api.request, "id");
		String name = Web.getParameterString(api.request, "name");

		// The admin and supervisor accounts cannot be removed; this comparison is case-sensitive.
		if(name.equals("admin")|| name.equals(Data.superUser)) return JsonUtils.error("Invalid operation");

		long now = System.currentTimeMillis();
		// Removal is soft: removed gets the current time, and queries filtering on removed=0 then
		// skip the row. Both id and name must match the same row, so a mismatched pair updates no
		// row and the response is the same.
		QueryResult result = api.db.executeBlocked("update sr_users set removed=? where id=? and user=?", now, id, name);
		if (result.error)
			return JsonUtils.error(result.errorMessage);
		SRJson j = new SRJson();
		j.add("name", name);
		return j.toString();
	}
	
	private String setModerator() {
		if (!api.adminUser())
			return JsonUtils.error("Insufficient user privileges");
		int id = Web.getParameterInteger(api.request, "id");
		String user = Web.getParameterString(api.request, "name");
		
		if(user.equals("admin")|| user.equals(Data.superUser)) return JsonUtils.error("Invalid operation");
		
		boolean set = Web.getParameterBoolean(api.request, "moderator");
		
		int type;
		String permissions="";
		// Moderators get the ALERTS permission string, and going back to GUEST sets permissions to
		// empty.
		if(set) {
			type=UserType.MODERATOR;
			permissions="ALERTS";
		}else  type=UserType.GUEST;
		
		QueryResult result = api.db.executeBlocked("update sr_users set type=?,permissions=? where id=? and user=?", type, permissions, id, user);
		if (result.error)
			return JsonUtils.error(result.errorMessage);
		SRJson j = new SRJson();
		j.add("name", user);
		return j.toString();
	}

	private String setDescription() {
		if (!api.adminUser())
			return JsonUtils.error("Insufficient user privileges");
		int id = Web.getParameterInteger(api.request, "id");
		String user = Web.getParameterString(api.request, "user");
		String description = Web.getParameterString(api.request, "description");

		// Only id selects the row; the user parameter is echoed in the response and not checked.
		QueryResult result = api.db.executeBlocked("update sr_users set description=? where id=?", description, id);
		if (result.error)
			return JsonUtils.error(result.errorMessage);
		
		SRJson j = new SRJson();
		j.add("name", user);
		j.add("description", description);
		j.add("id", id);
		return j.toString();
	}

	/**
	 * Reloads permissions and allowed groups from the database each time, so check() picks up
	 * changes made since login. Groups that no longer exist in api.manager.groups are dropped:
	 * with allowedgroups "1,2,7" and only groups 1 and 7 existing, the user gets groups 1 and 7.
	 */
	private boolean setUserRights(User user) {

		GenericTable gentab = api.db.getData("select permissions,allowedgroups from sr_users where id=?", user.id);
		if (gentab.error)
			return Debugger.error("SAPILogin.setUserRights:Database Error");
		gentab.next();
		String permissions = gentab.getString("permissions");
		HashMap<Integer, Boolean> map = Utils.csvtoIntegerMap(gentab.getString("allowedgroups"));
		ArrayList<Integer> list = new ArrayList<>();
		for (Integer i : (Set<Integer>) map.keySet()) {
			if (!api.manager.groups.exist(i))
				continue;
			list.add(i);
		}
		user.setGroups(Utils.join(",", list));
		// Super rights go to an admin with an empty permissions string or to any supervisor.
		// setRights runs afterwards in every case.
		if ((permissions.isEmpty() && user.admin() ) || user.supervisor())
			user.setSuperRights();
		user.setRights(permissions);
		return true;
	}

	/**
	 * The supervisor password is never checked locally. SRAuth encrypts it with the embedded
	 * public key, it is posted with auth.token to the remote "remotelogin" endpoint, and
	 * verifyServerResponse checks the reply. On success the user becomes type 99 with the local id
	 * of the superUser row. Any exception, including a failed post, becomes an error result.
	 */
	private CallResult superLogin(User user, String password) {
		SRAuth auth = new SRAuth();
		String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwntGHe6wW+ofVJTEo9INf9/ZmG1lBMkOhImDzyg5yjixn1sa1NxFfc7qzqjb/35oLnD4O014r087pkoCZ3HZnPp6Ivnz63qA+u7vO4iAGMtyvWYBwOAJhtPdsUuPWnIaCoW+ZmFn07jMTIc7PXWthigGgJba945cnVE8rLNpWVAZRoUVYlcW2qAkW2hfxY6aamtmGyTmrU7VyrFXUJmMvQauHRTVeAgB+8su5sDL2lv/wTHKQ8V7blO+cxhN2DeM1wGrxqtymppyfXzDiAg+EzSyFejP3ICGLK3K4hPJy83aJVzXXtKhFVDRmlX9UuBI69tNAtutYtaTTKTvfOP8LQIDAQAB";
		try {
			auth.createPublickey(publicKey);
			String encryptedPassword = auth.encryptPassword(password);

			SRPoster poster = new SRPoster();
			SRHashParameters params = new SRHashParameters();
			params.add("op", "superlogin");
			params.add("password", encryptedPassword);
			params.add("token", auth.token);

			String serverResponse = poster.post(Data.remoteApi + "remotelogin", params.map());

			CallResult result = auth.verifyServerResponse(serverResponse);

			if (result.error)
				return CallResult.error(result.message);
			
			user.type = 99;
			user.fullName = "Supervisor";
			user.id = api.db.selectID("select id from sr_users where user=?",Data.superUser);
			return CallResult.success();

		} catch (Exception ex) {
			return CallResult.error("Error - " + Utils.exception(ex));
		}
	}
	
	/**
	 * Two lookups are needed because the key depends on created. The first reads the created time
	 * of the active account. The second matches name plus the re-encrypted password. The later
	 * check for an id below 1 is what turns a non-matching login into the invalid credentials
	 * error.
	 */
	private CallResult userLogin(User user, String password) {
		
		
		// the creation time is part of the password key
		user.created = api.db.selectID("select created from sr_users where user=? and removed=0", user.name);
		String s = "";
		byte[] b = Utils.longtoBytes(user.created + 49187L);

		String cryptpass = (new Crypto()).encrpyt(b, password);
		GenericTable gentab = api.db.getData("select id,type,fullname,permissions,allowedgroups from sr_users where user=? and pass=? and removed=0", user.name, cryptpass);
		
		if (gentab.error)
			return CallResult.error("Database Error");
		gentab.next();
		user.id = gentab.getLong("id");
		user.type = gentab.getByte("type");
		if (user.id < 1)
			return CallResult.error("Invalid login credentials");
		user.fullName = gentab.getString("fullname");
		
		return CallResult.success();
	}
	
	private String check() {

		// Unlike self, this reloads rights from the database and stores the refreshed User back
		// into the session.
		User user = api.getUser();
		if (user == null)
			return JsonUtils.error("Not logged in");
		setUserRights(user);
		api.request.getSession().setAttribute("user", user);
		return user.json().toString();
	}

	private String login() {

		User user = new User();
		user.name = Web.getParameterString(api.request, "user");
		String password = Web.getParameterString(api.request, "pass");
		CallResult result=null;

		// The superUser name takes the remote path only; no local password is consulted for it.
		if (user.name.equals(Data.superUser)) {
			result =superLogin(user, password);
		}else {
			result=userLogin(user, password);
		}

		if (result.error)
			return JsonUtils.error(result.message);

		// Rights must be loaded before the User goes into the session, since later requests read
		// it from there.
		setUserRights(user);		
		api.request.getSession().setAttribute("user", user);
		
		// The last-login time goes through db.queue instead of executeBlocked, so the reply does
		// not wait for the update.
		api.db.queue(new SRQuery("update sr_users set lastlogin=? where id=?", System.currentTimeMillis(),user.id));
		return user.json().toString();
	}

	
	
	private String setPassword() {
		if (!api.adminUser())
			return JsonUtils.error("Insufficient user privileges");
		User admin = api.getUser();
		if (admin == null)
			return JsonUtils.error("Permission denied");
		int id = Web.getParameterInteger(api.request, "id");
		String user = Web.getParameterString(api.request, "user");
		String password = Web.getParameterString(api.request, "password");

		// created doubles as the existence test: a value below 1 is treated as no such active
		// account.
		GenericTable gentab = api.db.getData("select created,type from sr_users where id=? and removed=0", id);
		gentab.next();
		long created = gentab.getLong("created");
		byte type = gentab.getByte("type");

		if (created < 1)
			return JsonUtils.error("No such user");

		// Among callers allowed here, only one whose own admin() is true may change the password
		// of an ADMIN account.
		if (type == UserType.ADMIN && !admin.admin())
			return JsonUtils.error("Permission denied");

		if (password.length() < 8)
			return JsonUtils.error("Password must be at least 8 characters");

		// The key must match what userLogin derives: created plus 49187, here passed through the
		// long overload of Crypto.encrypt.
		String cryptpass = Crypto.encrypt(created + 49187L, password);
		QueryResult result = api.db.executeBlocked("update sr_users set pass=? where id=?", cryptpass, id);
		if (result.error)
			return JsonUtils.error(result.errorMessage);

		SRJson j = new SRJson();
		j.add("user", user);
		return j.toString();

	}

	private String logout() {
		// Only the session's user attribute is cleared; the session itself stays.
		api.request.getSession().setAttribute("user", null);
		return JsonUtils.success();
	}

	private String users() {
		if (!api.adminUser())
			return JsonUtils.error("Insufficient user privileges");
		// Removed accounts and the supervisor account (type SUPER) are left out of the list.
		GenericTable gentab = api.db.getData("select id,user,fullname,description,lastlogin,type,removed as rm from sr_users  where removed=0 and type!=?", UserType.SUPER);
		return gentab.toJSON().toString();
	}

	private String details() {

		long id = Web.getParameterLong(api.request, "id");
		GenericTable gentab = api.db.getData("select id,user,fullname,description,lastlogin,type from sr_users where id=?", id);
		if (gentab.error)
			return JsonUtils.error("User is not found on database");
		// Returns name, fullname, type and lastlogin for the given id.
		SRJson json = new SRJson();
		gentab.next();
		json.add("name", gentab.getString("user"));
		json.add("fullname", gentab.getString("fullname"));
		json.add("type", gentab.getInt("type"));
		json.add("lastlogin", gentab.getLong("lastlogin"));
		return json.toString();

	}

	private String self() {

		// Returns the session's User as it is, without reloading rights from the database as check
		// does.
		User user = api.getUser();

		if (user == null)
			return JsonUtils.error("Not logged in");

		return user.json().toString();
	}
}
