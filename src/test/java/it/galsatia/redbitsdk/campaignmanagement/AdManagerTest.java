/*
 * Drives MainActivity and AdManager under Robolectric against AdService, a local HTTP server that
 * the JVM proxy settings route the ad requests to. It then checks what AdManager leaves in the
 * default SharedPreferences and the files folder. A first start fetches and caches the campaigns
 * and their images, and a later start reads them back and shows the interstitial dialog after a
 * delay, so most tests chain firstStart and start. finishBackgroundTasks runs the AsyncTask
 * executor and the main looper until both are idle. idleFor advances the paused main looper's
 * clock for the timed steps.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import static adservice.Launcher.finishBackgroundTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import adservice.AdService;
import it.tinygames.plainescape.MainActivity;
import it.tinygames.plainescape.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest
{
	/**
	 * Milliseconds in a minute, used for timestamps set relative to now.
	 */
	private static final long MINUTE = 60 * 1000;
	
	private AdService adService;
	private SharedPreferences prefs;
	
	/**
	 * Each test gets a fresh server on a free port. Its start also sets http.proxyHost and
	 * http.proxyPort, so the app's HTTP requests reach it whatever host their URLs name.
	 */
	@Before
	public void startAdService() throws Exception {
		adService = new AdService();
		adService.start();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}
	
	@After
	public void stopAdService() {
		adService.stop();
	}
	
	/** the first start: fetches the campaigns and their images, and is closed again */
	private MainActivity firstStart() throws Exception {
		// setup runs onCreate through onResume, so the campaigns request is already queued. The
		// activity is torn down only after every download and cacheAd call has run.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		finishBackgroundTasks();
		controller.pause().stop().destroy();
		return controller.get();
	}
	
	/** a start, and the time it waits before an interstitial shows */
	private void start() throws Exception {
		// 1500 ms of looper time covers the wait before the interstitial shows.
		Robolectric.buildActivity(MainActivity.class).setup();
		finishBackgroundTasks();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
	}
	
	/** the interstitial of a second start, 2 s after it shows: its close button and touches are on */
	private Dialog interstitialTwoSecondsOn() throws Exception {
		// Adds 2000 ms after the dialog shows, the time the close button and touch handling need
		// before they turn on.
		firstStart();
		start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		return ShadowDialog.getLatestDialog();
	}
	
	/**
	 * Builds one campaign JSON object. status is a string, repeat is 1, both image URLs point at
	 * the served images, and app fills both protocol and the store link.
	 */
	private static String campaign(String campaignId, String status, String app) {
		return "{\"campaignId\": \"" + campaignId + "\", \"status\": \"" + status + "\", \"protocol\": \"" + app
				+ "\", \"repeat\": 1, \"storeUrl\": \"market://details?id=" + app
				+ "\", \"imageUrlPortrait\": \"http://cloud.example/service/1/portrait.png\""
				+ ", \"imageUrlLandscape\": \"http://cloud.example/service/1/landscape.png\"}";
	}
	
	/**
	 * The path is relative to the working directory, so the tests expect to run from the project
	 * root.
	 */
	private static String stubCampaigns() throws Exception {
		return new String(Files.readAllBytes(new File("stubs/campaigns.json").toPath()), "UTF-8");
	}
	
	// ========== starts, close and store ==========
	
	@Test
	public void firstStartCachesTheCampaignsAndTheImagesOfTheShownOnes() throws Exception {
		MainActivity activity = firstStart();
		
		// The raw reply must be cached verbatim. Only campaigns 102 and 103 get an image file, and
		// 101 gets none.
		assertEquals(stubCampaigns(), prefs.getString("CACHED_JSON", ""));
		assertFalse(new File(activity.getFilesDir(), "101").exists());
		assertTrue(new File(activity.getFilesDir(), "102").exists());
		assertTrue(new File(activity.getFilesDir(), "103").exists());
	}
	
	@Test
	public void secondStartShowsTheCampaignsImageInADialog() throws Exception {
		firstStart();
		start();
		
		// The image view is the content view's first child, and its bitmap must be 60 by 90
		// pixels.
		Dialog interstitial = ShadowDialog.getLatestDialog();
		assertTrue(interstitial.isShowing());
		ViewGroup content = interstitial.findViewById(android.R.id.content);
		BitmapDrawable image = (BitmapDrawable) ((ImageView) content.getChildAt(0)).getDrawable();
		assertEquals(60, image.getBitmap().getWidth());
		assertEquals(90, image.getBitmap().getHeight());
	}
	
	@Test
	public void closeButtonComesAfterTwoSecondsAndDismissesTheInterstitial() throws Exception {
		Dialog interstitial = interstitialTwoSecondsOn();
		
		// The close button is the second child, drawn from rb_close. A click hides it at once, but
		// the dialog stays up until 1000 more ms of looper time pass.
		ImageView closeButton = (ImageView) ((ViewGroup) interstitial.findViewById(android.R.id.content)).getChildAt(1);
		assertEquals(R.drawable.rb_close, shadowOf(closeButton.getDrawable()).getCreatedFromResId());
		closeButton.performClick();
		assertEquals(View.INVISIBLE, closeButton.getVisibility());
		assertTrue(interstitial.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse(interstitial.isShowing());
	}
	
	@Test
	public void tapOnTheImageDismissesTheInterstitialAndOpensTheStore() throws Exception {
		Dialog interstitial = interstitialTwoSecondsOn();
		
		View image = ((ViewGroup) interstitial.findViewById(android.R.id.content)).getChildAt(0);
		long time = SystemClock.uptimeMillis();
		// A down and an up at (10, 10), 50 ms apart, form a tap. After 500 ms the dialog is gone
		// and a VIEW intent for the campaign's store link has been started.
		image.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		
		assertFalse(interstitial.isShowing());
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.rollingball", store.getDataString());
	}
	
	// ========== campaign data ==========
	
	@Test
	public void cachedCampaignsAreUsedWhileFreshOrOfflineAndReplacedOnceStaleOnline() throws Exception {
		// Campaign 201's image file shows that the cached JSON was parsed, and each phase expects
		// it to have been downloaded again.
		String cached = "[" + campaign("201", "1", "com.example.cached") + "]";
		File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "201");
		
		// fresh: used, and the service is not asked
		prefs.edit().putString("CACHED_JSON", cached).putLong("CACHED_JSON_DATE", System.currentTimeMillis()).commit();
		start();
		assertEquals(cached, prefs.getString("CACHED_JSON", ""));
		assertTrue(image.delete());
		
		// stale and offline: used
		prefs.edit().putLong("CACHED_JSON_DATE", System.currentTimeMillis() - 4 * MINUTE).commit();
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		start();
		assertEquals(cached, prefs.getString("CACHED_JSON", ""));
		assertTrue(image.exists());
		
		// stale and online: the service's reply replaces it
		shadowOf(connectivity).setActiveNetworkInfo(online);
		start();
		assertEquals(stubCampaigns(), prefs.getString("CACHED_JSON", ""));
	}
	
	@Test
	public void parseJsonLeavesOutOffAndInstalledCampaignsAndKeepsFiveAtMost() throws Exception {
		// Eight campaigns: 301 is off, 302 names the test app's own installed package, and 303 to
		// 308 are six eligible ones. Only 303 to 307 may get images. So the off and installed
		// campaigns are dropped, and of the six eligible ones the first five are kept, leaving 308
		// out.
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		StringBuilder json = new StringBuilder("[" + campaign("301", "0", "com.example.off"));
		json.append(", ").append(campaign("302", "1", activity.getPackageName()));
		for(int i = 303; i <= 308; i++)
			json.append(", ").append(campaign(String.valueOf(i), "1", "com.example.app" + i));
		
		assertTrue(new AdManager(activity).parseJson(json.append("]").toString()));
		finishBackgroundTasks();
		for(int i = 301; i <= 308; i++)
			assertEquals("campaign " + i, i >= 303 && i <= 307, new File(activity.getFilesDir(), String.valueOf(i)).exists());
	}
	
	@Test
	public void replyThatIsNotAJsonArrayIsNotCached() throws Exception {
		// Serving the PNG as the campaigns reply makes parseJson fail, so CACHED_JSON is never
		// written.
		adService.campaignsFile = "portrait.png";
		firstStart();
		assertEquals("", prefs.getString("CACHED_JSON", ""));
	}
	
	@Test
	public void campaignIdLeavingTheFilesFolderIsNeitherDownloadedNorMarkedReady() throws Exception {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AdManager adManager = new AdManager(activity);
		
		// The id ../x names a path outside the files folder. The test expects no file there, and
		// no interstitial even after cacheAd is called for that id directly.
		adManager.parseJson("[" + campaign("../x", "1", "com.example.escape") + "]");
		finishBackgroundTasks();
		assertFalse(new File(activity.getFilesDir(), "../x").exists());
		adManager.cacheAd("../x");
		assertNull(adManager.getInterstitialToShow());
	}
	
	// ========== showing ==========
	
	@Test
	public void nothingShowsOnTheFirstRunWhichIsThenMarked() throws Exception {
		firstStart();
		// Removing FIRST_EXECUTION makes the next start a first run: no dialog shows, and the flag
		// is then stored as false.
		prefs.edit().remove("FIRST_EXECUTION").commit();
		start();
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(prefs.getBoolean("FIRST_EXECUTION", true));
	}
	
	@Test
	public void nothingShowsWithinThirtyMinutesOfTheLastShowing() throws Exception {
		firstStart();
		// TIMESTAMP holds the last showing. 29 minutes ago blocks a dialog and 31 minutes ago lets
		// one show, which puts the gap at 30 minutes.
		prefs.edit().putLong("TIMESTAMP", System.currentTimeMillis() - 29 * MINUTE).commit();
		start();
		assertNull(ShadowDialog.getLatestDialog());
		
		prefs.edit().putLong("TIMESTAMP", System.currentTimeMillis() - 31 * MINUTE).commit();
		start();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
	
	@Test
	public void showingCountsAgainstTheRepeatCapAndTheCountsResetOnceAllAreCapped() throws Exception {
		firstStart();
		// With 102's counter preset to 2, the first start shows 103 and counts it to 1. Removing
		// TIMESTAMP lifts the 30-minute gap. The next start resets the counters, shows 102 so that
		// it counts 1, and drops 103's key, for two dialogs in all.
		prefs.edit().putInt("REPEAT_COUNTER_102", 2).commit();
		start();
		assertEquals(1, prefs.getInt("REPEAT_COUNTER_103", 0));
		
		prefs.edit().remove("TIMESTAMP").commit();
		start();
		assertEquals(1, prefs.getInt("REPEAT_COUNTER_102", 0));
		assertFalse(prefs.contains("REPEAT_COUNTER_103"));
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}
}
