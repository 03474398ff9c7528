/*
 * Handles AI settings requests for administrators: status reads, plus four change operations (key
 * test, recommendation, save, report options) that go to the manager's AI component. Change
 * operations first need the ADD right and must pass request checks: POST with no query string, not
 * marked cross-site, and a declared body of at most 16384 bytes. A successful reply is the AI
 * status or the operation's result, with success and canConfigure flags added. Validation and AI
 * errors return their own message, and any other failure returns a fixed one.
 */
package com.beldelia.server.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.ai.AIException;
import com.beldelia.server.user.UserRights;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SAPIAISettings {
    private final RequestContainer api;
    
    public SAPIAISettings(RequestContainer api) {
        this.api = api;
    }
    
    public String get() {
        // Checked before anything else, so non-admins cannot read even the status.
        if (!api.adminUser()) {
            return JsonUtils.error("Administrator access is required.");
        }
        if (api.response != null) {
            // Set before any branch, so error replies and success replies alike are marked not to
            // be stored. If there is no response object, the header is skipped.
            api.response.setHeader("Cache-Control", "no-store");
        }
        try {
            if (api.manager.ai == null) {
                return JsonUtils.error("AI settings are unavailable. Check the server startup configuration.");
            }
            
            String op=Web.getParameterString(api.request,"op");
            Map<String, Object> extra=null;
            
            if (op.equals("test") || op.equals("save") || op.equals("recommend") || op.equals("report-options")) {
                if (!api.opAllowed(UserRights.ADD)) {
                    return JsonUtils.error("Configuration changes are not allowed for this user.");
                }
                // Because any non-empty query string is refused, op and every other parameter for
                // these four operations must come in the POST body.
                if (!"POST".equals(api.request.getMethod()) || (api.request.getQueryString() != null && !api.request.getQueryString().isEmpty())) {
                    return JsonUtils.error("Send AI credentials in a POST body, never in a URL.");
                }
                // A missing header gives false here, so only an explicit cross-site value is
                // refused, while same-site or absent values pass.
                if ("cross-site".equalsIgnoreCase(api.request.getHeader("Sec-Fetch-Site"))) {
                    return JsonUtils.error("Open AI settings from your BeldeLia application to save credentials.");
                }
                // The servlet API reports -1 when the length is unknown, so a body sent without a
                // declared length passes this check.
                if (api.request.getContentLengthLong() > 16384L) {
                    return JsonUtils.error("AI settings request is too large.");
                }
                if (op.equals("report-options")) {
                    String outputText = Web.getParameterString(api.request, "maxOutputTokens");
                    // One to six digits keeps the value within 0 to 999999, so parseInt below
                    // cannot overflow. "4096" passes, while "", "-1" or "4k" throw, and the
                    // message is returned as the error.
                    if (!outputText.matches("[0-9]{1,6}")) {
                        throw new IllegalArgumentException("Enter a whole number for the report output-token limit.");
                    }
                    String securityText = Web.getParameterString(api.request, "pdfSecurityChecks");
                    // An empty value is allowed and passed on as null instead of a Boolean.
                    // Otherwise only lowercase "true" or "false" is accepted.
                    if (!securityText.isEmpty() && !securityText.equals("true") && !securityText.equals("false")) {
                        throw new IllegalArgumentException("Choose whether PDF security checks are enabled.");
                    }
                    api.manager.ai.saveReportOptions(
                        Integer.parseInt(outputText),
                        securityText.isEmpty() ? null : Boolean.valueOf(securityText),
                        api.request.getParameter("reasoningEffort")
                    );
                } else if (op.equals("test")) {
                    extra = api.manager.ai.testConnection(
                        api.userName(),
                        Web.getParameterString(api.request, "apiKey")
                    );
                } else if (op.equals("recommend")) {
                    extra = api.manager.ai.recommend(
                        api.userName(),
                        Web.getParameterString(api.request, "testId"),
                        Web.getParameterString(api.request, "apiKey")
                    );
                } else {
                    // Only "save" reaches this branch, since op is one of the four names checked
                    // above.
                    api.manager.ai.save(
                        api.userName(),
                        Web.getParameterString(api.request, "testId"),
                        Web.getParameterString(api.request, "apiKey"),
                        Web.getParameterString(api.request, "model")
                    );
                }
            } else if (!op.equals("status")) {
                return JsonUtils.error("Unknown AI settings operation.");
            }
            
            // extra is set only by test and recommend; status, save and report-options reply with
            // a fresh status. Copying into a LinkedHashMap lets the two flags be added without
            // changing the map the AI component returned, while keeping its key order.
            Map<String, Object> data = new LinkedHashMap<>(extra != null ? extra : api.manager.ai.status());
            data.put("success", true);
            // Recomputed on every reply, so a status read tells the caller whether the change
            // operations would be allowed.
            data.put("canConfigure", api.opAllowed(UserRights.ADD));
            return new ObjectMapper().writeValueAsString(data);
        } catch (AIException | IllegalArgumentException e) {
            // These messages go to the client unchanged, including the validation texts thrown
            // above.
            return JsonUtils.error(e.getMessage());
        } catch (Exception e) {
            // the exception text is not returned to the client
            return JsonUtils.error("AI settings could not be updated. The API key was not returned or logged.");
        }
    }
}
