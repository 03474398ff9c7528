/*
 * Holds one outgoing mail route and delivers an SRMail through it, then records the attempt as a
 * row in mon_mails. send calls sendMail, which posts the mail to Data.apiURL when defaultServer is
 * set, or otherwise builds a MIME message and sends it over SMTP with this object's host, port,
 * credentials and SSL/STARTTLS flags. Both paths set the mail's status to 1 and its sendTime on
 * success, while send sets status 3 and errorText on failure before saving. Over SMTP every
 * attachment becomes a MIME part; over HTTP only the first one is sent, base64 encoded.
 */
package com.beldelia.server.logs;

import com.beldelia.common.database.QueryResult;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.SRPoster;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;
import com.beldelia.server.Manager;

import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

/**
 * SMTP details for target mail.
 */
public class MailSender {

    public long id;
    public String host = "";
    public int port = 587;
    public String user = "";
    public String password = "";
    public String from = "alert@mailer.example";
    public String to = "alert@mailer.example";
    /**
     * SSL and startTLS only add their properties when true; with these defaults STARTTLS is
     * requested and SSL is not.
     */
    public boolean SSL = false;
    public boolean startTLS = true;
    public boolean AUTH = true;
    public boolean error = false;
    public String errorText = "";
    public long created = 0;
    public long updated = 0;
    /**
     * Mails tries lower values first; routes with equal values keep their id order.
     */
    public int tryOrder = 0;
    private Manager manager;
    /**
     * When true, sendMail skips SMTP entirely and uses the HTTP api instead.
     */
    public boolean defaultServer = false;

    public MailSender(Manager manager) {
        this.manager = manager;
    }

    /**
     * Stamps the mail with this route's host and id so the saved row shows which server handled
     * it.
     */
    public CallResult send(SRMail mail) {
        mail.host = this.host;
        mail.smtpID = this.id;

        try {
            CallResult result = sendMail(mail);
            if (result.error) {
                mail.errorText = result.message;
                mail.status = 3;
            }

            // Saving happens after both success and failure, so each attempt leaves a row; a send
            // error, if any, is returned in preference to the save result.
            CallResult saved = save(mail);
            if (result.error) {
                return result;
            }
            return saved;

        } catch (Exception e) {


            // An exception from sendMail or save lands here, so when sendMail throws no row is
            // saved and the mail's status is left as it was.
            Debugger.error("Error on sending mail[" + mail.id + "] Host:" + host + " " + e.getMessage());
            return CallResult.error(e.getMessage());
        }

    }

    private CallResult save(SRMail mail) {
        // The hash is computed just before the insert so it covers from, to, subject and message
        // as they stand after sending.
        mail.createHash();

        // createTime fills both creation_date and statuschanged.
        QueryResult result = manager.database.executeBlocked("insert into mon_mails(type,smtp_host,mail_from,mail_to,from_name,subject,message,creation_date,statuschanged,status,error,sent_date,hash)"
                + "values(?,?,?,?,?,?,?,?,?,?,?,?,?)",
                mail.type, mail.host, mail.from, mail.to, mail.fromName, mail.subject, mail.message, mail.createTime, mail.createTime, mail.status, mail.errorText, mail.sendTime, mail.hash);

        if (result.error) {
            return CallResult.error(result.errorMessage);
        }

        return CallResult.success();
    }

    /**
     * Builds a mail stamped with the current local time so repeated tests can be told apart,
     * addressed with this route's own from and to, or the fixed fallback where those are blank.
     */
    public CallResult sendTest() {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

        SRMail mail = new SRMail();
        mail.message = "This mail is sent for testing. - " + now;
        mail.subject = "Test Mail - " + now;
        mail.from = from();
        mail.to = to();
        return send(mail);
    }

    private String from() {
        if (this.from == null || this.from.isBlank()) {
            return "alert@mailer.example";
        }
        return this.from;
    }

    private String to() {
        if (this.to == null || this.to.isBlank()) {
            return "alert@mailer.example";
        }
        return this.to;
    }

    /**
     * The api receives op, addresses, subject and body as form fields; an attachment that cannot
     * be read does not stop the send, and its error is appended to the body instead.
     */
    private CallResult sendOverHttp(SRMail mail) throws Exception {

        HashMap<String, String> map = new HashMap<>();
        map.put("op", "sendmail");
        map.put("from", mail.from);
        map.put("to", mail.to);
        map.put("from", mail.from);

        String companyPrefix = "";
        if (!manager.company.code.isEmpty()) {
            companyPrefix = manager.company.code + "-";
        }

        // For example, company code AB, subject Disk and statusChanged 1700 give "AB-Disk
        // [1700]"; with an empty code there is no prefix. The SMTP path builds the same subject.
        map.put("subject", companyPrefix + mail.subject + "  [" + mail.statusChanged + "]");

        CallResult ar = checkAttachments(mail, map);
        if (ar.error) {
            mail.message = mail.message + "\nAttachment Error - " + ar.message;
        }
        map.put("body", mail.message);

        CallResult result = new SRPoster().postAndCheck(Data.apiURL, map);
        // Status and sendTime change only on success; on failure send sets status 3.
        if (!result.error) {
            mail.sendTime = System.currentTimeMillis();
            mail.status = 1;
        }

        return result;
    }

    /**
     * Returns success when there is nothing to attach. Only the first attachment is read, base64
     * encoded whole into attachment_data, and its name is appended to the message; a missing or
     * unreadable file gives an error result carrying the path or exception text.
     */
    private CallResult checkAttachments(SRMail mail, HashMap<String, String> map) {
        if (mail.attachments == null) {
            return CallResult.success();
        }
        if (mail.attachments.isEmpty()) {
            return CallResult.success();
        }

        try {
            // Add Single attachment only
            SRMailAttachment att = mail.attachments.get(0);

            File file = new File(att.path);
            if (!file.exists()) {
                return CallResult.error("Cannot find attachment file:" + att.path);
            }

            byte[] fileContent = Files.readAllBytes(file.toPath());
            String encoded = Base64.getEncoder().encodeToString(fileContent);

            map.put("attachment_name", att.filename);
            map.put("attachment_data", encoded);

            // Changes the mail's own message, so the saved row also shows the attachment name.
            mail.message = mail.message + "\nAttachment:" + att.filename;

            return CallResult.success();

        } catch (Exception e) {
            return CallResult.error("Cannot read attachment data - " + Utils.exception(e));
        }

    }

    private CallResult sendMail(SRMail mail) throws Exception {

        if (defaultServer) {
            return sendOverHttp(mail);
        }

        // Both timeouts are 20000 ms, so a silent server fails the attempt after about 20 seconds
        // and Mails can move on to the next route.
        Properties props = new Properties();
        props.put("mail.smtp.host", this.host);
        props.put("mail.smtp.auth", this.AUTH);
        props.put("mail.smtp.port", port);
        props.put("mail.smtp.timeout", "20000");
        props.put("mail.smtp.connectiontimeout", "20000");
        if (startTLS) {
            props.put("mail.smtp.starttls.enable", startTLS);
        }

        if (SSL) {
            props.put("mail.smtp.ssl.enable", SSL);
        }

        // The sender falls back from the mail's own from to this route's from, then to a fixed
        // default; for example, a blank mail.from with the route's from set uses the route's
        // address.
        String realFrom = mail.from;

        if (realFrom.isBlank()) {
            realFrom = from;
        }

        if (realFrom.isBlank()) {
            realFrom = "alert@mailer.example";
        }

        Session session = Session.getInstance(props);
        InternetAddress fromAddress = new InternetAddress(realFrom, mail.fromName);

        // Check Multiple RCPT addresses
        String arr[] = mail.to.split(",");
        // The to field may hold several addresses separated by commas, and each piece becomes its
        // own recipient.
        InternetAddress sendTo[] = new InternetAddress[arr.length];
        for (int i = 0; i < arr.length; i++) {
            sendTo[i] = new InternetAddress(arr[i]);
        }
        String companyPrefix = "";
        if (!manager.company.code.isEmpty()) {
            companyPrefix = manager.company.code + "-";
        }

        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(fromAddress);
        msg.setRecipients(Message.RecipientType.TO, sendTo);
        msg.setSubject(companyPrefix + mail.subject + "  [" + mail.statusChanged + "]");

        msg.setText(mail.message);
        msg.setSentDate(new Date());

        // The plain text set above is replaced by a multipart body here; if building it fails, the
        // plain text is set again with the error appended.
        if (mail.attachments != null && mail.attachments.size() > 0) {

            CallResult ar = attachments(msg, mail);
            if (ar.error) {

                msg.setText(mail.message + "\n" + ar.message);
            }

        }

        // Any failure in connect or sendMessage throws, and send reports it without saving a row.
        Transport t = session.getTransport();
        t.connect(user, password);
        t.sendMessage(msg, msg.getAllRecipients());
        t.close();

        mail.sendTime = System.currentTimeMillis();
        // The saved row records the address actually used after the fallback.
        mail.from = realFrom;

        mail.status = 1;
        Debugger.print("Mail is sent successfully:" + mail.subject + " TO:" + mail.to);

        return CallResult.success();
    }

    /**
     * Each attachment adds its name to the body text. A missing or unreadable file adds its error
     * to the body and to the daily log without stopping the remaining files. The text part is
     * added after the file parts, and an error is returned only when the multipart cannot be set
     * on the message.
     */
    private CallResult attachments(MimeMessage msg, SRMail mail) {
        // creates multi-part
        Multipart multipart = new MimeMultipart();

        // creates message part
        MimeBodyPart messageBodyPart = new MimeBodyPart();

        String body = mail.message;

        for (SRMailAttachment a : mail.attachments) {
            body = body + "\nAttachment - :" + a.filename;

            SRFileLogger.logDaily("sap_report_mail", "Attachment:" + a.path);

            try {
                if (!new File(a.path).exists()) {
                    throw new Exception("Cannot find attachment file:" + a.path);
                }
                MimeBodyPart attachPart = new MimeBodyPart();
                attachPart.attachFile(a.path);
                attachPart.setFileName(a.filename);
                multipart.addBodyPart(attachPart);
            } catch (Exception e) {
                body = body + " - Error:" + e.getMessage();
                SRFileLogger.logDaily("sap_report_mail", "Attachment:" + a.path + " ERROR:" + e.getMessage());
            }

        }

        try {

            messageBodyPart.setText(body);
            multipart.addBodyPart(messageBodyPart);

            // sets the multi-part as e-mail's content
            msg.setContent(multipart);
        } catch (Exception e) {
            SRFileLogger.logDaily("sap_report_mail", "Multipart ERROR:" + e.getMessage());
            return CallResult.error(e.getMessage());
        }

        return CallResult.success();
    }

    /**
     * Returns this so calls can be chained.
     */
    public MailSender setError(String error) {
        this.errorText = error;
        this.error = true;
        return this;
    }
}
