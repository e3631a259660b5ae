/*
 * Stand-in for the ad SDK's ad request (the ad service cannot be had here): built by its Builder
 * and handed to AdView.loadAd.
 */
package com.google.android.gms.ads;

public class AdRequest {
	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
