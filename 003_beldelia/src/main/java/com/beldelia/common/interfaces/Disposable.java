/*
 * One method, dispose(), which Disposer calls after a null check.
 */
package com.beldelia.common.interfaces;

/**
 * A component holding a thread, socket or other resource that must be released on shutdown.
 */
public interface Disposable {
	void dispose();
}
