/*
 * Loads report labels for one language from the server's report.json and translates strings by
 * lookup. Each top-level key holds one object per language code. When the translation for the
 * chosen language is absent or null, the key itself is stored. t returns the input unchanged for
 * any word that was not loaded.
 */
package com.beldelia.server.sap.report;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;

import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SAPReportTranslator {

	private ConcurrentHashMap<String,String>	words	= new ConcurrentHashMap<>();
	private String[]							languages= {"en","tr"};
	
	public SAPReportTranslator() {
		
	}
	
	public boolean load(String languageCode) {
		// Any code outside "en" and "tr" is logged and replaced with "en" instead of failing.
		if (!Utils.contains(languageCode, languages)) {
			Debugger.error("SAP Report Incorrect Language:"+languageCode);
			languageCode="en";
		}
		try {
			JsonNode node = new ObjectMapper().readTree(Paths.get(Data.baseDir+"assets/language/server/report.json").toFile());
			if (node == null) return false;
			Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> entry = fields.next();
			    String key=entry.getKey();
			    JsonNode wordJson=entry.getValue();
			    JsonNode tr=wordJson.get(languageCode);
				String word=key;
				if (tr!=null && !tr.isNull()) word=tr.asText();
				words.put(key, word);
			}
		    
		}catch(Exception ex) {
			// Read or parse errors are logged with the exception text and end the load early;
			// words loaded before the error stay in the map.
			return Debugger.error("SAP Report Translator Error:"+Utils.exception(ex));
		}

		return false;
	}
	
	public String t(String word) {
		// Unknown words come back as given, so untranslated labels still render.
		if (!this.words.containsKey(word)) return word;
		return this.words.get(word);
	}

}
