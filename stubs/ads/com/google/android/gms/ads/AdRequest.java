// Stand-in for the ad service (not served on Maven Central): no ads are fetched or shown.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
