/*
 * Holds one SAP security-audit record. A reader fills it field by field, or the String constructor
 * cuts it out of a fixed-width audit line. isValid() checks the parsed version, date and message
 * ID. hash() derives a cached key from the identifying fields, and toString() and dateFormatted()
 * render the record as text.
 */
package com.beldelia.server.sap.audit;

import com.beldelia.common.utils.Utils;

public class SAPAuditLog
{
    public final static byte SOURCE_RFC_OLD=1;
    public final static byte SOURCE_RFC_NEW=2;
    public final static byte SOURCE_PROBE=1;
    
    public int  sid=0;
    public long iid=0;
    public long hid=0;
    private final String alphabet="ABCDEFGHI";
    public String version="";
    public String messageID="";
    public String message="";
    public String date="";
    public String time="";
    public long   dateTime=0;
    public String pid="";//SAP PID 
    public String sapPID="";//SAP SID
    public String logonType="";
    public String sapPIDHex="";
    public String extra="";
    public String user="";
    public String transaction="";
    public String program="";
    public String client="";
    public String instance="";
    public String parameters="";
    public String terminal="";
    public String auditFileName="";
    public String taskType="";
    
    public byte severity=0;
    public String severityText="";
    public byte valid=0;
    public String subClass="";
    public int subClassID=0;
    public String subID="";
    public byte source=0;
    public String datasource="";
    /**
     * Cached result of hash(); zero means it has not been computed yet.
     */
    private long hash=0;
    public String alertText="";
    public String alertHash="";
    public int id=0;
        
    public SAPAuditLog()
    {        
        
    }
    /**
     * Joins the system id, timestamp and text fields into one string and hashes it. The result is
     * cached on the first call, so every field used here must be set before then; later changes do
     * not alter it. A result of zero or below is not cached and is recomputed on each call.
     */
    public long hash()
    {
        if(hash>0) return hash;
        this.hash=Utils.longHash(sid+"_"+dateTime+"_"+messageID+user+transaction+program+taskType+parameters+terminal+message+instance);
        return hash;
    }
    public SAPAuditLog(String logLine)
    {
        // Upper-casing the whole line first makes every parsed field upper case, user and
        // transaction included.
        String log=logLine.toUpperCase();
        // The cuts below reach exactly offset 200: version 0-1, message ID 1-4, date 4-12, time
        // 12-18, two skipped, pid 20-25, sapPID 25-30, then 30, 31, 32-40, user 40-52, transaction
        // 52-72, program 72-112, client 112-115, one skipped, parameters 116-180 and terminal
        // 180-200. Padding shorter lines to 200 keeps every substring in range.
        if(log.length()<200) log=Utils.padRight(log, 200);//pad to 200 characters at least
        try
        {
            // fixed-width record: each field is cut at its known offset and length
            int point=0;
            version=log.substring(point++,point).trim();
            messageID=log.substring(point,(point+=3)).trim();

            date=log.substring(point,(point+=8)).trim();

            time=log.substring(point,(point+=6)).trim();
            dateTime=Utils.toLong(date+time);

            point+=2;
            pid=log.substring(point,(point+=5)).trim();
            sapPID=log.substring(point,(point+=5)).trim();


            logonType=log.substring(point++,point);
            sapPIDHex=log.substring(point++,point).trim();
        
            extra=log.substring(point,(point+=8)).trim();
            
            user=log.substring(point,(point+=12)).trim();

            transaction=log.substring(point,(point+=20)).trim();
            program=log.substring(point,(point+=40)).trim();
            
            client=log.substring(point,(point+=3)).trim();
            point+=1;
            parameters=log.substring(point,(point+=64)).trim();
            
            terminal=log.substring(point,(point+=20)).trim();
        
            user=user.toUpperCase();
            transaction=transaction.toUpperCase();

        }
        catch(Exception e)
        {
            // If a step throws, parsing stops there. Fields already filled keep their values and
            // the rest stay at their defaults.
            e.printStackTrace();
        }        
    }
    /**
     * Accepts a record only when three checks pass: version parses to 1-9, date lies from 20000000
     * up to below 21000000 (years 2000 to 2099), and the message ID starts with a letter A to I.
     * valid is set to 1 only on this path and is never cleared.
     */
    public boolean isValid()
    {
        int v=Utils.toInt(version);        
        if(v<1||v>9) return false;
        long d=Utils.toLong(date);
        if(d<20000000||d>21000000) return false;        
        if(alphabet.indexOf(messageID.substring(0,1))<0) return false;        
        valid=1;
        return true;
    }
    public String toString()
    {
        return 
                "Version:"+version+"\n"+
                "MessageID:"+messageID+"\n"+
                "Date:"+date+"\n"+
                "Time:"+time+"\n"+
                "Process:"+pid+"\n"+
                "SID:"+sapPID+"\n"+
                "LogonType:"+logonType+"\n"+
                "Hex:"+sapPIDHex+"\n"+
                "Dummy:"+extra+"\n"+
                "User:"+user+"\n"+
                "Transaction:"+transaction+"\n"+
                "Program:"+program+"\n"+
                "Instance:"+instance+"\n"+
                "Parameters:"+parameters+"\n"+
                "Terminal:"+terminal;        
    }
    /**
     * Builds a marker record with ERR as message ID and the error text in parameters; every other
     * field keeps its default.
     */
    public static SAPAuditLog error(String msg)
    {
        SAPAuditLog e=new SAPAuditLog();
        e.messageID="ERR";
        e.parameters=msg;
        return e;
    }
    /**
     * Joins date and time. When they reach 14 characters, yyyyMMddHHmmss is formatted as
     * yyyy-MM-dd HH:mm:ss; shorter input comes back as it is.
     */
    public String dateFormatted()
    {
        String v=date+time;
        if (v.length()<14) return v;
        return v.substring(0,4)+"-"+v.substring(4,6)+"-"+v.substring(6,8)+" "+v.substring(8,10)+":"+v.substring(10,12)+":"+v.substring(12,14);   
    }      
}
