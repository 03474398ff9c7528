/*
 * Mirrors the updater jar and probe files from the update server into www/files/downloads on a
 * background thread that starts on construction. run waits 10 s and purges both local trees once.
 * It then calls update every hour, or every minute in debug mode, until dispose sets exited.
 * update reads each application's manifest through getFiles and hands each entry to download,
 * which fetches it into a temporary file and moves it into place. update, purge and force are
 * synchronized, so a forced refresh never overlaps the periodic one.
 */
package com.beldelia.server.updater;

import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRCloser;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class SRFileUpdater extends Thread
{
	/**
	 * Volatile so run sees the write from dispose; it is checked only before each update, so
	 * stopping can lag by one full sleep.
	 */
	private volatile boolean exited=false;
	
	public SRFileUpdater()
	{
		super("SRFileUpdater");
		start();
	}
	public void dispose()
	{
		exited=true;
	
	}
	public void run()
	{
		Utils.sleep(10000);
		purge(); //clear old files
		while (!exited)
		{
			update(); //Update probe files
			Utils.sleep(Data.debug?1000*60:1000*60*60);
		}
	}
	
	/**
	 * Deletes both trees before updating, so every file is fetched again instead of being skipped
	 * on a matching size.
	 */
	public synchronized void force()
	{
		
		error("Force");
		SRFileUpdater.this.purge();
		SRFileUpdater.this.update();
		
		
	}
	
	private synchronized void purge()
	{
		log("Purge");
		deleteDir(new File("www/files/downloads/updater"));
		deleteDir(new File("www/files/downloads/probe"));
	}
	
	/**
	 * Returns an empty list when the manifest is missing or blank, so the caller downloads
	 * nothing.
	 */
	private ArrayList<SRFile> getFiles(String application)
	{
		ArrayList<SRFile>files=new ArrayList<SRFile>();
		String manifest = Utils.textFromURL(Data.updateURL+"/files/downloads/updater.php?app="+application);
		if (manifest==null || manifest.trim().isEmpty()) {
			error("Cannot read file manifest for "+application);
			return files;
		}
		// The entry 'file|lib/a.jar|2048' gives path lib/a.jar and size 2048; rows whose first
		// column is not 'file' are ignored.
		String[] entries = manifest.split(";");
		for (int i=0;i<entries.length;i++) {
			// Limit -1 keeps trailing empty columns, so 'file||' has three columns and fails the
			// empty-path check.
			String[] cols = entries[i].trim().split(Pattern.quote("|"),-1);
			if (!cols[0].equals("file")) continue;
			if (cols.length<3 || cols[1].isEmpty()) {
				error("Invalid file entry in manifest for "+application);
				continue;
			}
			try {
				long size = Long.parseLong(cols[2].trim());
				// A bad size is logged and only that entry is dropped.
				if (size<0) throw new NumberFormatException("Negative size");
				files.add(new SRFile(cols[1],size));
			}catch(NumberFormatException  ex){
				error("Invalid manifest size for "+application+"/"+cols[1]+": "+cols[2]);
			}
		}
		return files;
		
	}
	private synchronized void update()
	{
		log("Updating updater files");
		SRFile updaterJar = null;
		for (SRFile file : getFiles("Updater")) {
			if (file.path.equals("Updater.jar")) {
				updaterJar = file;
				break;
			}
		}
		if (updaterJar==null) {
			error("Updater.jar is missing or has an invalid size in the Updater manifest");
		}else{
			download(Data.updateURL+"/files/downloads/updater/latest/Updater.jar", "www/files/downloads/updater/latest/Updater.jar",false,updaterJar.size);
		}
		
		log("Updating probe files");
		for (SRFile file : getFiles("BeldeLiaProbe")) {
			// Rejects paths that normalize outside the probe folder, e.g. '../x'.
			if (!insideFolder("www/files/downloads/probe/latest", file.path)) {
				error("Invalid file path in BeldeLiaProbe manifest: "+file.path);
				continue;
			}
			boolean overwrite=false;
			// The skip test compares only sizes, so version files are always fetched again even
			// when their length is unchanged.
			if (file.path.contains("version.txt")) overwrite=true;
			download(Data.updateURL+"/files/downloads/probe/latest/"+file.path, "www/files/downloads/probe/latest/"+file.path,overwrite,file.size);
		}
		
		log("Probe files updated");
		
	}
	


	/**
	 * Shared read buffer; downloads run only inside the synchronized update.
	 */
	byte[] data = new byte[1024];

	
	


	/**
	 * Deletes local probe files that are absent from the list; each entry gets a leading '/' to
	 * match walk's output, e.g. 'lib/a.jar' keeps '/lib/a.jar'.
	 */
	protected void removeUnnecessaryFiles(ArrayList<String> files) {
		HashMap<String,Boolean>map = new HashMap<String,Boolean>();
		String baseDir = "www/files/downloads/probe/latest";
		for (String file:files){
			String f = "/"+file; //Starts with / to be able to check from files ArrayList.
			map.put(f, true);
			Debugger.print("MAP:"+f);
		}
		
		ArrayList<String>orgFiles=new ArrayList<String>();
		walk(baseDir,"",orgFiles); //Get local files
		for (String fileName:orgFiles) {
			Debugger.print("CheckMap:"+fileName);
			if (map.containsKey(fileName)) continue;
			String theFile = baseDir+fileName;
			Debugger.print("Deleting:"+theFile);
			new File(theFile).delete();
		}
		
	}
	

	/**
	 * Deletes children first so each folder is empty when removed; symbolic links among the
	 * children are neither followed nor deleted.
	 */
	void deleteDir(File file) { 
		if (!file.exists()) return;
		File[] contents = file.listFiles(); 
		if (contents != null) { 
			for (File f : contents) { 
				if (!Files.isSymbolicLink(f.toPath())) { 
					deleteDir(f); 
				} 
			} 
		} 
		file.delete(); 
	}
	
	
	
	/**
	 * Collects file paths relative to path, each starting with '/', e.g. '/lib/a.jar'; an
	 * unreadable folder adds nothing.
	 */
	public void walk(String path, String prefix,ArrayList<String>files) {

		File root = new File(path+prefix);
		File[] list = root.listFiles();
		
		if (list == null) return;

		for ( File f : list ) {
			if ( f.isDirectory() ) {
				walk( path,prefix+"/"+f.getName(),files);
			}
			else {
				files.add(prefix+"/"+f.getName());
			}
		}
	}
	
	private void download(String source, String dest,boolean overwrite,long expectedSize) {
		CallResult res = downloadFile(source,dest,overwrite,expectedSize);
		if (res.error) error(res.message);
	}
	
	
	

	
	
	  /**
	   * True only for a target strictly inside base after '..' is resolved; the base itself, an
	   * absolute path elsewhere and an unparsable path all count as outside.
	   */
	  private boolean insideFolder(String base, String relative) {
		    try {
		      Path root = Paths.get(base).toAbsolutePath().normalize();
		      Path target = root.resolve(relative).normalize();
		      return target.startsWith(root) && !target.equals(root);
		    }
		    catch (Exception e) {
		      return false;
		    }
		  }
	  
	  /**
	   * Creates the parent folders of dest; a bare name with no parent returns false.
	   */
	  private boolean checkFolder(String location) {
		    try {
		      Path p = Paths.get(location);
		      Path folder = p.getParent();
		      if (folder == null) return false;
		      Files.createDirectories(folder);
		      return Files.isDirectory(folder);
		    }
		    catch (Exception e) {
		      e.printStackTrace();
		      return false;
		    }
		  }
	  
	  
	  
	  
	  
	  private CallResult downloadFile(String source, String dest,boolean overwrite,long expectedSize) {
		
		  // The timestamp makes each URL unique, so caches cannot return an old copy.
		  source+="?v="+System.currentTimeMillis();
		  
		  FileOutputStream fos = null;
		  BufferedInputStream in = null;
		  String errorPrefix = "Cannot download file:"+source+" ";
		  if (expectedSize<0)return  CallResult.error(errorPrefix+"Invalid expected size: "+expectedSize);
		  
		  File theFile = new File(dest);
		  boolean exists = theFile.isFile();
		  // A matching size counts as up to date; contents are not compared.
		  boolean equalSize = exists && (theFile.length()==expectedSize); //Size check only
		  if (!overwrite && equalSize) {
			log("Skipped : "+source);
			return CallResult.success();
		  }
		  
		  
		  if (!checkFolder(dest)) {
			  return CallResult.error("Cannot create folder:"+dest);
		  }
		  // Writing to dest_temp and moving it afterwards leaves dest unchanged when a download
		  // fails.
		  String tempFile = dest+"_temp";
		  HttpURLConnection con=null;
		  
		  log("Downloading : "+source);
		  try {

			URL url = new URL(source);
			 
			con = (HttpURLConnection) url.openConnection();
			con.addRequestProperty("User-Agent", "Mozilla/4.0");
			con.setReadTimeout(50000);
			con.setConnectTimeout(50000);
			con.setUseCaches(false);
			con.setRequestProperty("Cache-Control", "no-cache");
			// Identity encoding makes the counted bytes the file's own rather than a compressed
			// body.
			con.setRequestProperty("Accept-Encoding", "identity");
			 
			if(con.getResponseCode() == HttpURLConnection.HTTP_OK) {

				log("Will download Overwrite:"+overwrite+" Size:"+expectedSize+" Exists :"+exists+" EqualSize:"+equalSize);

				// opens input stream from the HTTP connection
				in = new BufferedInputStream(con.getInputStream());
				// opens an output stream to save into file
				fos = new FileOutputStream(tempFile);
		         
		        int bytesRead = -1;
		        long totalBytesRead = 0;
		        while ((bytesRead = in.read(data, 0, 1024)) != -1) {
		        	// Stops as soon as a chunk would pass the expected size, e.g. 1024 bytes read
		        	// against 1000 expected; with a size of 0, any byte fails.
		        	if (bytesRead>expectedSize-totalBytesRead) {
		        		return CallResult.error(errorPrefix+"Download exceeds expected size: "+expectedSize);
		        	}
		            fos.write(data, 0, bytesRead);
		            totalBytesRead+=bytesRead;
		        }
		        fos.flush();
		        fos.close();
		        fos=null;
		        
		        // A short body, e.g. 900 of 1000 bytes, is also rejected before the move.
		        if (totalBytesRead!=expectedSize) {
		        	return CallResult.error(errorPrefix+"Expected size "+expectedSize+", received "+totalBytesRead);
		        }
		        
				File f1 = new File(tempFile);
				if (f1.isFile() && f1.exists()) {
					if (f1.length()!= totalBytesRead) {
						return CallResult.error(errorPrefix+" Lengths are different "+f1.length()+" <> "+totalBytesRead);
					}
					Utils.sleep(100);
					Files.move(f1.toPath(),theFile.toPath(), StandardCopyOption.REPLACE_EXISTING); //Rename after having downloaded complete file.
					log("SRFileUpdater.Downloaded:"+dest);
					
					return CallResult.success();
				}else{
					return CallResult.error(errorPrefix); //Temp file wasn't created correctly.
				}
			}else{// Status is not OK
				int statusCode = con.getResponseCode();
			    return CallResult.error(errorPrefix+"HTTP status: "+statusCode);
		     }
		   }catch (Exception e) {
			    return CallResult.error(errorPrefix+e.getMessage());
		   } finally {
					SRCloser.close(in);
					SRCloser.close(fos);
					SRCloser.close(con);
		   }
	  }
		
		private void log(String msg){
			SRFileLogger.logDaily("FileUpdater",msg);
		}
		
		/**
		 * Always returns false after logging to the daily file and to Debugger.
		 */
		private boolean error(String err){
			SRFileLogger.logDaily("FileUpdater", " ERROR -- "+ err);
			Debugger.error("SRFileUpdater", err);
			return false;
		}

	
	
}
