/*
 * Holds one parsed trust-manager certificate: its validity bounds, remaining days, identity fields
 * and the run stamp updateID. hash() gives the map key and also fills commonName, so it must run
 * before commonName is read.
 */
package com.beldelia.server.sap.controller;

import com.beldelia.common.utils.Utils;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Optional;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class SAPTrustManagerCertificate {

	public volatile long validTo;
	public volatile String validToStr = "";
	public volatile long validFrom;
	public volatile String validFromStr = "";
	public volatile long remainingDays;
	public String SigAlgOID = "";
	public String subject = "";
	public String issuer = "";
	public String type = "";
	public String algorithm = "";
	public String context = "";
	public String applic = "";
	public String pseDescription = "";
	public String commonName = "";
	public int version = 0;
	public long updateID = 0;

	public boolean valid = false;
	public boolean own = false;
	

	/**
	 * The validity dates are left out of the hash, so a certificate with the same identity,
	 * issuer, subject and algorithm maps to the same key.
	 */
	public String hash() {
		String line = context + applic + type + algorithm + version + issuer + subject + SigAlgOID;
		commonName = commonName();
		return Utils.hash(line);
	}

	public boolean validate(X509Certificate c) {
		valid = checkValidity(c);
		return valid;
	}

	/**
	 * A certificate that is not yet valid still counts as valid. Expiry and any other failure
	 * count as invalid.
	 */
	private boolean checkValidity(X509Certificate c) {
		try {
			c.checkValidity();
			return true;
		} catch (CertificateExpiredException e) {
			return false;
		} catch (CertificateNotYetValidException e) {
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public boolean valid() {
		return valid;
	}

	/**
	 * Returns the first CN value in the subject. If the subject does not parse or has no CN, it
	 * falls back to the whole subject.
	 */
	private String commonName() {
		try {
			LdapName ln = new LdapName(subject);
			Optional<Rdn> cn = ln.getRdns().stream().filter(x -> x.getType().equalsIgnoreCase("CN")).findFirst();
			return cn.get().getValue().toString();
		} catch (Exception e) {
		}
		return subject;
	}

}
