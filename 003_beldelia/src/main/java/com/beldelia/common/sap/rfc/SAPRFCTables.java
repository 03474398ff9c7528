/*
 * Lists the tables this code can query as constants, each with a name, a label and, for some, a
 * comma-separated field list. getAll() collects them by reflection, so a new constant is included
 * without further registration. Only fields that are static, final and declared with exactly the
 * type SAPRFCTableName are picked up; a subclass-typed or non-final field would be skipped.
 */
package com.beldelia.common.sap.rfc;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

public class SAPRFCTables {

	public static final SAPRFCTableName TBTCO = new SAPRFCTableName("TBTCO","Background Jobs",
			"SDLSTRTDT,SDLSTRTTM,STRTDATE,STRTTIME,ENDDATE,ENDTIME,JOBNAME,JOBCOUNT,STATUS,REAXSERVER,SDLUNAME,PRDMINS,PRDHOURS,PRDDAYS,PRDWEEKS,PRDMONTHS,PERIODIC");
	
	public static final SAPRFCTableName T000 = new SAPRFCTableName("T000","Clients");
	
	public static final SAPRFCTableName PAHI = new SAPRFCTableName("PAHI","System Parameters");
	
	public static final SAPRFCTableName USR02 = new SAPRFCTableName("USR02","Users","BNAME,ANAME,GLTGV,GLTGB,USTYP,CLASS,ERDAT,TRDAT,LTIME,PWDSETDATE,PWDLOCKDATE");
	
	public static final SAPRFCTableName TPFHT = new SAPRFCTableName("TPFHT","Profiles");
	
	public static final SAPRFCTableName TPFET = new SAPRFCTableName("TPFET","Profile Parameters");

	public static final SAPRFCTableName UST04 = new SAPRFCTableName("UST04","User profiles");

	public static final SAPRFCTableName SOES = new SAPRFCTableName("SOES","Mail errors","MANDT,RECYR,RECNO,SNDDAT,SNDTIM,ADRNR,STATUS");
	
	public static final SAPRFCTableName TADIR = new SAPRFCTableName("TADIR","Global Modification Settings");
	
	
	public static final SAPRFCTableName DLV_SYSTC = new SAPRFCTableName("DLV_SYSTC","Component Modification Settings");
	
	
	public static final SAPRFCTableName TRNSPACE = new SAPRFCTableName("TRNSPACE","Namespace Modification Settings");
	
	public static final SAPRFCTableName VBHDR = new SAPRFCTableName("VBHDR","Update Errors");
	
	public static final SAPRFCTableName TUTYPNOW = new SAPRFCTableName("TUTYPNOW","User License Types");
	
	
	public static final SAPRFCTableName CDHDR = new SAPRFCTableName("CDHDR","Change Document authorization/profile change headers","OBJECTCLAS,OBJECTID,CHANGENR,USERNAME,UDATE,UTIME,TCODE,CHANGE_IND,MANDANT");
	
	public static final SAPRFCTableName CDPOS = new SAPRFCTableName("CDPOS","Change Document authorization/profile change records","OBJECTCLAS,TABKEY,OBJECTID,CHANGENR,TABNAME,FNAME,VALUE_NEW,MANDANT");
	
	public static ArrayList<SAPRFCTableName> getAll() {
		ArrayList<SAPRFCTableName> arr = new ArrayList<>();
		
		// getDeclaredFields guarantees no order, so callers should not depend on the order of the
		// returned list.
		Field[] fields = SAPRFCTables.class.getDeclaredFields();
		for (Field f: fields) {
			int mods = f.getModifiers();
			if (!Modifier.isStatic(mods)) continue;
			if (!Modifier.isFinal(mods)) continue;
			if (f.getType() != SAPRFCTableName.class) continue;
			
			try {
				// A static field needs no instance, hence the null argument; a field that cannot
				// be read is silently left out.
				SAPRFCTableName tnm = (SAPRFCTableName) f.get(null);
				arr.add(tnm);
			} catch (Exception ex) {}
		}
		
		return arr;
	}
}
