/*
 * Copies each file listed under the app's "ringtones" asset folder into a fixed ringtone directory
 * on a background thread. Files already present at the destination are left as they are.
 */
package de.jalrebex.contatto.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyRingtone extends AsyncTask<Void, Void, Void> {
	private static String RINGTONE_PATH = "/mnt/sdcard/Ringtones/";
	private Context ctx;

	
	public CopyRingtone(Context contex){
		this.ctx = contex;
	}
	
	
	@Override
	protected Void doInBackground(Void... params) {	
		AssetManager assetManager = ctx.getAssets();

	    // If listing the asset folder fails, monFiles stays null and the task returns below
	    // without copying anything.
	    String[] monFiles = null;		
		try {
			monFiles = assetManager.list("ringtones");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if (monFiles == null) return null;

		InputStream input = null;
		OutputStream output = null;
		File destFile;	
		
		for(int i=0; i < monFiles.length; i++){	
		   
		try {
			   destFile = new File(RINGTONE_PATH + monFiles[i]);
			   // Skipping files that already exist means repeated runs neither overwrite nor
			   // recopy them.
			   if(destFile.exists()) continue;

			   input = assetManager.open("ringtones/"+monFiles[i]);
			   output = new FileOutputStream(destFile);
			    
			   byte[] buffer = new byte[1024];
			   int nbreLecture = 0;
			   // read returns -1 at end of stream, so the loop ends on any non-positive count; a
			   // 2500-byte asset is written as 1024, 1024 and 452 bytes.
			   while ((nbreLecture = input.read(buffer)) > 0){
			       output.write(buffer, 0, nbreLecture);
			   }
			} catch (IOException e) {
				// A failed copy is only logged, and the loop goes on with the next asset.
				Log.e("Class CopyRingtone", "IOException ringtone copy");
			} finally {
				try {
					if(input != null) input.close();
					if(output != null) output.close();
				} catch (IOException e) {
					Log.e("Class CopyRingtone", "IOException during closing streams");
				}
			}	
			
		}
		
		return null;
	}

}
