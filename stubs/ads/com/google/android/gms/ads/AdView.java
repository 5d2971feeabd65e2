// Stand-in for the ad service (not served on Maven Central): no ads are fetched or shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The banner slot: a plain view that keeps the request it was asked to load. */
public class AdView extends View {

	private AdRequest request;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		// Only kept here; the real AdView fetches and shows an ad.
		this.request = request;
	}

	public AdRequest getLoadedRequest() {
		return request;
	}
}
