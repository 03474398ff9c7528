/*
 * Scans the SAP user accounts of one connected instance, rates inactivity and locked-but-valid
 * accounts, and stores each account row in sr_sap_users. execute() is the entry point. It probes
 * once whether SUSR_SUIM_API_RSUSR200 exists. Then, when the SAP_USER_CHECK period has elapsed or
 * forceInactiveScan() was called, it runs either the function-based loader or the USR02 table
 * loader inside collectCheck. Both loaders reuse one SAPUser per row, count alert levels and
 * per-type report figures, and add each row to one query batch. They then publish measures, queue
 * the batch and queue alerts. Names of users whose type is not "A", gathered while batching,
 * become the audit log exclusion list afterwards.
 */
package com.beldelia.server.sap.suim;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.data.Periods;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.database.SRQueryBatch;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.sap.rfc.JCOTableReader;
import com.beldelia.common.sap.rfc.RFCParameter;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.sap.rfc.SAPRFCTableReader;
import com.beldelia.common.sap.rfc.SAPRFCTableRow;
import com.beldelia.common.sap.rfc.SAPRFCTables;
import com.beldelia.common.sap.rfc.SAPUser;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SAPTime;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.reporting.ReportFacts;
import com.beldelia.server.sap.SAPRFCController;
import com.beldelia.server.sap.controller.RFCCaller;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 
 *  Checks SAP user accounts and their activity
 *
 */
public class SAPUsers extends RFCCaller {
	
	private Time timeReadAll = new Time();
	/**
	 * Volatile so that a request set on another thread is seen by execute(). Either loader clears
	 * it as its first step, so a request is used up by the next scan even if that scan fails.
	 */
	private volatile boolean forceInactiveScan = false;
	
	public SAPUserLicenses userLicenses;
	/**
	 * Built from the instance code and number, so each instance's batch carries its own key.
	 */
	private final String batchKey;
	/**
	 * Stays 0 until the first execute() probes the function; the 1 or 2 result is then cached, so
	 * the probe runs at most once per object.
	 */
	private byte functionAvailable = 0; //1 true, 2 false
	
	/**
	 * Filled by addToBatch with every user whose type is not "A"; execute() clears it before each
	 * scan and turns it into the audit exclusion list.
	 */
	private ArrayList<String> nonDialogUsers = new ArrayList<String>();
	
	public SAPUsers(SAPRFCController controller) {
		super("SAPUsers", controller);
		defineCheck("sap.users", "User activity and account records", () -> Periods.SAP_USER_CHECK.time);
		userLicenses = new SAPUserLicenses(controller);
		
		batchKey = "SAPUsers_" + controller.instance().sCode() + "_" + controller.instance().nr;
	}
	
	@Override
	public boolean execute() {
		// Returns true whenever connected, even if no scan was due or the loader failed; loader
		// failures are reported through error() and checkFailure instead.
		if( !controller.connected()) return false;
		if(functionAvailable==0) functionAvailable = controller.connector().functionAvailable(SAPRFCFunctions.SUSR_SUIM_API_RSUSR200) ? (byte)1 : (byte)2;
		
		//SCAN ALL USERS
		if( timeReadAll.elapsed(Periods.SAP_USER_CHECK) || forceInactiveScan ) {
			// Cleared first so the exclusion list holds only this scan's users; otherwise names
			// would pile up as duplicates across scans.
			nonDialogUsers.clear();
			collectCheck("sap.users", "SAP user account records and activity evaluated.", () -> {
				boolean result = functionAvailable==1 ? allUsersFromFunction() : allUsersFromTable();
				// Runs after the loader so the list is complete. If the loader failed before its
				// row loop, the list is empty and the previous exclusion list stays in place.
				setAuditUserExclusionList();
				return result;
			});
		}
		
		return true;
	}
	/**
	 * Builds one range entry per user with sign "E" and option "EQ". These replace
	 * system.auditLogExcludeParams as a whole. The log text ends with a trailing comma, e.g.
	 * "U1,U2,".
	 */
	private void setAuditUserExclusionList() {
		if( nonDialogUsers.isEmpty()) return;
		var params = new ArrayList<RFCParameter>();
		
		var strUsers = new StringBuilder();
		
		for( var user : nonDialogUsers) {
			params.add( new RFCParameter("IT_R_USER","E","EQ",user) );
			strUsers.append(user+",");
		}
		system.auditLogExcludeParams.setList(params);
		log("Audit Excluded Users : "+strUsers.toString());
	}
	
	public void forceInactiveScan() {
		 forceInactiveScan = true; 
	}
	
	/**
	 * Returns false so the loaders can end with "return error(...)"; the text also goes to
	 * checkFailure and the daily log.
	 */
	private boolean error(String text) { checkFailure(text); SRFileLogger.logDaily("sap_users", instance.sCode() + " - ERROR - "+text); return false; }
	private boolean log(String text) { SRFileLogger.logDaily("sap_users", instance.sCode() + " - " + text); return false; }	
	
	/**
	 * Loads all SAP users via the SUSR_SUIM_API_RSUSR200 function to receive detailed user data.
	 *
	 * @return True if all was OK.
	 */
	private boolean allUsersFromFunction() {
		
		// Reset before any RFC work, so a forced scan that fails here is not retried on the next
		// execute().
		forceInactiveScan = false;
		var function = connector.function(SAPRFCFunctions.SUSR_SUIM_API_RSUSR200);
		
		// read() must succeed before parameters are set and the function is executed; a failure at
		// either stage ends the scan through error().
		function.read();
		if( function.error ) return error(function.errorText);
		
		function.param("IV_VALID","X").param("IV_NOTVALID","");
		function.execute();
		
		if( function.error ) return error(function.errorText);
		JCoTable table = function.exportTable("ET_USERS");
		
		if( table==null ) return error("Cannot get table ET_USERS");
		
		JCOTableReader reader = new JCOTableReader(table);
		
		// db holds days since last login and ur days since creation.
		long db,ur;
		
		byte maxAlert = 0, alert;
		final AlertSetting alertSetting = AlertSettings.get(system, 227);
		final AlertSetting alertSettingLocked = AlertSettings.get(system, 238);
		
		// The locked setting's level for input 1; when it is 0, locked valid users are not
		// collected at all.
		final byte lka = alertSettingLocked.getType(1);
		
		final ArrayList<String> users = new ArrayList<String>();
		// Indexed by alert level, so this relies on getType returning 0 to 4.
		final int[] alertCounts = new int[5];
		//per user type report counters
		final TreeMap<String,long[]> reportData = new TreeMap<>();
		// One timestamp, written as "changed" on every row of this scan.
		long reportNow = System.currentTimeMillis();
		
		final SRQueryBatch batch = new SRQueryBatch(batchKey);
		SAPUser user;
		
		final String today = Utils.today();
		
		log(table.getNumRows() + " users found");
		checkSummary("Checked " + table.getNumRows() + " SAP user account records.");
		
		// A single SAPUser is reused for every row; each field that is read is overwritten per
		// iteration before the row is batched.
		user = new SAPUser();
		
		for(int i=0; i<table.getNumRows(); i++ ) {
			table.setRow( i );			
			user.name = reader.getString("BNAME");
			user.created = reader.getString("ERDAT");
			user.lastLogin = reader.getString("TRDAT");
			user.lastLoginTime = reader.getString("LTIME");
			// Dashes are stripped so a yyyy-MM-dd date becomes a yyyyMMdd number for the database.
			user.lastLoginLong = Utils.toLong(user.lastLogin.replace("-", ""));
			user.createdLong = Utils.toLong(user.created.replace("-", ""));
			user.validFrom = reader.getString("GLTGV");
					
			user.type = reader.getString("USTYP");
			user.cls = reader.getString("CLASS");
			user.lockDate = reader.getString("PWDLOCKDATE");
			user.lockReason = reader.getString("LOCK_REASON");
			
			// Get the number of days from the API's yyyy-MM-dd date string directly.
			db = Utils.daysPassed(user.lastLogin, "yyyy-MM-dd");
			ur = Utils.daysPassed(user.created, "yyyy-MM-dd");
			
			// A negative result, such as for an account without a login date, falls back to days
			// since creation, so a never-used account ages from when it was made.
			user.inactiveDays = db > -1 ? db : ur;
			
			user.validTo = reader.getString("GLTGB");
			user.valid = false;
			user.passwordCreationDate = reader.getString("BCDA1");
			
			boolean whitelist = system.whiteList.exist("inactiveusers", user.name);
			
			// The plain string comparison orders dates correctly only because validTo and today
			// have the same fixed-width format. "0000…" or blank means no end date.
			if( user.validTo.startsWith("0000") || user.validTo.isBlank() || user.validTo.compareTo(today) > 0 ) user.valid = true;
			
			// Any non-blank lock icon counts as locked.
			user.locked = !reader.getString("ICON_LOCKED").isBlank();
			
			//check for inactive
			if( !whitelist && user.valid && !user.locked ) {
				if( user.serviceOrDialog() ) {
					alert = alertSetting.getType(user.inactiveDays);
					if( alert > maxAlert ) maxAlert = alert;
					alertCounts[alert]++;
				}
			}
			
			//check for locked valid accounts
			if( lka>0 )
				if( user.locked && user.valid ) 								
					if( user.serviceOrDialog() )
						if( !whitelist ) users.add(user.name);
			
			// Every row is counted and batched, whatever its whitelist, lock or validity state.
			countReportUser(reportData, user);
			addToBatch(batch, user, reportNow);
		}
		
		publishReportUsers(reportData);
		
		// queue all user rows as one batch
		manager.dbSAP.queue( batch );
		
		//send REPORT_INACTIVE alert
		checkAlerts(maxAlert, alertCounts, alertSetting);
		
		//send LOCKED_VALID alert
		checkLockedValidUserList(users, alertSettingLocked);
		
		return true;		
	}

	/**
	 * Loads all SAP users just using the USR02 table via RFC table reading.
	 *
	 * @return True if all was OK.
	 */
	private boolean allUsersFromTable() {
		
		forceInactiveScan = false;
		SAPRFCTableReader reader = new SAPRFCTableReader(connector);
		SAPTime now = new SAPTime();
		
		reader.table(SAPRFCTables.USR02);
		reader.fields(new String[] {"BNAME","ANAME","GLTGV","GLTGB","USTYP","CLASS","ERDAT","TRDAT","LTIME","PWDSETDATE","PWDLOCKDATE","UFLAG"});
		
		//only users not expired
		reader.filter(" GLTGB > '"+now.dayLong()+"'");
		reader.filter(" OR GLTGB = '' ");
		reader.filter(" OR GLTGB LIKE '0%' ");
		
		reader.read();
		if( reader.error ) return error("Cannot read USR02 table - " + reader.errorText);
		// An empty result is treated as an error, since an instance is expected to have users.
		if( reader.empty() ) return error("No user found in USR02 table");
		
		var reportNow = System.currentTimeMillis();
		byte maxAlert = 0, alert;
		final AlertSetting alertSetting = AlertSettings.get(system, 227);
		final AlertSetting alertSettingLocked = AlertSettings.get(system, 238);
		
		final byte lka = alertSettingLocked.getType(1);
		
		final ArrayList<String> users = new ArrayList<String>();
		final int[] alertCounts = new int[5];
		//per user type report counters
		final TreeMap<String,long[]> reportData = new TreeMap<>();
		
		final SRQueryBatch batch = new SRQueryBatch(batchKey);
		
		SAPRFCTableRow row;
		SAPUser user;
		
		log(reader.rowCount() + " users found");
		checkSummary("Checked " + reader.rowCount() + " SAP user records using the USR02 fallback.");
		
		user = new SAPUser();;
		
		while( (row=reader.next()) != null ) {				
			user.name = row.getTrimmed("BNAME");
			user.created = row.getTrimmed("ERDAT");
			user.lastLogin = row.getTrimmed("TRDAT");
			user.lastLoginTime = row.getTrimmed("LTIME");
			user.passwordCreationDate = row.getTrimmed("PWDSETDATE");
			user.type = row.getTrimmed("USTYP");
			user.cls = row.getTrimmed("CLASS");
			user.lockDate = row.getTrimmed("PWDLOCKDATE");
			user.lastLoginLong = Utils.toLong(user.lastLogin.replace("-", ""));
			user.createdLong = Utils.toLong(user.created.replace("-", ""));
			
			// The numeric dates are turned back into strings to be parsed as yyyyMMdd; as above, a
			// negative result falls back to the creation date.
			String db = ""+user.lastLoginLong;
			String ur = ""+user.createdLong;
			
			user.inactiveDays = Utils.daysPassed(db, "yyyyMMdd");
			
			if( user.inactiveDays < 0 ) user.inactiveDays = Utils.daysPassed(ur, "yyyyMMdd");
			
			user.validFrom = row.getTrimmed("GLTGV");
			user.validTo = row.getTrimmed("GLTGB");
			user.valid = false;
			
			boolean whitelist = system.whiteList.exist("inactiveusers", user.name);
			
			if( user.validTo.startsWith("0000") || user.validTo.isBlank() || user.validTo.compareTo(now.day()) > 0 ) user.valid = true;
			
			// UFLAG is numeric, and any nonzero value counts as locked.
			user.locked = Utils.toInt(row.getTrimmed("UFLAG")) != 0;
			
			if( !whitelist && user.valid && !user.locked ) {
				if( user.serviceOrDialog() ) {
					//check for inactive					
					alert = alertSetting.getType(user.inactiveDays);
					if( alert > maxAlert ) maxAlert = alert;
					alertCounts[alert]++;					
				}
			}
			
			//check for locked valid accounts
			if( lka>0 )
				if( user.locked && user.valid )
					if( user.serviceOrDialog() )
						if( !whitelist ) users.add(user.name);			
			
			countReportUser(reportData, user);
			addToBatch(batch, user, reportNow);
		}
		
		publishReportUsers(reportData);
		
		// queue all user rows as one batch
		manager.dbSAP.queue( batch );
		
		//send REPORT_INACTIVE alert
		checkAlerts(maxAlert, alertCounts, alertSetting);
		
		//send LOCKED_VALID alert
		checkLockedValidUserList(users, alertSettingLocked);
		
		return true;
		
	}

	/**
	 * Counters per type are [total, locked, inactive 90+ days, valid today]. Types outside A, B,
	 * C, S and L go under "unknown". For example, a locked type "B" user inactive for 120 days
	 * adds 1 to B's first three slots. A validity date that cannot be read marks the check
	 * partial, but that user's other counters still count.
	 */
	private void countReportUser(Map<String,long[]> reportData, SAPUser user) {
		var key = Set.of("A","B","C","S","L").contains(user.type) ? user.type : "unknown";
		var data = reportData.computeIfAbsent(key, k -> new long[4]);
		data[0]++;
		if( user.locked ) data[1]++;
		if( user.inactiveDays >= 90 ) data[2]++;
		try {
			if( ReportFacts.validOn(user.validFrom, user.validTo, LocalDate.now()) ) data[3]++;
		} catch(RuntimeException e) {
			checkPartial("Some account validity dates could not be interpreted.");
		}
	}
	
	/**
	 * Emits all four measures for all six keys, using zeros for absent types, so each scan reports
	 * a complete set.
	 */
	private void publishReportUsers(Map<String,long[]> reportData) {
		for( var type : List.of("A","B","C","S","L","unknown"))  {
			var data = reportData.getOrDefault(type, new long[4]);
			var period = "validity-filtered selection / type " + type;
			measure("user_count", period, data[0]);
			measure("user_locked", period, data[1]);
			measure("user_inactive", period + " / >=90 days", data[2]);
			measure("user_valid", period, data[3]);
		}
	}

	private void checkAlerts(byte maxAlert, int[] alertCounts, AlertSetting alertSetting) {
		//send REPORT_INACTIVE alert
		String sAlertType = "";
		int diff;
		
		try {
			// Builds one line for each level from 1 to maxAlert that has users. A failure while
			// building is only printed, and the alert still goes out with whatever text was built.
			for(byte i=1; i<=maxAlert; i++) {
				diff = alertCounts[i];
				if( diff>0 ) {
					sAlertType+=diff + " users inactive more than " + alertSetting.get(i) + " days\n";
				}
			}
		} catch (Exception e) {
			Debugger.print(e.getMessage());
		}
		
		// Counts only users at the highest level. For example, counts {10,3,0,2,0} with maxAlert 3
		// give lines for levels 1 and 3, a total of 2, and an alert at level 3.
		int totalInactive = alertCounts[maxAlert];
		log("INACTIVE CHECK" + instance.sCode() + " - Total:" + totalInactive + " MaxAlert:" + maxAlert);
		// No alert is queued when every checked user stayed at level 0.
		if( maxAlert>0 ) {
			String title = "Users inactive more than " + alertSetting.get(maxAlert) + " days";
			String text = sAlertType+"Please check SUIM panel in BeldeLia system page to see more details.";
			manager.alerts.creator.queue(system, maxAlert, alertSetting.code, alertSetting.name, title, text);
			log("INACTIVE ALERT " + instance.sCode() + " - Total:" + totalInactive + " MaxAlert:" + maxAlert + " - " + title);
		}
	}

	private void checkLockedValidUserList(ArrayList<String> userList, AlertSetting lockedAlertSetting) {
		if( userList.isEmpty() ) return;
		
		//check for locked valid accounts
		byte alert = lockedAlertSetting.getType(1);
		
		// The list is only filled when the level is at least 1, but the level is read again so a
		// setting of 0 sends nothing.
		if( alert<1 ) return;		
		String text = userList.size() + " users are valid and locked. " + Utils.join(",", userList);
		manager.alerts.creator.queue(system, alert, lockedAlertSetting.code, lockedAlertSetting.name, "Locked and valid users", text);
		log("LOCKEDVALID ALERT " + instance.sCode() + " "+text);
	}

	/**
	 * Add the user to the batch
	 * 
	 * @param user
	 */
	private boolean addToBatch(SRQueryBatch batch, SAPUser user, long changed) {
		// The statement is set only on the first call for a batch; later calls just add parameter
		// rows. The upsert is keyed on (sid,name): an existing row keeps "created", gets every
		// other column refreshed, and has "removed" reset to 0.
		if( batch.sql.isBlank() ) {
			batch.sql="insert into sr_sap_users (sid,name,owner,created,"
					+"lastlogindate,lastlogintime,inactivedays,type,cls,passwordcreationdate,"
					+"locked,lockdate,lockreason,validfrom,validto,valid,changed) "
					+"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) "
					+"ON CONFLICT(sid,name) DO UPDATE SET "
					+"owner=excluded.owner,lastlogindate=excluded.lastlogindate,lastlogintime=excluded.lastlogintime,"
					+"inactivedays=excluded.inactivedays,type=excluded.type,cls=excluded.cls,"
					+" passwordcreationdate=excluded.passwordcreationdate,"
					+"locked=excluded.locked,lockdate=excluded.lockdate,lockreason=excluded.lockreason,"
					+"validfrom=excluded.validfrom,validto=excluded.validto,valid=excluded.valid,changed=excluded.changed,removed=0";
		}
		
		// The 17 values after the leading "" follow the placeholder order of the insert column
		// list.
		batch.add(new SRQuery("", system.id, user.name, user.owner, user.createdLong,
				user.lastLoginLong, user.lastLoginTime, user.inactiveDays, user.type,
				user.cls, user.passwordCreationDate, user.locked?1:0,
				user.lockDate, user.lockReason, user.validFrom,
				user.validTo, user.valid?1:0, changed ));
		
		// Any type other than "A", compared without case, goes to the audit exclusion list.
		if( !user.type.equalsIgnoreCase("A") ) nonDialogUsers.add(user.name);
		
		
		return true;
	}
	
}
