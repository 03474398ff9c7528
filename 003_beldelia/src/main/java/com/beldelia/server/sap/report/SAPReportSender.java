/*
 * Emails a finished system report file to the addresses in the sap_report_receivers setting and
 * records the outcome in the sap_reports table. On success, send stores the send time and the
 * receivers and writes two daily log lines. On failure, mailError appends the message to the
 * report's mailsenderrors column once and returns an error result.
 */
package com.beldelia.server.sap.report;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.server.Data;
import com.beldelia.server.Manager;
import com.beldelia.server.Settings;
import com.beldelia.server.logs.SRMail;

public class SAPReportSender {

    private Manager manager;

    public SAPReportSender(Manager man){
        this.manager=man;
    }


    /**
     * Returns the mail service's result on success, or an error result carrying the failure text.
     */
    public CallResult send(SAPSystemReport report){
        
        String receivers=Settings.get("sap_report_receivers");

        if(receivers.isBlank()){
            return this.mailError(report.id,"No mail address is defined");
        }else{
           
            SRMail mail=new SRMail();
            mail.subject=report.month()+" SAP System Report - "+report.scode+" - ("+report.sname+")";
            mail.message="SAP System report is created\n";
            mail.message+="System:"+report.scode+" ("+report.sname+")\n";
            mail.message+="Period:"+report.period()+"\n";
            mail.from="info@mailer.example";
            mail.fromName="SAP Report";
            mail.message+="Please check attached file for further information\n";
            mail.to=receivers;
            // The attachment is read from the report directory under the report's file name and
            // sent under that same name.
            mail.attach(Data.SAPReportDir+"/"+ report.fileName(), report.fileName());
            CallResult r=this.manager.mails.send(mail);

            if(r.error){
                return this.mailError(report.id,r.message);
            }else{ //completed
               
                // sent stores the current time in epoch milliseconds; mails keeps the receiver
                // string exactly as read from settings.
                this.manager.database.executeBlocked("update sap_reports set sent=? , mails=? where id=?",System.currentTimeMillis(),receivers,report.id);

                SRFileLogger.logDaily("sap_report_check","SID:"+report.scode+" - "+report.period()+" Report SENT:"+receivers);
                SRFileLogger.logDaily("sap_report_mail","Attachment:"+report.fileName()+" SUCCESS");
            }
            return r;
        }

    }

    /**
     * Always returns an error result with the given text, whether or not it could be stored. When
     * the lookup fails, nothing is written.
     */
    private CallResult mailError(long id,String text){
        GenericTable tmp=this.manager.database.getData("select mailsenderrors from sap_reports where id=?",id);
        if(tmp.error) return CallResult.error(text);
        // Moves to the first row before reading, so the id is expected to match a report row.
        tmp.next();

        String errs=tmp.getString("mailsenderrors");

        if(errs.contains(text)) return CallResult.error(text); // the same error message is not stored twice

        // Messages are joined with " - ", so "A" followed by "B" is stored as "A - B - ".
        errs+=text+" - ";

        this.manager.database.executeBlocked("update sap_reports set mailsenderrors=? where id=?",errs,id);

        return CallResult.error(text);
    }

}
