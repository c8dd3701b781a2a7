package com.appspot.downsample;

import android.graphics.Color;

public class ColorMap {
	int[] colors;

	// Jet colour map of n colours: dark blue for index 0, then blue, cyan, yellow, red, and dark
	// red for index n-1.
	public static ColorMap getJet(int n) {
		ColorMap map = new ColorMap();
		map.colors = new int[n];
		for (int i = 0; i < n; i++) {
			// x runs from 0 to 4; with n = 5, index 2 gives x = 2 and rgb(128, 255, 128). With n =
			// 1, x is NaN and the colour is black.
			double x = 4.0 * i / (n - 1);
			map.colors[i] = Color.rgb(channel(x - 3), channel(x - 2), channel(x - 1));
		}
		return map;
	}

	// Each channel peaks over the unit around its centre and falls to 0 one and a half units away.
	private static int channel(double x) {
		return (int) Math.round(255 * Math.max(0, Math.min(1, 1.5 - Math.abs(x))));
	}

	public int getColor(int i) {
		return colors[i];
	}
}
