/*
 * The constructor starts the thread itself, so creating a Ticker is enough, and as a daemon thread
 * it does not keep the JVM alive. Each tick is followed by a 5-second sleep, so ticks start PERIOD
 * plus the tick's running time apart. An interrupt during the sleep ends the loop.
 */
package com.beldelia.server;

import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.Utils;

/**
 * Drives Manager.tick() every 5 seconds. A failing tick is logged and the loop goes on.
 */
public class Ticker extends Thread
{
	public static final int PERIOD = 5000;

	private final Manager manager;

	public Ticker(Manager manager)
	{
		this.manager = manager;
		setName("BeldeLia-Ticker");
		setDaemon(true);
		start();
	}

	@Override
	public void run()
	{
		while (!isInterrupted())
		{
			try
			{
				manager.tick();
			}
			catch (Throwable e)
			{
				Debugger.error("Tick error:" + Utils.stackTraceToString(e));
			}

			try
			{
				Thread.sleep(PERIOD);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}
}
