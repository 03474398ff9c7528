/*
 * Carries the outcome of one SAP web service call: the parsed object, or error state with message,
 * details, exception, HTTP code and fatal flag.
 */
package com.beldelia.server.network;

import com.beldelia.common.utils.SRParameters;

public class SAPWSRequest<T> {
	public SAPWSResponseListener<T> listener;
	public String op;
	public SRParameters params;	
	public boolean error = false;
	public String errorMessage = "";
	public String errorDetails = "";	
	public T object = null;
	public int responseCode = 0;
	public String endPoint = "";
	public Throwable exception = null;
	public boolean fatal = false;
	
	public SAPWSRequest( SAPWSResponseListener<T> listener) {
		this.listener = listener;
	}
	public SAPWSRequest( String endPoint ) {
		this.endPoint = endPoint;
	}	
	
	/**
	 * Falls back to toString() when the throwable has no message, so errorMessage is never null.
	 */
	public SAPWSRequest<T> error( Throwable t ) {
		this.exception = t;
		return error( t.getMessage() != null ? t.getMessage() : t.toString() ); 
	}
	public SAPWSRequest<T> error( Throwable t, String details ) {
		this.exception = t;
		return error( t.getMessage() + " " + details ); 
	}
	/**
	 * Credential failures are normalised: errorMessage becomes "Unauthorized" and the full text
	 * moves to errorDetails, so callers can compare one fixed string.
	 */
	public SAPWSRequest<T> error( String msg ) {
		if (msg.contains("Unauthorized") || msg.contains("Invalid Credentials")) {
			this.errorMessage = "Unauthorized";
			this.errorDetails = msg;	 	
		} else {
			this.errorMessage = msg;	
		}		
		error = true;
		return this;
	}
	/**
	 * Sets fatal before delegating, so a fatal request always has error set too.
	 */
	public SAPWSRequest<T> fatal( String msg ) {
		fatal = true;
		return error( msg );
	}
}
