/*
 * Wraps a SOAP fault string that is returned in place of a parsed result.
 */
package com.beldelia.server.network;

public class SAPWSCFault {

    public String error = "";

    public SAPWSCFault(String error) {
        this.error = error;
    }

}
