package com.alrorex.helper;

import android.app.Activity;
import android.app.Dialog;

/**
 * Stand-in for the ad network, which is not available here: it loads and shows no ads, so every
 * screen runs as it does when no ad is ready.
 */
public class AdManager {
	private static AdManager instance = new AdManager();

	private AdManager() {
	}

	public static AdManager shared() {
		return instance;
	}

	public void init(Activity activity) {
	}

	public void loadAndShowBannerAd(Activity activity, boolean show, String caller) {
	}

	public boolean isBannerAdLoaded() {
		return false;
	}

	public void showInterstitialAd(Activity activity, int unused, int percentage) {
	}

	public void showInterstitialAd(Dialog dialog, int unused, int percentage) {
	}

	public boolean shouldShowFullScreenAd() {
		return false;
	}

	public boolean wasFullScreenClieked() {
		return false;
	}

	public void reset() {
	}
}
