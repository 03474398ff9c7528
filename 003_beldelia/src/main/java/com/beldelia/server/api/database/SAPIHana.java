/*
 * Serves monitoring data for a registered SAP HANA database by querying its system views. get
 * reads the op request parameter and hands off to one handler, and each handler reads its own
 * request parameters, runs fixed SQL through select, and returns the table as a JSON string or a
 * JSON error. select looks up the database id in api.manager.databases, stores the match in the
 * database field, and runs the query on that database's connector with positional parameters.
 * backupSizeEstimation and configurationParameters read that field after select returns, so select
 * must run first in them. dashboard skips select: it asks the database's monitor to refresh, then
 * reports the fields the database object holds.
 */
package com.beldelia.server.api.database;

import com.beldelia.common.database.DBGeneric;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.database.HanaMemory;
import com.beldelia.server.sap.SRDatabase;

import java.util.ArrayList;

/**
 * Every handler takes request parameters from api.request and database handles from api.manager.
 * This ties an instance to the container passed to its constructor.
 */
public class SAPIHana {
    /**
     * Source of the request parameters and of the database registry used by select and dashboard.
     */
    private RequestContainer api;
    /**
     * Last database looked up by select, or null if that lookup found none. It stays null until
     * the first select call. backupSizeEstimation and configurationParameters read it only after a
     * successful select.
     */
    private SRDatabase database;
    
    /**
     * Only stores the container; no database is looked up until a handler calls select.
     */
    public SAPIHana(RequestContainer api) {
        this.api = api;
    }
    
    /**
     * Maps the op parameter to a handler and returns that handler's JSON string. Matching is exact
     * and case-sensitive because a String switch compares with equals, so op=Users reaches the
     * Incorrect Operation error. Every case returns directly, so control never falls through from
     * one handler into the next.
     */
    public String get() {
        String op = api.request.getParameter("op");
        switch(op) {
            case "servicememory":
                return serviceMemory();
            case "backupsummary":
                return backupSummary();
            case "backups":
                return backups();
            case "backupsizeestimation":
                return backupSizeEstimation();
            case "licences":
                return licences();
            case "activestatements":
                return activeStatements();
            case "connectedapplications":
                return connectedApplications();
            case "systemoverview":
                return systemOverview();
            case "connections":
                return connections();
            case "transactions":
                return transactions();
            case "tasks":
                return tasks();
            case "tablelocks":
                return tableLocks();
            case "users":
                return users();
            case "configurationparameters":
                return configurationParameters();
            case "dashboard":
                return dashboard();
            case "alertchecks":
                return alertChecks();
            case "currentalerts":
                return currentAlerts();
            case "alerthistory":
                return alertHistory();
            case "expensivestatements":
                return expensiveStatements();
            case "servicethreads":
                return serviceThreads();
            case "sqlplancache":
                return SQLPlanCache();
            case "biggesttablesbysize":
                return biggestTablesBySize();
            case "biggesttablesbyrecordcount":
                return biggestTablesByRecordCount();
            case "blockedtransactions":
                return blockedTransactions();
            case "objectlocks":
                return objectLocks();
            case "recordlocks":
                return recordLocks();
            case "lockwaitinghistory":
                return lockWaitingHistory();
            case "systemavailability":
                return systemAvailability();
            case "supportedfeatures":
                return supportedFeatures();
            case "systemviews":
                return systemViews();
            case "systemviewdetails":
                return systemViewDetails();
            case "systemmonitors":
                return systemMonitors();
            case "triggers":
                return triggers();
            case "userprivileges":
                return userPrivileges();
            case "usersystemprivileges":
                return userSystemPrivileges();
            case "usereffectiveroles":
                return userEffectiveRoles();
            case "loadhistory":
                return loadHistory();
        }        
        // Reached only when op matched no case label.
        return JsonUtils.error("Incorrect Operation");
    }
    
    /**
     * Lists every service of the database chosen by dbid, together with its memory figures.
     */
    public String serviceMemory() {
        
        
        // The RIGHT OUTER JOIN keeps each row of M_SERVICE_STATISTICS even when M_SERVICE_MEMORY
        // has no row with the same host, port and service name. In that case the SM columns of the
        // row are null.
        String query = "select " +
		"SS.HOST,SS.PORT,SS.SERVICE_NAME,SS.PROCESS_ID,SS.ACTIVE_STATUS,SS.START_TIME,SS.PROCESS_CPU," +
		"SM.LOGICAL_MEMORY_SIZE,SM.PHYSICAL_MEMORY_SIZE,SM.CODE_SIZE,SM.STACK_SIZE,SM.HEAP_MEMORY_ALLOCATED_SIZE," + 
		"SM.HEAP_MEMORY_USED_SIZE,SM.SHARED_MEMORY_ALLOCATED_SIZE,SM.SHARED_MEMORY_USED_SIZE,SM.COMPACTORS_ALLOCATED_SIZE," +
		"SM.COMPACTORS_FREEABLE_SIZE,SM.ALLOCATION_LIMIT,SM.EFFECTIVE_ALLOCATION_LIMIT,SM.BLOCKED_MEMORY_LIMIT," +
		"SM.FREE_MEMORY_SIZE,SM.MIN_SEGMENT_SIZE,SM.VIRTUAL_ADDRESS_SPACE_USED_SIZE,SM.VIRTUAL_ADDRESS_SPACE_TOTAL_SIZE," +
		"SM.FRAGMENTED_MEMORY_SIZE,SM.TOTAL_MEMORY_USED_SIZE,SM.FAST_RESTART_MEMORY_MAPPED_SIZE,SM.FAST_RESTART_MEMORY_FILE_SIZE," +
		"SM.PERSISTENT_MEMORY_MAPPED_SIZE,SM.PERSISTENT_MEMORY_FILE_SIZE " + 
		" from M_SERVICE_MEMORY SM " +        
		" RIGHT OUTER JOIN M_SERVICE_STATISTICS SS ON SS.HOST = SM.HOST AND SS.PORT = SM.PORT AND SS.SERVICE_NAME = SM.SERVICE_NAME"; 
                
                
                
        // The SQL has no placeholders, so select receives no parameters.
        int dbId = Web.getParameterInteger(api.request, "dbid");                                
        GenericTable result = select(dbId, query);
        if(result.error)
            return JsonUtils.error(result.errorMessage);      

        // An empty table becomes an error reply rather than an empty JSON table, unlike handlers
        // such as tasks that return whatever came back.
        if(result.isEmpty()) {
            return JsonUtils.error("Query did not return any value");
        }

	return result.toJSON().toString();   
    }
    
    /**
     * Looks up the database and runs the query, reporting problems as an error GenericTable
     * instead of throwing, so every caller checks result.error first. The database field is
     * overwritten on each call, with null when the id is unknown. Parameters go to getData in
     * order, one for each ? in the query; alertHistory, for example, passes the single int
     * seconds.
     */
    private GenericTable select(int dbId, String query,Object ... parameters ) {
        database = api.manager.databases.get(dbId);
        if(database == null) {
            return GenericTable.error("Incorrect Database ID:" + dbId);
        } 
        
        DBGeneric db = database.connector;
        // A null connector and a disconnected one produce the same message, so callers cannot tell
        // the two cases apart.
        boolean connected = db!=null&&db.isConnected();
        if(!connected) {
            return GenericTable.error("Database connection is not successfull");
        } 
        
        // Whatever getData returns goes straight back to the caller, including its error flag for
        // a failing query.
        return db.getData(query,parameters);
    }

    /**
     * Builds one reply from two queries: recent backup catalog entries and the current backup size
     * estimations. If either query fails, the reply is that error alone and the other part is
     * dropped.
     */
    private String backupSummary() {
        int dbId = Web.getParameterInteger(api.request, "dbid");    

        // Each subquery takes the 5 highest ENTRY_ID rows whose ENTRY_TYPE_NAME contains complete,
        // incremental or log, so the union holds at most 15 rows. The outer ORDER BY then groups
        // them by entry type name. TOP sits inside each pair of parentheses, so each type keeps
        // its own 5 latest entries instead of sharing one limit.
        String query = 
		"""
		select * from (										
									select top 5 * from M_BACKUP_CATALOG 				
									WHERE ENTRY_TYPE_NAME LIKE '%complete%' 			
									ORDER BY  ENTRY_ID 	DESC)					
									UNION ALL 										
									select * from (									
									select top 5 * from M_BACKUP_CATALOG 				
									WHERE ENTRY_TYPE_NAME LIKE '%incremental%' 			
									ORDER BY  ENTRY_ID 	DESC)					
									UNION ALL								 		
									select * from (									
									 		select TOP 5* from M_BACKUP_CATALOG 				 	
									WHERE ENTRY_TYPE_NAME LIKE '%log%' 				
									 	ORDER BY  ENTRY_ID 	DESC)					
									 	order by ENTRY_TYPE_NAME					
																		""";
      

        GenericTable result = select(dbId, query);
        if(result.error)
            return JsonUtils.error(result.errorMessage);      
        SRJson json = result.toJSON("catalog");
        
        // Reuses query and result for the second lookup; select runs again with the same dbId and
        // looks up the database a second time.
        query = "select * from M_BACKUP_SIZE_ESTIMATIONS";
        result = select(dbId, query);
        if(result.error)
            return JsonUtils.error(result.errorMessage);      
        SRJson json2 = result.toJSON("estimations");

        // The part built under the name catalog and the part built under estimations are merged
        // into a new SRJson before it is turned into a string.
        return new SRJson().merge(json).merge(json2).toString();                          
    }
    
    /**
     * Returns all backup size estimation rows together with the name of the database.
     */
    private String backupSizeEstimation() {
        int dbId = Web.getParameterInteger(api.request, "dbid");    

        String query = "select * from M_BACKUP_SIZE_ESTIMATIONS";
        GenericTable result = select(dbId, query);
        if(result.error)
            return JsonUtils.error(result.errorMessage);      

        SRJson json = result.toJSON("estimations");
        // database was set by the select call just above; reading it before that call would see
        // whatever the field held earlier.
        json.add("name", database.name);
        return json.toString();
    }
        
    /**
     * Lists recent backups with their file details, grouped by backup kind, with no check for an
     * empty result.
     */
    private String backups() {
        int dbId = Web.getParameterInteger(api.request, "dbid");    

        // For each of log, complete and incremental, the top 10 rows are taken after the LEFT
        // OUTER JOIN to M_BACKUP_CATALOG_FILES, so a backup with three files fills three of its
        // kind's ten rows. The LEFT join keeps catalog entries with no file rows, with null file
        // columns. The whole union is ordered by ENTRY_TYPE_NAME.
        String query = 
		"""
                select * from (									
										select top 10 	bc.ENTRY_TYPE_NAME,bc.BACKUP_ID,bc.SYS_START_TIME,bc.SYS_END_TIME,bc.STATE_NAME,bc.MESSAGE,bc.COMMENT,bc.SOURCE_DATABASE_NAME,	cf.SERVICE_TYPE_NAME,cf.BACKUP_SIZE,cf.DESTINATION_PATH		 		
										from M_BACKUP_CATALOG bc		
										LEFT OUTER JOIN M_BACKUP_CATALOG_FILES cf ON cf.BACKUP_ID = bc.BACKUP_ID WHERE bc.ENTRY_TYPE_NAME LIKE '%log%'	
																ORDER BY  bc.ENTRY_ID DESC )UNION ALL 		
										select * from (									
										select top 10 	bc.ENTRY_TYPE_NAME,bc.BACKUP_ID,bc.SYS_START_TIME,bc.SYS_END_TIME,bc.STATE_NAME,bc.MESSAGE,bc.COMMENT,bc.SOURCE_DATABASE_NAME,	cf.SERVICE_TYPE_NAME,cf.BACKUP_SIZE,cf.DESTINATION_PATH		 		
										from M_BACKUP_CATALOG bc		
										LEFT OUTER JOIN M_BACKUP_CATALOG_FILES cf ON cf.BACKUP_ID = bc.BACKUP_ID WHERE bc.ENTRY_TYPE_NAME LIKE '%complete%'	
																ORDER BY  bc.ENTRY_ID DESC )UNION ALL 		
										select * from (									
											select top 10 	bc.ENTRY_TYPE_NAME,bc.BACKUP_ID,bc.SYS_START_TIME,bc.SYS_END_TIME,bc.STATE_NAME,bc.MESSAGE,bc.COMMENT,bc.SOURCE_DATABASE_NAME,	cf.SERVICE_TYPE_NAME,cf.BACKUP_SIZE,cf.DESTINATION_PATH		 		
										from M_BACKUP_CATALOG bc		
										LEFT OUTER JOIN M_BACKUP_CATALOG_FILES cf ON cf.BACKUP_ID = bc.BACKUP_ID WHERE bc.ENTRY_TYPE_NAME LIKE '%incremental%'	
																ORDER BY  bc.ENTRY_ID DESC ) order by ENTRY_TYPE_NAME														
                """;
     
        GenericTable result = select(dbId, query);
        if(result.error)
            return JsonUtils.error(result.errorMessage);      

        return result.toJSON("backups").toString();
    }
    
  
    /**
     * Returns the license rows of SYS.M_LICENSES; an empty result is an error.
     */
    private String licences() {
        int dbId = Web.getParameterInteger(api.request, "dbid");                                
        GenericTable result = select(dbId, "select * from SYS.M_LICENSES");
        if(result.error)
            return JsonUtils.error(result.errorMessage);      

        if(result.isEmpty()) {
            return JsonUtils.error("Query did not return any value");
        }

	return result.toJSON().toString();           
    }
    
    /**
     * Only four columns are read from M_SYSTEM_OVERVIEW, and with no ORDER BY the rows come in
     * whatever order the database returns them.
     */
    private String systemOverview() {
        int dbId = Web.getParameterInteger(api.request, "dbid");                                
        GenericTable result = select(dbId, "select SECTION,NAME,STATUS,VALUE from M_SYSTEM_OVERVIEW");        
        if(result.error)
            return JsonUtils.error(result.errorMessage);      

        if(result.isEmpty()) {
            return JsonUtils.error("Query did not return any value");
        }

	return result.toJSON().toString();           
    }
    
    /**
     * Lists the statements currently active, with the application and client details of their
     * connections.
     */
    private String activeStatements() {
        int dbId = Web.getParameterInteger(api.request, "dbid");                      

        // Each statement is joined twice to M_SESSION_CONTEXT: once with key APPLICATION as APP,
        // once with APPLICATIONUSER as APP_USER. Both are LEFT OUTER joins, so a statement whose
        // session lacks a key still appears, with that column null. M_CONNECTIONS is joined on
        // CONNECTION_ID alone, while the session context joins also match host and port. STMT
        // holds only a leading substring of the statement text.
        String query = 
                       """
                        	SELECT AST.HOST,AST.PORT,AST.CONNECTION_ID,AST.STATEMENT_ID,AST.STATEMENT_STATUS,			 
                        		AST.COMPILED_TIME,AST.LAST_EXECUTED_TIME,AST.LAST_ACTION_TIME,									 
                        		SUBSTRING(AST.STATEMENT_STRING,0,20) AS STMT,												 
                        		AST.ALLOCATED_MEMORY_SIZE,AST.USED_MEMORY_SIZE,AST.EXECUTION_COUNT ,							 
                        		SC1.VALUE AS APP,																			 
                        		SC4.VALUE AS APP_USER,																		 
                        		CNN.CLIENT_IP,																					 
                        		CNN.CLIENT_HOST,																				 
                        		CNN.USER_NAME AS CLIENT_USER,																 
                        		CNN.CONNECTION_STATUS																			 
                        		FROM M_ACTIVE_STATEMENTS AST																	 
                        		LEFT OUTER JOIN M_SESSION_CONTEXT SC1 ON SC1.HOST = AST.HOST AND SC1.PORT = AST.PORT AND SC1.CONNECTION_ID = AST.CONNECTION_ID AND SC1.KEY = 'APPLICATION'  				
                        		LEFT OUTER JOIN M_SESSION_CONTEXT SC4 ON SC4.HOST = AST.HOST AND SC4.PORT = AST.PORT AND SC4.CONNECTION_ID = AST.CONNECTION_ID AND SC4.KEY = 'APPLICATIONUSER' 				
                        		LEFT OUTER JOIN M_CONNECTIONS CNN ON CNN.CONNECTION_ID = AST.CONNECTION_ID""";
        
        GenericTable result = select(dbId, query);                                
        if(result.error)
            return JsonUtils.error(result.errorMessage);      

        // An empty list of statements is reported as an error.
        if(result.isEmpty()) {
            return JsonUtils.error("Query did not return any value");
        }

	return result.toJSON().toString();     

    }
    
    /**
     * Lists client connections with their application context.
     */
    private String connections() {
        int dbId = Web.getParameterInteger(api.request, "dbid");                                
        
        // CONNECTION_ID>0 drops rows whose connection id is zero or negative, and the ORDER BY
        // puts the highest ids first. APP and APP_USER come from the same two keyed session
        // context joins as in activeStatements, matched on host, port and connection id.
        String query = """
                        SELECT CNN.HOST,CNN.PORT,CNN.CONNECTION_ID,CNN.TRANSACTION_ID,CNN.START_TIME,	CNN.IDLE_TIME,	 		 			 
                        	CNN.CONNECTION_STATUS,CNN.CLIENT_HOST,CNN.CLIENT_IP,CNN.CLIENT_PID,						 									 
                        					CNN.USER_NAME, CNN.SENT_MESSAGE_SIZE,CNN.RECEIVED_MESSAGE_SIZE,							 
                        	SC1.VALUE AS APP,																			 
                        	SC4.VALUE AS APP_USER,																		 											 											 
                        	CNN.CONNECTION_STATUS																			 
                        	FROM M_CONNECTIONS CNN																		 	
                        	LEFT OUTER JOIN M_SESSION_CONTEXT SC1 ON SC1.HOST = CNN.HOST AND SC1.PORT = CNN.PORT AND SC1.CONNECTION_ID = CNN.CONNECTION_ID AND SC1.KEY = 'APPLICATION'  				
                        	LEFT OUTER JOIN M_SESSION_CONTEXT SC4 ON SC4.HOST = CNN.HOST AND SC4.PORT = CNN.PORT AND SC4.CONNECTION_ID = CNN.CONNECTION_ID AND SC4.KEY = 'APPLICATIONUSER' 				
                					WHERE CNN.CONNECTION_ID>0											                	
                					ORDER BY CNN.CONNECTION_ID DESC											                		  				
                """;
        
        GenericTable result = select(dbId, query);                                
        if(result.error)
            return JsonUtils.error(result.errorMessage);      

        // An empty result is sent as an error, not an empty table.
        if(result.isEmpty()) {
            return JsonUtils.error("Query did not return any value");
        }

	// toJSON gets a null name and the value 50, the same call transactions makes; most other
	// handlers use the no-argument form.
	return result.toJSON(null,50).toString();
    }
    
    /**
     * Lists open transactions with the user, application and status of their connection.
     */
    private String transactions() {
        int dbId = Web.getParameterInteger(api.request, "dbid");                                
        // All three joins match host, port and connection id, so each transaction is paired only
        // with its own connection's rows. Ordering by TRANSACTION_STATUS first keeps transactions
        // of one status together, then sorts them by id.
        String query = """
                       SELECT TR.HOST,TR.PORT,TR.CONNECTION_ID,TR.TRANSACTION_ID,TR.START_TIME,	TR.END_TIME,		 			 
                	TR.VOLUME_ID,TR.TRANSACTION_STATUS,TR.TRANSACTION_TYPE,														 	    
        					CNN.USER_NAME, 																								 													 							   								 
                	SC1.VALUE AS APP,																			 
                	SC4.VALUE AS APP_USER,																		 											 											 
                	CNN.CONNECTION_STATUS																			 
                	FROM M_TRANSACTIONS TR																		 										 
                	LEFT OUTER JOIN M_CONNECTIONS CNN ON CNN.HOST = TR.HOST AND CNN.PORT = TR.PORT AND CNN.CONNECTION_ID = TR.CONNECTION_ID								 
                	LEFT OUTER JOIN M_SESSION_CONTEXT SC1 ON SC1.HOST = TR.HOST AND SC1.PORT = TR.PORT AND SC1.CONNECTION_ID = TR.CONNECTION_ID AND SC1.KEY = 'APPLICATION'  				
                	LEFT OUTER JOIN M_SESSION_CONTEXT SC4 ON SC4.HOST = TR.HOST AND SC4.PORT = TR.PORT AND SC4.CONNECTION_ID = TR.CONNECTION_ID AND SC4.KEY = 'APPLICATIONUSER' 				
        					ORDER BY TR.TRANSACTION_STATUS,TR.TRANSACTION_ID                                                                               
                     """;
        
        GenericTable result = select(dbId, query);                   
        if(result.error)
            return JsonUtils.error(result.errorMessage);      

        if(result.isEmpty()) {
            return JsonUtils.error("Query did not return any value");
        }

	return result.toJSON(null,50).toString();
    }
    
    /**
     * Returns the 200 most recently started tasks; an empty result is sent as an empty table, not
     * an error.
     */
    private String tasks() {
        int dbId = Web.getParameterInteger(api.request, "dbid");                                
        String query = """
                      SELECT TOP 200 TASK.HOST,TASK.PORT,TASK.SCHEMA_NAME,TASK.TASK_NAME,	TASK.CONNECTION_ID,TASK.TRANSACTION_ID,							 																								
                      				TASK.IS_ASYNC,TASK.START_TIME,TASK.END_TIME,TASK.DURATION,TASK.STATUS,TASK.CURRENT_OPERATION,											
                      				TASK.TOTAL_PROGRESS_PERCENT,TASK.USER_NAME,TASK.APPLICATION_USER_NAME,TASK.HAS_SIDE_EFFECTS											 
                      			FROM M_TASKS TASK											    	 			
                      			ORDER BY TASK.START_TIME DESC
                       """;
        
        GenericTable result = select(dbId, query);                   
        if(result.error)
            return JsonUtils.error(result.errorMessage);      

	return result.toJSON().toString();            
    }
    
    /**
     * Returns up to 200 table locks with every column of M_TABLE_LOCKS, latest acquisition first.
     */
    private String tableLocks() {
        int dbId = Web.getParameterInteger(api.request, "dbid");                                
        String query = """
                      SELECT TOP 200 * FROM M_TABLE_LOCKS 											    	 			
                  			ORDER BY ACQUIRED_TIME DESC                                                                                                                                                                               
                       """;
        
        GenericTable result = select(dbId, query);                   
        if(result.error)
            return JsonUtils.error(result.errorMessage);      

	return result.toJSON().toString();         
    }

    /**
     * Returns up to 200 rows of USERS with all columns. With no ORDER BY, the database picks which
     * 200 when there are more.
     */
    private String users() {
        int dbId = Web.getParameterInteger(api.request, "dbid");                                
        String query = "SELECT TOP 200 * FROM USERS";
        
        GenericTable result = select(dbId, query);                   
        if(result.error)
            return JsonUtils.error(result.errorMessage);      

	// Uses the four-argument toJSON form with the name rows, as SQLPlanCache and systemViewDetails
	// also do.
	return result.toJSON("rows",0,true,false).toString();            
    }
    
    /**
     * Returns up to 1000 alert check results, highest ALERT_LAST_CHECK_RATING first, with ties
     * ordered by ascending ALERT_ID.
     */
    private String alertChecks() {
        int dbId = Web.getParameterInteger(api.request, "dbid");                                
        String query = """
                      SELECT TOP 1000 * FROM _SYS_STATISTICS.STATISTICS_LAST_CHECKS 											    	 			
                   			ORDER BY ALERT_LAST_CHECK_RATING DESC, ALERT_ID ASC                                                                                                                                                                               
                       """;
        
        GenericTable result = select(dbId, query);                   
        if(result.error)
            return JsonUtils.error(result.errorMessage);      

	return result.toJSON().toString();         
    }
    
    /**
     * Returns up to 1000 current alerts with a fixed column list, newest ALERT_TIMESTAMP first.
     */
    private String currentAlerts() {
        int dbId = Web.getParameterInteger(api.request, "dbid");                                
        String query = """
                      SELECT TOP 1000 ALERT_ID,ALERT_DESCRIPTION,ALERT_NAME,ALERT_DETAILS,ALERT_RATING,ALERT_TIMESTAMP, ALERT_USERACTION FROM _SYS_STATISTICS.STATISTICS_CURRENT_ALERTS 											    	 			
                   			ORDER BY ALERT_TIMESTAMP DESC                                                                                                                                                                               
                       """;
        
        GenericTable result = select(dbId, query);   
        if(result.error)
            return JsonUtils.error(result.errorMessage);      

	return result.toJSON().toString();         
    }
    
    /**
     * Returns alerts raised within the last seconds seconds, never looking back less than two
     * hours.
     */
    private String alertHistory() {
        int dbId = Web.getParameterInteger(api.request, "dbid");    
        int seconds = Web.getParameterInteger(api.request, "seconds");    
        // Any value under 7200 = 2*60*60 is raised to 7200: seconds=600 becomes 7200, while 86400
        // is kept as is. Zero and negative values are raised the same way.
        if(seconds<2*60*60)
            seconds = 2*60*60;
                    
        // The single ? is bound to seconds. A row qualifies when SECONDS_BETWEEN its timestamp and
        // NOW() is below that value, so seconds=7200 keeps alerts from the last two hours.
        String query = """
                      SELECT TOP 1000 ALERT_ID, ALERT_TIMESTAMP, ALERT_DETAILS, ALERT_RATING, INDEX FROM _SYS_STATISTICS.STATISTICS_ALERTS_BASE 											    	 			
                			WHERE SECONDS_BETWEEN(ALERT_TIMESTAMP,NOW())<?                                          
                   			ORDER BY ALERT_TIMESTAMP DESC                                                                                                                                                                               
                       """;
        
        GenericTable result = select(dbId, query,seconds);   
        if(result.error)
            return JsonUtils.error(result.errorMessage);      

	return result.toJSON().toString();         
    }
    
    /**
     * Returns the 100 longest-running expensive statements, ordered by DURATION_MICROSEC
     * descending.
     */
    private String expensiveStatements() {
        int dbId = Web.getParameterInteger(api.request, "dbid");                                
        String query = """
                       select top 100 CONNECTION_ID,TRANSACTION_ID,OPERATION,START_TIME,DURATION_MICROSEC,STATEMENT_STRING,RECORDS from SYS.M_ES_EXPENSIVE_STATEMENTS order by DURATION_MICROSEC desc                                                                                                                                                                               
                       """;
        
        GenericTable result = select(dbId, query);   
        if(result.error)
            return JsonUtils.error(result.errorMessage);      

        return result.toJSON().toString();         
    }
    
    /**
     * Lists only threads with IS_ACTIVE='TRUE', at most 100, sorted by service name.
     */
    private String serviceThreads() {
        int dbId = Web.getParameterInteger(api.request, "dbid");                                
        String query = """ 
                       select top 100 HOST,PORT,THREAD_TYPE,THREAD_METHOD,SERVICE_NAME,THREAD_ID,THREAD_DETAIL,THREAD_STATE,DURATION,CALLER,USER_NAME,APPLICATION_USER_NAME,APPLICATION_SOURCE from SYS.M_SERVICE_THREADS  where IS_ACTIVE='TRUE'  order by SERVICE_NAME                                                                                                   
                       """;
        
        GenericTable result = select(dbId, query);   
        if(result.error)
            return JsonUtils.error(result.errorMessage);      

        return result.toJSON().toString();         
    }
    
    /**
     * Searches the SQL plan cache using up to four optional substring filters from request
     * parameters. Returns the 100 entries with the highest TOTAL_EXECUTION_TIME.
     */
    private String SQLPlanCache() {
        String user = Web.getParameterString(api.request, "user");      
        String host = Web.getParameterString(api.request, "host");      
        String statementString = Web.getParameterString(api.request, "statementstring");      
        String accessedObjectNames = Web.getParameterString(api.request, "accessedobjectnames");      

        // params and where grow in step: each non-blank filter appends one clause containing a ?
        // and one value, so the nth ? always matches the nth entry in params.
        ArrayList<Object> params = new ArrayList<>();
        String where = "";
        // Each value is wrapped in % on both sides for a contains match. For example, user=adm
        // with the other filters blank gives the where text " AND USER_NAME LIKE ? " and params
        // ["%adm%"]. Blank filters add nothing.
        if(!user.isBlank()) {
            where += " AND USER_NAME LIKE ? ";
            params.add("%" + user + "%");
        }
        if(!host.isBlank()) {
            where += " AND HOST LIKE ? ";
            params.add("%" + host + "%");
        }
        if(!statementString.isBlank()) {
            where += " AND STATEMENT_STRING LIKE ? ";
            params.add("%" + statementString + "%");
        }
        if(!accessedObjectNames.isBlank()) {
            where += " AND ACCESSED_OBJECT_NAMES LIKE ? ";
            params.add("%" + accessedObjectNames + "%");
        }
        
        // port>-1 gives the WHERE clause a first condition, so every appended clause can begin
        // with AND even when where is empty. With no filters, only that condition remains.
        String sql = "select top 100 HOST,PORT,STATEMENT_STRING,TOTAL_EXECUTION_TIME,PLAN_ID,USER_NAME,SESSION_USER_NAME,SCHEMA_NAME,ACCESSED_TABLE_NAMES,ACCESSED_OBJECT_NAMES,TOTAL_CURSOR_DURATION,LAST_EXECUTION_TIMESTAMP,TOTAL_EXECUTION_MEMORY_SIZE,TOTAL_EXECUTION_CPU_TIME,PLAN_MEMORY_SIZE from SYS.M_SQL_PLAN_CACHE " + 
                     " where port>-1 " + where + " order by TOTAL_EXECUTION_TIME DESC";
        
        int dbId = Web.getParameterInteger(api.request, "dbid");   
        // params.toArray() spreads the collected values into select's varargs; an empty list
        // passes no parameters.
        GenericTable result = select(dbId, sql,params.toArray());  
        if(result.error)
            return JsonUtils.error(result.errorMessage);      

        return result.toJSON("rows",0,true,false).toString();         
    }
    
    /**
     * Returns every ini-file parameter with its description, plus the database name and alias.
     */
    private String configurationParameters() {
        int dbId = Web.getParameterInteger(api.request, "dbid");                                
        // The short aliases F, S, K, V and D name the reply's columns. The correlated subquery
        // takes MAX(DESCRIPTION) over the property rows with the same SECTION and KEY. That yields
        // one row per ini entry, with D null when no property row matches.
        String query = """
                       select FILE_NAME as F,SECTION as S,KEY as K,VALUE as V , 
                       (select MAX(DESCRIPTION) from CONFIGURATION_PARAMETER_PROPERTIES 
                       where SECTION=IFC.SECTION AND KEY=IFC.KEY) AS D from M_INIFILE_CONTENTS IFC order by FILE_NAME,SECTION,KEY                                                                                                                                                                                                                                                                                                                                                                                                                              
                       """;
        GenericTable result = select(dbId, query);   
        if(result.error)
            return JsonUtils.error(result.errorMessage);      

        SRJson json = result.toJSON("rows");
        // database is the entry looked up by the select call above, so name and alias belong to
        // the queried database.
        json.add("dbname", database.name);
        json.add("dbalias", database.alias);
        return json.toString();  
    }    
    
    /**
     * Returns the 50 largest tables of M_TABLES by TABLE_SIZE, largest first.
     */
    private String biggestTablesBySize() {
        int dbId = Web.getParameterInteger(api.request, "dbid");                                
        String query = """
                       select top 50 SCHEMA_NAME,TABLE_NAME,TABLE_SIZE,RECORD_COUNT,TABLE_TYPE  from M_TABLES  order by TABLE_SIZE desc                                                                                                                                                                  
                      """;
        GenericTable result = select(dbId, query);   
        if(result.error)
            return JsonUtils.error(result.errorMessage);      
        return result.toJSON().toString();        
    }
    
    /**
     * Uses the same column list as biggestTablesBySize, but ranks the 50 tables by RECORD_COUNT.
     */
    private String biggestTablesByRecordCount() {
        int dbId = Web.getParameterInteger(api.request, "dbid");                                
        String query = """
                        select top 50 SCHEMA_NAME,TABLE_NAME,TABLE_SIZE,RECORD_COUNT,TABLE_TYPE  from M_TABLES  order by RECORD_COUNT desc                                                                  
                       """;
        GenericTable result = select(dbId, query);   
        if(result.error)
            return JsonUtils.error(result.errorMessage);      
        return result.toJSON().toString();        
    }  
    
    /**
     * Lists up to 100 blocked transactions, latest BLOCKED_TIME first, with the schema, table and
     * object each is waiting on.
     */
    private String blockedTransactions() {
        int dbId = Web.getParameterInteger(api.request, "dbid");                                
        String query = """
                        select top 100 HOST,PORT,BLOCKED_TRANSACTION_ID,BLOCKED_TIME,WAITING_SCHEMA_NAME,WAITING_TABLE_NAME,WAITING_OBJECT_NAME,LOCK_TYPE,LOCK_MODE  from M_BLOCKED_TRANSACTIONS  order by BLOCKED_TIME desc                                             
                       """;
        GenericTable result = select(dbId, query);   
        if(result.error)
            return JsonUtils.error(result.errorMessage);      
        return result.toJSON().toString();        
    }
    
    /**
     * Lists up to 100 object locks with owner transaction and lock mode, latest acquisition first.
     */
    private String objectLocks() {
        int dbId = Web.getParameterInteger(api.request, "dbid");                                
        String query = """
                        select top 100 HOST,PORT,LOCK_OWNER_TRANSACTION_ID,ACQUIRED_TIME,SCHEMA_NAME,OBJECT_NAME,OBJECT_TYPE,LOCK_MODE  from M_OBJECT_LOCKS  order by ACQUIRED_TIME desc                                                  
                       """;
        GenericTable result = select(dbId, query);   
        if(result.error)
            return JsonUtils.error(result.errorMessage);      
        return result.toJSON().toString();        
    }
    
    /**
     * Lists up to 100 record locks, including RECORD_ID, latest acquisition first.
     */
    private String recordLocks() {
        int dbId = Web.getParameterInteger(api.request, "dbid");                                
        String query = """
                        select top 100 HOST,PORT,LOCK_OWNER_TRANSACTION_ID,ACQUIRED_TIME,SCHEMA_NAME,TABLE_NAME,LOCK_MODE,RECORD_ID  from M_RECORD_LOCKS  order by ACQUIRED_TIME desc                                                  
                       """;
        GenericTable result = select(dbId, query);   
        if(result.error)
            return JsonUtils.error(result.errorMessage);      
        return result.toJSON().toString();        
    }  
    
    /**
     * Returns lock wait totals per host, port and lock type, highest total wait time first, at
     * most 100 rows.
     */
    private String lockWaitingHistory() {
        int dbId = Web.getParameterInteger(api.request, "dbid");                                
        String query = """
                        select top 100 HOST,PORT,LOCK_TYPE,TOTAL_LOCK_WAITS,TOTAL_LOCK_WAIT_TIME from M_LOCK_WAITS_STATISTICS  order by TOTAL_LOCK_WAIT_TIME desc                                                  
                       """;
        GenericTable result = select(dbId, query);   
        if(result.error)
            return JsonUtils.error(result.errorMessage);      
        return result.toJSON().toString();        
    }
    
    /**
     * Returns up to 100 availability events, newest first, with system, host, database and service
     * state columns.
     */
    private String systemAvailability() {
        int dbId = Web.getParameterInteger(api.request, "dbid");                                
        String query = """
                        select top 100 EVENT_TIME,EVENT_NAME,EVENT_DETAIL,ERROR_MESSAGE,SYSTEM_ACTIVE,SYSTEM_STATUS, HOST_ACTIVE,HOST_STATUS,DATABASE_NAME,DATABASE_ACTIVE,SERVICE_NAME,PORT,SERVICE_ACTIVE  from M_SYSTEM_AVAILABILITY  order by EVENT_TIME desc                                                  
                       """;
        GenericTable result = select(dbId, query);   
        if(result.error)
            return JsonUtils.error(result.errorMessage);      
        return result.toJSON().toString();        
    }
    
   /**
    * Returns up to 500 feature rows ordered by component name.
    */
   private String supportedFeatures() {
        int dbId = Web.getParameterInteger(api.request, "dbid");                                
        String query = """
                        select top 500 COMPONENT_NAME,FEATURE_NAME,FEATURE_VERSION from M_FEATURES  order by COMPONENT_NAME                                                 
                       """;
        GenericTable result = select(dbId, query);   
        if(result.error)
            return JsonUtils.error(result.errorMessage);      
        return result.toJSON().toString();        
    }
   
    /**
     * Lists up to 1000 read-only views in the SYS schema; systemViewDetails accepts only names
     * that meet this same condition.
     */
    private String systemViews() {
        int dbId = Web.getParameterInteger(api.request, "dbid");                                
        String query = """
                        select top 1000 SCHEMA_NAME,VIEW_NAME,COMMENTS from VIEWS  WHERE SCHEMA_NAME='SYS' AND IS_READ_ONLY='TRUE' order by VIEW_NAME                                              
                       """;
        GenericTable result = select(dbId, query);   
        if(result.error)
            return JsonUtils.error(result.errorMessage);      
        return result.toJSON().toString();        
    }
    
    /**
     * Lists SYS monitor views from M_MONITORS, renaming DESCRIPTION to COMMENTS so the rows have
     * the same columns as systemViews.
     */
    private String systemMonitors() {
        int dbId = Web.getParameterInteger(api.request, "dbid");                                
        String query = """
                        select top 1000 SCHEMA_NAME,VIEW_NAME,DESCRIPTION AS COMMENTS from M_MONITORS  WHERE SCHEMA_NAME='SYS' order by VIEW_NAME                                             
                       """;
        GenericTable result = select(dbId, query);   
        if(result.error)
            return JsonUtils.error(result.errorMessage);      
        return result.toJSON().toString();        
    }
    
    /**
     * Returns up to 100 rows of one SYS view named by the view parameter, after looking that name
     * up in VIEWS.
     */
    private String systemViewDetails() {
        int dbId = Web.getParameterInteger(api.request, "dbid");  
        String viewName = Web.getParameterString(api.request, "view");  
        
        // The view name is concatenated into the second query, so it must first match an existing read-only SYS view
        String query = """
                        select VIEW_NAME from VIEWS where SCHEMA_NAME='SYS' AND IS_READ_ONLY='TRUE' AND  VIEW_NAME=?                                                   
                       """;
        // The name is bound as a parameter here, so this lookup treats it as a value, not as SQL
        // text.
        GenericTable result = select(dbId, query,viewName);  
        if(result.error)
            return JsonUtils.error(result.errorMessage);      
        // Three checks must all pass before the name is concatenated: a non-empty result, a row
        // reached by next(), and an exact equals match of the returned VIEW_NAME against the
        // request string. Any other text ends here with No such view.
        if(result.isEmpty())
            return JsonUtils.error("No such view");
        if(!result.next())
            return JsonUtils.error("No such view");
        if(!result.getString("VIEW_NAME").equals(viewName)) 
            return JsonUtils.error("No such view");
        
        // viewName is the string matched just above against an existing read-only SYS view.
        String query2 = "select top 100 * from " + viewName;
        GenericTable result2 = select(dbId, query2);  
        if(result2.error)
            return JsonUtils.error(result2.errorMessage);      
        SRJson json2 = result2.toJSON("rows",0,true,false);        
        // Echoes the requested view name next to its rows.
        json2.add("view", viewName);
        return json2.toString();        
    }
    
    /**
     * Lists up to 100 triggers with owner, subject table, timing, event and enabled state, ordered
     * by schema.
     */
    private String triggers() {
        int dbId = Web.getParameterInteger(api.request, "dbid"); 
        
        String query = """
                        select top 100 SCHEMA_NAME,TRIGGER_NAME,OWNER_NAME,TRIGGER_OID,OWNER_OID,SUBJECT_TABLE_SCHEMA,SUBJECT_TABLE_NAME,TRIGGER_ACTION_TIME,TRIGGER_EVENT,IS_VALID,IS_ENABLED,CREATE_TIME from TRIGGERS  order by SCHEMA_NAME                                                   
                       """;
        GenericTable result = select(dbId, query);  
        if(result.error)
            return JsonUtils.error(result.errorMessage);      
        return result.toJSON().toString();        
    }
    
    private String userPrivileges() {
        // STRING_AGG with GROUP BY folds all privileges on one schema, object and type into one
        // comma-separated PRIVILEGES value, so SELECT and INSERT on one table give a single row
        // holding both. System privileges are left out here and returned by userSystemPrivileges.
        String query = "select SCHEMA_NAME,OBJECT_NAME,OBJECT_TYPE,STRING_AGG(PRIVILEGE, ',') AS PRIVILEGES from EFFECTIVE_PRIVILEGES  where USER_NAME=? AND OBJECT_TYPE!='SYSTEMPRIVILEGE' group by SCHEMA_NAME,OBJECT_NAME,OBJECT_TYPE order by SCHEMA_NAME,OBJECT_NAME";
        
        int dbId = Web.getParameterInteger(api.request, "dbid");  
        String user = Web.getParameterString(api.request, "user");
        
        // The user parameter is bound to the single ?.
        GenericTable result = select(dbId,query,user);
        if(result.error)
            return JsonUtils.error(result.errorMessage);
        return result.toJSON().toString();
    }
    
    private String userSystemPrivileges() {
        // DISTINCT reduces repeated PRIVILEGE values to one row each, sorted by name.
        String query = "select DISTINCT PRIVILEGE from EFFECTIVE_PRIVILEGES  where USER_NAME=? and OBJECT_TYPE='SYSTEMPRIVILEGE'  order by PRIVILEGE";
        
        int dbId = Web.getParameterInteger(api.request, "dbid");  
        String user = Web.getParameterString(api.request, "user");
        
        GenericTable result = select(dbId,query,user);
        if(result.error)
            return JsonUtils.error(result.errorMessage);
        return result.toJSON().toString();
    }
    
    private String userEffectiveRoles() {
        // Lists the user parameter's role names, each once and sorted, with the user bound as the
        // only ?.
        String query = "select DISTINCT ROLE_NAME from EFFECTIVE_ROLES  where USER_NAME=? order by ROLE_NAME";
        
        int dbId = Web.getParameterInteger(api.request, "dbid");  
        String user = Web.getParameterString(api.request, "user");
        
        GenericTable result = select(dbId,query,user);
        if(result.error)
            return JsonUtils.error(result.errorMessage);
        return result.toJSON().toString();
    }
    
    /**
     * Returns the 1000 most recent host load samples, newest first.
     */
    private String loadHistory() {
        int dbId = Web.getParameterInteger(api.request, "dbid");                                
        String query = """
                        select TOP 1000 TIME,CPU,MEMORY_USED,MEMORY_SIZE,DISK_USED,DISK_SIZE  from  M_LOAD_HISTORY_HOST  order by TIME DESC                                               
                       """;
        GenericTable result = select(dbId, query);   
        if(result.error)
            return JsonUtils.error(result.errorMessage);      
        return result.toJSON().toString();        
    }
    
    /**
     * Lists connections with a positive id. Sorting by SC1.VALUE first puts connections of the
     * same application next to each other, with CONNECTION_ID ordering within each group. An empty
     * result is an error.
     */
    private String connectedApplications() {
        int dbId = Web.getParameterInteger(api.request, "dbid");

        // Each connection with the application its session names, joined as in connections().
        String query = """
                        SELECT SC1.VALUE AS APP,CNN.HOST,CNN.PORT,CNN.CONNECTION_ID,CNN.CONNECTION_STATUS,CNN.START_TIME,
                        	CNN.CLIENT_HOST,CNN.CLIENT_IP,CNN.CLIENT_PID,CNN.USER_NAME
                        	FROM M_CONNECTIONS CNN
                        	LEFT OUTER JOIN M_SESSION_CONTEXT SC1 ON SC1.HOST = CNN.HOST AND SC1.PORT = CNN.PORT AND SC1.CONNECTION_ID = CNN.CONNECTION_ID AND SC1.KEY = 'APPLICATION'
                        	WHERE CNN.CONNECTION_ID>0
                        	ORDER BY SC1.VALUE,CNN.CONNECTION_ID
                """;

        GenericTable result = select(dbId, query);
        if(result.error)
            return JsonUtils.error(result.errorMessage);

        if(result.isEmpty()) {
            return JsonUtils.error("Query did not return any value");
        }

        return result.toJSON().toString();
    }
    
    /**
     * Builds a status snapshot of one registered database from the values its object holds, not
     * through select. The database field is left untouched.
     */
    private String dashboard() {
        // The id comes from the id parameter, not from dbid as in the other handlers.
        int id = Web.getParameterInteger(api.request, "id");  
        SRDatabase db = api.manager.databases.get(id);
        
        if(db==null)
            return JsonUtils.error("Database is not found");
        
        // The refresh runs before any field is read, so the snapshot reflects it. Any exception it
        // throws is ignored, and the reply is built from whatever values db already holds.
        try {
            db.monitor.update(true);
        } catch (Exception e) { }
        
        // reachable is computed once and used for both the reachable and pingstatus keys, so the
        // two always agree.
        boolean reachable = db.reachable();
        
        SRJson json = new SRJson();        
        json.add("id", db.id);
        json.add("sid",db.SID);
        json.add("scode",db.sCode());
        json.add("hostname", db.hostName());
        json.add("name", db.name);
        json.add("alias", db.alias);
        json.add("nr", db.nr);
        json.add("created", db.created);
        json.add("lastactivity", db.lastActivity);
        json.add("type", db.type);
        json.add("port", db.port);
        json.add("typename", db.typeName);
        json.add("user", db.getUser());
        json.add("healthy", db.healthy());
        json.add("connectionstatus", db.connectionStatus());
        json.add("connected", db.connected());
        json.add("reachable", reachable);
        // pingstatus is empty when the database is reachable and carries db.pingStatus otherwise.
        json.add("pingstatus",reachable?"":db.pingStatus);
        json.add("size",db.size);
        json.add("used",db.used);
        json.add("file",db.dataFileSize);
        json.add("log",db.logSize);
        json.add("logused",db.logUsed);
        json.add("logfile",db.logFileSize);
        json.add("tracetotal",db.traceSize);
        json.add("traceused",db.traceUsed);
        json.add("tracefile",db.traceFileSize);        
        json.add("license", db.license().info());
        json.add("licensevalid", db.license().valid);
        // Memory and CPU keys are added only when isHana is true, which is also the only case in
        // which db.memory is cast to HanaMemory. Replies for other database types lack these keys.
        if(db.isHana()) {
            HanaMemory mem = (HanaMemory)db.memory;
            json.add("memoryhost", mem.host);
            json.add("memorytotal", mem.total);
            json.add("memoryprocess", mem.process);
            json.add("memoryprocessnonshared", mem.processNonShared);
            json.add("cpu", mem.cpu);
            json.add("cputotal", mem.cpuTotal);
        }
        
        return json.toString();
     
    }
}
