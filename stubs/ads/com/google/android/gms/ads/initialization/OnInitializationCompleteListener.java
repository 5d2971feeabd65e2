// Stand-in for the ad service (not served on Maven Central): no ads are fetched or shown.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
	void onInitializationComplete(InitializationStatus initializationStatus);
}
