/*
 * Stand-in for Google's AdRequest: an ad service is not rebuilt here. The stand-in AdView loads
 * nothing, so a request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
