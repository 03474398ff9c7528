/*
 * Background thread that turns current alerts into grouped email, SMS and phone call notifications
 * and records what was sent. Every 10 seconds, unless less than 60 seconds have passed since
 * lastSent, a cycle empties the three send queues and trims the error lists. It then rebuilds the
 * queues from the manager's alerts in check and sends mails, SMS and calls in that order. A
 * successful send writes the sent time into the alerts table and links each alert to its
 * notification in alertnotifications, with type 1 for SMS, 2 for a call and 3 for a mail. The
 * public methods read those tables or the error lists back as JSON.
 */
package com.beldelia.server.logs;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.host.SRAlert;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Manager;
import com.beldelia.server.host.Host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AlertNotifier extends Thread
{
    private Manager manager=null;
    /**
     * The three send queues are rebuilt each cycle; the two error lists persist across cycles.
     */
    private LinkedList<SRSMS> queueSMS=new LinkedList<>();
    private LinkedList<SRPhoneCall> queueCall=new LinkedList<>();
    private LinkedList<SRMail> queueMail=new LinkedList<>();
    private LinkedList<SRMail> mailErrors=new LinkedList<>();
    private LinkedList<AlertNotification> smsErrors=new LinkedList<>();
    /**
     * Epoch milliseconds; the loop skips any pass within 60000 of this value.
     */
    private long lastSent=0L;

    public AlertNotifier(Manager manager)
    {
        this.manager=manager;
    }
    @Override
    public void run()
    {
        // The first pass also sleeps, so the first cycle starts about 20 seconds after the thread
        // starts.
        Utils.sleep(10000);
        while(true)
        {
            Utils.sleep(10000);
            if((System.currentTimeMillis()-lastSent)<60000) continue;
            // Cleared before check refills them, so a queue only holds what the current cycle
            // built.
            queueSMS.clear();
            queueCall.clear();
            queueMail.clear();
            checkErrors();
            check();
            sendMails();
            sendSMS();
            call();
        }
    }

    /**
     * Caps each error list at 100 by dropping from the tail. Mail failures are added at the head,
     * so the oldest go. SMS and call failures are appended at the tail, so the newest of those are
     * dropped.
     */
    private void checkErrors()
    {
        while(mailErrors.size()>100)
        {
            mailErrors.removeLast();
        }
        while(smsErrors.size()>100)
        {
            smsErrors.removeLast();
        }
    }
    /**
     * Groups due alerts by recipient, one mail per address and one SMS or call per number, so
     * alerts for the same recipient share a single notification.
     */
    private void check()
    {
        ConcurrentHashMap<String,SRAlert> alerts=manager.alerts.alerts();
        HashMap<String,SRSMS> sms=new HashMap<>();
        HashMap<String,SRPhoneCall> calls=new HashMap<>();
        HashMap<String,SRMail> mails=new HashMap<>();

        for(final Map.Entry<String,SRAlert> entry : alerts.entrySet())
        {

            SRAlert alert = entry.getValue();
            // Type 2 gets mail; type 3 gets mail and SMS; type 4 adds a call. Each channel also
            // needs its sent value below 1 and both the alert's flag and its setting's flag set.
            if(alert.type==2 || alert.type==3 || alert.type==4)
            {
                boolean callDue = alert.type == 4 && alert.callSent < 1 && alert.sendCall && alert.setting.sendCall;
                boolean smsDue = (alert.type == 3 || alert.type == 4) && alert.smsSent < 1 && alert.sendSMS  && alert.setting.sendSMS;
                boolean mail = (alert.type == 2 || alert.type == 3 || alert.type == 4) && alert.mailSent < 1 && alert.sendMail && alert.setting.sendMail;
                long currentTime=System.currentTimeMillis();
                if(mail)
                {
                    for (final Integer gid : alert.gids.keySet())
                    {
                        AlertTarget target = AlertTargetSettings.get(gid);
                        // Groups with a blank mail address are skipped.
                        if (target.to.isBlank()) continue;
                        SRMail mailItem = mails.get(target.to);
                        if (mailItem == null)
                        {
                            mailItem = new SRMail();
                            mailItem.to = target.to;
                            mailItem.from = target.from;
                            mailItem.alerts = new ArrayList<>();
                            mails.put(mailItem.to, mailItem);
                        }
                        // Set each time the alert is added for a group, so it ends with this
                        // cycle's time.
                        alert.mailCreated=currentTime;
                        mailItem.alerts.add(alert);
                        // The body stops growing at 5000 characters, but later alerts are still
                        // listed and will be marked as mailed.
                        if(mailItem.message.length()<5000)
                        {
                            mailItem.message += alert.typeName() + "\t" + alert.lastActivityDate() + "\t" + alert.message + "\t" + alert.details + "\n";
                        }
                    }
                }
                if (smsDue)
                {
                    for (final Integer gid : alert.gids.keySet())
                    {
                        AlertTarget target = AlertTargetSettings.get(gid);

                        if (!target.sms.isBlank() && checkSMSHours(alert, target))
                        {
                            // Each comma-separated number gets its own SMS. Parts are not trimmed,
                            // so "123, 456" yields the keys "123" and " 456".
                            String[] targets = target.sms.split(",");
                            for (String number : targets)
                            {
                                SRSMS smsItem = sms.get(number);
                                if (smsItem == null)
                                {
                                    smsItem = new SRSMS();
                                    smsItem.number = number;
                                    sms.put(number, smsItem);
                                }
                                // The text stops growing once it reaches 150 characters; below it
                                // is cut to 100.
                                if(smsItem.message.length()<150)
                                {
                                    smsItem.message +=alert.scode+" "+alert.hostName+"-"+alert.message+",";
                                }
                                smsItem.alerts.add(alert);
                            }
                        }
                    }
                }
                if (callDue)
                {
                    for (final Integer gid : alert.gids.keySet())
                    {
                        AlertTarget target = AlertTargetSettings.get(gid);
                        if (!target.call.isBlank() && checkCallHours(alert, target))
                        {
                            String[] targets = target.call.split(",");
                            for (String number : targets)
                            {
                                SRPhoneCall callItem = calls.get(number);
                                if (callItem == null)
                                {
                                    callItem = new SRPhoneCall();
                                    callItem.number = number;
                                    calls.put(number, callItem);
                                }
                                callItem.alerts.add(alert);
                            }
                        }
                    }
                }
            }
        }
        //prepare sms
        for (final Map.Entry<String,SRSMS> entry : sms.entrySet())
        {
            SRSMS message=entry.getValue();
            // E.g. three alerts with a 130-character text become "3 Alerts: " followed by the
            // first 100 characters.
            if(message.message.length()>100)
            {
                message.message=message.message.substring(0,100);
            }
            message.message=message.alerts.size()+" Alerts: "+message.message;
            queueSMS.addFirst(message);
        }
        //prepare phone call
        for (final Map.Entry<String,SRPhoneCall> entry : calls.entrySet())
        {
            SRPhoneCall message=entry.getValue();
            // Every call uses the same template value, which savetoDB stores with the call.
            message.template="6158";
            queueCall.addFirst(message);
        }
        //prepare mail
        for (final Map.Entry<String,SRMail> entry : mails.entrySet())
        {
            SRMail message=entry.getValue();
            // E.g. "1 alert" for one alert and "4 alerts" for four.
            message.subject=message.alerts.size()+" alert"+(message.alerts.size()>1?"s":"");
            queueMail.addFirst(message);
        }
    }
    /**
     * When the alert's host is known, the host's SMS hours must pass Utils.hoursAllowed first; the
     * target's SMS hours must pass in every case.
     */
    private boolean checkSMSHours(SRAlert alert,AlertTarget target)
    {
        Host host=manager.hosts.get(alert.hostID);
        if(host!=null)
        {
            if(!Utils.hoursAllowed(host.smsHours)) return false;
        }
        return Utils.hoursAllowed(target.smshours);
    }
    /**
     * Same rule as checkSMSHours, using the call hour settings.
     */
    private boolean checkCallHours(SRAlert alert,AlertTarget target)
    {
        Host host=manager.hosts.get(alert.hostID);
        if(host!=null)
        {
            if(!Utils.hoursAllowed(host.callHours)) return false;
        }
        return Utils.hoursAllowed(target.callhours);
    }
    /**
     * Failed messages go to smsErrors; successful ones are recorded through smsSent.
     */
    private void sendSMS()
    {
        for(SRSMS message : queueSMS)
        {
            message.send();
            if(message.error)
            {
                smsErrors.add(message);
                Debugger.error("Cannot send SMS:" + message.errorText);
            }else
            {
                smsSent(message);
            }
        }
    }
    private void smsSent(SRSMS message)
    {
        // One queued update stores message.sent as smssent for all alerts in the message, then the
        // SMS itself is logged.
        String ids=Utils.join(",",message.alertIDS());
        String sql="update alerts set smssent="+message.sent+" where id in("+ids+")";
        SRQuery query=new SRQuery(sql);
        manager.database.queue(query);
        savetoDB(message);
    }
    private void call()
    {
        for(SRPhoneCall message : queueCall)
        {
            message.call();
            if(message.error)
            {
                // Call failures share the SMS error list; smsErrors() reports each entry's type
                // field.
                smsErrors.add(message);
                Debugger.error("Cannot call number:" + message.errorText);
            }else
            {
                called(message);
            }
        }
    }
    private void called(SRPhoneCall message)
    {
        String ids=Utils.join(",",message.alertIDS());
        String sql="update alerts set callsent="+message.sent+" where id in("+ids+")";
        SRQuery query=new SRQuery(sql);
        manager.database.queue(query);
        savetoDB(message);
        Debugger.print("Called number:" + message.number);
    }

    /**
     * Inserts the SMS or call, with type 1 or 2, then reads back its id by hash and time. It then
     * queues one alertnotifications row per alert. The insert uses executeBlocked rather than the
     * queue so the row is present for the id lookup.
     */
    private void savetoDB(AlertNotification message)
    {
        long now=System.currentTimeMillis();
        long type=1;
        if(message.getClass().equals(SRPhoneCall.class))
        {
            type=2;
        }
        // The current time plus 20 random characters gives the lookup a key to find the new row.
        String hash=now+"_"+Utils.randomString(20);
        //save into sms table
        manager.database.executeBlocked("insert into sms(type,tm,phonenumber,message,template,hash) values(?,?,?,?,?,?)",type,now,message.number,message.message,message.template,hash);
        long id=manager.database.selectID("select id from sms where hash=? and tm=?",hash,now);
        for(final SRAlert alert: message.alerts)
        {
            String sql = "insert into alertnotifications(type,nid,aid) values(" + type + "," + id + "," + alert.id + ");";

            final SRQuery query = new SRQuery(sql);
            manager.database.queue(query);
        }
    }

    private void sendMails()
    {
        for(SRMail message : queueMail)
        {
            CallResult result=manager.mails.send(message);
            if(result.error)
            {
                mailErrors.addFirst(message);
                Debugger.error("Cannot send Mail to:"+message.to+":"+result.message);
            }else
            {
                mailSent(message);
            }
        }
    }
    /**
     * Besides the queued update, sets mailSent on each in-memory alert, which makes the mail
     * condition in check false for it in later cycles. The mail row is found in mon_mails by the
     * message's hash and send time.
     */
    private void mailSent(SRMail message)
    {
        String ids=Utils.join(",",message.alertIDS());
        String sql="update alerts set mailsent="+message.sendTime+" where id in("+ids+")";
        SRQuery query=new SRQuery(sql);
        manager.database.queue(query);
        long id=manager.database.selectID("select id from mon_mails where hash=? and sent_date=?",message.hash,message.sendTime);
        for(final SRAlert alert: message.alerts)
        {
            alert.mailSent=message.sendTime;
            sql="insert into alertnotifications(type,nid,aid) values(3,"+id+","+alert.id+");";
            query=new SRQuery(sql);
            manager.database.queue(query);
        }
    }
    /**
     * Lists SMS and call failures with pn, ty, tm and er fields; an exception while building
     * returns JsonUtils' error JSON instead.
     */
    public synchronized String smsErrors()
    {
        SRJson response=new SRJson();
        SRJsonNode arr=response.addArray("errors");
        try
        {
            for(AlertNotification message:smsErrors)
            {
                SRJsonNode record=new SRJsonNode();
                record.add("pn",message.number);
                record.add("ty",message.type);
                record.add("tm",message.created);
                record.add("er",message.errorText);
                arr.addToArray(record);
            }
        }catch (Exception ex)
        {
            return JsonUtils.error(ex.getMessage());
        }
        return response.toString();
    }
    /**
     * Same shape as smsErrors, with to, tm and er for each failed mail.
     */
    public synchronized String mailErrors()
    {
        SRJson response=new SRJson();
        SRJsonNode arr=response.addArray("errors");
        try
        {
            for(SRMail message : mailErrors)
            {
                SRJsonNode record=new SRJsonNode();
                record.add("to",message.to);
                record.add("tm",message.createTime);
                record.add("er",message.errorText);
                arr.addToArray(record);
            }
        }catch (Exception ex)
        {
            return JsonUtils.error(ex.getMessage());
        }
        return response.toString();
    }
    /**
     * Mail recipients notified for alert id, with the SQL text added to the JSON.
     */
    public String alertMails(long id)
    {
        String sql="select mail_to from mon_mails where id in " +
                " (select nid from alertnotifications where type=3 and aid="+id+") limit 1000";
        GenericTable table=manager.database.getData(sql);
        SRJson json=table.toJSON();
        json.add("sql",sql);
        return json.toString();
    }
    /**
     * type picks the notification kind as savetoDB writes it: 1 for SMS, 2 for calls.
     */
    public String targets(byte type,long id)
    {
        String sql="select phonenumber from sms where id in " +
                " (select nid from alertnotifications where type in("+type+") and aid="+id+")";
        GenericTable table=manager.database.getData(sql);
        SRJson json=table.toJSON();
        json.add("sql",sql);
        return json.toString();
    }
    /**
     * Alerts linked to the sms row id; types 1 and 2 both use the sms table's ids, so this matches
     * SMS and calls alike.
     */
    public String smsAlerts(long id)
    {
        String sql="select id,type,message,details,hostname as hn from alerts where id in " +
                " (select aid from alertnotifications where type in(1,2) and nid="+id+") limit 1000";
        GenericTable table=manager.database.getData(sql);
        return table.toJSON().toString();
    }
    /**
     * Alerts linked to the mon_mails row id through type 3 links.
     */
    public String mailAlerts(long id)
    {
        String sql="select id,type,message,details,hostname as hn from alerts where id in " +
                " (select aid from alertnotifications where type in(3) and nid="+id+") limit 1000";
        GenericTable table=manager.database.getData(sql);
        return table.toJSON().toString();
    }
}
