/*
 * Static helpers that read servlet request parameters with fallback values, pull one parameter out
 * of a URL query string, check mail addresses, and dump all request parameters as text.
 */
package com.beldelia.server;

import com.beldelia.common.utils.Utils;

import jakarta.mail.internet.InternetAddress;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

public class Web {
	
	
	
	public static byte getParameterByte(HttpServletRequest rq,String name){
		return Utils.toByte(rq.getParameter(name));
	}
	
	public static int getParameterInteger(HttpServletRequest rq,String name){
		return Utils.toInt(rq.getParameter(name));
	}
	
	public static int getParameterInteger(HttpServletRequest rq,String name,int defualtValue){
		return Utils.toInt(rq.getParameter(name),defualtValue);
	}
	
	
	public static long getParameterLong(HttpServletRequest rq,String name){
		return Utils.toLong(rq.getParameter(name));
	}
	
	
	/**
	 * A missing parameter becomes an empty string, never null.
	 */
	public static String getParameterString(HttpServletRequest rq,String name){
		String value= rq.getParameter(name);
		if(value==null) return "";
		return value;
	}
	
	
	/**
	 * Only "true" or "1" give true, compared case-sensitively. A missing parameter gives false.
	 */
	public static boolean getParameterBoolean(HttpServletRequest rq,String name){
		String value=rq.getParameter(name);
		if(value==null) return false;
		if(value.equals("true")) return true;
		if(value.equals("1")) return true;
		return false;
	}

	
	
	
	
	
	/**
	 * Matches names case-insensitively and returns the text between the first and second "=". For
	 * "p?a=1&b=2" and name "B", it returns "2". A pair with no value is skipped, and null means
	 * the name was not found.
	 */
	public static String getURLParameter(String URL,String parameterName) {
		
		if(URL==null || URL.isEmpty()) return null;
		int indQuery=URL.indexOf("?");
		if(indQuery>-1 && indQuery<URL.length())
			URL=URL.substring(indQuery+1);
		String[] keyvalues= URL.split("&");

		for(int i=0;i<keyvalues.length;i++) {
			String[] items=keyvalues[i].split("=");
			if(items.length<2) continue;

			if(items[0].equalsIgnoreCase(parameterName))
				return items[1];

		}		
		return null;
	}	
	
	
	
	public static boolean validateEmail(String email) {
		boolean result = true;
		try {
		   InternetAddress emailAddr = new InternetAddress(email);
		   emailAddr.validate();
		} catch (Exception ex) {
		   result = false;
		}
		return result;
	}
	
	/**
	 * The value is split on commas and blank entries are skipped. A single invalid entry fails the
	 * whole list, and at least one non-blank entry is required, so ",," fails.
	 */
	public static boolean validateMailTos(String mailTo){		
		if(mailTo==null || mailTo.isBlank()) return false;
		
		String[] mailTos=mailTo.split(",");
		if(mailTos.length<1) return false;
		
		int index=0;
		for(int i=0;i<mailTos.length;i++) {
			String m_mailTo=mailTos[i];
			if(m_mailTo.isBlank()) continue;	
		
			if(!validateEmail(m_mailTo))return false;
			index++;			
		}		
		if(index<1) return false;
		return true;
	}

	
	/**
	 * Writes one "name : value" line per value, so a parameter with several values appears several
	 * times.
	 */
	public static String servletParameters(HttpServletRequest rq) {
        Map<String,String[]> all=rq.getParameterMap();
        String str="";
        
        for (Map.Entry<String, String[]> entry : all.entrySet()) {
            String name=entry.getKey();
            String[] value=entry.getValue();
            for(String tmp:value)
            	str+=name+" : "+tmp+"\n";              
        }
		return str;
	}
		

}
