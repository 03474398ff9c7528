package com.beldelia.server.database.blacklist;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One condition of a black list entry: attribute name, operator and value, kept in table
 * blacklistrule. The UI lists rules as n/o/v, which are accepted as aliases when rules are sent
 * back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlackListRule
{
	@JsonAlias("n")
	public String name = "";
	@JsonAlias("o")
	public String operator = "";
	@JsonAlias("v")
	public String value = "";
	public int order = 0;
}
