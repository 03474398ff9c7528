/*
 * Holds one audit alert rule: comma-separated include and exclude filters on user, message ID,
 * transaction and program, plus the alert type to report and the system, host and instance it
 * belongs to. init splits the filter strings into lookup maps, check tests an audit log record
 * against them, and save inserts the rule as a new row. init must run before check; with every map
 * empty, check returns alertType for any record.
 */
package com.beldelia.server.sap.audit;

import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.database.QueryResult;
import com.beldelia.common.utils.Debugger;

import java.util.HashMap;

public class SAPAuditAlertRule {
    public String           description     ="";
    public String           userName        ="";
    /**
     * Ex fields hold exclusions: a record matching any of them never alerts, whatever the include
     * fields say.
     */
    public String           userNameEx      ="";
    public String           transaction     ="";
    public String           transactionEx   ="";
    public String           mid             ="";
    public String           midEx           ="";
    public String           program         ="";
    public String           programEx       ="";

    public byte             alertType       =0;

    public long             sid             =0;
    public long             iid             =0;
    public long             hid             =0;
    public String           scode           ="";
    public String           inr             ="";
    public String           sname           ="";

    /**
     * Keys are the comma tokens of the matching string field. The Boolean values are always true
     * and only key presence is tested. m_ maps include and me_ maps exclude.
     */
    public HashMap<String,Boolean> m_users      =new HashMap<>();
    public HashMap<String,Boolean> me_users     =new HashMap<>();
    public HashMap<String,Boolean> m_mids       =new HashMap<>();
    public HashMap<String,Boolean> me_mids      =new HashMap<>();
    public HashMap<String,Boolean> m_tran       =new HashMap<>();
    public HashMap<String,Boolean> me_tran      =new HashMap<>();
    public HashMap<String,Boolean> m_prog       =new HashMap<>();
    public HashMap<String,Boolean> me_prog      =new HashMap<>();
    
    public boolean isEmpty(){
        return userName.isBlank() &&
        userNameEx.isBlank() &&
        transaction.isBlank() &&
        transactionEx.isBlank() &&
        mid.isBlank() &&
        midEx.isBlank() &&
        program.isBlank() &&
        programEx.isBlank();
    }

    /**
     * Only adds keys and never clears a map, so calling it again after editing a field keeps the
     * old tokens too.
     */
    public void init(){
        this.divide(m_users, userName);
        this.divide(me_users, userNameEx);
        this.divide(m_mids, mid);
        this.divide(me_mids, midEx);
        this.divide(m_tran, transaction);
        this.divide(me_tran, transactionEx);
        this.divide(m_prog, program);
        this.divide(me_prog, programEx);

    }

    /**
     * Returns 0 for no alert and alertType for a match, so a rule whose alertType is 0 never
     * alerts. Example: tran "CG3Y,CG3Z" with no other filters returns alertType for a CG3Y record
     * and 0 for any other transaction.
     */
    public byte check(SAPAuditLog log){
        
        if(me_users.containsKey(log.user)) return 0;
        if(me_prog.containsKey(log.program)) return 0;
        if(me_mids.containsKey(log.messageID)) return 0;
        if(me_tran.containsKey(log.transaction)) return 0;
        // For SESSION_MANAGER records the excluded codes are also searched as substrings of the
        // parameters text, and any hit suppresses the alert.
        if(!me_tran.isEmpty() && log.transaction.equals("SESSION_MANAGER")){
            for(String s : me_tran.keySet()){
                if(log.parameters.contains(s)) return 0;
            }
        }
        // Include filters combine with AND across fields and OR within one field. An empty include
        // map places no constraint on its field.
        if((!m_users.isEmpty() && !m_users.containsKey(log.user))
            || (!m_mids.isEmpty() && !m_mids.containsKey(log.messageID))
            || (!m_prog.isEmpty() && !m_prog.containsKey(log.program))) return 0;
        if(!m_tran.isEmpty() && !m_tran.containsKey(log.transaction)){
            // Reached when the transaction include filter fails. A SESSION_MANAGER record still alerts if its
            // parameters contain one of the included transaction codes.
            if(!m_tran.isEmpty() && log.transaction.equals("SESSION_MANAGER")){
                for(String s : m_tran.keySet()){
                    if(log.parameters.contains(s)) return alertType;
                }
            }
            return 0;
        } 
        return alertType;
    }

    /**
     * Splits on commas without trimming, so "A, B" stores the key " B", which does not match B.
     * Null or blank input leaves the map untouched.
     */
    private void divide(HashMap<String,Boolean> map, String s){
        if(s==null){
            return;
        }
        if(s.isBlank()){
            return;
        }
        try{
            String[] tokens=s.split(",");
            for(String token:tokens){
                map.put(token, true);
            }
        }catch(Exception e){
            Debugger.print(e.getMessage());
        }

    }

    /**
     * Blocks until the insert finishes. created and updated get the same millisecond timestamp.
     */
    public QueryResult save(DatabaseSQLite database){
        long time=System.currentTimeMillis();
        return database.executeBlocked(
          "insert into sap_audit_alert_rules (sid,iid,hid,scode,inr,sname,description,uname,unameex,mid,midex,tran,tranex,program,programex,alerttype,created,updated) values "
        + " (?  ,?  ,?  ,?    ,?  ,?    ,?          ,?    ,?      ,?  ,?    ,?   ,?     ,?      ,?        ,?        ,?      ,?      )"
        , sid,iid,hid,scode,inr,sname,description,userName,userNameEx,mid,midEx,transaction,transactionEx,program,programEx,alertType,time,time
        );

    }
}
