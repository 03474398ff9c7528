/*
 * Places one phone-call notification through the HTTP api and, on success, records the sent time
 * on each attached alert. call posts the number and template, then parses the JSON reply. It
 * either marks this object with an error, or sets sent and stamps callSent on every alert in the
 * list.
 */
package com.beldelia.server.logs;

import com.fasterxml.jackson.databind.JsonNode;
import com.beldelia.common.host.SRAlert;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.Jackson;
import com.beldelia.common.utils.SRPoster;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;

import java.util.ArrayList;
import java.util.HashMap;

public class SRPhoneCall extends AlertNotification {

    public SRPhoneCall() {
        this.created = System.currentTimeMillis();
        this.alerts = new ArrayList<>();
        // Type 2 marks this notification as a call.
        this.type=2;
    }
    
    public SRPhoneCall error(String error){
        this.error=true;
        this.errorText=error;
        return this;
    }
    
    public SRPhoneCall call(){
        
        HashMap<String, String> map = new HashMap<>();
        // In debug mode the request uses the smsdummy operation instead of ivr.
        map.put("op", Data.debug?"smsdummy":"ivr");
        map.put("numbers", this.number);
        map.put("template", this.template);
        // The current time plus 20 random characters makes each request body unique, as the st
        // value in the url below does.
        map.put("rnd",  System.currentTimeMillis() + Utils.randomString(20));
        
        Debugger.print("Calling Phone:"+this.number);
        String url=Data.apiURL+"?st="+System.currentTimeMillis() + Utils.randomString(20);
        String post =new SRPoster().post(url, map);
        
        JsonNode node = Jackson.create(post); 
        // A null from Jackson.create means the reply could not be parsed; on error the result is
        // this same object with error set.
        if(node==null){
            return this.error("Cannot parse api response");
        }
        
        boolean success=Jackson.readBoolean(node, "success");
        if(!success){
            return this.error(Jackson.read(node, "error"));
        }
        
        // sent is set before called so every alert gets the same time.
        this.sent=System.currentTimeMillis();
        this.called();
        
        return this;
    }
    
    private void called(){
        for(SRAlert alert:alerts){
            alert.callSent=sent;
        }
    }
}
