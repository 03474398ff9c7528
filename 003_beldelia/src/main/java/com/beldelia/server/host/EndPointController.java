/*
 * Background thread that only sleeps in ten-second steps until dispose sets the exit flag, which
 * the loop sees within one sleep.
 */
package com.beldelia.server.host;

import com.beldelia.common.interfaces.Disposable;
import com.beldelia.common.utils.Utils;

public class EndPointController extends Thread implements Disposable
{
    private volatile boolean exited = false;
	
	public EndPointController(AppHost appHost)
	{
		this.loadEndpoints();
    }

    @Override
    public void run()
    {
    	while(!exited)
    	{
    		Utils.sleep(10000);
    	}
    }
    
    private void loadEndpoints()
    {
    }

	@Override
	public void dispose()
	{
		this.exited=true;		
	}

}
