/*
 * Serves the SMTP settings API: get dispatches on the op request parameter to handlers that list,
 * add, update, soft-delete and test mail servers kept in the mon_smtp table, and to one that
 * reports the default alert receiver. Add, update and the form-based test all go through
 * getValues, which reads and validates the request fields into a MailSender that also carries any
 * validation error. Each database write is followed by a call to api.manager.mails, so the
 * in-memory set of senders follows the table.
 */
package com.beldelia.server.api;

import com.beldelia.common.database.QueryResult;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Crypto;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.logs.AlertTarget;
import com.beldelia.server.logs.AlertTargetSettings;
import com.beldelia.server.logs.MailSender;
import com.beldelia.server.user.UserRights;

import java.util.Date;

public class SAPISMTPSettings {
	private RequestContainer api;
	public SAPISMTPSettings(RequestContainer api) {
		this.api=api;
	}
	public String get() {
		String op=api.request.getParameter("op");
		// A missing op becomes the empty string, which matches no case and falls through to the
		// error below instead of failing in a switch on null.
		if(op==null) op="";
		switch(op) {
		case "list":return list();
		case "add":return addSMTPServer();
		case "test":return testSMTP();
		case "testfromdb":return testMailFromDB();
		case "update":return update();
		case "remove":return remove();
		case "getalertreceiver":return getDefaultAlertReceiver();
		}
		return JsonUtils.error("Incorrect operation");
	}
	/**
	 * Sends a test mail using only the submitted values; nothing is stored, so a configuration can
	 * be tried before it is added.
	 */
	private String testSMTP() {
		MailSender mailsender=getValues();
		if(mailsender.error) return mailsender.errorText;
		CallResult r=mailsender.sendTest();
		if(r.error) return JsonUtils.error(r.message);
		else return JsonUtils.success();
	}

	private String addSMTPServer() {
		if(!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		MailSender mailsender=getValues();
		if(mailsender.error) return mailsender.errorText;
		long current=new Date().getTime();
		// The password is encrypted with a key built from the current timestamp plus a fixed
		// offset, and that same timestamp is written to created and updated.
		byte[] auth=Utils.longtoBytes(current+613847);
		Crypto crypto=new Crypto();
		String enc=crypto.encrpyt(auth, mailsender.password);
		QueryResult qr=api.db.executeBlocked("insert into mon_smtp(host,	port,	user,	pass,	mail_from, mail_to,	ssl,	tls,	created,	updated,	type) values(?,?,?,?,?,?,?,?,?,?,'smtp')",
				mailsender.host,mailsender.port,mailsender.user,enc,mailsender.from,mailsender.to,mailsender.SSL,mailsender.startTLS,current,current);
		if(qr.error) return JsonUtils.error("Database Error:"+qr.errorMessage);
		// The insert returns no key, so the new id is looked up by matching the just-written host,
		// port, user, encrypted password and creation time among rows that are not removed.
		mailsender.id=api.db.selectID("select id from mon_smtp where host=? and port=? and user=? and pass=? and created=? and removed=0",
				mailsender.host,mailsender.port,mailsender.user,enc,current);
		api.manager.mails.addSMTP(mailsender);
		return JsonUtils.success();
	}
	
	private String update() {
		if(!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		MailSender mailsender=getValues();
		if(mailsender.error) return mailsender.errorText;
		int id=Utils.toInt(api.request.getParameter("smtpid"));
		if(id<1) return JsonUtils.error("Invalid parameter");
		mailsender.id=id;
		long current=new Date().getTime();
		// As in addSMTPServer, the password is encrypted again with a key from the current time,
		// which is written to updated.
		byte[] auth=Utils.longtoBytes(current+613847);
		Crypto crypto=new Crypto();
		String enc=crypto.encrpyt(auth, mailsender.password);
		QueryResult r=api.db.executeBlocked("update mon_smtp set host=?,port=?,user=?,pass=?,mail_from=?,mail_to=?,ssl=?,tls=?,updated=? where id=?",
				mailsender.host,mailsender.port,mailsender.user,enc,mailsender.from,mailsender.to,mailsender.SSL,mailsender.startTLS,current,id);
		if(r.error) return JsonUtils.error("Database Error");
		// The sender, now carrying the existing id, is passed to the mail manager so the running
		// set matches the changed row.
		api.manager.mails.addSMTP(mailsender);
		return JsonUtils.success();
	}
	
	private String list() {
		// Removed rows are left out and the password column is never selected; rows are ordered by
		// tryorder, with the newest id first where tryorder is equal.
		return api.db.selectAsJSON("select id,host,port,user,mail_from,from_name,mail_to,ssl,tls,created,updated,type,tryorder from mon_smtp where removed=0 order by tryorder asc,id desc");
	}
	private MailSender getValues() {
		MailSender mailsender=new MailSender(api.manager);
		mailsender.host=api.request.getParameter("host");
		mailsender.port=Utils.toInt(api.request.getParameter("port"));
		mailsender.from=api.request.getParameter("from");
		mailsender.to=api.request.getParameter("to");
		mailsender.user=api.request.getParameter("user");
		mailsender.password=api.request.getParameter("password");
		mailsender.SSL=Boolean.parseBoolean(api.request.getParameter("ssl"));
		mailsender.startTLS=Boolean.parseBoolean(api.request.getParameter("startTLS"));
		// Checks run in field order and stop at the first failure; the error JSON names the
		// failing field, and setError returns the same object so callers test its error flag.
		if(mailsender.host.length()<1) return mailsender.setError(JsonUtils.error("Invalid host","field","host"));
		if(mailsender.port<1) return mailsender.setError(JsonUtils.error("Invalid port","field","port","data",mailsender.port));
		if(!Web.validateEmail(mailsender.from)) return mailsender.setError(JsonUtils.error("Invalid mail address","field","from"));
		if(!Web.validateEmail(mailsender.to)) return mailsender.setError(JsonUtils.error("Invalid mail address","field","to"));
		if(mailsender.user.length()<1) return mailsender.setError(JsonUtils.error("Invalid username","field","user"));
		if(mailsender.password.length()<1) return mailsender.setError(JsonUtils.error("Invalid password","field","password"));
		return mailsender;
	}
	private String testMailFromDB() {
		int id=Utils.toInt(api.request.getParameter("smtpid"));
		MailSender mailsender=api.manager.mails.getSMTP(id);
		if(mailsender==null) return JsonUtils.error("Incorrect parameter");
		CallResult r=mailsender.sendTest();
		if(r.error) return JsonUtils.error(r.message,"smtpid",id);
		return JsonUtils.success("smtpid",id);
	}
	private String remove() {
		// Removal needs an admin user, which is stricter than the ADD right used for adding and
		// updating.
		if(!api.adminUser()) return JsonUtils.error("Insufficient user privileges");
		int id=Utils.toInt(api.request.getParameter("smtpid"));
		MailSender mailsender=api.manager.mails.getSMTP(id);
		if(mailsender==null) return JsonUtils.error("Invalid parameter");
		// Soft delete: removed is set to the deletion time, so any nonzero value hides the row
		// from list and from the id lookup in addSMTPServer.
		String q="update mon_smtp set removed=? where id=?";
		long current=System.currentTimeMillis();
		QueryResult r=api.db.executeBlocked(q,current,id);
		if(r.error) return JsonUtils.error("Database Error");
		api.manager.mails.removeSMTP(mailsender);
		return JsonUtils.success();
	}
	
	private String getDefaultAlertReceiver() {
		SRJson ret=new SRJson();
		AlertTarget at=AlertTargetSettings.defaultTarget();
		ret.add("alertreceiver", at.to);
		ret.add("from", at.from);
		// hours is always sent as an empty string, whatever the default target holds.
		ret.add("hours", "");
		return ret.toString();		
	}
}
