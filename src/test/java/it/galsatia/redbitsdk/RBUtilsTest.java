/*
 * Checks three RBUtils helpers under Robolectric against the test application: package name
 * formatting, the installed-app check, and opening a URL.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RBUtilsTest
{
	@Test
	public void formatPackageNameJoinsAllButTheFirstTwoParts() {
		// Four parts drop com and example and join the rest without a dot, so rolling.ball becomes
		// rollingball. A name with exactly two parts comes back unchanged.
		assertEquals("rollingball", RBUtils.formatPackageName("com.example.rolling.ball"));
		assertEquals("example.game", RBUtils.formatPackageName("example.game"));
	}
	
	@Test
	public void checkInstalledAppFindsOnlyInstalledApps() {
		Application game = RuntimeEnvironment.getApplication();
		// The test application's own package counts as installed, while a package never registered
		// with the package manager does not.
		assertTrue(RBUtils.checkInstalledApp(game, game.getPackageName()));
		assertFalse(RBUtils.checkInstalledApp(game, "com.example.rollingball"));
	}
	
	@Test
	public void openUrlViewsTheUrlAsANewTask() {
		Application game = RuntimeEnvironment.getApplication();
		RBUtils.openUrl(game, "market://details?id=com.example.rollingball");
		
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.example.rollingball", intent.getDataString());
		// The flag is needed because the URL is opened from an application Context rather than an
		// Activity, and Android refuses to start an activity from such a context without it.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
