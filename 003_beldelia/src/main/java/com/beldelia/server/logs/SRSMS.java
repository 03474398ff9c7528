/*
 * Sends an SMS alert notification through an HTTP API and records the outcome on itself. send()
 * posts the number and the message, prefixed with the company code, then parses the JSON reply. On
 * failure it records the problem through error(); on success it stores the ids the API returned
 * and stamps the send time onto each attached alert. In debug mode the API operation switches to a
 * dummy variant.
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
import java.util.Map;

public class SRSMS extends AlertNotification {

    public static final byte INFO = 0;
    public static final byte ALARM = 0;

    public byte type = INFO;
    public String apiID = "";
    public String clientID = "";


    /**
     * After construction type is 1, because the constructor body runs after the field initializer
     * that set INFO.
     */
    public SRSMS() {
        created = System.currentTimeMillis();
        alerts = new ArrayList<>();
        type = 1;
    }


    /**
     * Marks this notification as failed with the given text and returns this, so that send() can
     * record the error and return in one statement.
     */
    public SRSMS error(String text) {
        error = true;
        errorText = text;
        return this;
    }


    public SRSMS send() {

        Map<String, String> params = new HashMap<>();
        params.put("op", Data.debug ? "smsdummy" : "sms");
        params.put("numbers", number);
        params.put("message", "[" + Data.companyCode + "] " + message);
        // Both rnd and the st query value join the current millisecond time with 20 random
        // characters, so each request carries a distinct value.
        params.put("rnd", System.currentTimeMillis() + Utils.randomString(20));
        String url = Data.apiURL + "?st=" + System.currentTimeMillis() + Utils.randomString(20);
        String responseText = (new SRPoster()).post(url, params);
        JsonNode response = Jackson.create(responseText);
        // A null from Jackson.create means the reply could not be parsed as JSON; send stops here
        // and sent is left unchanged.
        if (response == null) {
            error("Cannot parse api response");
            return this;
        }

        boolean success = Jackson.readBoolean(response, "success");
        // When the success flag reads false, the API's own error text becomes errorText.
        if (!success) {
            error(Jackson.read(response, "error"));
            return this;
        }

        apiID = Jackson.read(response, "id");
        clientID = Jackson.read(response, "clientID");

        // sent must be assigned before sent() runs, because sent() copies this value into every
        // alert.
        sent = System.currentTimeMillis();
        sent();

        return this;
    }


    /**
     * Copies the send time into smsSent of each alert in the list; an empty list is left as it is.
     */
    private void sent() {
        for (SRAlert a : alerts) {
            a.smsSent = sent;
        }
    }


}
