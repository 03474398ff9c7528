/*
 * Builds and sends an SMS for a group of alerts through an HTTP form post, then records the result
 * on this object and on each alert. The fields it relies on beyond its own (created, alerts,
 * error, errorText, number, message, sent) are inherited from AlertNotification. Every outcome
 * returns this, so callers must check the error flag rather than expect an exception.
 */
package com.beldelia.server.logs;

import com.fasterxml.jackson.databind.JsonNode;
import com.beldelia.common.host.SRAlert;
import com.beldelia.common.utils.Jackson;
import com.beldelia.common.utils.SRPoster;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;

import java.util.ArrayList;
import java.util.HashMap;

public class SRSMS extends AlertNotification {
	public static final byte INFO = 0;
	public static final byte ALARM = 0;	
	public byte type = 0;
	public String apiID = "";
	public String clientID = "";	

	public SRSMS() {
		created = System.currentTimeMillis();
		alerts = new ArrayList<>();
		type = 1;
	}

	/**
	 * Marks this notification as failed and returns it, so send() can exit in one step with the
	 * reason stored.
	 */
	public SRSMS error(String err) {
		this.error = true;
		this.errorText = err;
		return this;
	}

	/**
	 * Posts op, numbers, message and a random rnd value to Data.smsURL. The message is prefixed
	 * with the company code in brackets, so "Disk full" goes out as "[code] Disk full". Any
	 * failure to parse the reply, or a reply whose success is false, goes to error(); only a
	 * successful reply fills apiID, clientID and sent.
	 */
	public SRSMS send() {
		
		HashMap<String, String> q = new HashMap<>();
		q.put("op", "send");
		q.put("numbers", this.number);
		q.put("message", "[" + Data.companyCode + "] " + message);
		q.put("rnd", System.currentTimeMillis() + Utils.randomString(20));
		
		// The st query value is the current time plus 20 random characters, so no two request URLs
		// are alike.
		String url = Data.smsURL + "?st=" + System.currentTimeMillis() + Utils.randomString(20);
		
		SRPoster poster = new SRPoster();
		String json = poster.post( url, q);
		
		JsonNode node = Jackson.create(json);
		
		if (node == null) {
			return error("Cannot parse api response");
		}
		
		boolean success = Jackson.readBoolean(node, "success");
		
		if (!success) {
			return error( Jackson.read( node, "error"));
		}
		
		apiID = Jackson.read(node, "id");
		clientID = Jackson.read(node, "clientID");
		sent = System.currentTimeMillis();
		
		// Runs only after sent has been set, so every alert gets the same timestamp.
		sent();
		
		return this;
	}

	private void sent() {
		for ( SRAlert a: alerts ) {
			a.smsSent = this.sent;
		}
	}

	@Override
	public ArrayList<Long> alertIDS() {
		ArrayList<Long> ids = new ArrayList<>();
		for ( SRAlert a: alerts ) {
			ids.add(a.id);
		}
		return ids;
	}
}
