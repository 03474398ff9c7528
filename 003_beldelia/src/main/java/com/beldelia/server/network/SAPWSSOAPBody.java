/*
 * Holds the first element of a SOAP body, or the body's fault string when a fault was present.
 */
package com.beldelia.server.network;

import org.w3c.dom.Node;

public class SAPWSSOAPBody {

    public Node root;
    public String fault = "";
}
