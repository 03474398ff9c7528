/*
 * Jetty Request built by RemoteConnector with no channel or input, carrying remote API parameters.
 */
package com.beldelia.server.api.remote;

import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.HttpInput;
import org.eclipse.jetty.server.Request;

public class RemoteRequest extends Request {

    public RemoteRequest(HttpChannel channel,HttpInput input){
        super(channel,input);
    }
}
