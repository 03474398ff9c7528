/*
 * Exposes the program's version as one static string field.
 */
package com.beldelia.common;

public class SRVersion {

	public static String version="0.1.227";

}
