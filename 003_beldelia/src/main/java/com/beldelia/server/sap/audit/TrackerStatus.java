/*
 * Status codes for audit tracker rows; addBatch stores COMPLETED.
 */
package com.beldelia.server.sap.audit;

public class TrackerStatus
{ 
    public static final byte INITED=10;
    public static final byte ERROR=80;
    public static final byte COMPLETED=90;
}
