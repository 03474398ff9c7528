package com.beldelia.server.api;

import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.logs.AlertNotifier;

/**
 * Sent alert notifications. The alertnotifications table links each alert (aid) to the mail
 * (type 3) or SMS/call (types 1, 2) that reported it; AlertNotifier reads both directions and
 * keeps the send errors.
 */
public class SAPINotifications {
	private RequestContainer api;

	public SAPINotifications(RequestContainer api) {
		this.api = api;
	}

	public String get() {
		AlertNotifier notifier = api.manager.alertNotifier();
		if(notifier == null) return JsonUtils.error("Notifications are not started");

		long id = Web.getParameterLong(api.request, "id");
		switch(Web.getParameterString(api.request, "op")) {
			case "smserrors":
				return notifier.smsErrors();
			case "mailerrors":
				return notifier.mailErrors();
			// recipients of one alert
			case "alertmails":
				return notifier.alertMails(id);
			case "alertsms":
				return notifier.targets((byte) 1, id);
			case "alertcalls":
				return notifier.targets((byte) 2, id);
			// alerts reported by one sent SMS/call or mail
			case "smsalerts":
				return notifier.smsAlerts(id);
			case "mailalerts":
				return notifier.mailAlerts(id);
		}
		return JsonUtils.error("Incorrect operation");
	}
}
