/*
 * Downloads one campaign image in the background into a file named after the campaign id under
 * filesPath. Back on the main thread, it reports success to AdManager.cacheAd. doInBackground
 * returns true only after the whole body is copied and both streams are closed. Any exception is
 * logged, deletes the partial file and returns false, so cacheAd runs only for complete files. The
 * connection is disconnected on every path through the finally.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import android.os.AsyncTask;

import it.galsatia.redbitsdk.RBUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/////////////////////////////////////////////////////////////////////////////////////////////////////////
//
//	DownloadImageAsyncTask
//
//  downloads a campaign's image into filesPath/campaignId off the main thread, then tells the AdManager
//  that the campaign is ready. A failed download leaves no file behind.
//
/////////////////////////////////////////////////////////////////////////////////////////////////////////

public class DownloadImageAsyncTask extends AsyncTask<String, Void, Boolean>
{
	private AdManager				adManager;
	private String					campaignId;
	private String					filesPath;
	
	public DownloadImageAsyncTask(AdManager adManager, String campaignId, String filesPath) {
		this.adManager = adManager;
		this.campaignId = campaignId;
		this.filesPath = filesPath;
	}
	
	@Override
	protected Boolean doInBackground(String... urls) {
		
		// The file name is the campaign id exactly as given, so a second download for the same id
		// overwrites the first.
		File picFile = new File(filesPath + "/" + campaignId);
		HttpURLConnection connection = null;
		
		try {
			// Only the first URL passed to execute is used. Calling execute with none throws,
			// which the catch below turns into false.
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(picFile);
			byte[] buffer = new byte[4096];
			int read;
			
			// The inner finally closes both streams even when a read or write fails, before the
			// outer catch deletes the file.
			try {
				while((read = in.read(buffer)) != -1)
					out.write(buffer, 0, read);
			}
			finally {
				out.close();
				in.close();
			}
			
			return true;
		}
		
		catch (Exception e) {
			RBUtils.debugError("DownloadImageAsyncTask::doInBackground " + campaignId + " " + e.getMessage());
			picFile.delete();
		}
		
		finally {
			if(connection != null)
				connection.disconnect();
		}
		
		return false;
	}
	
	@Override
	protected void onPostExecute(Boolean downloaded) {
		
		// Runs on the main thread after doInBackground. A false result leaves AdManager untouched.
		if(downloaded)
			adManager.cacheAd(campaignId);
	}
}
