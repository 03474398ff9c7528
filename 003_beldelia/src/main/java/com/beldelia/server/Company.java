/*
 * Holds a company's name and code, both starting as empty strings.
 */
package com.beldelia.server;

/**
 * The customer company: its name and the short code that prefixes mails and SMS texts.
 */
public class Company
{
	public String name = "";
	public String code = "";
}
