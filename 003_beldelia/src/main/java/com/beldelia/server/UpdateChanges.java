/*
 * Deletes the listed database files, each together with its -wal, -shm and -journal companion
 * files. update turns any thrown exception into an error result.
 */
package com.beldelia.server;

import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.Utils;

public class UpdateChanges {
	
	public UpdateChanges(Manager manager) {
	
		
	}
	
	public CallResult update() {
		try {
			deleteOldFiles();
		}catch(Exception ex) {
			return CallResult.error(ex);
		}
		return CallResult.success();
	}

	

	private void deleteOldFiles() {		
		deleteDB("data/sapaudit.db");
		deleteDB("data/jobs.db");		
	}
	
	
	private void deleteDB(String fileDB) {
		
		deleteFile(fileDB);
		deleteFile(fileDB+"-wal");
		deleteFile(fileDB+"-shm");
		deleteFile(fileDB+"-journal");
		
	}
	
	
	/**
	 * A failed deletion, for example of a file that does not exist, is ignored. Only successful
	 * removals are logged.
	 */
	private void deleteFile(String file) {
		CallResult cr=Utils.deleteFile(file);
		if(!cr.error) {
			Debugger.print(file+" is removed");
		}
		
	}
}
