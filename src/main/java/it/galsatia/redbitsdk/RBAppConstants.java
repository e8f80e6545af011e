/*
 * Compile-time settings shared by the SDK: debug logging switches, the promotions endpoint and the
 * identifiers sent to it, and timing values for cached data and interstitial display.
 */
package it.galsatia.redbitsdk;

public class RBAppConstants {
	public static final boolean		debugLog = true;			// enables debug logs
	public static final String		debugTag = "rbdebug";		// tag of debug logs
	
	public static final String		kSDKVersion = "custom1";
	public static final String		kAdHocPromotionsUrl = "http://cloud.example/service/1/?";
	
	public static final String		kAppName = "Plain Escape";
	public static final String		kAppShortName = "PLNSCP";
	
	/**
	 * Not final, so it can be changed at run time; AdManager compares it in milliseconds against
	 * the age of the cached JSON.
	 */
	public  static long 			kJsonCacheLimit = 3 * 60 * 1000; // 180000ms = 3 mins
	/**
	 * Minutes: AdManager.isTimeOver multiplies it by 60 * 1000, giving 1,800,000 ms between shown
	 * interstitials.
	 */
	public  static final long 		kInternalInterstitialInterval = 30;
	/**
	 * 30 * 50 = 1500, used by AdManager as a delay in milliseconds before an interstitial appears.
	 */
	public  static final long		kDefaultInternalInterstitialFrequency = (30 * 50);
	
}
