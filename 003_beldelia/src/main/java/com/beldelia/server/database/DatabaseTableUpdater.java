/*
 * Makes sure an SQLite database holds the tables listed in createTables, then checks that the
 * database accepts writes. The constructor stores the database. update() puts the JDBC metadata in
 * a field and calls createTables(). createTables() first fills the tables map, which maps each
 * table name to its CREATE statement. It then reads the names the driver already reports and runs
 * the statement only for names missing from that set. A table that already exists is left as it
 * is, so a column added to one of these statements reaches only databases where that table is
 * created fresh. After every missing table is created, checkUpdate() writes a marker row in
 * settings and reads it back.
 */
package com.beldelia.server.database;

import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.database.QueryResult;
import com.beldelia.common.utils.Debugger;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class DatabaseTableUpdater {

	/**
	 * Wrapper used for the metadata, the CREATE statements and the marker-row queries. If its conn
	 * is unusable, getMetaData throws and update() returns false.
	 */
	private DatabaseSQLite db;
	/**
	 * Maps table name to CREATE statement. Because this is a HashMap, tables are created in no
	 * fixed order, so no statement may depend on another table being created first. Keys are
	 * compared exactly against the names the driver reports.
	 */
	private HashMap<String, String> tables = new HashMap<String, String>();
	/**
	 * Set by update() just before createTables() runs. createTables reads it, so createTables
	 * depends on update() having run first.
	 */
	private DatabaseMetaData meta;

	public DatabaseTableUpdater(DatabaseSQLite db) {
		this.db = db;
	}

	/**
	 * Any exception from getMetaData or from createTables, including the metadata scan, is printed
	 * and turned into false. Otherwise the result is createTables' own value: true, or
	 * Debugger.error's value when a CREATE fails.
	 */
	public boolean update() {
		try {

			meta = db.conn.getMetaData();
			return this.createTables();

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Creates the missing tables and checks that the database is writable.
	 * */
	private boolean createTables() throws Exception {

		{
			// settings holds name/value pairs, and checkUpdate keeps its dummy row here. Because
			// id is integer PRIMARY KEY, SQLite uses it as the rowid and assigns it when an insert
			// leaves it out; probeid then falls back to 0. SQLite does not enforce VARCHAR
			// lengths, so sizes such as (200) here and below limit nothing.
			String sql = "CREATE TABLE IF NOT EXISTS settings ( id integer PRIMARY KEY, probeid INT DEFAULT 0, name VARCHAR(200),  value   VARCHAR(250));";
			// Each block builds one statement in its own scope and registers it under the same
			// name the CREATE uses. If key and SQL name differed, the presence check would look
			// for the wrong table on every run.
			this.tables.put("settings", sql);
		}

		{
			// usersettings and userrights share one layout, keyed by userid instead of probeid.
			// Their value column is TEXT rather than a sized VARCHAR.
			String sql = "CREATE TABLE IF NOT EXISTS usersettings ( id integer PRIMARY KEY, userid INT DEFAULT 0, name VARCHAR(200),  value TEXT);";
			this.tables.put("usersettings", sql);
		}

		{
			String sql = "CREATE TABLE IF NOT EXISTS userrights ( id integer PRIMARY KEY, userid INT DEFAULT 0, name VARCHAR(200),  value TEXT);";
			this.tables.put("userrights", sql);
		}

		{
			// item_settings ties a name/value pair to a host, an item type, an item id and an item
			// key. All the numeric columns default to 0 when an insert omits them.
			String sql = "CREATE TABLE IF NOT EXISTS item_settings ( id integer PRIMARY KEY, "
					+ "hostid integer default 0, "
					+ "type integer default 0, "
					+ "itemid integer default 0, "
					+ "itemkey VARCHAR(200), "
					+ "name VARCHAR(200), value   VARCHAR(250)" + ");";
			this.tables.put("item_settings", sql);
		}

		// EN: HostList

		{

			// hostenvironment is declared here exactly as EnvironmentMigration adds it to older
			// units tables. A units table created by this statement therefore already passes that
			// migration's column check, and the migration returns at once.
			String sql = "CREATE TABLE IF NOT EXISTS units ( id integer PRIMARY KEY, "
					+ "machine integer default 0, "
					+ "name VARCHAR(250), "
					+ "alias VARCHAR(50), "
					+ "ip   VARCHAR(250), "
					+ "port integer default 0, "
					+ "ostype integer default 0, "
					+ "ostitle VARCHAR(250) DEFAULT '', "
					+ "router TEXT DEFAULT '', "
					+ "osuser VARCHAR(250), "
					+ "ospassword VARCHAR(250), "
					+ "osuserupdated integer default 0, "
					+ "created integer default 0, "
					+ "lastactivity integer default 0, "
					+ "lastprobeactivity integer default 0, "
					+ "maintenancemode integer default 0, "
					+ "hostenvironment VARCHAR(3) NOT NULL DEFAULT 'UNK', "
					+ "sendmail integer default 1, "
					+ "sendsms integer default 1, "
					+ "sendcall integer default 1, "
					+ "smshours text default '', "
					+ "callhours text default '', "
					+ "removed integer default 0);";
			this.tables.put("units", sql);
		}

		// EN: SMTP Servers
		{
			// mon_smtp rows record an SMTP host, its ssl and tls flags, credentials and sender
			// data. enabled defaults to 1 and tryorder to 0.
			String sql = "CREATE TABLE IF NOT EXISTS mon_smtp ( id integer PRIMARY KEY, "
					+ "type VARCHAR(50), "
					+ "name VARCHAR(250), "
					+ "host   VARCHAR(250), "
					+ "port integer default 0, "
					+ "ssl integer default 0, "
					+ "tls integer default 0, "
					+ "user VARCHAR(250), "
					+ "pass VARCHAR(250), "
					+ "mail_from VARCHAR(250),"
					+ "mail_to TEXT, "
					+ "from_name VARCHAR(250), "
					+ "enabled integer default 1, "
					+ "tryorder integer default 0, "
					+ "created integer default 0, "
					+ "updated integer default 0, "
					+ "removed integer default 0" + ");";
			this.tables.put("mon_smtp", sql);
		}

		// EN: SERVICES LISt
		{
			// environment is declared before id, so an insert that omits its column list must give
			// values in this order: environment first.
			String sql = "CREATE TABLE IF NOT EXISTS instances ( environment VARCHAR(3) NOT NULL DEFAULT 'UNK', "
					+ "id integer PRIMARY KEY, "
					+ "type integer default 0, "
					+ "typeName VARCHAR(50), "
					+ "sid integer default 0, "
					+ "scode VARCHAR(100), "
					+ "shid integer default 0, "
					+ "hostid integer default 0, "
					+ "inr VARCHAR(20), "
					+ "port integer default 0, "
					+ "name VARCHAR(250), "
					+ "osuser VARCHAR(250), "
					+ "ospassword VARCHAR(250), "
					+ "created integer default 0, "
					+ "osuserupdated integer default 0, "
					+ "lastactivity integer default 0, "
					+ "removed integer default 0" + ");";
			this.tables.put("instances", sql);
		}

		// EN: DATABASE LISt
		{
			// databases carries three separate credential sets: database user, OS user and schema
			// user. Each set has its own *updated counter defaulting to 0, and every credential
			// text defaults to an empty string.
			String sql = "CREATE TABLE IF NOT EXISTS databases ( environment VARCHAR(3) NOT NULL DEFAULT 'UNK', "
					+ "id integer PRIMARY KEY, "
					+ "type VARCHAR(10), "
					+ "typename VARCHAR(50), "
					+ "name VARCHAR(250), "
					+ "alias VARCHAR(250), "
					+ "sid integer default 0, "
					+ "scode VARCHAR(50), "
					+ "hostid   VARCHAR(250), "
					+ "inr VARCHAR(50), "
					+ "port integer default 0, "
					+ "user VARCHAR(250) default '', "
					+ "pass VARCHAR(250) default '', "
					+ "userupdated integer default 0, "
					+ "osuser VARCHAR(250) default '', "
					+ "ospassword VARCHAR(250) default '', "
					+ "osuserupdated integer default 0, "
					+ "schemaname VARCHAR(250) default '', "
					+ "schemauser VARCHAR(250) default '', "
					+ "schemapassword VARCHAR(250) default '', "
					+ "schemauserupdated integer default 0, "
					+ "autherror integer default 0, "
					+ "connectionstatus TEXT, "
					+ "created integer default 0, "
					+ "lastactivity integer default 0, "
					+ "removed integer default 0" + ");";
			this.tables.put("databases", sql);
		}

		// EN: SYSTEMS LISt
		{
			// systems, like instances and databases, starts with the same environment column
			// definition as units.hostenvironment: VARCHAR(3) NOT NULL DEFAULT 'UNK'.
			String sql = "CREATE TABLE IF NOT EXISTS systems ( environment VARCHAR(3) NOT NULL DEFAULT 'UNK', "
					+ "id integer PRIMARY KEY, "
					+ "gid integer default 0, "
					+ "type integer default 0, "
					+ "icon integer default 1, "
					+ "typeName VARCHAR(50), "
					+ "code VARCHAR(100), "
					+ "name VARCHAR(250), "
					+ "hash VARCHAR(250), "
					+ "maintenancemode integer default 0,"
					+ "displayorder integer default 0, "
					+ "created integer default 0, "
					+ "removed integer default 0" + ");";
			this.tables.put("systems", sql);
		}

		// EN: GROUPS LList
		{
			String sql = "CREATE TABLE IF NOT EXISTS groups ( id integer PRIMARY KEY, "
					+ "parent integer default 0, "
					+ "type VARCHAR(20), "
					+ "icon integer default 1, "
					+ "code VARCHAR(100), "
					+ "name VARCHAR(250),"
					+ "displayorder integer default 0, "
					+ "created integer default 0, "
					+ "removed integer default 0" + ");";
			this.tables.put("groups", sql);
		}

		// EN: SYSTEMS HOSTS LISt
		{
			String sql = "CREATE TABLE IF NOT EXISTS systemhosts ( id integer PRIMARY KEY, "
					+ "type integer default 0, "
					+ "typeName VARCHAR(50), "
					+ "sid integer default 0, "
					+ "scode VARCHAR(100), "
					+ "hostid integer default 0, "
					+ "name VARCHAR(250), "
					+ "created integer default 0, "
					+ "removed integer default 0" + ");";
			this.tables.put("systemhosts", sql);
		}

		{
			// The notification flags (mailsent, mailcreated, smssent, callsent, notified), ignored
			// and published all default to 0. statushash and gids default to an empty string
			// rather than NULL.
			String sql = "CREATE TABLE IF NOT EXISTS alerts ( id integer PRIMARY KEY, "
					+ "type integer default 0, "
					+ "code integer default 0, "
					+ "typename VARCHAR(50), "
					+ "sid integer default 0, "
					+ "templateid integer default 0, "
					+ "gids TEXT default '', "
					+ "scode VARCHAR(100), "
					+ "hostid integer default 0, "
					+ "hostname VARCHAR(100), "
					+ "hostip VARCHAR(50), "
					+ "instanceid integer default 0, "
					+ "inr VARCHAR(20), "
					+ "dbid integer default 0, "
					+ "port integer default 0, "
					+ "message VARCHAR(250), "
					+ "details TEXT, "
					+ "info TEXT, "
					+ "exceptionmessage TEXT, "
					+ "stacktrace TEXT, "
					+ "status integer default 0, "
					+ "statushash TEXT default '', "
					+ "tracefile VARCHAR(100), "
					+ "createtime integer default 0, "
					+ "eventtime integer default 0, "
					+ "statuschangetime integer default 0, "
					+ "lastactivity integer default 0, "
					+ "mailsent integer default 0, "
					+ "mailcreated integer default 0, "
					+ "smssent integer default 0, "
					+ "callsent integer default 0, "
					+ "notified integer default 0, "
					+ "ignored integer default 0, "
					+ "ignoreduration integer default 0, "
					+ "published integer default 0, "
					+ "hash VARCHAR(250), "
					+ "removed integer default 0, "
					+ "removedby TEXT);";
			this.tables.put("alerts", sql);
		}

		{
			// Keyed by itemkey alone and stored WITHOUT ROWID. Each itemkey can therefore hold
			// only one template row, and a second plain insert with the same itemkey fails on the
			// key. All four columns are NOT NULL.
			String sql = "CREATE TABLE IF NOT EXISTS alert_setting_item_templates ( itemtype TEXT not null, "
					+ "itemid integer not null, "
					+ "itemkey TEXT not null, "
					+ "templateid integer not null, "
					+ "PRIMARY KEY (itemkey)) WITHOUT ROWID;";

			this.tables.put("alert_setting_item_templates", sql);
		}

		{
			String sql = "CREATE TABLE IF NOT EXISTS alert_setting_templates ( id integer PRIMARY KEY, "
					+ "type text default '', "
					+ "name TEXT default '', "
					+ "description TEXT default '',"
					+ "priority integer default 0,"
					+ "disabled integer default 0, "
					+ "removed integer default 0);";

			this.tables.put("alert_setting_templates", sql);
		}

		{
			// hostid and itemid have no default, so they stay NULL when an insert omits them. The
			// four level columns and their def* counterparts default to 0, multiplier and the
			// three send flags to 1, and minval and maxval to -1 and 10000000.
			String sql = "CREATE TABLE IF NOT EXISTS alert_settings ( id integer PRIMARY KEY, "
					+ "templateid integer default 0, "
					+ "hostid integer, "
					+ "cls integer default 0, "
					+ "itemtype text default '', "
					+ "itemid integer, "
					+ "itemkey text default '', "
					+ "type text default '', "
					+ "code integer default 0, "
					+ "name TEXT default '', "
					+ "info integer default 0, "
					+ "warning integer default 0, "
					+ "critical integer default 0, "
					+ "fatal integer default 0, "
					+ "definfo integer default 0, "
					+ "defwarning integer default 0, "
					+ "defcritical integer default 0, "
					+ "deffatal integer default 0, "
					+ "unit text default '', "
					+ "multiplier integer default 1, "
					+ "sendsms integer default 1, "
					+ "sendcall integer default 1, "
					+ "sendmail integer default 1, "
					+ "grp TEXT default '', "
					+ "datatype TEXT default '', "
					+ "minval integer default -1, "
					+ "maxval integer default 10000000,"
					+ "disabled integer default 0, "
					+ "removed integer default 0);";

			this.tables.put("alert_settings", sql);
		}

		{
			// gid has no default, while the receiver and hour columns default to an empty string.
			// enabled defaults to 0, so a row added without it starts switched off.
			String sql = "CREATE TABLE IF NOT EXISTS group_alert_receiver ( id integer PRIMARY KEY, "
					+ "gid integer, "
					+ "mail_sender text default '', "
					+ "mail_receiver text default '', "
					+ "sms_receiver text default '', "
					+ "call_receiver text default '', "
					+ "smshours text default '', "
					+ "callhours text default '', "
					+ "enabled integer default 0);";

			this.tables.put("group_alert_receiver", sql);
		}

		// EN: REJECTED PROBES LIST

		{
			String sql = "CREATE TABLE IF NOT EXISTS rejectedprobes ( id integer PRIMARY KEY, "
					+ "hostname VARCHAR(200), "
					+ "ip VARCHAR(100), "
					+ "connectiontime integer default 0, "
					+ "removed integer default 0);";
			this.tables.put("rejectedprobes", sql);
		}

		// EN: SR USERS

		{
			// sr_users keeps permissions and allowedgroups as free TEXT. lastlogin and created
			// default to 0.
			String sql = "CREATE TABLE IF NOT EXISTS sr_users ( id integer PRIMARY KEY, "
					+ "user VARCHAR(200), "
					+ "pass VARCHAR(200), "
					+ "fullname VARCHAR(200), "
					+ "description TEXT, "
					+ "type integer default 0, "
					+ "permissions TEXT, "
					+ "allowedgroups TEXT, "
					+ "lastlogin integer default 0, "
					+ "created integer default 0, "
					+ "removed integer default 0);";
			this.tables.put("sr_users", sql);
		}

		// EN: TOPOLOGY

		{
			String sql = "CREATE TABLE IF NOT EXISTS sr_topology ( id integer PRIMARY KEY, "
					+ "itemid VARCHAR(200), "
					+ "type integer default 0, "
					+ "type2 integer default 0, "
					+ "x1 integer default 0, "
					+ "y1 integer default 0, "
					+ "x2 integer default 0, "
					+ "y2 integer default 0, "
					+ "name VARCHAR(200), "
					+ "json TEXT, "
					+ "hidden integer default 0);";
			this.tables.put("sr_topology", sql);
		}

		// EN: PROBE'S Ports

		{
			String sql = "CREATE TABLE IF NOT EXISTS sr_ports ( id integer PRIMARY KEY, "
					+ "hostid integer default 0, "
					+ "port integer default 0, "
					+ "name VARCHAR(200), "
					+ "removed integer default 0);";
			this.tables.put("sr_ports", sql);
		}

		// EN: PROBE'S SUBNETS

		{
			String sql = "CREATE TABLE IF NOT EXISTS sr_subnets ( id integer PRIMARY KEY, "
					+ "ip VARCHAR(200));";
			this.tables.put("sr_subnets", sql);
		}

		// EN: SERVICES LISt

		{
			String sql = "CREATE TABLE IF NOT EXISTS services ( id integer PRIMARY KEY, "
					+ "name VARCHAR(250), "
					+ "user VARCHAR(250), "
					+ "path   TEXT, "
					+ "wd   TEXT, "
					+ "cmd   TEXT, "
					+ "args   TEXT, "
					+ "gr   TEXT, "
					+ "port integer default 0, "
					+ "parent integer default 0, "
					+ "priority integer default 0, "
					+ "hostid integer default 0, "
					+ "alarm integer default 0, "
					+ "autorestart integer default 0, "
					+ "created integer default 0, "
					+ "lastactivity integer default 0, "
					+ "removed integer default 0" + ");";
			this.tables.put("services", sql);
		}

		{
			// sms rows store the phone number, message, hash and template as TEXT. tm and type
			// default to 0.
			String sql = "CREATE TABLE IF NOT EXISTS sms ( id integer PRIMARY KEY, "
					+ "type integer default 0, "
					+ "tm integer default 0, "
					+ "phonenumber TEXT, "
					+ "message TEXT, "
					+ "hash TEXT, "
					+ "template TEXT, "
					+ "removed integer default 0);";
			this.tables.put("sms", sql);
		}

		{
			String sql = "CREATE TABLE IF NOT EXISTS alertnotifications ( id integer PRIMARY KEY, "
					+ "type integer default 0, "
					+ "nid integer default 0, "
					+ "aid integer default 0);";
			this.tables.put("alertnotifications", sql);
		}

		{
			// mon_mails points back to an SMTP server through smtp_id and smtp_host. status and
			// try_count start at 0.
			String sql = "CREATE TABLE IF NOT EXISTS mon_mails ( id integer PRIMARY KEY, "
					+ "type VARCHAR(50), "
					+ "smtp_host VARCHAR(250), "
					+ "smtp_id integer default 0, "
					+ "mail_from VARCHAR(250),"
					+ "mail_to TEXT, "
					+ "from_name VARCHAR(250), "
					+ "subject VARCHAR(250), "
					+ "message TEXT, "
					+ "hash VARCHAR(250), "
					+ "status integer default 0, "
					+ "error TEXT, "
					+ "try_count integer default 0, "
					+ "creation_date integer default 0, "
					+ "sent_date integer default 0, "
					+ "statuschanged integer default 0, "
					+ "smscreated integer default 0, "
					+ "smssent integer default 0, "
					+ "phonecalled integer default 0, "
					+ "removed integer default 0" + ");";
			this.tables.put("mon_mails", sql);
		}

		{
			String sql = "CREATE TABLE IF NOT EXISTS scheduled_tasks ( id integer PRIMARY KEY, "
					+ "hostid integer default 0, "
					+ "taskname VARCHAR(200), "
					+ "taskpath VARCHAR(200));";

			this.tables.put("scheduled_tasks", sql);
		}

		{
			// saprfc defaults language to 'EN' when an insert omits it. status, changed, disabled
			// and removed default to 0.
			String sql = "CREATE TABLE IF NOT EXISTS saprfc( id integer PRIMARY KEY, "
					+ "instanceid integer default 0, "
					+ "user TEXT, "
					+ "pass TEXT, "
					+ "port integer default 0, "
					+ "destination TEXT, "
					+ "client TEXT, "
					+ "host TEXT, "
					+ "router TEXT, "
					+ "status integer default 0, "
					+ "language TEXT default 'EN', "
					+ "changed integer default 0, "
					+ "disabled integer default 0, "
					+ "removed integer default 0);";

			this.tables.put("saprfc", sql);
		}

		// Custom function modules run on a period (SAPICustomRFC, SAPCustomFMList)
		{
			String sql = "CREATE TABLE IF NOT EXISTS rfc_custom_fm( id integer PRIMARY KEY, "
					+ "sid integer default 0, "
					+ "name TEXT, "
					+ "period integer default 0, "
					+ "created integer default 0);";

			this.tables.put("rfc_custom_fm", sql);
		}

		// EN: SAP Reports
		{
			String sql = "CREATE TABLE IF NOT EXISTS sap_reports ( id integer PRIMARY KEY, "
					+ "sid integer DEFAULT 0, "
					+ "scode TEXT, "
					+ "sname TEXT, "
					+ "period TEXT, "
					+ "mails TEXT, "
					+ "status TEXT, "
					+ "filename TEXT, "
					+ "mailsenderrors TEXT, "
					+ "created integer default 0, "
					+ "sent integer default 0);";

			this.tables.put("sap_reports", sql);
		}

		{

			String sql = "CREATE TABLE IF NOT EXISTS sap_report_steps ( id integer PRIMARY KEY, "
					+ "rid integer DEFAULT 0, "
					+ "sid integer DEFAULT 0, "
					+ "scode TEXT, "
					+ "sname TEXT, "
					+ "period TEXT, "
					+ "step TEXT, "
					+ "status TEXT, "
					+ "message TEXT, "
					+ "created integer default 0);";

			this.tables.put("sap_report_steps", sql);
		}

		{

			// hash is UNIQUE, so SQLite keeps an index on it and rejects a second row with the
			// same non-NULL hash; NULL hashes may repeat. create_alert and is_sap are NOT NULL
			// with defaults of 0 and 1.
			String sql = "CREATE TABLE IF NOT EXISTS sap_rfc_destinations ( id integer PRIMARY KEY, "
					+ "sid integer DEFAULT 0, "
					+ "iid integer DEFAULT 0, "
					+ "hid integer DEFAULT 0, "
					+ "scode TEXT, "
					+ "inr TEXT, "
					+ "sname TEXT, "
					+ "type TEXT, "
					+ "name TEXT, "
					+ "description TEXT, "
					+ "dhost TEXT, "
					+ "dtarget TEXT, "
					+ "dsid TEXT, "
					+ "drfcprotocol TEXT, "
					+ "ddatabase TEXT, "
					+ "ddatabasehost TEXT, "
					+ "dsaprelease TEXT, "
					+ "dmach TEXT, "
					+ "dos TEXT, "
					+ "dkernel TEXT, "
					+ "dip TEXT, "
					+ "hash TEXT UNIQUE, "
					+ "pingsuccess integer default 0, "
					+ "logonsuccess integer default 0, "
					+ "pingtest integer default 0, "
					+ "logontest integer default 0, "
					+ "checkping integer default 0, "
					+ "checklogon integer default 0, "
					+ "create_alert integer not null default 0, "
					+ "is_sap integer not null default 1, "
					+ "pingerror TEXT, "
					+ "logonerror TEXT, "
					+ "updated integer default 0, "
					+ "removed integer default 0, "
					+ "created integer default 0);";

			this.tables.put("sap_rfc_destinations", sql);

		}

		{

			String sql = "CREATE TABLE IF NOT EXISTS sap_audit_alert_rules ( id integer PRIMARY KEY, "
					+ "sid integer DEFAULT 0, "
					+ "iid integer DEFAULT 0, "
					+ "hid integer DEFAULT 0, "
					+ "scode TEXT, "
					+ "inr TEXT, "
					+ "sname TEXT, "
					+ "name TEXT, "
					+ "description TEXT, "
					+ "uname TEXT, "
					+ "unameex TEXT, "
					+ "mid TEXT, "
					+ "midex TEXT, "
					+ "tran TEXT, "
					+ "tranex TEXT, "
					+ "program TEXT, "
					+ "programex TEXT, "
					+ "alerttype integer default 0, "
					+ "updated integer default 0, "
					+ "removed integer default 0, "
					+ "created integer default 0);";

			this.tables.put("sap_audit_alert_rules", sql);

		}

		{
			String sql = "CREATE TABLE IF NOT EXISTS blacklistentry ( id integer PRIMARY KEY, "
					+ "key TEXT, "
					+ "type TEXT, "
					+ "alerttype integer default 0, "
					+ "enabled integer default 1, "
					+ "description TEXT, "
					+ "changed integer default 0);";

			this.tables.put("blacklistentry", sql);

		}

		{
			// As in sap_rfc_destinations, hash is UNIQUE, so two rules with the same non-NULL hash
			// cannot both be stored. ruleorder defaults to 0.
			String sql = "CREATE TABLE IF NOT EXISTS blacklistrule ( id integer PRIMARY KEY, "
					+ "blacklistid integer default 0, "
					+ "attribute TEXT, "
					+ "operator TEXT, "
					+ "value TEXT, "
					+ "ruleorder integer default 0, "
					+ "hash TEXT UNIQUE, "
					+ "changed integer default 0);";

			this.tables.put("blacklistrule", sql);
		}

		// Names already present in the database. Only the keys are used; the true values are never
		// read.
		HashMap<String, Boolean> tbls = new HashMap<String, Boolean>();

		// No catalog, schema, name pattern or type filter is passed. A name reported for any
		// object type the driver lists therefore counts as present, and its CREATE is skipped.
		ResultSet rs = meta.getTables(null, null, null, null);
		while (rs.next()) {

			// JDBC matches column labels without regard to case, so this reads the standard
			// TABLE_NAME column.
			String name = rs.getString("Table_NAME");

			tbls.put(name, true);
		}

		for (Map.Entry<String, String> entry : this.tables.entrySet()) {

			String name = entry.getKey();

			// containsKey is case-sensitive. If the driver reported a table as Settings, the
			// settings CREATE would still run, and IF NOT EXISTS would then leave the table
			// untouched.
			if (false == tbls.containsKey(name)) {

				String tableSQL = entry.getValue();
				// The first failing statement ends the method with Debugger.error's value. Tables
				// created earlier in this iteration stay created, later ones are not attempted,
				// and checkUpdate is skipped.
				QueryResult qr = db.executeStructuralQuery(tableSQL);
				if (qr.error) {
					return Debugger.error(qr.errorMessage);
				}
				Debugger.print("Table Created:" + name);
			}
		}

		// the result of the write check does not affect the outcome
		this.checkUpdate();
		return true;
	}

	/**
	 * Write probe. It stores the current time in milliseconds, as decimal text, in the settings
	 * row named dummy, then reads it back. A failed write or a different read-back value is
	 * reported through Debugger.error.
	 */
	private boolean checkUpdate() {

		String sql = "";
		// Choosing update or insert keeps a single dummy row across runs instead of adding a new
		// one each time.
		if (db.doesExist("select id from settings where name='dummy'")) {
			sql = "update settings set value=? where name='dummy'";
		} else {
			sql = "insert into settings(name,value) values('dummy',?)";
		}

		// Concatenating with an empty string turns the long into its decimal text, the same form
		// the read-back value is compared in.
		String val = "" + System.currentTimeMillis();

		// The timestamp is passed as a bound parameter of executeBlocked, not spliced into the SQL
		// text.
		QueryResult qr = this.db.executeBlocked(sql, val);
		if (qr.error) {
			return Debugger.error("Cannot update database:" + qr.errorMessage);
		}

		// The test is written as val.equals(...), and val is never null. A null result from the
		// read-back query therefore counts as a mismatch rather than throwing.
		if (false == val.equals(this.db.getFirstString("select value from settings where name='dummy'"))) {
			return Debugger.error("Database update problem");
		}

		return true;
	}

}
