/*
 * Fetches the campaigns JSON from the first URL in the background and decodes the body as UTF-8.
 * On the main thread it passes the text to AdManager.parseJson and caches it with cacheJson only
 * when parsing succeeds. Any exception logs and yields null, which skips both calls, so a failed
 * request leaves the earlier cached JSON as it was.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import android.os.AsyncTask;

import it.galsatia.redbitsdk.RBUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/////////////////////////////////////////////////////////////////////////////////////////////////////////
//
//	ServerRequestAsyncTask
//
//  asks the ad service for the campaigns JSON off the main thread, then hands it to the AdManager,
//  which parses it and caches it. A failed request changes nothing.
//
/////////////////////////////////////////////////////////////////////////////////////////////////////////

public class ServerRequestAsyncTask extends AsyncTask<String, Void, String>
{
	private AdManager				adManager;
	
	public ServerRequestAsyncTask(AdManager adManager) {
		this.adManager = adManager;
	}
	
	@Override
	protected String doInBackground(String... urls) {
		
		HttpURLConnection connection = null;
		
		try {
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			
			InputStream in = connection.getInputStream();
			// Buffers the whole body 4096 bytes at a time and decodes it once. A multi-byte UTF-8
			// character that is split across two reads therefore stays intact.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			
			while((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			
			in.close();
			return out.toString("UTF-8");
		}
		
		catch (Exception e) {
			RBUtils.debugError("ServerRequestAsyncTask::doInBackground " + e.getMessage());
		}
		
		finally {
			if(connection != null)
				connection.disconnect();
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(String json) {
		
		// parseJson must come first, so that a reply which is not valid campaign JSON, such as an
		// image, is never cached.
		if(json != null && adManager.parseJson(json))
			adManager.cacheJson(json);
	}
}
