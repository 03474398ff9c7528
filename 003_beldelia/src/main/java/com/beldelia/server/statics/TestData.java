/*
 * Sets three shared monitoring periods to short millisecond values when init is called: ten
 * seconds for one and thirty seconds for the other two.
 */
package com.beldelia.server.statics;

import com.beldelia.common.data.Periods;
import com.beldelia.server.Manager;

public class TestData {
   

	public static final long auditLogWindowDays = 30;
	
	public static void init(Manager manager) { 
		initPeriods();
	}
	
	private static void initPeriods() { 
		Periods.CHECK_RFC_SDF_MON.time = 10*1000;
		Periods.SAP_RFC_DESTINATION_CHECKER_UPDATE.time = 30*1000;
		Periods.SAP_SUIM_AUTHORIZATION_CHANGES.time = 30*1000;
	}
}
