/*
 * Holds one logged-in vSphere session and reads inventory through its property collector. The
 * constructor logs in and keeps the ServiceContent, whose root folder anchors the full-inventory
 * search. Both properties overloads build an ObjectSpec and pass it to retrieve, which walks the
 * result pages and wraps each object in a VCPropertyMap. connected asks the server's session
 * manager and close logs out; nothing here logs in again after the session is lost.
 */
package com.beldelia.server.xapi.vmware;

import com.beldelia.server.Data;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.mo.PropertyCollector;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Logged-in session to a vCenter SDK endpoint (https://host/sdk). The constructor throws when the
 * login fails; the certificate is not checked, as vCenters mostly run with self-signed ones.
 */
public class VMwareConnection {

	/** Service content read at login: about info, root folder and the managers. */
	public ServiceContent serviceContent;

	private final ServiceInstance service;

	public VMwareConnection(String host, String user, String password) throws Exception {
		// URI.create throws IllegalArgumentException, before any network call, when the host makes
		// the text unparseable.
		service = new ServiceInstance(URI.create("https://" + host + ":" + Data.vcenterPort + "/sdk").toURL(), user, password, true);
		serviceContent = service.getServiceContent();
	}

	ServiceInstance service() {
		return service;
	}

	/**
	 * True while the session is still valid on the server. Any failure counts as disconnected.
	 */
	public boolean connected() {
		try {
			// A null current session means the server no longer knows this login.
			return service.getSessionManager().getCurrentSession() != null;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * The given properties of every managed object of the type (e.g. "HostSystem", "Datastore")
	 * below the root folder, in one property collector call.
	 */
	public List<VCPropertyMap> properties(String type, String... props) throws Exception {
		// true skips the root folder itself, and the full traversal spec lets the collector walk
		// down through the folders to every object of the type.
		ObjectSpec objects = PropertyCollectorUtil.creatObjectSpec(serviceContent.getRootFolder(), true,
				PropertyCollectorUtil.buildFullTraversalV4());
		return retrieve(objects, type, props);
	}

	/**
	 * The given properties of one managed object, or null when the object no longer exists.
	 */
	VCPropertyMap properties(ManagedObjectReference mor, String... props) throws Exception {
		// skip=false with no traversal selects this object alone, so the list holds at most one
		// entry and an empty list gives null.
		List<VCPropertyMap> list = retrieve(PropertyCollectorUtil.creatObjectSpec(mor, false, null), mor.getType(), props);
		return list.isEmpty() ? null : list.get(0);
	}

	private List<VCPropertyMap> retrieve(ObjectSpec objects, String type, String... props) throws Exception {
		// false asks for only the listed property paths, not every property of the type.
		PropertySpec properties = PropertyCollectorUtil.createPropertySpec(type, false, props);
		PropertyFilterSpec filter = new PropertyFilterSpec();
		filter.setObjectSet(new ObjectSpec[] { objects });
		filter.setPropSet(new PropertySpec[] { properties });
		PropertyCollector collector = service.getPropertyCollector();
		// Objects from all pages are collected here in the order the server sends them.
		List<VCPropertyMap> result = new ArrayList<>();
		// Large inventories come in pages; the token asks for the next one.
		RetrieveResult page = collector.retrievePropertiesEx(new PropertyFilterSpec[] { filter }, new RetrieveOptions());
		// A null first page covers a reply with no matching objects and returns an empty list.
		while (page != null) {
			// A page may come without objects; its token is still checked.
			if (page.getObjects() != null) {
				for (ObjectContent content : page.getObjects()) {
					result.add(new VCPropertyMap(content));
				}
			}
			// A null token marks the last page.
			if (page.getToken() == null) break;
			page = collector.continueRetrievePropertiesEx(page.getToken());
		}
		return result;
	}

	/**
	 * Logs out. Errors are ignored, since the session may already be gone.
	 */
	public void close() {
		try {
			service.getServerConnection().logout();
		} catch (Exception ex) {
			// already disconnected
		}
	}
}
