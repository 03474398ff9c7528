/*
 * get() maps a level byte to one of the four threshold fields. getType() and getTypeReverse() scan
 * from fatal down, so the most severe level reached wins. The default* fields sit beside the
 * current ones. The code here only stores wait and reports it through getTriggerType(); disabled
 * makes every level test give 0.
 */
package com.beldelia.common.host;

import com.beldelia.common.data.Periods;
import com.beldelia.common.data.SRPeriod;

/**
 * Thresholds of one alert code in one template (template 0 holds the defaults). The four levels
 * are 1 info, 2 warning, 3 critical and 4 fatal; a negative threshold switches its level off.
 */
public class AlertSetting {

	private static final String IMMEDIATE = "immediate";
	private static final String WAIT = "wait";

	public long id = 0;
	public int templateID = 0;
	public int code = 0;
	public String name = "";
	public String group = "";
	public byte cls = 0;
	public String unit = "num";
	public long multiplier = 1;
	public SRPeriod period = Periods.NONE;

	/** First threshold as given when the default was created. */
	public long value = 0;

	public long info = -1;
	public long warning = -1;
	public long critical = -1;
	public long fatal = -1;

	public long defaultInfo = -1;
	public long defaultWarning = -1;
	public long defaultCritical = -1;
	public long defaultFatal = -1;

	public boolean sendMail = false;
	public boolean sendSMS = false;
	public boolean sendCall = false;
	public boolean disabled = false;
	public boolean isDefault = false;

	/**
	 * True for the "wait" trigger: the level then follows how long the same message has been
	 * seen, not the measured value.
	 */
	public boolean wait = false;

	/**
	 * Key of the setting in AlertSettings: template id and code, as in "0_43".
	 */
	public String hash() {
		// For example, template 2 and code 43 give "2_43"; the key is unique only while each
		// template holds one setting per code.
		return templateID + "_" + code;
	}

	public void setTriggerType(String type) {
		// Anything other than "wait", ignoring case and surrounding spaces, means immediate; null
		// does too.
		wait = WAIT.equalsIgnoreCase(type == null ? "" : type.trim());
	}

	public String getTriggerType() {
		return wait ? WAIT : IMMEDIATE;
	}

	/**
	 * Called after the fields were filled or changed: replaces missing texts and period, so
	 * readers need no null checks.
	 */
	public void init() {
		if (name == null) name = "";
		if (group == null) group = "";
		if (unit == null || unit.isBlank()) unit = "num";
		// A multiplier of 0 is replaced by 1.
		if (multiplier == 0) multiplier = 1;
		if (period == null) period = Periods.NONE;
	}

	/**
	 * Threshold of a level (1 info .. 4 fatal); -1 for any other level.
	 */
	public long get(byte level) {
		switch (level) {
			case 1: return info;
			case 2: return warning;
			case 3: return critical;
			case 4: return fatal;
			default: return -1;
		}
	}

	/**
	 * Highest level whose threshold the value reaches (value >= threshold), or 0 for none. A
	 * disabled setting gives 0.
	 */
	public byte getType(long value) {
		if (disabled) return 0;
		// For example, with info 50, warning 70, critical 90 and fatal -1, value 75 passes over
		// fatal and critical and returns 2, while value 40 returns 0.
		for (byte level = 4; level > 0; level--) {
			long threshold = get(level);
			// The threshold >= 0 test skips levels that are switched off; a threshold of 0 is live
			// and matches every non-negative value.
			if (threshold >= 0 && value >= threshold) return level;
		}
		return 0;
	}

	/**
	 * For settings where a lower value is worse (e.g. days left until a certificate expires):
	 * highest level whose threshold the value is at or below, or 0 for none.
	 */
	public byte getTypeReverse(long value) {
		if (disabled) return 0;
		for (byte level = 4; level > 0; level--) {
			long threshold = get(level);
			// For example, with info 30, warning 14, critical 7 and fatal -1, a value of 10 is not
			// at or below 7 but is below 14, so the result is 2.
			if (threshold >= 0 && value <= threshold) return level;
		}
		return 0;
	}

	public boolean anyAlert(long value) {
		// Uses only the forward comparison, so it does not suit settings that are read with
		// getTypeReverse.
		return getType(value) > 0;
	}

	/**
	 * True when the setting can raise no alert: disabled, or every level switched off.
	 */
	public boolean allIgnored() {
		return disabled || (info < 0 && warning < 0 && critical < 0 && fatal < 0);
	}

	@Override
	public String toString() {
		return "Template:" + templateID + " Code:" + code + " Name:" + name + " Trigger:" + getTriggerType()
				+ " Info:" + info + " Warning:" + warning + " Critical:" + critical + " Fatal:" + fatal
				+ " Mail:" + sendMail + " SMS:" + sendSMS + " Call:" + sendCall + " Disabled:" + disabled;
	}
}
