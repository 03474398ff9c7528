/*
 * Carries one mail through sending: its addresses, text and attachments, the alerts it reports,
 * and the status and times that MailSender writes into mon_mails. Status is 0 when new, 2 while
 * Mails is trying routes, 1 once sent and 3 after a failure.
 */
package com.beldelia.server.logs;

import com.beldelia.common.host.SRAlert;
import com.beldelia.common.utils.Utils;

import java.util.ArrayList;

public class SRMail {

    public long id;
    public String type = "alert";
    public String from = "";
    public String to = "";
    public String subject = "Alert";
    public String message = "";
    public String fromName = "BeldeLia Alert";
    public long createTime = 0;
    public long statusChanged = 0;
    public long sendTime = 0;

    public String hash;
    public String host = "";
    public long smtpID = 0;
    public byte status = 0;
    public long tryCount = 0;

    public ArrayList<SRAlert> alerts;

    public long smscreated = 0;

    public long smssent = 0;

    public static final String ALERT = "alert";
    public static final String TEST = "test";

    public String errorText = "";

    public ArrayList<SRMailAttachment> attachments;

    public SRMail() {
        createTime = System.currentTimeMillis();
        statusChanged = createTime;
        // The default subject includes the creation time, so untitled alerts have distinct
        // subjects.
        subject = "Alert [" + createTime + "]";
    }

    public String createHash() {
        // Concatenates the fields with no separator, so a change to any of them, createTime
        // included, changes the hash.
        hash = Utils.hash(from + to + subject + message + createTime);
        return hash;
    }

    /**
     * Returns an empty list when alerts is null.
     */
    public ArrayList<Long> alertIDS() {
        ArrayList<Long> mailIDS = new ArrayList<>();
        if (alerts != null) {
            for (SRAlert a : alerts) {
                mailIDS.add(a.id);
            }
        }
        return mailIDS;
    }

    /**
     * Creates the list on first use; the file is only checked when the mail is sent.
     */
    public void attach(String path, String filename) {
        if (attachments == null) {
            attachments = new ArrayList<>();
        }
        SRMailAttachment att = new SRMailAttachment();
        att.filename = filename;
        att.path = path;

        attachments.add(att);
    }

}
