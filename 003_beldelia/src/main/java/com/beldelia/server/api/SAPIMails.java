/*
 * Lists stored mails from mon_mails and sends new ones, picked by op. list builds an optional LIKE
 * filter and adds the alert receiver address to the table JSON. send checks the addresses before
 * handing an SRMail to api.manager.mails.
 */
package com.beldelia.server.api;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.logs.AlertTargetSettings;
import com.beldelia.server.logs.SRMail;

public class SAPIMails {

	private RequestContainer api;

	public SAPIMails(RequestContainer api) {
		this.api = api;
	}

	public String get() {

		switch (Web.getParameterString(api.request, "op")) {
		case "list":
			return list();
		case "send":
			return send();
		}

		return JsonUtils.error("Incorrect Operation");

	}

	public String list() {

		String mail_from = Web.getParameterString(api.request, "from");
		String mail_to = Web.getParameterString(api.request, "to");
		String message = Web.getParameterString(api.request, "message");

		Object[] v = null;
		String w = "";
		// Any non-blank field turns on all three filters, and the blank ones become "%%", which
		// matches any non-null value. For example, from "ops" alone filters only on mail_from like
		// "%ops%". With all three blank, v stays null and no filter is added.
		if (!mail_from.isBlank() || !mail_to.isBlank() || !message.isBlank()) {

			w = " and mail_from like ? and mail_to like ? and message like ?";
			v = new Object[] { "%" + mail_from + "%", "%" + mail_to + "%", "%" + message + "%" };
		}

		// Message text is cut to its first 100 characters for the list, and at most the 500 newest
		// rows are returned.
		String col = "id,type,mail_from,mail_to,subject, substr(message,1,100) as msg,smtp_host,sent_date,status,error";
		String q = "select " + col + " from mon_mails where removed=0 " + w + "order by id desc  limit 500";

		GenericTable gt = api.db.getData(q, v);

		if (gt.error) {
			Debugger.print("SAPIMails.list-" + gt.errorMessage);
			return JsonUtils.error(gt.errorMessage);
		}
		SRJson json = gt.toJSON("mails");
		String alertsTo = AlertTargetSettings.getOrNew(0L).to;
		json.add("alertreceiver", alertsTo);
		// queued is always reported as 0 here.
		json.add("queued", 0);
		return json.toString();

	}

	private String send() {
		SRMail mail = new SRMail();
		mail.from = Web.getParameterString(api.request, "from");
		mail.to = Web.getParameterString(api.request, "to");
		mail.subject = Web.getParameterString(api.request, "subject");
		mail.message = Web.getParameterString(api.request, "message");

		// A comma is refused first, so a list of senders never reaches validateEmail. An empty
		// sender is accepted and skips validation.
		if (mail.from.contains(","))
			return JsonUtils.error("There must be only one sender address");
		if (!mail.from.isEmpty() && !Web.validateEmail(mail.from))
			return JsonUtils.error("From email is not valid");
		if (!Web.validateMailTos(mail.to))
			return JsonUtils.error("To address is not valid");
		CallResult callresult = api.manager.mails.send(mail);
		if (callresult.error)
			return JsonUtils.error(callresult.message);
		return JsonUtils.success();
	}
}
