/*
 * Creates a SAPReportTranslator on first use and builds a new one whenever Data.language differs
 * from the loaded language, so a switch applies on the next call. Because t is synchronized, the
 * check, the reload and the lookup run as one step across threads.
 */
package com.beldelia.server;

import com.beldelia.server.sap.report.SAPReportTranslator;

/**
 * Translates server phrases into the language of the settings (Data.language). A phrase with no
 * entry comes back unchanged.
 */
public class Translate
{
	private static SAPReportTranslator translator;
	private static String loadedLanguage;

	public static synchronized String t(String phrase)
	{
		if (translator == null || !Data.language.equals(loadedLanguage))
		{
			translator = new SAPReportTranslator();
			translator.load(Data.language);
			loadedLanguage = Data.language;
		}
		return translator.t(phrase);
	}
}
