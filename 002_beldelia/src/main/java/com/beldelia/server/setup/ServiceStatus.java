/*
 * Byte codes for the service states shared by the controller and the panels.
 */
package com.beldelia.server.setup;

public class ServiceStatus {
    public static final byte UNKNOWN = 0,
            CHECKING = 1,
            NOT_INSTALLED = 2,
            RUNNING = 3,
            STOPPED = 4,
            ERROR = 5;

}
