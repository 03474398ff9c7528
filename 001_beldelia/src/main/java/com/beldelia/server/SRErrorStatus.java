/*
 * Byte status codes, from NONE (0) to ERROR (3), stored in SRStatus.status.
 */
package com.beldelia.server;

public class SRErrorStatus
{
	public static final byte NONE =0;
	public static final byte SUCCESS =1;
	public static final byte WARNING =2;
	public static final byte ERROR =3;	
}
