/*
 * Ties AdManager to the game's start Activity: AdManager is built and initialised before the
 * startup interstitial check, and resume and stop are forwarded after the framework calls.
 */
package it.tinygames.plainescape;

import android.app.Activity;
import android.os.Bundle;

import it.galsatia.redbitsdk.campaignmanagement.AdManager;

public class MainActivity extends Activity
{
	private AdManager adManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adManager = new AdManager(this);
		adManager.onCreate();
		adManager.showInternalInterstitiaAtStartupIfNeeded();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		adManager.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		adManager.onStop();
	}
}
