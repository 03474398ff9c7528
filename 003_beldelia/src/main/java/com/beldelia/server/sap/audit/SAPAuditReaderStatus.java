/*
 * Mutable holder of audit reader status values: errors, logs, last run and read times, record
 * counts and call start and end stamps. It has no logic.
 */
package com.beldelia.server.sap.audit;

public class SAPAuditReaderStatus
{
    public String function="";//RSAU_API_GET_LOG_DATA RSAU_READ_FILE
    public String error="";
    public String log="";
    public String readerError="";
    public String readerLog="";
    public long lastRunTime=0;
    public long lastReadTime=0;
    public String currentCheckTime="";
    public long lastRecordCount=0;
    public long maxRecordCount=0;
    public long callStarted=0;
    public long callEnded=0;
}
