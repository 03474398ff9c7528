/*
 * Serves a database-browser API: get reads the op parameter and hands the request to one handler,
 * and each handler returns a JSON string, either a result or an error from JsonUtils. Handlers
 * that work on a registered database find its connection details in api.manager.databases by id,
 * open a fresh DBGeneric through getDB and close it before returning. getTree walks JDBC metadata
 * by catalog, then schema, then table type, and builds the nested n/t/c tree whose names the
 * client then passes to listTables and listData. Where the driver reports no catalog or no schema,
 * the placeholder names default and schema stand in, and the other handlers map them back to no
 * qualifier.
 */
package com.beldelia.server.api;

import com.beldelia.common.database.DBGeneric;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.database.SRTableType;
import com.beldelia.server.sap.SRDatabase;
import com.beldelia.server.user.UserRights;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class SAPIDatabaseBrowser{

	private RequestContainer api;
	public SAPIDatabaseBrowser(RequestContainer api){
		this.api=api;

	}

	public String get(){
		// Any op value not matched here falls through to the Incorrect Operation error below.
		switch(api.request.getParameter("op")){
		case "removedatabase":return removeDatabase();
		case "get":return getDatabase();
		case "test":return testDatabase();
		case "listdatabases":return listDatabases();
		case "listtables":return listTables();
		case "listdata":return listData();
		case "gettree":return getTree();
		}

		
		return JsonUtils.error("Incorrect Operation");
	}

	private String testDatabase(){
		String type=Web.getParameterString(api.request,"type");
		String dbname=api.request.getParameter("dbname");
		
		String user=api.request.getParameter("user");
		String pass=api.request.getParameter("pass");
		String ip=api.request.getParameter("ip");
		Integer port = Utils.toInt(api.request.getParameter("port"));
		// The ADD right is checked before any connection is attempted, so a user without it never
		// reaches the target host.
		if(!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		if(!DBGeneric.typeAllowed(type))return JsonUtils.error("Database type is not supported !");

		DBGeneric test = new DBGeneric(type,ip,port.intValue(),dbname,user,pass);
		// Only the error flag of the connect result is used, and the connection is closed right
		// after the attempt whatever the outcome, so the test leaves no connection open.
		CallResult result = test.connect();
		test.close();
		if(result.error)return JsonUtils.error("Cannot connect to database");

		return JsonUtils.success();
	}

	private String removeDatabase(){

		if(!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		int databaseid=Web.getParameterInteger(api.request,"databaseid");
		
		// Removal is a soft delete that sets removed=1, which listDatabases filters out. The
		// in-memory entry is dropped only after the update succeeds, so a failed update leaves
		// both the table and the manager unchanged.
		if(api.db.executeBlocked("update databases set removed=1 where id=?",databaseid).error)return JsonUtils.error("Database error");
		api.manager.databases.remove(databaseid);

		return JsonUtils.success();
	}

	/**
	 * Builds and connects a connection from the manager's cached SRDatabase entry. On failure it
	 * returns the result of setConnectionError, and callers detect this through isConnected and
	 * connectionError instead of catching anything.
	 */
	private DBGeneric getDB(int dbid){
		DBGeneric db=new DBGeneric("Database Browser");

		SRDatabase d=api.manager.databases.get(dbid);

		db.init(d.type,d.hostName(),d.port,d.name,d.getUser(),d.getPassword());

		if(db.connect().error)return db.setConnectionError("Cannot connect database !");

		return db;
	}

	
	private String listData(){
		// Reading row data needs super-user rights, which is stricter than the ADD right used by
		// the other handlers.
		if(!api.superUser())return JsonUtils.error("Insufficient user privileges");

		
		DBGeneric db = getDB(Utils.toInt(api.request.getParameter("dbid")));
		if(!db.isConnected())return JsonUtils.error(db.connectionError);

		String c = api.request.getParameter("catalog");
		String s = api.request.getParameter("schema");
		String t = api.request.getParameter("table");

		String localtable = "";
		s=s.trim();
		c=c.trim();
		// placeholder names from the tree ("schema", "default", "null") are not real qualifiers
		if(s.equals("schema")||s.equals("null"))s="";
		if(c.equals("null")||c.equals("default"))c="";

		// The standard double quote is the fallback when the driver reports no quote string or a
		// blank one; JDBC reports a space when quoting is not supported. A metadata failure is
		// only printed, and the fallback stays in use.
		String quote = "\"";
		try{
			String q = db.conn.getMetaData().getIdentifierQuoteString();
			if(q!=null && q.trim().length()>0)quote=q.trim();
		}catch(SQLException e){
			e.printStackTrace();
		}

		// Empty qualifiers are left out. For example, c="", s="public" and t="users" with quote "
		// give "public"."users".
		if(c.length()>0)localtable=quoteIdentifier(c,quote)+".";
		if(s.length()>0)localtable+=quoteIdentifier(s,quote)+".";

		localtable+=quoteIdentifier(t,quote);

		// Only the first 100 rows are fetched. For the type syb, select top takes the place of
		// limit.
		int entries = 100;
		String lastQuery = "select * from "+localtable+" limit "+entries;
		if(db.type.equals("syb"))lastQuery = "select top "+entries+" * from "+localtable;
		
		Debugger.print(lastQuery);

		GenericTable data = db.getData(lastQuery);
		if(data.error){
			db.close();
			return JsonUtils.error(data.errorMessage);
		}
		// The executed query is added to the result so the client can show what was run. The
		// connection is closed on both the error path and the success path.
		SRJson json = data.toJSON("rows", 0, true, false);
		json.add("query",lastQuery);		
		db.close();

		
		return json.toString();
	}	


	/**
	 * Wraps the name in the quote string and doubles any quote inside it, so a"b becomes "a""b". A
	 * null name becomes an empty quoted name.
	 */
	private static String quoteIdentifier(String name, String quote){
		String n = (name==null) ? "" : name;
		return quote+n.replace(quote, quote+quote)+quote;
	}

	private String listDatabases(){
		// Because of the left join, a database whose unit row is missing still appears, with a
		// null ip.
		return api.db.selectAsJSON("select d.id,u.ip,d.port,d.name,d.type,d.created from databases d left join units u on u.id=d.hostid where d.removed=0");
	}


	

	private String getDatabase(){
		
		int databaseid=Web.getParameterInteger(api.request,"databaseid");

		GenericTable db = api.db.getData("select d.id,u.ip,d.port,d.name,d.name as dbname,d.user,d.type,d.typeName,d.created from databases d left join units u on u.id=d.hostid where d.id=?",databaseid);	
		if(db.isEmpty())return JsonUtils.error("No such database");

		return db.toJSON().toString();
	}	


	/**
	 * Groups the tables of one catalog and schema by TABLE_TYPE. Every table is counted, but only
	 * the first 20 names per type are kept, so 35 views give count 35 with 20 names. An
	 * SQLException is printed, and the node is returned as built up to that point.
	 */
	private SRJsonNode getTableCounts(DatabaseMetaData m,String c, String s){
		SRJsonNode res = new SRJsonNode("c",null);

		try{
			ResultSet set = m.getTables(c, s, null, null);
			
			HashMap<String,SRTableType> map = new HashMap<String,SRTableType>();
			
			while(set.next()){
				String type = set.getString("TABLE_TYPE");
				String name = set.getString("TABLE_NAME");
				SRTableType ctype;
				if(!map.containsKey(type)){
					// A new type starts at count 1 for the table just read, so the limit check
					// below includes that table.
					ctype=new SRTableType(type,1);
					map.put(type, ctype);
				}else{
					ctype=map.get(type);
					ctype.count++;
				}
				if(ctype.count<=20){
					ctype.tables.add(name);
					
				}
			}

			// The map is a HashMap, so the type nodes come out in no fixed order.
			for(Map.Entry<String, SRTableType> i:map.entrySet()){
				String name=i.getKey();
				SRTableType type = i.getValue();

				SRJsonNode nodeType = new SRJsonNode(name);
				
				nodeType.add(new SRJsonNode("n",name));
				nodeType.add(new SRJsonNode("t",name));
				nodeType.add(new SRJsonNode("count",type.count));

				SRJsonNode tables = new SRJsonNode("c");

				for(int j=0;j<type.tables.size();j++){
					String table=type.tables.get(j);
					SRJsonNode n = new SRJsonNode(null);
					n.addMutiple(new SRJsonNode("n",table),new SRJsonNode("t","table"));
					tables.addToArray(n);
				}		

				
				nodeType.add(tables);
				res.addToArray(nodeType);
			}

		}catch(SQLException e){
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * Lists the schemas of one catalog and drops those with no tables. If no schema was counted,
	 * either because the driver reported none or because getSchemas threw first, one placeholder
	 * node named schema is added, with tables looked up for a null schema.
	 */
	private SRJsonNode getSchemas(DatabaseMetaData m,String c){

		SRJsonNode res = new SRJsonNode("c",null);

		try{
			int schemas=0;
			try{
				ResultSet set = m.getSchemas(c,null);

				while(set.next()){
					schemas++;
					String schema = set.getString(1);
					SRJsonNode node = new SRJsonNode(schema);
					SRJsonNode tables = getTableCounts(m,c, schema);
					// A skipped schema still counts toward schemas, so the placeholder is not
					// added when every real schema turns out to be empty.
					if(tables.arraySize()<1)continue;

					node.addMutiple(new SRJsonNode("t","schema"),new SRJsonNode("n",schema),tables);
					res.addToArray(node);
				}
			}catch(Exception e){
				e.printStackTrace();
			}

			if(schemas<1){
				SRJsonNode node = new SRJsonNode("schema");
				SRJsonNode tables = getTableCounts(m,c, null);
				
				node.addMutiple(new SRJsonNode("t","schema"),new SRJsonNode("n",node.name),tables);
				res.addToArray(node);
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * Each catalog node carries its name under n and its schemas under c. A driver with no
	 * catalogs gets one node named default, queried with a null catalog. The finally block closes
	 * the connection on every path after connecting.
	 */
	private String getTree(){
		DBGeneric db = getDB(Utils.toInt(api.request.getParameter("dbid")));
		if(!db.isConnected())return JsonUtils.error(db.connectionError);

		try{

			DatabaseMetaData m = db.conn.getMetaData();
			ResultSet catalogs = m.getCatalogs();

			SRJson res = new SRJson();
			SRJsonNode dbs = new SRJsonNode("databases");
			res.add(dbs);
			int catalogs_count=0;
			while(catalogs.next()){
				catalogs_count++;
				String catalog = catalogs.getString(1);
				SRJsonNode t = new SRJsonNode("n",catalog);
				dbs.addToArray(t);
				SRJsonNode schemas = getSchemas(m,catalog);
		
				t.add(new SRJsonNode("n",catalog));
				t.add(schemas);
			}

			if(catalogs_count<1){
				SRJsonNode t = new SRJsonNode("n","default");
				dbs.addToArray(t);
				SRJsonNode schemas = getSchemas(m,null);
		
				t.add(new SRJsonNode("n","default"));
				t.add(schemas);
			}

			
			
			return res.toString();
		}catch(Exception e){
			e.printStackTrace();
			return JsonUtils.error(e.getMessage());
		}finally{
			db.close();
		}
	}


	private String listTables(){

		int dbid = Web.getParameterInteger(api.request,"dbid");
		String c = Web.getParameterString(api.request,"catalog");
		String s = Web.getParameterString(api.request,"schema");
		String t = Web.getParameterString(api.request,"type");

		
		SRJson res = new SRJson();
		DBGeneric db = getDB(dbid);
		if(!db.isConnected())return JsonUtils.error(db.connectionError);

		String catalog = c;
		String schema = s;

		// The default and schema placeholders from the tree are mapped back to null, so the driver
		// applies no catalog or schema filter.
		if(c.equals("default"))catalog=null;
		if(s.equals("schema"))schema=null;
		
		// Only entries 1 to 200 are returned, but counter keeps running, so total reports every
		// matching table while start and finish echo the fixed window.
		int limit = 200;
		int offset=0;
		int counter=0;

		try{
			ResultSet tables = db.conn.getMetaData().getTables(catalog, schema, null, new String[]{t});

			SRJsonNode rows = new SRJsonNode("tables");

			res.add(rows);

			while(tables.next()){
				counter++;

				if(counter>=offset && counter<=limit){
					String table = tables.getString("TABLE_NAME");
					SRJsonNode n = new SRJsonNode(null);
					n.add(new SRJsonNode("n",table));


					rows.addToArray(n);	
				}

			}

			
			res.add(new SRJsonNode("total",counter));
			res.add(new SRJsonNode("start",offset));
			res.add(new SRJsonNode("finish",limit));
			res.add(new SRJsonNode("schema",schema));
			res.add(new SRJsonNode("catalog",catalog));

			return res.toString();
		}catch(Exception e){
			e.printStackTrace();
			return JsonUtils.error(e.getMessage());
		}finally{
			db.close();
		}
	}	

}
