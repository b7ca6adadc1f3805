/*
 * Stand-in for the AppBrain ad SDK, which no registry serves: it holds only the members that
 * MainActivity calls and shows no ad; an interstitial that is asked for is only logged.
 */
package com.appbrain;

import android.content.Context;
import android.util.Log;

public final class AppBrain {

	private static final Ads ADS = new Ads();

	public static void init(Context context) {
	}

	public static Ads getAds() {
		return ADS;
	}

	public static final class Ads {

		/* Returns false: the stand-in has no ad to show. */
		public boolean showInterstitial(Context context) {
			Log.i("AppBrain", "interstitial asked for; the stand-in shows no ad");
			return false;
		}
	}
}
