package com.beldelia.server.database;

/**
 * HANA license as read from SYS.M_LICENSES.
 */
public class SRDatabaseLicenseHana extends SRDatabaseLicense
{
	public volatile boolean permanent = false;
	public volatile String expirationDate = "";
	public volatile String hardwareKey = "";
	public volatile String startDate = "";

	@Override
	public String info()
	{
		if (!checked) return super.info();
		String text = (valid ? "Valid" : "Invalid") + ", " + (permanent ? "permanent" : "expires " + expirationDate);
		if (startDate != null && !startDate.isEmpty()) text += ", started " + startDate;
		if (hardwareKey != null && !hardwareKey.isEmpty()) text += ", hardware key " + hardwareKey;
		return text;
	}
}
