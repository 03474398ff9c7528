/*
 * Serves the topology map as JSON after checking for a logged-in user and an op parameter of map,
 * and turns any exception raised while reading the snapshot into one generic error message.
 */
package com.beldelia.server.api.topology;

import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;

/** Read-only JSON API for the live landscape topology map. */
public final class SAPITopology {
    public String get(RequestContainer r) {
        if (r.getUser() == null) {
            return JsonUtils.error("Please login");
        }
        if (!"map".equals(Web.getParameterString(r.request, "op"))) {
            return JsonUtils.error("Incorrect operation");
        }
        try {
            return TopologySnapshot.read(r).toString();
        } catch (Exception e) {
            return JsonUtils.error("The landscape map could not be loaded.");
        }
    }
}
