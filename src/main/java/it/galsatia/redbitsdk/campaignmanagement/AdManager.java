/*
 * Fetches a list of promotional campaigns as JSON, either from a copy cached in default
 * SharedPreferences or from a remote endpoint. It filters the list, makes sure each campaign image
 * is saved under the app files directory, and shows one campaign as a full-screen dialog whose
 * close button appears after a delay. State is split between fields (_adList, screen size,
 * interstitialOnScreen) and preferences: the cached JSON and its date, the last-shown timestamp, a
 * first-execution flag, and one repeat counter per campaign.
 * showInternalInterstitiaAtStartupIfNeeded runs updateDataIfNeeded and then
 * showInterstitialIfNeeded. That second step applies a chain of gates, picks an ad through
 * getInterstitialToShow, and posts showInterstitial on the main looper. Network and image work is
 * handed to ServerRequestAsyncTask and DownloadImageAsyncTask, and each of them is given this
 * manager.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import it.galsatia.redbitsdk.RBAppConstants;
import it.galsatia.redbitsdk.RBUtils;
import it.tinygames.plainescape.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;

/////////////////////////////////////////////////////////////////////////////////////////////////////////
//
//	AdManager
//
//  it handles the whole logic behind displaying internal interstitials.
//  It is also responsible for client-server communication.
//
/////////////////////////////////////////////////////////////////////////////////////////////////////////

public class AdManager
{
	// constants for the preference manager
	public static final String		FIRST_EXECUTION_TAG = "FIRST_EXECUTION";
	public static final String		TIMESTAMP_TAG = "TIMESTAMP";
	/**
	 * Prefix only: the full key appends the campaign id, and resetRepeatValues removes every key
	 * that starts with it.
	 */
	public static final String		REPEAT_COUNTER_TAG = "REPEAT_COUNTER_";
	/**
	 * Holds the raw response text; its save time is stored under the literal key
	 * "CACHED_JSON_DATE", which cacheJson writes and updateDataIfNeeded reads.
	 */
	public static final String 		CACHED_JSON_TAG = "CACHED_JSON";
	
	/**
	 * Quota of status "1" campaigns that parseJson keeps; entries with other non-zero statuses are
	 * kept without using it.
	 */
	public static final int			MAX_LIST_COUNTER = 5;
	
	
	private Activity				activity;
	/**
	 * Replaced with a new list on every non-null parseJson call, so references taken earlier keep
	 * the old contents.
	 */
	private ArrayList<Ad> 			_adList;
	
	/**
	 * Captured once in the constructor and never updated, so rotation after construction is not
	 * reflected in the interstitial layout.
	 */
	private int						screenWidth, screenHeight;
	/**
	 * Physical display size in pixels, filled by setRealDeviceSizeInPixels and read only by
	 * getScreenInches.
	 */
	private int 					screenWidthPixel, screenHeightPixel;
	/**
	 * Set after dial.show() and cleared by the delayed dismiss after the close button or by a
	 * confirmed tap; while true, showInterstitialIfNeeded shows nothing.
	 */
	private boolean					interstitialOnScreen = false;
	
	
	@SuppressWarnings("deprecation")
	public AdManager(Activity activity){
		this.activity = activity;
		_adList = new ArrayList<Ad>();

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
	}
	
	public void onCreate(){}
	public void onResume(){}	// unused
	public void onStop(){}		// unused
	
	
	public boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // A null active network counts as no connection.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	
	// ========= SCREEN SIZE ==========
	
	@SuppressWarnings("deprecation")
	void setRealDeviceSizeInPixels() 
	{    
	    // initiation 
	    WindowManager windowManager = activity.getWindowManager();
	    Display      display       = windowManager.getDefaultDisplay();

	    // Starts from the window size, so a failed reflection call below leaves a usable fallback.
	    screenWidthPixel = screenWidth;
	    screenHeightPixel = screenHeight; 
	    
	    // On API 14 to 16 the raw size is read through getRawWidth and getRawHeight by reflection;
	    // any exception keeps the fallback.
	    if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17)
	    {
	        try
	        {
	            this.screenWidthPixel  = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
	            this.screenHeightPixel =  (Integer) Display.class.getMethod("getRawHeight").invoke(display);
	        } 
	        catch (Exception ignored) {
	        }
	    }

	    // includes window decorations (statusbar bar/menu bar)
	    if (Build.VERSION.SDK_INT >= 17)
	    {
	        // On API 17 and later getRealSize is also called reflectively; it fills the Point
	        // passed in, and any failure keeps the fallback.
	        try
	        {
	            Point realSize = new Point();
	            Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
	            this.screenWidthPixel = realSize.x;
	            this.screenHeightPixel = realSize.y;
	        } 
	        catch (Exception ignored) {
	        }
	    }
	}
	
	public int getScreenWidth(){
		return screenWidth;
	}
	
	public int getScreenHeight(){
		return screenHeight;
	}
	
	public double getScreenInches(){
		
		// Refreshes the pixel fields on every call, so the result follows the current display.
		setRealDeviceSizeInPixels();
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    // Diagonal in inches is sqrt((w/xdpi)^2 + (h/ydpi)^2); for example, 1080x1920 at 480 dpi
	    // gives 2.25 and 4.0 inches, about 4.59 diagonally.
	    double x = Math.pow(this.screenWidthPixel/dm.xdpi,2);
	    double y = Math.pow(this.screenHeightPixel/dm.ydpi,2);
	    
	    return Math.sqrt(x+y);
	}
	
	
	// ========= CAHCED & REMOTE DATA ==========

	/**
	 * this method will check if there's need to update or not the am data, checking for cached  data validity and for
	 * internet availability. Then it uses the cached data  if available or loads the remote one if possible
	 */
	public void updateDataIfNeeded(){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		
		// gets the cached JSON date and data
		
		long cachedJsonDate = prefs.getLong("CACHED_JSON_DATE", 0);
		// A zero date means nothing was ever cached; every branch below requires a non-zero date
		// before it uses the cache.
		String json = prefs.getString(CACHED_JSON_TAG, "");
		
		RBUtils.debugLog("AdManager::updateDataIfNeeded cachedJsonDate: " + cachedJsonDate + " current: " + System.currentTimeMillis());
		
		// if cached JSON is set and is still valid uses this

		if ( cachedJsonDate != 0 && System.currentTimeMillis() - cachedJsonDate < RBAppConstants.kJsonCacheLimit && !json.isEmpty()) 
		{
			// Fresh cache: with kJsonCacheLimit at 180000 ms, JSON saved at time t is reused
			// without a request until t + 180000.
			RBUtils.debugLog("AdManager::updateDataIfNeeded Using cached ads JSON");
			
			parseJson(json);
		}
		
		// if cached JSON is set but online connection is not available uses this
		
		else if( cachedJsonDate != 0 && !json.isEmpty() && !isNetworkAvailable() )
		{
			// Stale cache while offline: the old JSON is parsed anyway and no request is made.
			RBUtils.debugLog("AdManager::updateDataIfNeeded no connection -> using cached ads JSON");
			parseJson(json);
		}

		// if online connection is available loads the remote JSON data

		else if ( isNetworkAvailable() ) 
		{
			RBUtils.debugLog("AdManager::updateDataIfNeeded loading remote data");
			// The cached text is parsed before the request starts, so the list
			// showInterstitialIfNeeded sees next comes from the cache, not from the response.
			parseJson(json);
			
			loadDataFromServer();
		}
		
		else
		{	
			// Reached only when offline with no usable cache; _adList keeps whatever it held
			// before.
			RBUtils.debugLog("AdManager::updateDataIfNeeded no need to do anything");			
		}
	}
	
	
	private void loadDataFromServer()
	{
		// gets the local data for sending infos to the server. it sends also the SDK version and the app version

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Stays 0 if looking up the app's own package fails.
		int versionCode = 0;
		
		try {
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		    versionCode = pInfo.versionCode;
		} 
		catch(	NameNotFoundException e) {
			RBUtils.debugLog("AdManager::loadDataFromServer " + e.getMessage());
		}

		StringBuilder strBuilder = new StringBuilder();
		
		// kAdHocPromotionsUrl already ends in "?"; every parameter except the last is followed by
		// "&", so the URL ends with the country code.
		strBuilder.append(RBAppConstants.kAdHocPromotionsUrl)
		.append("os_ver=").append(Build.VERSION.SDK_INT).append("&")
		.append("os=").append("AND").append("&")			// AND for android
		.append("c=").append(RBAppConstants.kAppShortName).append("&")
		.append("l=").append(Locale.getDefault().getLanguage()).append("&")
		.append("sdk_ver=").append(RBAppConstants.kSDKVersion).append("&")
		.append("h=").append(metrics.heightPixels).append("&")
		.append("w=").append(metrics.widthPixels).append("&")
		.append("v=").append(versionCode).append("&")
		.append("cmd=").append("interstitial").append("&")
		.append("country=").append(Locale.getDefault().getISO3Country());

		// Hands the URL and this manager to ServerRequestAsyncTask; this method does not wait for
		// or read any result.
		new ServerRequestAsyncTask(this).execute(strBuilder.toString());
	}
	
	public boolean parseJson(String jsonStr) {
		
		// A null input leaves the current list untouched.
		if(jsonStr == null)
			return false;
		
		// From here the list is rebuilt; if parsing throws, it stays empty or partly filled and
		// false is returned.
		_adList = new ArrayList<Ad>();
		
		RBUtils.debugLog("AdManager::parseJson jsonStr: " + jsonStr);
		
		try {
			JSONArray jsonArr = new JSONArray(jsonStr);
			
			// Counts down from MAX_LIST_COUNTER (5); the loop ends when the fifth status "1" entry
			// has been added.
			int status1counter = MAX_LIST_COUNTER;
			
			for (int i=0; i < jsonArr.length(); i++)
			{
				// Status "0" entries and campaigns whose protocol names an already installed
				// package are skipped; protocol is used as a package name.
				if(!jsonArr.getJSONObject(i).getString("status").equals("0") && !isPackageInstalled(jsonArr.getJSONObject(i).getString("protocol")))
				{
					// Only status "1" uses up the quota, so other non-zero statuses before the
					// fifth status-1 entry are all kept.
					if(jsonArr.getJSONObject(i).getString("status").equals("1"))
						status1counter--;
					
					_adList.add(new Ad(jsonArr.getJSONObject(i)));
					
					if(status1counter == 0)
						break;
				}
			}
			
			RBUtils.debugLog(_adList.toString());

			// Each kept ad's image lives in the files directory under a file named by its campaign
			// id.
			for(Ad ad : _adList) 
			{
				// downloads again data if picture file was deleted from cache. Redundant but harmless

				String absolutePath = activity.getFilesDir().getAbsolutePath();
				String campId = ad.get_campaignId();
				File existingImage = new File(absolutePath + "/" + campId);
				
				// An id whose canonical path falls outside the files directory, such as one with
				// ".." segments, gets no image lookup or download.
				if(!isInFilesDir(existingImage))
				{
					RBUtils.debugLog("AdManager::parseJson Invalid campaign id: " + campId);
					continue;
				}
				
				if(existingImage.exists())
				{
					RBUtils.debugLog("AdManager::parseJson Picture already saved. Skipping download");
					
					// A file that already exists is linked to the ad at once through cacheAd.
					cacheAd(ad.get_campaignId());
				}
				
				else
				{
					// Missing images are downloaded in the variant for the current orientation,
					// into the files directory under the campaign id.
					new DownloadImageAsyncTask(this, campId, absolutePath).execute(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE 
																					? ad.get_imageUrlLandscape() : ad.get_imageUrlPortrait());
				}			
			}
			
			// Returns true even when some image downloads are still pending.
			return true;
					
		} 
		
		catch (Exception e) {
			RBUtils.debugLog("AdManager::parseJson " + e.getMessage());
		}
		
		return false;
	}
	
	public void cacheAd(String _campaignId)
	{
		// Links the file to the first ad with that id. picFile being non-null is what
		// getInterstitialToShow requires, so an ad stays unselectable until this runs.
		for(Ad ad : _adList) {
			if(ad.get_campaignId().equals(_campaignId))
			{
				File picFile = new File(activity.getFilesDir().getAbsolutePath() + "/" + _campaignId);
				if(!isInFilesDir(picFile))
				{
					RBUtils.debugLog("AdManager::cacheAd Invalid campaign id: " + _campaignId);
					return;
				}
				ad.picFile = picFile;
				break;
			}	
		}
		
		RBUtils.debugLog("AdManager::cacheAd Ad " + _campaignId + " succesfully read.");
	}
	
	
	private boolean isInFilesDir(File file)
	{
		try {
			String base = activity.getFilesDir().getCanonicalPath();
			String path = file.getCanonicalPath();
			// Canonical paths resolve ".." and symlinks. The trailing separator stops a sibling
			// such as "files2" from matching and excludes the directory itself. An IOException
			// counts as outside.
			return path.startsWith(base + File.separator);
		}
		catch (IOException e) {
			return false;
		}
	}
	
	
	// ========= AD-HOC BANNER ==========

	public Ad getInterstitialToShow() // can be null
	{
		// First pass: status 1, image cached, package not installed and repeat counter under its
		// limit; the first match in list order wins.
		ArrayList<Ad> tempAdList = new ArrayList<Ad>();
		
		Ad ad = null;
		
		for(Ad adE : _adList) 
		{
			if(adE.get_status() == 1 && canShowInterstitial(adE, true, true, true))
				tempAdList.add(adE);
		}

		if(tempAdList.size() > 0)
		{
			ad = tempAdList.get(0);
			
			if(isNetworkAvailable())
			{
				// The repeat counter advances only while a network is available; its return value
				// is ignored.
				shiftRepeatCounter(ad);
			}

			// Starts the 30-minute wait checked by isTimeOver, at selection time rather than when
			// the dialog actually appears.
			setTimestamp();
		}
		
		else
		{
			// Fallback ignores repeat limits and picks at random among ads with cached images;
			// neither the counter nor the timestamp is updated on this path.
			for(Ad adE : _adList) 
			{
				if(adE.get_status() == 1 && canShowInterstitial(adE, true, true, false))
					tempAdList.add(adE);
			}

			if(tempAdList.size() > 0)
			{
				Random randomizer = new Random();
				ad = tempAdList.get(randomizer.nextInt(tempAdList.size()));
			}
		}

		return ad;
	}

	
	// =========== HANDLERS CHECK ==========

	private boolean isPackageInstalled(String packagename)
	{
	    // Same lookup as RBUtils.checkInstalledApp: NameNotFoundException means the package is
	    // absent.
	    PackageManager packageManager = activity.getPackageManager();
	    
	    try {
	    	packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        return true; 
	    } 
	    
	    catch (NameNotFoundException e) {
	        return false;
	    }
	    
	}

	private void resetRepeatValues()
	{
		// Removes every per-campaign counter in one commit, so all campaigns start again from
		// zero.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = prefs.edit();
		
		Map<String,?> prefsMap = prefs.getAll();
		
		for (Map.Entry<String,?> entry : prefsMap.entrySet()) 
		{
			String currentKey = entry.getKey();
			
			// indexOf == 0 is a prefix match on the key.
			if (currentKey.indexOf(REPEAT_COUNTER_TAG) == 0)
			{
				editor.remove(currentKey);
				
				RBUtils.debugLog("AdManager::resetRepeatValues cacheAd Map values: " + entry.getKey());
			}
		}
		
		editor.commit();
	}
	
	private boolean areAllRepeatCountersCapped() 
	{
		// True when no status-1, not-installed ad still has room under its repeat limit; image
		// caching is not considered, and an empty list gives true.
		for(Ad ad : _adList)
		{
			if(ad.get_status() == 1 && canShowInterstitial(ad, false, true, true))
				return false;
		}
		
		return true;
	}
	
	/**
	 * True only when every ad in the given list has reached its repeat value; an absent counter
	 * reads as 0, and an empty list gives true.
	 */
	private boolean isRepeatValueCapped(ArrayList<Ad> tempAdList) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		
		for(Ad ad : tempAdList)
		{
			int savedRepeatValue = prefs.getInt(REPEAT_COUNTER_TAG + ad.get_campaignId(), 0);
			
			if(savedRepeatValue < ad.get_repeat())
				return false;
		}
		
		return true;
	}
	
	/**
	 * 
	 * @param ad
	 * @return true if counter has been incremented, false if it can't increase anymore
	 */
	private boolean shiftRepeatCounter(Ad ad)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		// Example: with repeat 3 and a saved value of 2, 3 is stored and true returned; with a
		// saved 3, the next value 4 exceeds the limit, nothing is written and false is returned.
		int savedRepeatValue = prefs.getInt(REPEAT_COUNTER_TAG + ad.get_campaignId(), 0);
		savedRepeatValue++;
		
		if(savedRepeatValue <= ad.get_repeat())
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(REPEAT_COUNTER_TAG + ad.get_campaignId(), savedRepeatValue);
			editor.commit();
			
			return true;
		}
		
		return false;
		
	}
	
	// ========== TIMESTAMP ==========
	//
	// This data is used for limiting the frequency of shown ads.
	
	private boolean isTimeOver()
	{
		// A missing timestamp (0) counts as over; otherwise 30 * 60 * 1000 ms must pass after the
		// last selection.
		long savedTimestamp = PreferenceManager.getDefaultSharedPreferences(activity).getLong(TIMESTAMP_TAG, 0);
		
		return (savedTimestamp == 0 || System.currentTimeMillis() > (savedTimestamp + RBAppConstants.kInternalInterstitialInterval * 60 * 1000));
	}
	
	private void setTimestamp()
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		editor.putLong(TIMESTAMP_TAG, System.currentTimeMillis());
		editor.commit();
	}
	
	public void setFirstExecution(){

		// Writes false only once; isFirstExecution defaults to true, so the first check after
		// install reports a first execution.
		if(isFirstExecution())
		{
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
			editor.putBoolean(FIRST_EXECUTION_TAG, false);
			editor.commit();
		}
	}

	private boolean isFirstExecution()
	{
		return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(FIRST_EXECUTION_TAG, true);
	}

	public void cacheJson(String json)
	{
		// Text and time are written in one commit, so updateDataIfNeeded always sees a matching
		// pair.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		editor.putString(CACHED_JSON_TAG, json);
		editor.putLong("CACHED_JSON_DATE", System.currentTimeMillis());
		editor.commit();
	}
	
	
	
	// ========== FIRE INTERNAL INTERSTITIALS ==========

	/**
	 * Interstitial initialization and show logic
	 */
	public void showInternalInterstitiaAtStartupIfNeeded() {
		
		// first checks if there would be data to show and tries to download new remote data.
		
		updateDataIfNeeded();

		// once updated we can check if we can show an interstitial or not.
		
		showInterstitialIfNeeded();
	}
	
	/**
	 * Checks if an interstitial has to be shown.
	 * 
	 * It checks for
	 * - results of OnPause (coming from an external call or go to Home)
	 * - if an interstitial is currently on screen
	 * - if is the first execution
	 * - if the time from last interstitial is over
	 * - if the am list is empty
	 * - if all ad repeat counters have passed their limit
	 * ... finally shows the ad if all the above conditions are positive
	 */
	private void showInterstitialIfNeeded() {
		
		// Gates run in order, and the first failing one ends the call without showing anything.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		// checks first if we are skipping callback
		// time stamp of when we touch internal close button or external links (goto)
		long pauseTimeStamp = prefs.getLong("ON_PAUSE_TIME", 0);
		// An ON_PAUSE_TIME within the last 2 minutes (120000 ms) blocks display; an absent value
		// reads as 0 and never blocks.
		long currentTime = System.currentTimeMillis();
		
		//
		// time from onPause last call
		//
		
		if(currentTime < pauseTimeStamp + 2 * 60 * 1000){
			RBUtils.debugLog("[AdManager] Skipping display: onPause timeout");
		}
		else if(interstitialOnScreen) 
		{
			RBUtils.debugLog("[AdManager] Skipping display: interstitialOnScreen");
		}
		else if(isFirstExecution())
		{
			RBUtils.debugLog("[AdManager] Skipping display: first execution");
			// The first execution only clears the flag, so the earliest possible display is on a
			// later call.
			setFirstExecution();
		}
		
		else if(!isTimeOver()) 
		{
			RBUtils.debugLog("[AdManager] Skipping display: not time over");
		}
		
		else if(_adList.size() == 0)
		{
			RBUtils.debugLog("[AdManager] Skipping display: empty list");
		}
		else
		{	
			// When every eligible campaign has hit its limit, all counters are cleared before
			// choosing, so rotation starts over.
			if(areAllRepeatCountersCapped())
			{
				resetRepeatValues();
			}
			
			// gets ad to show
			
			final Ad adToShow = getInterstitialToShow();
			
			if(adToShow != null)
			{
				// delays interstitial show for N msecs
				
				long delay = prefs.getLong("rb_internalInterstitialTimeout", RBAppConstants.kDefaultInternalInterstitialFrequency);
				
				// Delay comes from rb_internalInterstitialTimeout in preferences, else 1500 ms.
				// Posting to the main looper builds the dialog on the UI thread.
				Handler handler = new Handler(Looper.getMainLooper());
				
				Runnable runnable = new Runnable() 
				{
					@Override
					public void run() {
						
						showInterstitial(adToShow);
					}
				};
				
				handler.postDelayed(runnable, delay);

			}
			else
			{
				RBUtils.debugLog("AdManager::showInterstitialIfNeeded no ad to show");
			}
		}
	}
	
	
	/**
	 * handles display of interstitial, from closing button
	 * to the full screen layout handling, touch and animations
	 */
	private void showInterstitial(final Ad tempCampaign) {
		
		RBUtils.debugLog("AdManager::showInterstitial entering showInterstitial() for " + tempCampaign.get_protocol());
		
		FrameLayout layout = activity.getWindow().getDecorView().findViewById(android.R.id.content);

		FrameLayout.LayoutParams framelayout_params = new FrameLayout.LayoutParams(
		        FrameLayout.LayoutParams.WRAP_CONTENT,  
		        FrameLayout.LayoutParams.WRAP_CONTENT,
		        Gravity.CENTER);

		// picFile is not null-checked here; both selection passes in getInterstitialToShow require
		// it to be set.
		Bitmap imageFile = BitmapFactory.decodeFile(tempCampaign.picFile.getPath());
		
		// If decoding fails, no dialog is built and interstitialOnScreen stays false.
		if(imageFile != null)
		{
			final ImageView imageView = new ImageView(activity);
			imageView.setLayoutParams(framelayout_params);
			imageView.setImageBitmap(imageFile);
			imageView.setScaleType(ScaleType.FIT_CENTER);
			
			
			// -------------------------------------
			//  here we scale in proportion to screen
			// -------------------------------------
			
			float imageAspectRatio = (float)imageFile.getHeight() / imageFile.getWidth();
			
			// Uses the size captured in the constructor, not the current window size.
			int screenWidth = getScreenWidth();
			int screenHeight = getScreenHeight();

			float offsetReductionPortrait = 30.0f;
			float offsetReductionLandscape = 60.f;

			boolean isScreenPortrait;
			
			if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				isScreenPortrait = true;
			else
				isScreenPortrait = false;

			float imageScale;
			
			// Up to 6 inches diagonal, portrait scale is (586 - 30) / 640 = 0.86875 and landscape
			// scale is (586 - 60) / 640 = 0.821875; larger screens use a fixed 0.68619794.
			if(isScreenPortrait){
				
				if(getScreenInches() <= 6){
					imageScale = ((586.0f - offsetReductionPortrait) ) * 1.0f / 640.0f;
				}
				else{
					imageScale = 0.68619794f;
				}
			}
			else{
				
				if(getScreenInches() <= 6){
					imageScale = ((586.0f - offsetReductionLandscape) ) * 1.0f / 640.0f;
				}
				else{
					imageScale = 0.68619794f;
				}
			}
			
			int FinalWidth = 0;
			int FinalHeight = 0;
			
			// Portrait fits the width and derives the height from the aspect ratio; landscape fits
			// the height. Example: width 1080, scale 0.86875 and a 600x900 image (ratio 1.5) give
			// 938 x 1407.
			if(isScreenPortrait){

				FinalWidth = (int)(screenWidth * imageScale); 
				FinalHeight = (int)((screenWidth * imageScale) * imageAspectRatio);
			}
			else{
				
				FinalWidth = (int)((screenHeight * imageScale) / imageAspectRatio);
				FinalHeight = (int)(screenHeight * imageScale);
			}

			// These are written into the params object the view already holds, which is passed
			// again to setContentView.
			imageView.getLayoutParams().width = FinalWidth;
			imageView.getLayoutParams().height = FinalHeight;

			// -------------------------------------
			//  here we instantiate the dialog
			// -------------------------------------
			
			final Dialog dial = new Dialog(activity);
			// Window features must be requested before setContentView.
			dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dial.setContentView(imageView, imageView.getLayoutParams());
			
			Window window = dial.getWindow();
			// A transparent background leaves only the image visible over the activity.
			window.setBackgroundDrawableResource(android.R.color.transparent);
			
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(window.getAttributes());
			// The dialog window fills the screen, while the image keeps its computed size, centred
			// by Gravity.CENTER.
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			window.setAttributes(lp);
			
			dial.show();
			interstitialOnScreen = true;
			
			Animation transitionIn = AnimationUtils.loadAnimation(imageView.getContext(),
					R.anim.interstitial_transition_in);

			Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
			fadeIn.setInterpolator(new DecelerateInterpolator());
			fadeIn.setDuration(800);

			// Passing false lets the fade and the loaded transition keep their own interpolators
			// while running together.
			AnimationSet animation = new AnimationSet(false);
			animation.addAnimation(fadeIn);
			animation.addAnimation(transitionIn);

			imageView.startAnimation(animation);
			
			// -------------------------------------
			//  here we instantiate the close button
			// -------------------------------------
			
			float scale = activity.getResources().getDisplayMetrics().density;

			// Side is one eighth of the image width in portrait or height in landscape, raised to
			// at least 0.3 inch (0.3 * 160 * density px). Example: density 3 and width 938 give
			// 117 px, about 0.24 inch, so 144 px.
			int closeButtonsize = isScreenPortrait ? (int) (FinalWidth / 8 + 0.5f) : (int) (FinalHeight / 8 + 0.5f);

						float inchWidth = closeButtonsize / (160.0f * scale);

						closeButtonsize = inchWidth < 0.3 ? (int) (0.3 * scale * 160.0) : closeButtonsize;

			
			FrameLayout.LayoutParams closeButtonParams = new FrameLayout.LayoutParams(
			        closeButtonsize,
			        closeButtonsize,
			        Gravity.NO_GRAVITY  );

			// Margins place the button's centre on the image's top-left corner, relative to the
			// constructor-time screen size.
			closeButtonParams.topMargin = (getScreenHeight() - FinalHeight) / 2 - closeButtonsize / 2;
			closeButtonParams.leftMargin = (getScreenWidth() - FinalWidth) / 2 - closeButtonsize / 2;
			
			final ImageView closeButton = new ImageView(activity);
			closeButton.setLayoutParams(closeButtonParams);
			closeButton.setImageResource(R.drawable.rb_close);
			closeButton.bringToFront();

			closeButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {

					Animation transitionOut = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.interstitial_transition_out);

					Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
					fadeOut.setInterpolator(new DecelerateInterpolator());
					fadeOut.setDuration(800);

					AnimationSet animation = new AnimationSet(false);
					animation.addAnimation(fadeOut);
					animation.addAnimation(transitionOut);

					imageView.startAnimation(animation);
					
					// Dismissal waits 1000 ms so the 800 ms fade-out can play; the button is
					// hidden and disabled at once so it cannot be tapped twice.
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run() {
							dial.dismiss();
							interstitialOnScreen = false;
						}
					}, 1000);

					
					closeButton.setVisibility(View.INVISIBLE);
					closeButton.setEnabled(false);
				}
			});
			
			// -----------------------------------
			//  here we instantiate the gesture detector
			// -----------------------------------
			
			final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
				
			    // A confirmed single tap, not part of a double tap, dismisses the dialog and opens
			    // the campaign store URL in a new task.
			    @Override
			    public boolean onSingleTapConfirmed(MotionEvent e) {
			    	
			    	interstitialOnScreen = false;
			     	
					dial.dismiss();
					
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tempCampaign.get_storeUrl()));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);
					
					return true;
			    }
			});
			
			// shows the close button and enables touches after a delay
			
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run() {
					
					// For the first 2000 ms the image has no close button and no touch listener,
					// so the interstitial cannot be closed or tapped through.
					dial.addContentView(closeButton, closeButtonParams);
					imageView.setOnTouchListener(new OnTouchListener(){
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return !gestureDetector.onTouchEvent(event);
						}
					});
				}
			}, 2000);

			RBUtils.debugLog("AdManager::showInterstitial Showing interstitial: " + tempCampaign.toString());
		}
		else {
			RBUtils.debugLog("AdManager::showInterstitial not showing due to empty image");
		}
	}
	
	private boolean validRepeatCounter(Ad ad)
	{
		// An absent counter reads as 0, so an ad with repeat 0 never passes this check.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		RBUtils.debugLog("repeat counter: " + prefs.getInt(REPEAT_COUNTER_TAG + ad.get_campaignId(), 0) + " max: " + ad.get_repeat());
		return prefs.getInt(REPEAT_COUNTER_TAG + ad.get_campaignId(), 0) < ad.get_repeat();
	}
	
	private boolean canShowInterstitial(Ad ad, boolean considerImageCaching, boolean considerAppInstallation, boolean considerRepeatCounter)
	{
		// Each flag enables one check, and a disabled check always passes; the fallback pass
		// (true, true, false) therefore ignores repeat counts.
		boolean result = true;
		
		boolean imageOK = true;
		if(considerImageCaching && ad.picFile == null)
		{
			imageOK = false;
		}
		
		boolean installationOK = true;
		if(considerAppInstallation && isPackageInstalled(ad.get_protocol()))
		{
			installationOK = false;
		}
		
		boolean repeatOK = true;
		if(considerRepeatCounter && !validRepeatCounter(ad))
		{
			repeatOK = false;
		}
		
		if(!imageOK || !installationOK || !repeatOK)
			result = false;
		
		return result;
	}
	
	
}
