package it.galsatia.redbitsdk.campaignmanagement;

import static adservice.Launcher.campaignsIn;
import static adservice.Launcher.runMainLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import adservice.AdService;
import it.tinygames.plainescape.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest
{
	private AdService adService;
	
	@Before
	public void startAdService() throws Exception {
		adService = new AdService();
		adService.start();
	}
	
	@After
	public void stopAdService() {
		adService.stop();
	}
	
	/** the first start: fetches the campaigns and their images, and is closed again */
	private MainActivity firstStart() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		runMainLooperUntil(() -> campaignsIn(controller.get()));
		controller.pause().stop().destroy();
		return controller.get();
	}
	
	@Test
	public void firstStartCachesTheCampaignsAndTheImagesOfTheShownOnes() throws Exception {
		MainActivity activity = firstStart();
		
		assertEquals(new String(Files.readAllBytes(new File("stubs/campaigns.json").toPath()), "UTF-8"),
				PreferenceManager.getDefaultSharedPreferences(activity).getString("CACHED_JSON", ""));
		// the images are fetched one after another: the status-"0" campaign, first in the reply, would come first
		assertFalse(new File(activity.getFilesDir(), "101").exists());
		assertTrue(new File(activity.getFilesDir(), "102").exists());
		assertTrue(new File(activity.getFilesDir(), "103").exists());
	}
	
	@Test
	public void secondStartShowsTheCampaignsImageInADialog() throws Exception {
		firstStart();
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		
		Dialog interstitial = ShadowDialog.getLatestDialog();
		assertTrue(interstitial.isShowing());
		ViewGroup content = interstitial.findViewById(android.R.id.content);
		BitmapDrawable image = (BitmapDrawable) ((ImageView) content.getChildAt(0)).getDrawable();
		assertEquals(60, image.getBitmap().getWidth());
		assertEquals(90, image.getBitmap().getHeight());
	}
}
