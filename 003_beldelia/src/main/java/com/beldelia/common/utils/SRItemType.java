/*
 * Translates item type numbers and one-letter codes into display names. The letter form maps s, h,
 * i and d onto the numbers 1 to 4 and reuses the number switch, so each name is spelled out only
 * once.
 */
package com.beldelia.common.utils;

/**
 * Display names of monitored item types: by class number (Item.type, alert setting class) or by
 * the one-letter item code of alert setting templates.
 */
public class SRItemType {

	/**
	 * 1 system, 2 host, 3 instance, 4 database, 5 group, 6 the monitoring server itself.
	 */
	public static String name(int type) {
		switch (type) {
			case 1: return "System";
			case 2: return "Host";
			case 3: return "Instance";
			case 4: return "Database";
			case 5: return "Group";
			case 6: return "Server";
			default: return "Other";
		}
	}

	/**
	 * Codes h, s, i, d as stored in alert_setting_item_templates.itemtype.
	 */
	public static String name(String code) {
		if (code == null) return "Other";
		// Matching is case-sensitive, so "S" or "g" gives "Other".
		switch (code) {
			case "s": return name(1);
			case "h": return name(2);
			case "i": return name(3);
			case "d": return name(4);
			default: return "Other";
		}
	}
}
