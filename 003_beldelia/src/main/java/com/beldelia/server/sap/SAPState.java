/*
 * Maps a SAPControl state colour to a small integer, with null and any other colour falling back
 * to 0.
 */
package com.beldelia.server.sap;

import com.beldelia.common.sapcontrol.STATECOLOR;

/**
 * Numeric form of the SAPControl state colours used by the UI: 0 gray (unknown), 1 green,
 * 2 yellow, 3 red.
 */
public class SAPState
{
	public static int toInt(STATECOLOR color)
	{
		if (color == null) return 0;
		switch (color)
		{
			case SAP_CONTROL_GREEN: return 1;
			case SAP_CONTROL_YELLOW: return 2;
			case SAP_CONTROL_RED: return 3;
			default: return 0;
		}
	}
}
