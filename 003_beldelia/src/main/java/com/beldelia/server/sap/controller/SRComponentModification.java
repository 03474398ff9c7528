/*
 * Holds a component's code, name, flag, status, criticality and namespace marker.
 */
package com.beldelia.server.sap.controller;

public class SRComponentModification {
	public String code="";
	public String name="";
	public String flag="";
	public String status="";
	public byte critical=0;
	public boolean namespace=false;
}
