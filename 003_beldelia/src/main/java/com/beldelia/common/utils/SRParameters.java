/*
 * Collects parameters, in argument order, into a public list that callers may extend; five
 * arguments, for example, give two pairs and the fifth is ignored.
 */
package com.beldelia.common.utils;

import java.util.ArrayList;

/**
 * An ordered parameter list built from alternating keys and values, e.g.
 * new SRParameters("filename", f, "maxentries", "-50"). A key without a value is dropped.
 */
public class SRParameters {

	public ArrayList<SRParameter> list = new ArrayList<>();

	public SRParameters(String... keysAndValues) {
		for (int i = 0; i + 1 < keysAndValues.length; i += 2)
			list.add(new SRParameter(keysAndValues[i], keysAndValues[i + 1]));
	}
}
