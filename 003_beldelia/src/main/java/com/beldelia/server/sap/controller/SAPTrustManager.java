/*
 * Reads the system's trust-manager identities over RFC, then fetches each identity's own
 * certificate and certificate list. It parses these as X.509 and keeps them in a map keyed by
 * certificate hash, raising expired or expiring alerts as it goes. Each execute increments the run
 * counter and passes it down as twiceRunCheck, which is stamped on every certificate seen in that
 * run. Measurements cover only certificates stamped with the current run, and certificates() drops
 * entries not seen in recent runs. Read errors go through error, which fails the check, logs,
 * offers an alert and returns false.
 */
package com.beldelia.server.sap.controller;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.data.Periods;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.reporting.ReportFacts;
import com.beldelia.server.rfc.RFCRequest;
import com.beldelia.server.rfc.RFCRequestListener;
import com.beldelia.server.sap.SAPRFCController;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SAPTrustManager extends RFCCaller {

	/**
	 * Keyed by SAPTrustManagerCertificate.hash(), so a certificate seen again overwrites its
	 * earlier entry and gets the newer run stamp.
	 */
	private ConcurrentHashMap<String, SAPTrustManagerCertificate> certificates = new ConcurrentHashMap<>();
	/**
	 * Run counter, incremented once per execute and used as the freshness stamp.
	 */
	private long checks = 0;

	public SAPTrustManager(SAPRFCController ins) {
		super("SAPTrustManager", ins);
		defineCheck("sap.certificates", "Trust-manager certificates", () -> Periods.SAP_STRUST_CHECK.time);
	}

	/**
	 * Returns a snapshot list and removes stale entries as it goes. For example, with checks at
	 * 10, a certificate stamped 6 is removed (6 < 7) and one stamped 7 is kept. On an exception,
	 * the entries gathered so far are returned.
	 */
	public ArrayList<SAPTrustManagerCertificate> certificates() {
		ArrayList<SAPTrustManagerCertificate> copy = null;
		try {
			copy = new ArrayList<>();
			Iterator<Map.Entry<String, SAPTrustManagerCertificate>> iterator = certificates.entrySet().iterator();
			while (iterator.hasNext()) {
				SAPTrustManagerCertificate cert = iterator.next().getValue();
				if (cert.updateID < checks - 3) {
					iterator.remove();
				} else {
					copy.add(cert);
				}
			}
		} catch (Exception e) {
			Debugger.error(e);
		}
		return copy;

	}

	@Override
	public boolean execute() {
		try {
			checks++;
			return _check(checks);
		} catch (Exception e) {
			return error(e.getMessage());
		}
	}

	private boolean _check(long twiceRunCheck) {
		return requestCheck("sap.certificates", "Trust identities and certificates evaluated.",
				request -> entitiesLoaded(request, twiceRunCheck),
				listener -> new RFCRequest(SAPRFCFunctions.SSFR_GET_ALL_STRUST_IDENTITIES, listener).execute(connector));
	}

	/**
	 * Identities are deduplicated by context plus applic, and putIfAbsent keeps the first row. A
	 * failed identity marks the check partial rather than failed, so the remaining identities are
	 * still loaded.
	 */
	private boolean entitiesLoaded(RFCRequest request, long twiceRunCheck) {
		if (request.error) {
			return error(request.errorText);
		}
		JCoTable table = request.function.table("ET_STRUST_IDENTITIES");
		if (table == null) {
			return error("Cannot get table:ET_STRUST_IDENTITIES");
		}
		ConcurrentHashMap<String, SAPTrustManagerIdentity> ids = new ConcurrentHashMap<>();
		for (int i = 0; i < table.getNumRows(); i++) {
			table.setRow(i);
			SAPTrustManagerIdentity ent = new SAPTrustManagerIdentity();
			ent.context = table.getString("PSE_CONTEXT");
			ent.applic = table.getString("PSE_APPLIC");
			ent.description = table.getString("PSE_DESCRIPT");
			ids.putIfAbsent(ent.key(), ent);
		}
		for (SAPTrustManagerIdentity ent : ids.values()) {
			if (!loadCertificates(ent, twiceRunCheck)) {
				checkPartial("Some trust identities could not be inspected.");
			}
		}
		// Only certificates stamped in this run count. They are sorted earliest expiry first, so
		// the 20 per-certificate measures go to the soonest to expire.
		var loaded = certificates.values().stream().filter(cert -> cert.updateID == twiceRunCheck)
				.sorted(Comparator.comparingLong(cert -> cert.validTo)).toList();
		long now = System.currentTimeMillis();
		measure("certificate_count", "returned certificates", loaded.size());
		measure("certificate_expired", "returned certificates", loaded.stream().filter(cert -> cert.validTo < now).count());
		measure("certificate_expiring", "returned certificates",
				loaded.stream().filter(cert -> cert.validTo >= now && cert.validTo - now <= 30L * 24 * 60 * 60 * 1000).count());
		for (var cert : loaded.stream().limit(20).toList()) {
			measure("certificate_days", cert.context + " / " + cert.applic + " / " + ReportFacts
					.eventKey(cert.hash()).substring(0, 12), Math.floorDiv(cert.validTo - now, 24L * 60 * 60 * 1000));
		}
		return true;

	}

	/**
	 * Returns whatever the listener stored by the time execute returns, and stays false if the
	 * listener has not run.
	 */
	private boolean loadCertificates(SAPTrustManagerIdentity id, long twiceRunCheck) {
		boolean[] result = {false};
		new RFCRequest(SAPRFCFunctions.SSFP_GET_PSEINFO, new RFCRequestListener() {
			@Override
			public boolean completed(RFCRequest request) {
				try {
					result[0] = certificateLoaded(request, id, twiceRunCheck);
					return result[0];
				} catch (Exception e) {
					return error(e.getMessage());
				}
			}

		}).param("APPLIC", id.applic).param("CONTEXT", id.context).param("ACCEPT_NO_CERT", "X").execute(connector);
		return result[0];
	}

	private boolean certificateLoaded(RFCRequest request, SAPTrustManagerIdentity id, long twiceRunCheck) {
		if (request.error) {
			log(request.errorText + " APPLIC:" + id.applic + " CONTEXT:" + id.context + " DESC:" + id.description);
			// An SSF_INVALID error is only logged and counted as success, so that identity does
			// not fail the check.
			if (request.errorText.contains("SSF_INVALID")) {
				return true;
			}
			return error(id.context + " " + id.applic + " " + request.errorText);
		}
		byte[] data = request.function.bytes("CERTIFICATE");
		// A missing or empty own certificate counts as checked. Otherwise the result of parsing it
		// is used.
		boolean checked = (data == null || data.length == 0) || checkCert(id, data, true, twiceRunCheck);
		JCoTable table = request.function.exportTable("CERTIFICATELIST");
		if (table == null) {
			return error("Certificate list was not returned.");
		}
		for (int i = 0; i < table.getNumRows(); i++) {
			table.setRow(i);
			// checkCert is called before the && so every listed certificate is still parsed and
			// alerted after an earlier one fails.
			checked = checkCert(id, table.getByteArray(0), false, twiceRunCheck) && checked;
		}
		return checked;
	}

	private boolean checkCert(SAPTrustManagerIdentity id, byte[] bytes, boolean own, long twiceRunCheck) {
		if (bytes == null) {
			return error("Cannot read bytes " + id.context + " " + id.applic);
		}
		SAPTrustManagerCertificate ca = readCert(id, bytes, own);
		if (ca == null) {
			return false;
		}
		// The stamp and map put come before the alert, and hash() also fills commonName, which the
		// alert subject reads.
		ca.updateID = twiceRunCheck;
		certificates.put(ca.hash(), ca);
		if (ca.remainingDays < 0) {
			expired(ca);
		} else {
			expiring(ca);
		}
		return true;

	}

	private void expired(SAPTrustManagerCertificate ca) {
		AlertSetting aSetting = AlertSettings.get(system, 224);
		// Expired certificates are classified by calling getType with a fixed value of 1, so the
		// severity does not depend on how long ago they expired.
		byte aType = aSetting.getType(1L);
		if (aType < 1) {
			return;
		}
		String subject = ca.context + " " + ca.applic + " " + ca.pseDescription + " CN:" + ca.commonName + " expired on "
				+ Utils.day(ca.validTo);
		manager.alerts.creator.queue(instance, aType, aSetting.code, aSetting.name, subject, "");

	}

	private void expiring(SAPTrustManagerCertificate ca) {
		AlertSetting aSetting = AlertSettings.get(system, 223);
		// getTypeReverse is given the remaining days, so fewer days left maps to the configured
		// severity.
		byte aType = aSetting.getTypeReverse(ca.remainingDays);
		if (aType < 1) {
			return;
		}
		String subject = ca.context + " " + ca.applic + " " + ca.pseDescription + " CN:" + ca.commonName + " will expire on "
				+ Utils.day(ca.validTo);
		String description = "Remaining days : " + ca.remainingDays;
		manager.alerts.creator.queue(instance, aType, aSetting.code, aSetting.name, subject, description);
	}

	private SAPTrustManagerCertificate readCert(SAPTrustManagerIdentity id, byte[] bytes, boolean mine) {
		try {
			SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
			InputStream in = new ByteArrayInputStream(bytes);
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			X509Certificate c = (X509Certificate) cf.generateCertificate(in);
			SAPTrustManagerCertificate rCert = new SAPTrustManagerCertificate();
			rCert.validFrom = c.getNotBefore().getTime();
			rCert.validTo = c.getNotAfter().getTime();
			rCert.validFromStr = dayFormat.format(c.getNotBefore());
			rCert.validToStr = dayFormat.format(c.getNotAfter());
			rCert.SigAlgOID = c.getSigAlgOID();
			rCert.subject = c.getSubjectX500Principal().getName();
			rCert.issuer = c.getIssuerX500Principal().getName();
			rCert.type = c.getType();
			rCert.algorithm = c.getSigAlgName();
			rCert.version = c.getVersion();
			rCert.context = id.context;
			rCert.applic = id.applic;
			rCert.pseDescription = id.description;
			// floorDiv rounds toward negative infinity. For example, 36 hours left gives 1, but 12
			// hours past expiry gives -1, which routes the certificate to expired.
			rCert.remainingDays = Math.floorDiv(rCert.validTo - System.currentTimeMillis(), 24L * 60 * 60 * 1000);
			rCert.validate(c);
			return rCert;
		} catch (Exception e) {
			Debugger.error("Cannot read Strust Certificate " + system.getCode() + " " + e.getMessage());
			error("Cannot read certificate " + id.context + " " + id.applic + " " + e.getMessage());
		}
		return null;
	}

	private boolean log(String string) {
		SRFileLogger.logDaily("sap_trust_manager_" + system.getCode(), string);
		return true;
	}

	/**
	 * Returns false so callers can return error(...) directly as their result.
	 */
	private boolean error(String string) {
		checkFailure(string);
		log("ERROR - " + string);
		manager.alerts.creator.offer(instance, 0L, 222, "Trust manager read error", "STRUST", string);
		return false;
	}
}
