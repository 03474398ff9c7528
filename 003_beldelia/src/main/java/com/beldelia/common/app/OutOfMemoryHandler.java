/*
 * A single static flag that is volatile, so a write from one thread is seen by every other thread.
 */
package com.beldelia.common.app;

public class OutOfMemoryHandler {

	public static volatile boolean oom=false;

}
