/*
 * Supplies JCo with connection properties kept in memory and keyed by destination name.
 * SAPRFCConnector publishes settings through addDestination, and JCo reads them back in
 * getDestinationProperties. Because supportsEvents returns true, JCo registers a listener, and
 * each add or remove notifies it so JCo refreshes its cached destination.
 */
package com.beldelia.common.sap.rfc;

import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class SAPRFCDestinationProvider implements DestinationDataProvider{

	/**
	 * The first object constructed becomes the shared one; getInstance creates one only if none
	 * exists yet.
	 */
	private static SAPRFCDestinationProvider instance = null;
	private volatile DestinationDataEventListener listener;
	private final ConcurrentHashMap<String, Properties> destinations = new ConcurrentHashMap<>();
	
	public SAPRFCDestinationProvider(){
		if(instance==null)instance = this;
	}
	
	public static synchronized SAPRFCDestinationProvider getInstance(){
		if(instance==null)instance = new SAPRFCDestinationProvider();
		return instance;
	}
	
	/**
	 * Replaces any earlier properties for the same name; logon language is always en.
	 */
	public void addDestination(SAPRFCConnectionData d){
		Properties p = new Properties();
		p.setProperty("jco.client.ashost", d.host);
		p.setProperty("jco.client.sysnr", d.systemNumber);
		p.setProperty("jco.client.client", d.client);
		p.setProperty("jco.client.user", d.username);
		p.setProperty("jco.client.passwd", d.password);
		p.setProperty("jco.client.lang", "en");
		// The router property is set only when a router string is given.
		if(!d.routerString.isBlank())p.setProperty("jco.client.saprouter", d.routerString);
		
		destinations.put(d.destinationName, p);
		if(listener!=null)listener.updated(d.destinationName);
	}
	
	public void removeDestination(String destinationName) {
		try{
			destinations.remove(destinationName);
			if(listener!=null)listener.deleted(destinationName);
		}catch(Exception e){}
	}
	
	@Override
	public Properties getDestinationProperties(String destinationName) throws DataProviderException {
		Properties p = destinations.get(destinationName);
		
		// An unknown name is reported to JCo as an invalid configuration instead of returning
		// null.
		if(p==null)throw new DataProviderException(DataProviderException.Reason.INVALID_CONFIGURATION, "destination configuration is incorrect", null);
		return p;
	}

	@Override
	public void setDestinationDataEventListener(DestinationDataEventListener eventListener) {
		this.listener=eventListener;
	}

	@Override
	public boolean supportsEvents() {
		return true;
	}

}
