/*
 * Handles alert notifications: sends test SMS messages and phone calls to comma-separated numbers,
 * stores the SMS and call receiver numbers with their alert hours in Settings, reports those
 * settings, and lists the newest stored SMS records. get() dispatches on op. The test and save
 * operations first require an admin user, while info and list do not.
 */
package com.beldelia.server.api;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Settings;
import com.beldelia.server.Web;
import com.beldelia.server.logs.SRPhoneCall;
import com.beldelia.server.logs.SRSMS;

public class SAPISMS {

    private RequestContainer api;

    public SAPISMS(RequestContainer api){
        this.api=api;
    }

    public String get(){

        String op = Web.getParameterString(api.request,"op");

        switch (op){
            case "testsms": return testSMS();
            case "setsmsnumbers": return setSMSNumbers();
            case "setcallnumbers": return setCallNumbers();
            case "testcall": return callTest();
            case "info": return info();
            case "list": return list();
        }

        return JsonUtils.error("Incorrect operation");

    }

    private String testSMS(){

        if(!api.adminUser()){
            return JsonUtils.error("Insufficient user privileges");
        }

        String snumbers = Web.getParameterString(api.request,"numbers");

        // Input with fewer than 5 characters in total is rejected. After that, each
        // comma-separated piece is used as it is, with no check per number, so "12345," yields the
        // single number 12345.
        if(snumbers.length()<5){
            return JsonUtils.error("Invalid phone number");
        }

        String[] numbers = snumbers.split(",");

        SRJson json = new SRJson();

        SRJsonNode jsms = json.addArray("sms");

        for(int i=0;i<numbers.length;i++){

            String number = numbers[i];

            SRSMS sms = new SRSMS();
            sms.number = number;
            // The millisecond timestamp makes each test message distinct.
            sms.message="Alarm test [" + System.currentTimeMillis() + "]";

            SRJsonNode jnumber = new SRJsonNode();
            jnumber.add("number",number);

            jsms.addToArray(jnumber);

            // The number's node is already in the array, and the outcome is written into it after
            // send: the error text, or the API id and client id.
            sms.send();

            if(sms.error) jnumber.add("error",sms.errorText);
            else {
                jnumber.add("id",sms.apiID);
                jnumber.add("cid",sms.clientID);
            }

        }

        return json.toString();

    }

    private String callTest(){

        if(!api.adminUser()){
            return JsonUtils.error("Insufficient user privileges");
        }

        String snumbers = Web.getParameterString(api.request,"numbers");

        if(snumbers.length()<5) return JsonUtils.error("Invalid phone number");
        String[] numbers = snumbers.split(",");

        SRJson json = new SRJson();

        SRJsonNode jcalls = json.addArray("calls");

        for(int i=0;i<numbers.length;i++){

            String number = numbers[i];

            SRPhoneCall call = new SRPhoneCall();
            call.number = number;

            SRJsonNode jnumber = new SRJsonNode();
            jnumber.add("number",number);

            jcalls.addToArray(jnumber);

            // Only failures are recorded for calls, so a successful call adds nothing beyond the
            // number.
            call.call();

            if(call.error) jnumber.add("error",call.errorText);

        }

        return json.toString();

    }

    private String info(){

        SRJson json = new SRJson();

        json.add("sms",Settings.get("smsreceiver"));
        json.add("call",Settings.get("callreceiver"));

        json.add("smshours",Settings.get("alert_hours_sms"));
        json.add("callhours",Settings.get("alert_hours_call"));

        return json.toString();

    }

    private String setSMSNumbers(){

        if(!api.adminUser()){
            return JsonUtils.error("Insufficient user privileges");
        }

        String snumbers = Web.getParameterString(api.request,"numbers");
        String shours = Web.getParameterString(api.request,"hours");

        // The hours are saved only when the numbers save succeeds, and the success reply reflects
        // only the numbers save.
        CallResult res = Settings.save("smsreceiver",snumbers);
        if(res.error) return JsonUtils.error(res.message);

        Settings.save("alert_hours_sms",shours);

        return JsonUtils.success();

    }


    private String setCallNumbers(){

        if(!api.adminUser()){
            return JsonUtils.error("Insufficient user privileges");
        }

        String snumbers = Web.getParameterString(api.request,"numbers");
        String shours = Web.getParameterString(api.request,"hours");

        // Follows the same order as the SMS settings: numbers first, then hours, and only the
        // numbers result is checked.
        CallResult res = Settings.save("callreceiver",snumbers);
        if(res.error) return JsonUtils.error(res.message);

        Settings.save("alert_hours_call",shours);

        return JsonUtils.success();

    }

    private String list(){

        // Reads the 200 newest rows by tm from the main database, not from dbSAP.
        GenericTable table = api.db.getData("select id,type,tm,phonenumber,message from sms order by tm desc limit 200");

        SRJson json = new SRJson();

        SRJsonNode jarr = json.addArray("list");

        while(table.next()){

            SRJsonNode j = new SRJsonNode();
            j.add("id",table.getLong("id"));
            j.add("t",table.getByte("type"));
            j.add("tm",table.getLong("tm"));
            j.add("pn",table.getString("phonenumber"));
            j.add("msg",table.getString("message"));

            jarr.addToArray(j);

        }

        return json.toString();

    }


}
