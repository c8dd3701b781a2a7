// Stand-in for the ad service's AdSize: the banner size only.
package com.google.android.gms.ads;

public class AdSize {
	/**
	 * Only BANNER exists here; the real class has more sizes and width and height getters.
	 */
	public static final AdSize BANNER = new AdSize();
}
