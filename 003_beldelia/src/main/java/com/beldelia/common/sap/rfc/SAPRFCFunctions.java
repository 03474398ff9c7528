package com.beldelia.common.sap.rfc;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * Each constant holds the exact name used for the repository lookup, including namespace prefixes
 * such as "/SDF/". The transaction codes in the descriptions are for display only. getAll picks up
 * any new constant of this type on its own.
 */
public class SAPRFCFunctions {
	public static final SAPRFCFunctionName TH_WPINFO = new SAPRFCFunctionName("TH_WPINFO","Workprocess list (SM50)"); // workprocess list
	public static final SAPRFCFunctionName ICM_GET_INFO = new SAPRFCFunctionName("ICM_GET_INFO","ICM Status (SMICM)"); // ICM Status
	public static final SAPRFCFunctionName SM02_READ_MESSAGES = new SAPRFCFunctionName("SM02_READ_MESSAGES","System Messages (SM02)"); // System Messages
	public static final SAPRFCFunctionName ENQUE_READ = new SAPRFCFunctionName("ENQUE_READ","Table Locks (SM12)"); // Table Locks
	public static final SAPRFCFunctionName SDF_MON_GET_ANALYSES = new SAPRFCFunctionName("/SDF/MON_GET_ANALYSES","Check if SDF/MON is active"); // Check if SDF/MON is active
	public static final SAPRFCFunctionName SDF_GET_SYSTEM_LOG = new SAPRFCFunctionName("/SDF/GET_SYS_LOG","Get System logs"); // System LOG
	public static final SAPRFCFunctionName SWNC_COLLECTOR_GET_DIRECTORY = new SAPRFCFunctionName("SWNC_COLLECTOR_GET_DIRECTORY","Get Performance Statistics List (ST03N)"); // ST03N Performance Statistics List
	public static final SAPRFCFunctionName SWNC_COLLECTOR_GET_AGGREGATES = new SAPRFCFunctionName("SWNC_COLLECTOR_GET_AGGREGATES","Get Monthly Performance Statistics (ST03N)"); // ST03N Performance Monthly Analysis List
	public static final SAPRFCFunctionName SWNC_COLLECTOR_GET_SYSTEMLOAD = new SAPRFCFunctionName("SWNC_COLLECTOR_GET_SYSTEMLOAD","Get System Load(ST03N)"); // ST03N System Load
	public static final SAPRFCFunctionName RSAU_API_GET_LOG_DATA = new SAPRFCFunctionName("RSAU_API_GET_LOG_DATA","Read Audit Log Data(SM20)"); // SAP System Audit Log (SM20)
	/**
	 * Older systems read audit log data through this function instead of RSAU_API_GET_LOG_DATA, as
	 * its description says.
	 */
	public static final SAPRFCFunctionName RSAU_READ_FILE = new SAPRFCFunctionName("RSAU_READ_FILE","Read Audit Log Data(SM20) - For old SAP systems < NW 7.5"); // old SAP System Audit Log (SM20)
	public static final SAPRFCFunctionName SUSR_SUIM_API_RSUSR200 = new SAPRFCFunctionName("SUSR_SUIM_API_RSUSR200","Check locked and inactive users (SUIM)"); // is user Password/Locked/Inactive
	public static final SAPRFCFunctionName TH_USER_LIST = new SAPRFCFunctionName("TH_USER_LIST","Get current logged users (SUIM)"); // logged user list
	public static final SAPRFCFunctionName SLIM_IF_LIST_USERTYPES = new SAPRFCFunctionName("SLIM_IF_LIST_USERTYPES","User license list (SUIM)"); // license list
	public static final SAPRFCFunctionName GET_SYSTEM_TIME_REMOTE = new SAPRFCFunctionName("GET_SYSTEM_TIME_REMOTE","System Time 2"); // Get system time 2
	public static final SAPRFCFunctionName SDF_EWA_GET_ABAP_DUMPS = new SAPRFCFunctionName("/SDF/EWA_GET_ABAP_DUMPS","ABAP Runtime Errors"); // ABAP Runtime Errors 
	public static final SAPRFCFunctionName SSFR_GET_ALL_STRUST_IDENTITIES = new SAPRFCFunctionName("SSFR_GET_ALL_STRUST_IDENTITIES","List all identities defined in STRUST"); // STRUST cert lists
	public static final SAPRFCFunctionName SSFP_GET_PSEINFO = new SAPRFCFunctionName("SSFP_GET_PSEINFO","Get detailed information of given trusted itentiy (STRUST)"); // Cert details
	public static final SAPRFCFunctionName RFC_READ_TRUSTED_SYSTEM_ENTRY = new SAPRFCFunctionName("RFC_READ_TRUSTED_SYSTEM_ENTRY","Get list of systems that this system trusts (STRUST)"); // Trusted system list
	public static final SAPRFCFunctionName RFC_READ_TRUSTING_SYSTEM_ENTRY = new SAPRFCFunctionName("RFC_READ_TRUSTING_SYSTEM_ENTRY","Get List of systems that trust this system (STRUST)"); // Trusting system list
	public static final SAPRFCFunctionName RFC_TRUSTED_CHECK = new SAPRFCFunctionName("RFC_TRUSTED_CHECK","Check a trusted connection (STRUST)"); // Trusted connection check
	public static final SAPRFCFunctionName SAPTUNE_GET_SUMMARY_STATISTIC = new SAPRFCFunctionName("SAPTUNE_GET_SUMMARY_STATISTIC","Get buffer statistics list (ST02)"); // ST02 buffer stat list
	public static final SAPRFCFunctionName SDF_GET_RFC_DEST_AIM_ALL = new SAPRFCFunctionName("/SDF/GET_RFC_DEST_AIM_ALL","List of RFC destinations"); // List of RFC dest
	public static final SAPRFCFunctionName RFC_GET_SYSTEM_INFO = new SAPRFCFunctionName("RFC_GET_SYSTEM_INFO","Get detailed information about an RFC destination"); // RFC destination details
	public static final SAPRFCFunctionName DEST_HTTP_EXT_READ = new SAPRFCFunctionName("DEST_HTTP_EXT_READ","Read external HTTP destination configuration"); // External HTTP destination
	public static final SAPRFCFunctionName DEST_HTTP_ABAP_READ = new SAPRFCFunctionName("DEST_HTTP_ABAP_READ","Read ABAP HTTP destination configuration"); // ABAP HTTP destination
	public static final SAPRFCFunctionName SAPTUNE_CURS_CACHE_STATISTICS = new SAPRFCFunctionName("SAPTUNE_CURS_CACHE_STATISTICS","ST02 SAPtune cursor cache statistics"); // ST02 SAPtune cursor cache statistics
	public static final SAPRFCFunctionName SDF_RFC_CHECK = new SAPRFCFunctionName("/SDF/RFC_CHECK","Connectivity test on RFC destination"); // RFC destination check
	public static final SAPRFCFunctionName SDF_HTTP_CHECK = new SAPRFCFunctionName("/SDF/HTTP_CHECK","Connectivity test on HTTP destination"); // HTTP Destination check
	public static final SAPRFCFunctionName SDF_CCMS_GET_SYSTEM_INFO = new SAPRFCFunctionName("/SDF/CCMS_GET_SYSTEM_INFO","Get detailed SAP system info"); // SAP System Detailed info
	public static final SAPRFCFunctionName RFC_SYSTEM_INFO = new SAPRFCFunctionName("RFC_SYSTEM_INFO","Get basic SAP system info"); // SAP System Basic info
	public static final SAPRFCFunctionName BAPI_SYSTEM_MON_GETLIST = new SAPRFCFunctionName("BAPI_SYSTEM_MON_GETLIST","Get monitor list from CCMS (RZ20 - ST06)"); // RZ20 - ST06 CCMS monitor list
	public static final SAPRFCFunctionName BAPI_XMI_LOGON = new SAPRFCFunctionName("BAPI_XMI_LOGON","Connect to SAP monitoring BAPI tool (RZ20 - ST06)"); // RZ20 - ST06 logon
	public static final SAPRFCFunctionName BAPI_SYSTEM_MON_GETTREE = new SAPRFCFunctionName("BAPI_SYSTEM_MON_GETTREE","Get monitor tree from CCMS (RZ20 - ST06)"); // RZ20 - ST06 CCMS monitor tree
	public static final SAPRFCFunctionName BAPI_SYSTEM_MTE_GETPERFCURVAL  = new SAPRFCFunctionName("BAPI_SYSTEM_MTE_GETPERFCURVAL","Get current performans values from CCMS (RZ20 - ST06)"); // RZ20 - ST06 CCMS current values
	public static final SAPRFCFunctionName SRTUTIL_LOG_GET_SUMMARY = new SAPRFCFunctionName("SRTUTIL_LOG_GET_SUMMARY","Get Web Service Errors (SRTUTIL)"); // SRTUTIL Logs summary

	// Collects every public static final SAPRFCFunctionName declared above
	public static ArrayList<SAPRFCFunctionName> getAll(){
		ArrayList<SAPRFCFunctionName> out = new ArrayList<SAPRFCFunctionName>();
		// getDeclaredFields returns fields in no particular order, so callers should not depend on
		// the list order. Only fields whose declared type is exactly SAPRFCFunctionName are
		// included.
		for(Field f : SAPRFCFunctions.class.getDeclaredFields()) {
			int modifiers = f.getModifiers();
			if(!Modifier.isStatic(modifiers) ||
					!Modifier.isFinal(modifiers) ||
					f.getType() != SAPRFCFunctionName.class) {
				continue;
			}
			try {
				// The fields are static, so no instance is needed. A field that cannot be read is
				// left out without any notice.
				out.add((SAPRFCFunctionName) f.get(null));
			}catch(Exception e) {
				
			}
		}
		return out;
	}
}
