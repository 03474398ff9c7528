package com.beldelia.server.ai;

/** User-displayable, secret-free provider or configuration error. */
public final class AIException extends Exception {
	/**
	 * Only a message is kept, with no cause attached, so details of the underlying failure never
	 * travel with it.
	 */
	public AIException(String message) {
		super(message);
	}
}
