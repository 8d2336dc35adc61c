/*
 * Holds the editable parts of a note, including paths of temporary photo files. Those files are
 * deleted on request, or when the object is garbage collected.
 */
package net.galmevel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class NotePOJO {
	public String title = "";
	public String text = "";
	public ArrayList<String> photoTempFiles = new ArrayList<String>();
	public ArrayList<Long> tmpPhotoIDs = new ArrayList<Long>();
	public HashMap<Long, Integer> photoRotateSettings = new HashMap<Long, Integer>();
	public ArrayList<String> tags = new ArrayList<String>();
	public ArrayList<String> reminders = new ArrayList<String>();
	public Integer prio = 0;
	
	
	public void deleteTempFiles(){
		for( String pFileTmp : photoTempFiles ){
			// delete tmp file:
			File file = new File( pFileTmp );
			// Paths whose file is already gone are skipped, so calling this twice does no harm.
			if( file.exists() ){
				file.delete();
			}
		}
	}
	
	/**
	 * delete temp files 
	 */
	@Override
	protected void finalize(){
		deleteTempFiles();
	}
	
	
}
