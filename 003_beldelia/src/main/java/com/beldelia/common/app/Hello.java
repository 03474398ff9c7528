package com.beldelia.common.app;

/**
 * Data of a probe's first "hello" message, used to check its token and register its host.
 */
public class Hello {
	public String hostName = "";
	public String ip = "";
	public String os = "";
	public String userName = "";
	public String token = "";
	public String vm = "";
	/** Request time sent by the probe (ms); part of the token's salt. */
	public long time;
}
