/*
 * Builds the default program filters. Each filter pairs a display name with a process-name match
 * of type SRProgramFilter.PROCESS, and the list starts with nine entries. A concurrent queue lets
 * other threads add or read filters while the list is in use.
 */
package com.beldelia.server.host;

import com.beldelia.common.host.SRProgramFilter;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ProgramFilters 
{
	public ConcurrentLinkedQueue<SRProgramFilter> filters=new ConcurrentLinkedQueue<SRProgramFilter>();
	
	public ProgramFilters()
	{
		filters.add(new SRProgramFilter("Hana",SRProgramFilter.PROCESS,"hdbindexserver"));
		filters.add(new SRProgramFilter("SAP PAS",SRProgramFilter.PROCESS,"disp+work"));
		filters.add(new SRProgramFilter("SAP ASCS",SRProgramFilter.PROCESS,"enserver"));
		filters.add(new SRProgramFilter("Sybase ASE",SRProgramFilter.PROCESS,"sqlsrvr"));
		filters.add(new SRProgramFilter("SAP Web Dispatcher",SRProgramFilter.PROCESS,"sapwebdisp"));
		filters.add(new SRProgramFilter("SAP Router",SRProgramFilter.PROCESS,"saprouter"));
		filters.add(new SRProgramFilter("DB2",SRProgramFilter.PROCESS,"db2syscs"));
		filters.add(new SRProgramFilter("SQL Server",SRProgramFilter.PROCESS,"sqlservr"));
		filters.add(new SRProgramFilter("Oracle",SRProgramFilter.PROCESS,"oracle"));
		
	}
}
