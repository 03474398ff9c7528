/*
 * Creates threads numbered from 1 in call order; the atomic counter keeps the numbers unique when
 * several threads ask for one at once.
 */
package com.beldelia.common.host;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names pool threads "name-1", "name-2" ...
 */
public class SRThreadFactory implements ThreadFactory {

	private final String name;
	private final AtomicInteger count = new AtomicInteger();

	public SRThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable r) {
		return new Thread(r, name + "-" + count.incrementAndGet());
	}
}
