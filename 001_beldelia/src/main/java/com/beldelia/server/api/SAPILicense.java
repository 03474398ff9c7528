/*
 * Serves the license part of the REST API: get() reads the "op" parameter and hands off to one of
 * four handlers, each of which returns a JSON string. The two info handlers only read static
 * license state from SRLicense, and infobasic leaves out the hardware key and the error text. The
 * two activation handlers need ADD rights and get an encrypted code, either from the request or
 * from the remote license service queried with this machine's hardware key. They decrypt it with
 * cryptokey, parse it as JSON, require a matching hardware key, and then pass expiration and plan
 * to SRLicense.activate.
 */
package com.beldelia.server.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Crypto;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.Jackson;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Translate;
import com.beldelia.server.Web;
import com.beldelia.server.license.SRLicense;
import com.beldelia.server.user.UserRights;

/**
 * REST API - License
 */
public class SAPILicense {

    /**
     * Request wrapper that gives every handler its HTTP request and the permission check
     * opAllowed.
     */
    private RequestContainer api;

    public SAPILicense(RequestContainer api) {
        this.api = api;
    }

    /**
     * main module method for REST API
     */
    public String get() {
        // Any missing or unknown "op" falls to the default branch, so the caller gets a JSON error
        // rather than an exception.
        switch (Web.getParameterString(api.request, "op")) {
            case "info":
                return info();
            case "infobasic":
                return infobasic();
            case "offlineactivate":
                return offlineActivate();
            case "activate":
                return activate();
            default:
                return JsonUtils.error("Incorrect operation");
        }
    }

    /**
     * Returns information about current license and license parameters
     */
    private String info() {
        // Full license state, including the hardware key and the last license error, built from
        // static SRLicense members on each call.
        SRJson json = new SRJson();
        json.add("valid", SRLicense.valid());
        json.add("expiration", SRLicense.expiration());
        json.add("remaining", SRLicense.remaining());
        json.add("hwkey", SRLicense.hardwareKey());
        json.add("demo", SRLicense.demo);
        json.add("error", SRLicense.error);
        return json.toString();
    }

    /**
     * returns information about current license and license parameters for web UI, doesn't include hardware key
     */
    private String infobasic() {
        SRJson json = new SRJson();
        json.add("valid", SRLicense.valid());
        json.add("expiration", SRLicense.expiration());
        json.add("remaining", SRLicense.remaining());
        json.add("demo", SRLicense.demo);
        return json.toString();
    }

    /**
     * Single key shared by both activation paths, so a code from the license service and one
     * pasted in by hand must be encrypted the same way.
     */
    private final String cryptokey = "CRYPTO_KEY_PLACEHOLDER";

    private String offlineActivate() {
        // Activation changes the stored license, so it is refused before any decryption unless the
        // user holds ADD rights.
        if (!api.opAllowed(UserRights.ADD)) {
            return JsonUtils.error(Translate.t("Insufficient user privileges"));
        }
        String code = Web.getParameterString(api.request, "code");
        Crypto crypto = new Crypto();
        // The decrypted text is expected to be a JSON object; anything unparseable throws inside
        // the try below and becomes "Cannot parse activation code".
        String content = crypto.decrypt(cryptokey.getBytes(), code);
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readTree(content);

            // All three fields must be present and non-null, otherwise control skips to the final
            // error return; a code missing "plan" is rejected even though asInt(0) would give a
            // default.
            if (!(node == null || node.isNull() || !node.hasNonNull("hardwarekey") || !node.hasNonNull("expiration") || !node.hasNonNull("plan"))) {
                String hwkey = node.get("hardwarekey").asText();
                long expiration = node.get("expiration").asLong();

                // A code issued for another machine's hardware key is refused, which ties each
                // code to one server.
                if (!hwkey.equals(SRLicense.hardwareKey())) {
                    return JsonUtils.error("Incorrect activation code");
                }
                // The decrypted JSON text is passed on here, whereas activate() passes the
                // still-encrypted code.
                CallResult cr = SRLicense.activate(expiration, node.get("plan").asInt(0), content);
                if (cr.error) {
                    return JsonUtils.error(cr.message);
                }

                SRJson json = new SRJson();
                json.add("expiration", expiration);
                return json.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return JsonUtils.error("Cannot parse activation code");
        }
        return JsonUtils.error("Cannot parse activation code");
    }

    private String activate() {
        if (!api.opAllowed(UserRights.ADD)) {
            return JsonUtils.error(Translate.t("Insufficient user privileges"));
        }
        // The hardware key is sent as a query parameter, so the service can return a code bound to
        // this machine.
        String url = Data.apiURL + "/license?hwkey=" + SRLicense.hardwareKey();
        String response = Utils.textFromURL(url);
        Debugger.print("License Activation Response:" + response);
        JsonNode root = Jackson.create(response);
        // A reply without "success" set to true is passed back with the service's own "error"
        // text.
        if (!Jackson.readBoolean(root, "success")) {
            return JsonUtils.error("Error:" + Jackson.read(root, "error"));
        }
        String code = Jackson.read(root, "code");

        byte[] keyarray = cryptokey.getBytes();
        Crypto crypto = new Crypto();
        String content = crypto.decrypt(keyarray, code);
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readTree(content);

            if (!(node == null || node.isNull() || !node.hasNonNull("hardwarekey") || !node.hasNonNull("expiration") || !node.hasNonNull("plan"))) {
                String hwkey = node.get("hardwarekey").asText();
                long expiration = node.get("expiration").asLong();

                if (!hwkey.equals(SRLicense.hardwareKey())) {
                    return JsonUtils.error("Incorrect activation code");
                }
                int plan = node.get("plan").asInt(0);
                // Unlike offlineActivate(), the encrypted code from the service is stored rather
                // than its decrypted content, and the plan is also echoed in the reply.
                CallResult cr = SRLicense.activate(expiration, plan, code);
                if (cr.error) {
                    return JsonUtils.error(cr.message);
                }

                SRJson json = new SRJson();
                json.add("expiration", expiration);
                json.add("plan", plan);
                return json.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return JsonUtils.error("Cannot parse activation code");
        }
        return JsonUtils.error("Cannot parse activation code");
    }
}
