/*
 * Starts MainActivity under Robolectric and checks the first screen. The content frame's first
 * child is the spectrogram view, which fills the frame with a positive width, and its second child
 * is an ad view. The test also checks that a recorder exists and that the options menu has five
 * items, with the record item reading Record.
 */
package com.appspot.downsample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void startsWithMapAdRecorderAndMenu() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs the main-thread work posted during start-up, so layout has given the views their
		// sizes before they are measured.
		ShadowLooper.idleMainLooper();
		MainActivity activity = controller.get();
		FrameLayout root = (FrameLayout) activity.findViewById(android.R.id.content);
		FrameLayout frame = (FrameLayout) root.getChildAt(0);
		View map = frame.getChildAt(0);
		assertTrue(map instanceof MainActivity.VisualizerView);
		assertEquals(frame.getWidth(), map.getWidth());
		assertEquals(frame.getHeight(), map.getHeight());
		assertTrue(map.getWidth() > 0);
		assertTrue(frame.getChildAt(1) instanceof AdView);
		assertNotNull(activity.recorder);
		// The menu is read by reflection from the activity's field named menu.
		Menu menu = ReflectionHelpers.getField(activity, "menu");
		assertEquals(5, menu.size());
		assertEquals("Record", menu.findItem(R.id.record).getTitle());
	}
}
