// Stand-in for the phone and its player, under Robolectric (the host): it starts the ad service stand-in,
// opens the game's start Activity and runs its main looper until the campaigns and their images are in,
// closes it, then opens it again and runs the looper until the interstitial has shown, printing the app's
// log. It asserts nothing and `mvn -B test` leaves it out; start it with `mvn -B test -Dtest=Launcher`.
package adservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import it.tinygames.plainescape.MainActivity;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		AdService adService = new AdService();
		adService.start();
		try {
			ActivityController<MainActivity> firstStart = Robolectric.buildActivity(MainActivity.class).setup();
			runMainLooperUntil(() -> campaignsIn(firstStart.get()));
			firstStart.pause().stop().destroy();
			
			Robolectric.buildActivity(MainActivity.class).setup();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			Dialog interstitial = ShadowDialog.getLatestDialog();
			System.out.println(interstitial != null && interstitial.isShowing() ? "Launcher: interstitial shown" : "Launcher: no interstitial");
		}
		finally {
			adService.stop();
		}
	}
	
	/** true once the campaigns JSON is cached and the image of each status-"1" campaign is in the files folder */
	public static boolean campaignsIn(Context context) {
		String json = PreferenceManager.getDefaultSharedPreferences(context).getString("CACHED_JSON", "");
		try {
			JSONArray campaigns = new JSONArray(json);
			for(int i = 0; i < campaigns.length(); i++) {
				if(campaigns.getJSONObject(i).getString("status").equals("1")
						&& !new File(context.getFilesDir(), campaigns.getJSONObject(i).getString("campaignId")).exists())
					return false;
			}
			return true;
		}
		catch (JSONException e) {
			return false;
		}
	}
	
	/** idles the main looper, while the app's background tasks work, until done or 10 s have passed */
	public static void runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
		long deadline = System.nanoTime() + 10_000_000_000L;
		while(!done.getAsBoolean() && System.nanoTime() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
