/*
 * Static helpers for checking whether a package is installed, writing debug output gated by
 * RBAppConstants.debugLog, shortening a dotted package name and opening a URL in another app.
 */
package it.galsatia.redbitsdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

public class RBUtils {
	/**
	 * The uri argument is used as a package name; PackageManager throws NameNotFoundException when
	 * no such package is installed, and that is mapped to false.
	 */
	public static boolean checkInstalledApp(Context context,String uri)
	{
	    PackageManager pm = context.getPackageManager();
	    boolean app_installed = false;
	    try{
	        pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e){
	        app_installed = false;
	    }
	    
	    return app_installed; 
	}
	
	public static void debugLog(String message){
		if(RBAppConstants.debugLog){
			// Both helpers log at info level under the fixed tag "yoyo", with debugTag placed
			// inside the message; only the RB_debugLog or RB_debugError prefix tells them apart.
			Log.i("yoyo", "----RB_debugLog---- TAG:" + RBAppConstants.debugTag + " MESSAGE:" + message);
		}
	}
	
	public static void debugError(String message){
		if(RBAppConstants.debugLog){
			Log.i("yoyo", "----RB_debugError---- TAG:" + RBAppConstants.debugTag + " MESSAGE:" + message);
		}
	}
	
	/**
	 * Drops the first two dot-separated segments and joins the rest with no separator, so
	 * "a.b.c.d" becomes "cd". A name with fewer than three segments is returned unchanged.
	 */
	public static String formatPackageName(String pkgName){
		String[] split = pkgName.split("\\.");
		
		if(split.length >= 3){
			StringBuilder sb = new StringBuilder();
			
			for(int i = 2; i < split.length; i++){
				sb.append(split[i]);
			}
			pkgName = sb.toString();
		}
		
		return pkgName;
	}
	
	public static void openUrl(Context context,String url){
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity, and startActivity
		// otherwise refuses to launch.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
