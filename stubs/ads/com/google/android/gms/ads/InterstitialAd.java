// Stand-in for the ad service (not served on Maven Central): no ads are fetched or shown.
package com.google.android.gms.ads;

import android.content.Context;

/** A full-screen ad: loadAd makes it ready, show() shows nothing and uses it up. */
public class InterstitialAd {

	private String adUnitId;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void loadAd(AdRequest request) {
		// Ready at once, unlike the real ad, which loads over the network.
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		loaded = false;
	}
}
