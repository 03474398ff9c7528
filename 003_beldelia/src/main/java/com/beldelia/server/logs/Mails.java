/*
 * Sends an SRMail by trying each configured mail route in turn until one succeeds. Routes are
 * loaded from mon_smtp rows that are not removed and kept in a map keyed by id. At send time they
 * are sorted by tryOrder, with a built-in HTTP route appended last. AlertTargetSettings.init must
 * have run before construction, because the built-in route takes its sender from the global alert
 * target.
 */
package com.beldelia.server.logs;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Crypto;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Manager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Sends mails over the configured SMTP servers.
 */
public class Mails {

    private Manager manager;
    /**
     * Ordered by id, which becomes the tie order after sorting by tryOrder.
     */
    private ConcurrentSkipListMap< Long, MailSender> smtps = new ConcurrentSkipListMap<>();
    Comparator<MailSender> comparatorSMTP;

    private MailSender defaultSMTP;

    public Mails(Manager manager) {
        this.manager = manager;
        // Created before the SMTP rows are read and kept outside smtps, so removeSMTP never drops
        // it.
        defaultSMTP = getDefault();

        comparatorSMTP = new Comparator<>() {
            @Override
            public int compare(MailSender o1, MailSender o2) {
                // Subtraction gives ascending tryOrder, for example 1 before 3.
                return o1.tryOrder - o2.tryOrder;
            }
        };
        readSMTPSettings();
    }

    private MailSender getDefault() {
        MailSender sender = new MailSender(manager);
        sender.from = AlertTargetSettings.defaultTarget().from;
        sender.host = "monitor.mailer.example";
        sender.port = 443;
        sender.defaultServer = true;
        return sender;
    }

    /**
     * Each failed route leaves its own mon_mails row through MailSender.send and adds its message
     * to error on its own line; the first success returns at once.
     */
    public CallResult send(SRMail mail) {

        mail.status = 2; // Started sending

        String error = "";

        ArrayList<MailSender> list = getList();

        for (MailSender sender : list) {

            CallResult result = sender.send(mail);
            if (result.error) {
                error = error + result.message + "\n";

                continue;
            }

            return CallResult.success();

        }

        // Only reached after every route has failed, including the built-in one.
        mail.status = 3; // Failed on every server

        mail.errorText = error;
        return CallResult.error(error);
    }

    public synchronized boolean addSMTP(MailSender sender) {
        smtps.put(sender.id, sender);
        return true;
    }

    public synchronized boolean removeSMTP(MailSender sender) {
        smtps.remove(sender.id);
        return true;
    }

    public synchronized MailSender getSMTP(long smtpid) {
        return smtps.get(smtpid);
    }

    private ArrayList<MailSender> getList() {
        ArrayList<MailSender> smtplist = new ArrayList<>();
        for (Map.Entry<Long, MailSender> sender : smtps.entrySet()) {
            smtplist.add(sender.getValue());
        }
        // List.sort is stable, so routes with equal tryOrder stay in id order.
        smtplist.sort(comparatorSMTP);
        
        // Add Default always at the end
        smtplist.add(defaultSMTP);
        return smtplist;
    }

    private boolean readSMTPSettings() {
        String q = "select id,host,port,user,pass,mail_from,mail_to,ssl,tls,created,updated,type from mon_smtp where removed=0";

        GenericTable data = manager.database.getData(q);

        try {
            while (data.next()) {

                MailSender server = new MailSender(manager);
                server.id = data.getLong("id");
                server.created = data.getLong("created");
                server.from = data.getString("mail_from");
                server.to = data.getString("mail_to");
                server.host = data.getString("host");
                server.port = data.getInt("port");
                server.user = data.getString("user");
                server.SSL = data.getBoolean("ssl");
                server.startTLS = data.getBoolean("tls");
                server.updated = data.getLong("updated");

                String enc = data.getString("pass");

                // The key is derived from the row's updated value, so the stored password only
                // decrypts with the same updated time it was encrypted with.
                byte key[] = Utils.longtoBytes(server.updated + 613847L);
                server.password = new Crypto().decrypt(key, enc);

                this.addSMTP(server);

            }

            // Any exception stops reading and returns false; servers added before it stay
            // registered.
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;

    }
}
