/*
 * Serves the alert settings API: get reads the "op" request parameter and hands off to one of five
 * operations that read or change per-code alert values and thresholds or per-group alert targets,
 * each returning JSON text. Changing alert values or thresholds needs the ALERT_SETTINGS right,
 * and storing a group target needs the SET right. Range checks use the min and max sent with the
 * same request.
 */
package com.beldelia.server.api;

import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Translate;
import com.beldelia.server.Web;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.logs.AlertTarget;
import com.beldelia.server.logs.AlertTargetSettings;
import com.beldelia.server.user.UserRights;

public class SAPIAlertSettings {

    private RequestContainer api;

    public SAPIAlertSettings(RequestContainer api) {
        this.api = api;
    }

    public String get() {
        String ret = "";

        String op = Web.getParameterString(api.request, "op");

        // Each op maps to one private method; any other value returns the error "Incorrect
        // Operation".
        switch (op) {
            case "set":
                ret = set();
                break;
            case "setthresholds":
                ret = setThreshold();
                break;
            case "list":
                ret = list();
                break;
            case "getgrouptarget":
                ret = getGroupTarget();
                break;
            case "setgrouptarget":
                ret = setGroupTarget();
                break;
            default:
                ret = JsonUtils.error("Incorrect Operation");
        }

        return ret;
    }

    private String list() {
        return AlertSettings.json();
    }

    private String set() {

        if (!api.opAllowed(UserRights.ALERT_SETTINGS)) {
            return JsonUtils.error(Translate.t("Insufficient user privileges"));
        }

        // min and max arrive with the request and bound only this one check; code and type are
        // passed through unchanged to AlertSettings.set.
        int code = Web.getParameterInteger(api.request, "code");
        String type = Web.getParameterString(api.request, "type");
        long min = Web.getParameterLong(api.request, "min");
        long max = Web.getParameterLong(api.request, "max");
        long value = Web.getParameterLong(api.request, "value");

        // E.g. min 0, max 100: value 100 passes, while 101 returns "Value must be between 0 and
        // 100" and nothing is stored.
        CallResult r = check(value, min, max);

        if (r.error) {
            return r.json();
        }

        r = AlertSettings.set(code, type, value);

        if (r.error) {
            return r.json();
        }

        return JsonUtils.success();
    }

    private String setThreshold() {

        if (!api.opAllowed(UserRights.ALERT_SETTINGS)) {
            return JsonUtils.error(Translate.t("Insufficient user privileges"));
        }

        int code = Web.getParameterInteger(api.request, "code");
        long min = Web.getParameterLong(api.request, "min");
        long max = Web.getParameterLong(api.request, "max");

        // The order info, warning, critical, fatal fixes the index each level has in the array
        // handed to AlertSettings.setThreshold.
        long[] th = new long[4];

        th[0] = Web.getParameterLong(api.request, "info");
        th[1] = Web.getParameterLong(api.request, "warning");
        th[2] = Web.getParameterLong(api.request, "critical");
        th[3] = Web.getParameterLong(api.request, "fatal");

        CallResult r;

        // Every threshold is range-checked before any is stored, and the first one out of range
        // ends the call; the thresholds are not compared with one another.
        for (int i = 0; i < th.length; i++) {
            r = check(th[i], min, max);

            if (r.error) {
                return r.json();
            }
        }

        r = AlertSettings.setThreshold(code, th);

        if (r.error) {
            return r.json();
        }

        return JsonUtils.success();
    }

    /**
     * Bounds are inclusive, so a value equal to min or max is accepted; on success a fresh
     * CallResult is returned and callers read its error flag.
     */
    private CallResult check(long value, long min, long max) {

        CallResult r = new CallResult();

        if (value < min || value > max) {
            return CallResult.error("Value must be between " + min + " and " + max);
        }

        return r;
    }

    /**
     * Returns the alert target of a group
     *
     * @return alert target as json
     */
    private String getGroupTarget() {

        long gid = Web.getParameterLong(api.request, "gid");

        SRJson s = new SRJson();

        // getOrNew supplies a new target when the group has none, so a group never configured
        // still gets a full reply built from that new target's fields.
        AlertTarget a = AlertTargetSettings.getOrNew(gid);

        s.add("gid", gid);
        s.add("from", a.from);
        s.add("to", a.to);
        s.add("sms", a.sms);
        s.add("call", a.call);
        s.add("smshours", a.smshours);
        s.add("callhours", a.callhours);

        return s.toString();
    }

    /**
     * Validates and stores the alert target of a group
     *
     * @return success or error as json
     */
    private String setGroupTarget() {

        if (!api.opAllowed(UserRights.SET)) {
            return JsonUtils.error(Translate.t("Insufficient user privileges"));
        }

        String from = Web.getParameterString(api.request, "from");
        String to = Web.getParameterString(api.request, "to");

        if (from.contains(",")) {
            return JsonUtils.error("There must be only one sender address");
        }

        // An empty sender is accepted and stored as is.
        if (!from.isEmpty() && !Web.validateEmail(from)) {
            return JsonUtils.error("From email is not valid");
        }

        // Blank entries, such as those from a doubled comma, are skipped; the to string itself is
        // stored unsplit, blanks included.
        String[] ar = to.split(",");

        for (int i = 0; i < ar.length; i++) {
            String t2 = ar[i];

            if (t2.isBlank()) {
                continue;
            }

            if (!Web.validateEmail(t2)) {
                return JsonUtils.error("To address is not valid");
            }
        }

        long gid = Web.getParameterLong(api.request, "gid");

        // All validation finishes before the target is fetched, so a rejected request leaves the
        // stored target untouched; the sms, call and hours fields are stored as sent.
        AlertTarget a = AlertTargetSettings.getOrNew(gid);

        a.from = from;
        a.to = to;
        a.sms = Web.getParameterString(api.request, "sms");
        a.call = Web.getParameterString(api.request, "call");
        a.smshours = Web.getParameterString(api.request, "smshours");
        a.callhours = Web.getParameterString(api.request, "callhours");

        AlertTargetSettings.set(gid, a);

        return JsonUtils.success();
    }

}
