// Stand-in for the phone and its player, under Robolectric (the host): it starts the ad service stand-in,
// opens the game's start Activity and runs its background tasks until the campaigns and their images are in,
// closes it, then opens it again and runs the looper until the interstitial has shown, printing the app's
// log. It asserts nothing and `mvn -B test` leaves it out; start it with `mvn -B test -Dtest=Launcher`.
package adservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;

import it.tinygames.plainescape.MainActivity;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
			finishBackgroundTasks();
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
	
	/** runs the app's background tasks, and all that their results start on the main looper, to the end */
	public static void finishBackgroundTasks() throws InterruptedException {
		while(true) {
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			done.await(10, TimeUnit.SECONDS);
			if(shadowOf(Looper.getMainLooper()).isIdle())
				return;
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
