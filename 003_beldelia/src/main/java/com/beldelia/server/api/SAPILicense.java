/*
 * Serves license operations as JSON strings, picked by the request's op parameter. activate and
 * offlineactivate change the license state held statically in SRLicense, while info and infobasic
 * only read it. Both activation paths require the ADD right on the RequestContainer, and the read
 * operations check no rights.
 */
package com.beldelia.server.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Crypto;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.license.SRLicense;
import com.beldelia.server.user.UserRights;

public class SAPILicense {

	private RequestContainer api;

	public SAPILicense(RequestContainer api) {
		this.api = api;
	}

	public String get() {

		// Any op value other than the four handled here falls through to the error below.
		switch (Web.getParameterString(api.request, "op")) {
		case "info":
			return info();
		case "infobasic":
			return infobasic();
		case "offlineactivate":
			return offlineActivate();
		case "activate":
			return activate();
			
		}

		return JsonUtils.error("Incorrect operation");
	}

	private String activate() {
		
		if(!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");

		// On failure the CallResult's own JSON is returned unchanged, so the client sees
		// SRLicense's message rather than one built here.
		CallResult result=SRLicense.activate();
		if(result.error) return result.json();		
	
		SRJson j=new SRJson();
		j.add("expiration", SRLicense.expiration());
		j.add("plan",SRLicense.plan);
		return j.toString();
	}

	private String info() {

		SRJson j = new SRJson();
		j.add("valid", SRLicense.valid());
		j.add("expiration", SRLicense.expiration());
		j.add("remaining", SRLicense.remaining());
		j.add("hwkey", SRLicense.hardwareKey());
		j.add("demo",SRLicense.demo);
		j.add("error",SRLicense.error);
		return j.toString();
	}

	/**
	 * Same fields as info, without the hardware key and the error text.
	 */
	private String infobasic() {

		SRJson j = new SRJson();
		j.add("valid", SRLicense.valid());
		j.add("expiration", SRLicense.expiration());
		j.add("remaining", SRLicense.remaining());
		j.add("demo",SRLicense.demo);
		return j.toString();
	}

	private String offlineActivate() {
		
		if(!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");

		String code=Web.getParameterString(api.request, "code");
		Crypto crypto=new Crypto();
		// The code parameter is decrypted with Crypto before any parsing, and the result must be
		// JSON text.
		String decryptedCode=crypto.decrypt("ACTIVATION_KEY_PLACEHOLDER".getBytes(), code);
		try {
			ObjectMapper om=new ObjectMapper();
			JsonNode jsn=om.readTree(decryptedCode);
			
			// All three fields must be present and non-null, and the root must be an object. A
			// missing field gets the same parse error as malformed JSON.
			if(jsn==null || jsn.isNull() || !jsn.hasNonNull("hardwarekey") || !jsn.hasNonNull("expiration") || !jsn.hasNonNull("plan")) return JsonUtils.error("Cannot parse activation code");
			
			String hardwareKey=jsn.get("hardwarekey").asText();
			long expiration=jsn.get("expiration").asLong();
			// Codes are tied to one machine: the decrypted hardware key must equal this server's
			// own, or activation is refused.
			if(!hardwareKey.equals(SRLicense.hardwareKey())) return JsonUtils.error("Incorrect activation code");
			
			// asInt(0) makes a non-numeric plan count as plan 0. The whole decrypted text is
			// passed on together with the parsed values.
			CallResult result=SRLicense.activateCompleted(expiration, jsn.get("plan").asInt(0), decryptedCode);
			if(result.error) return JsonUtils.error(result.message);
			
			SRJson j=new SRJson();
			j.add("expiration", expiration);
			return j.toString();
			
		}catch(Exception ex) {			
			ex.printStackTrace();
			return JsonUtils.error("Cannot parse activation code");
		}
		
	
	}
}
