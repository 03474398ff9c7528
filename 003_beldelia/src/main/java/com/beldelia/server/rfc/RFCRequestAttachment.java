/*
 * Empty marker type that RFCRequest stores through attach() and returns unchanged.
 */
package com.beldelia.server.rfc;

public interface RFCRequestAttachment {
}
