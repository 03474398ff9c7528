/*
 * Static helper only; the private constructor prevents instances.
 */
package com.beldelia.common.interfaces;

/**
 * Disposes of a component that may be null or may fail while releasing its resources.
 */
public final class Disposer {

	private Disposer() {
	}

	/**
	 * Calls dispose() when d is not null. A failure is printed and not passed on, so a caller can
	 * dispose of several components in a row.
	 */
	public static void dispose(Disposable d) {
		if (d == null) return;
		try {
			d.dispose();
		} catch (Exception e) {
			// Only Exception is caught, so an Error still propagates; a null message is printed as
			// "null".
			System.err.println("Dispose error (" + d.getClass().getSimpleName() + "): " + e.getMessage());
		}
	}
}
