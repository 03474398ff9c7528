/*
 * Holds one manifest entry: a relative path, a byte size, and modification and creation times that
 * the two-argument constructor leaves at zero.
 */
package com.beldelia.server.updater;

public class SRFile {
	SRFile(String path,long size) {
		this.path=path;
		this.size=size;
	}
	
	public SRFile(String path, long fileSize, long fileLastModification, long fileCreated) {
		this.path=path;
		this.size=fileSize;
		this.lastMofidication=fileLastModification;
		this.created=fileCreated;
	}

	public String path;
	public long size;
	
	public long lastMofidication = 0;	
	public long created = 0;
	
	public long getLastModified()
	{
		return lastMofidication;
	}

}
