/*
 * Holds one mail row read from SOES, with its system, instance and host identifiers, a hash of
 * date and key, and a mapping of the raw status text to UNKNOWN, WAITING or ERROR.
 */
package com.beldelia.server.sap.controller;

import com.beldelia.common.utils.SAPTime;
import com.beldelia.common.utils.Utils;

public class SAPMailError {

    public String status;
    public SAPTime date;
    public String from;
    public String hash = "";
    public String sender = "", receiver = "";
    public String source = "";
    public String key = "";
    public long sid;
    public long iid;
    public long hid;
    public String inr;
    public String query;
    public String host = "";

    public static byte UNKNOWN = 0, WAITING = 1, ERROR = 2;

    /**
     * Needs `date` and `key` set first; the hash covers the send date-time followed by the key
     * text.
     */
    public void hash(){
        hash = Utils.hash(date.dateTime + key);
    }
    /**
     * Letter codes are tested case-insensitively before the numeric ones; "750" maps to UNKNOWN,
     * "751" to WAITING, "650" and "850" to ERROR.
     */
    public byte status() {
        if (status.equalsIgnoreCase("W")) return WAITING;
        if (status.equalsIgnoreCase("E")) return ERROR;
        int num = Utils.toInt(status);
        if (num == 751) return WAITING;
        if (num >= 601 && num <= 699) return ERROR;
        if (num >= 801 && num <= 899) return ERROR;
        return UNKNOWN;
    }



}
