/*
 * Drives MainActivity under Robolectric with native graphics. A fake audio source feeds a
 * one-second 880 Hz tone, and menu clicks start and stop recording. The tests then poll until the
 * background analysis task finishes and read pixels of the drawn spectrogram. Helpers build
 * multi-pointer touch events for taps, three-finger drags and two-finger pinches, and tests check
 * the note range and start time these change. The order matters: feedTone comes before a record
 * click, and each drawing check follows waitForAnalysis. MainActivity.data and startTime are
 * static, so some tests clear data themselves.
 */
package com.appspot.downsample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	MainActivity activity;
	MainActivity.VisualizerView view;

	@Before
	public void start() {
		// setup() runs create, start and resume; idling the main looper then runs what they posted
		// before the view is read by reflection.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		view = ReflectionHelpers.getField(activity, "view");
	}

	// One second of an 880 Hz tone at the recorder's rate, then nothing more.
	void feedTone() {
		final int rate = activity.sampleRate;
		// Two bytes per 16-bit sample, so one second is rate*2 bytes, e.g. 16000 bytes at 8000 Hz;
		// the amplitude of 10000 stays within the short range.
		final byte[] tone = new byte[rate * 2];
		ByteBuffer b = ByteBuffer.wrap(tone).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < rate; i++) {
			b.putShort((short) (10000 * Math.sin(2 * Math.PI * 880 * i / rate)));
		}
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Each call installs a fresh source with its own count, so calling feedTone again
			// replays the tone from the start.
			int fed = 0;

			@Override
			public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
				int n = Math.min(size, tone.length - fed);
				// Once the tone is used up, the source pauses 1 ms and returns 0, so the reading
				// thread keeps going without spinning hard.
				if (n == 0)
					LockSupport.parkNanos(1000000);
				System.arraycopy(tone, fed, audioData, offset, n);
				fed += n;
				return n;
			}
		});
	}

	void waitFor(String what, Callable<Boolean> done) throws Exception {
		// Polls for up to two minutes and runs main-thread work between checks, so toasts and task
		// callbacks posted there can take place.
		long end = System.currentTimeMillis() + 120000;
		while (!done.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	/**
	 * Task already waited on, so the next waitForAnalysis needs a newer task rather than passing
	 * at once on an old finished one.
	 */
	AsyncTask<Void, Void, Void> analysed;

	void waitForAnalysis() throws Exception {
		waitFor("the analysis", () -> activity.task != analysed && activity.task.getStatus() == AsyncTask.Status.FINISHED);
		analysed = activity.task;
		// Runs anything the finished task left queued on the main thread before the caller
		// inspects the drawing.
		ShadowLooper.idleMainLooper();
	}

	void recordTone() throws Exception {
		feedTone();
		shadowOf(activity).clickMenuItem(R.id.record);
		assertTrue(activity.isRecording);
		// sampleRate*2 bytes is the whole one-second tone; the second click then stops the
		// recording.
		waitFor("the tone", () -> activity.byteNumber >= activity.sampleRate * 2);
		shadowOf(activity).clickMenuItem(R.id.record);
		assertFalse(activity.isRecording);
		waitForAnalysis();
	}

	// Row of each note at the middle of the first second: only 880 Hz (note 81) reaches the top colour.
	void assertToneRow() {
		// There are width/sectionTime pixels per second, halved for the middle of the first
		// second; e.g. width 1000 and sectionTime 10 give x = 50.
		int x = view.getWidth() / activity.sectionTime / 2;
		int top = ColorMap.getJet(128).getColor(127);
		for (int note = activity.startNote; note < activity.endNote; note++) {
			// Rows count up from the bottom, so with height 200, unitHeight 10 and startNote 70,
			// note 81 sits at 200 − 11.5·10 = 85.
			int y = (int) (view.height - (note - activity.startNote + 0.5f) * view.unitHeight);
			// Checked both ways: note 81's row has the top Jet colour and no other row does.
			assertEquals("note " + note, note == 81, view.cache.getPixel(x, y) == top);
		}
	}

	MotionEvent touch(int action, float[]... points) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
		}
		long now = SystemClock.uptimeMillis();
		// Pointer ids follow argument order, so the same array position keeps the same id across
		// successive events.
		return MotionEvent.obtain(now, now, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	int pointer(int action, int index) {
		// Packs the pointer index into the action bits; e.g. ACTION_POINTER_DOWN (5) with index 2
		// gives 5 | 2<<8 = 517.
		return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	}

	@Test
	public void recordDrawsTheToneInItsNoteRow() throws Exception {
		// A recent.raw that cannot be written stops the recording and says so.
		File recent = new File(Environment.getExternalStorageDirectory(), "recent.raw");
		// A directory at that path makes writing the file fail.
		recent.mkdir();
		feedTone();
		shadowOf(activity).clickMenuItem(R.id.record);
		waitFor("the failure", () -> ("Could not write " + recent).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isRecording);
		waitForAnalysis();
		// Removing the directory lets the next recording write the file.
		recent.delete();

		recordTone();
		assertEquals("Record", ReflectionHelpers.<Menu>getField(activity, "menu").findItem(R.id.record).getTitle());
		// The file holds the recorded bytes plus sectionTime more seconds of 16-bit samples.
		assertEquals(activity.byteNumber + activity.sectionTime * activity.sampleRate * 2, recent.length());
		assertToneRow();
	}

	@Test
	public void recentDrawsTheLastRecordingAndSurvivesNone() throws Exception {
		// No recorder found and no recent.raw: nothing starts.
		AudioRecord recorder = activity.recorder;
		activity.recorder = null;
		shadowOf(activity).clickMenuItem(R.id.recent);
		assertNull(activity.task);
		activity.recorder = recorder;
		recordTone();
		view.initCanvas();
		// Clearing the static data forces Recent to load the recording back from recent.raw, which
		// is why its length matches the file check in the record test.
		MainActivity.data = null;
		shadowOf(activity).clickMenuItem(R.id.recent);
		waitForAnalysis();
		assertEquals(activity.byteNumber + activity.sectionTime * activity.sampleRate * 2, MainActivity.data.length);
		assertToneRow();
	}

	@Test
	public void openPlaysTheChosenSongWhileRecording() throws Exception {
		File music = new File(Environment.getExternalStorageDirectory(), MainActivity.directory);
		music.mkdirs();
		File song = new File(music, "song.mp3");
		new FileOutputStream(song).close();
		// The song is an empty file; the player shadow is told it lasts 3000 ms and takes 10 ms to
		// prepare.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 10));

		shadowOf(activity).clickMenuItem(R.id.open);
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		ChooseSongActivity chooser = Robolectric.buildActivity(ChooseSongActivity.class, started).setup().get();
		ListView list = chooser.getListView();
		assertEquals(1, list.getCount());
		assertEquals("song.mp3", list.getItemAtPosition(0));
		// Clicking the only row returns its name and absolute path with RESULT_OK.
		list.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		Intent result = shadowOf(chooser).getResultIntent();
		assertEquals("song.mp3", result.getStringExtra("sfName"));
		assertEquals(song.getAbsolutePath(), result.getStringExtra("sfPath"));

		// The recording under way is finished before the song's starts.
		MainActivity.data = null;
		feedTone();
		shadowOf(activity).clickMenuItem(R.id.record);
		waitFor("the tone", () -> activity.byteNumber >= activity.sampleRate * 2);
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
		// One recorded second plus sectionTime more seconds, the same padding as in recent.raw.
		assertEquals((1 + activity.sectionTime) * activity.sampleRate * 2, MainActivity.data.length);
		// A fresh tone feeds the new recording started together with the song.
		feedTone();
		assertTrue(activity.isRecording);
		// 100 ms covers the 10 ms preparation, so playback has begun.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(activity.mp.isPlaying());
		assertEquals("Stop", ReflectionHelpers.<Menu>getField(activity, "menu").findItem(R.id.record).getTitle());
		waitForAnalysis();
		waitFor("the tone", () -> activity.byteNumber >= activity.sampleRate * 2);
		// Three seconds reaches the song's 3000 ms end, which stops both the player and the
		// recording.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertFalse(activity.isRecording);
		assertFalse(activity.mp.isPlaying());
		waitForAnalysis();
		assertToneRow();
	}

	@Test
	public void backingOutOfTheChooserStartsNothing() {
		shadowOf(activity).clickMenuItem(R.id.open);
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		ChooseSongActivity chooser = Robolectric.buildActivity(ChooseSongActivity.class, started).setup().get();
		// The Music folder is empty in this test, so the list has no rows.
		assertEquals(0, chooser.getListView().getCount());
		chooser.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
		// A cancelled result with no intent must start neither recording nor a player.
		shadowOf(activity).receiveResult(started, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertFalse(activity.isRecording);
		assertNull(activity.mp);
	}

	@Test
	public void dragAndZoomShowTheirHints() {
		shadowOf(activity).clickMenuItem(R.id.drag);
		assertEquals("Use 3 fingers to move up or down.", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(R.id.zoom);
		assertEquals("Use 2 fingers to zoom in or out.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapShowsTheNoteUnderTheFinger() throws Exception {
		// A tap before anything has been recorded must not throw.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[] { 50, 50 }));
		recordTone();
		int y = (int) (view.height - (85 - activity.startNote + 0.5f) * view.unitHeight);
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[] { 50, y }));
		// In MIDI numbering, 84 is C6, so 85 is C sharp in that octave.
		assertEquals("N85.C#6", view.userSelectFreq);
		assertEquals(50, view.cx);
		assertEquals(y, view.cy);
	}

	void threeFingerDrag(float dx, float dy) {
		// Three fingers 50 px apart on one line are all moved by the same dx and dy, then lifted
		// in reverse order.
		float[] a = { 100, 100 }, b = { 150, 100 }, c = { 200, 100 };
		float[] a1 = { 100 + dx, 100 + dy }, b1 = { 150 + dx, 100 + dy }, c1 = { 200 + dx, 100 + dy };
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, a));
		view.dispatchTouchEvent(touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), a, b));
		view.dispatchTouchEvent(touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 2), a, b, c));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, a1, b1, c1));
		assertTrue(view.pan);
		view.dispatchTouchEvent(touch(pointer(MotionEvent.ACTION_POINTER_UP, 2), a1, b1, c1));
		view.dispatchTouchEvent(touch(pointer(MotionEvent.ACTION_POINTER_UP, 1), a1, b1));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, a1));
	}

	@Test
	public void threeFingerDragMovesNotesAndTime() throws Exception {
		// Before any recording the drag redraws nothing, and the analysis ends without an error.
		threeFingerDrag(-100, 0);
		waitForAnalysis();
		assertFalse(activity.task.isCancelled());
		assertEquals(70, activity.startNote);

		recordTone();
		// Up or down moves by whole rows, the larger of the two moves wins.
		threeFingerDrag(10, 3.5f * view.unitHeight);
		// 3.5 rows becomes 3 whole rows, so 70 becomes 73 and the range keeps its 20 notes up to
		// 93; moving the fingers down raises the notes.
		assertEquals(73, activity.startNote);
		assertEquals(93, activity.endNote);
		assertEquals(0, MainActivity.startTime);
		waitForAnalysis();
		assertFalse(view.pan);
		assertToneRow();
		// Half a view width to the left is half a section later; back right stops at 0.
		threeFingerDrag(-view.getWidth() / 2, 0);
		assertEquals(7, MainActivity.startTime);
		waitForAnalysis();
		threeFingerDrag(view.getWidth(), 0);
		assertEquals(0, MainActivity.startTime);
		waitForAnalysis();
		// Far down stops at the top note, with as many notes as before.
		threeFingerDrag(0, 40 * view.unitHeight);
		// maxNote − 20 keeps the 20-note span.
		assertEquals(activity.maxNote - 20, activity.startNote);
		assertEquals(activity.maxNote, activity.endNote);
		waitForAnalysis();
	}

	// Two fingers on a diagonal through the middle of the view, from and to that far from it.
	void pinch(float from, float to) throws Exception {
		int x = view.getWidth() / 2, y = view.height / 2;
		// Offsetting both x and y by d puts each finger d·√2 from the centre, so the spacing
		// scales by to/from.
		float[] a = { x - from, y - from }, b = { x + from, y + from };
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, a));
		view.dispatchTouchEvent(touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), a, b));
		for (int step = 1; step <= 4; step++) {
			// Four equal steps; e.g. 70 to 140 passes through 87.5, 105, 122.5 and 140.
			float d = from + (to - from) * step / 4;
			a = new float[] { x - d, y - d };
			b = new float[] { x + d, y + d };
			view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, a, b));
		}
		assertTrue(view.zoom);
		view.dispatchTouchEvent(touch(pointer(MotionEvent.ACTION_POINTER_UP, 1), a, b));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, a));
		waitForAnalysis();
		// Every zoom must keep the range within minNote to maxNote.
		assertTrue(activity.startNote >= activity.minNote && activity.endNote <= activity.maxNote);
	}

	@Test
	public void pinchChangesTheNoteRange() throws Exception {
		recordTone();
		// Spreading the fingers shows fewer notes, around the note between them.
		pinch(70, 140);
		// Doubling the spacing cuts the 20 notes below 15, centred within one note of 80.
		assertTrue(activity.endNote - activity.startNote < 15);
		assertEquals(80, (activity.startNote + activity.endNote) / 2.0, 1);
		assertToneRow();
		pinch(280, 70);
		// Shrinking the spacing to a quarter widens the view to 40 notes.
		assertEquals(40, activity.endNote - activity.startNote);
		for (int i = 0; i < 3; i++) {
			pinch(70, 350);
		}
		// Three fivefold spreads stop at a floor of 5 notes.
		assertEquals(5, activity.endNote - activity.startNote);
	}

	@Test
	public void toDoubleArrayReadsLittleEndianSamples() {
		// Pairs are read low byte first: 0x8000 = −32768 gives −1.0, 0x7fff gives 32767/32768,
		// 0x4000 gives 0.5, and the odd last byte is dropped.
		byte[] bytes = { 0x00, (byte) 0x80, (byte) 0xff, 0x7f, 0x00, 0x40, 0x01 };
		assertArrayEquals(new double[] { -1.0, 32767 / 32768.0, 0.5 }, MainActivity.toDoubleArray(bytes), 0);
	}
}
