/*
 * Records microphone audio as 16-bit mono PCM, optionally while a chosen song plays, and paints a
 * Morlet wavelet picture with one row per MIDI note and time across the screen. record() starts
 * the recorder and a thread that copies samples to a file and to memory. When stop() clears
 * isRecording, that thread pads the data, downsamples it and calls runMolet(), whose AsyncTask has
 * VisualizerView.morlet() paint one second at a time into a cached bitmap. loadRecent() reuses the
 * saved file. Each gesture's end calls initScale(), initCanvas() and runMolet() in that order,
 * because morlet() reads the rows and canvas the first two prepare.
 */
package com.appspot.downsample;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.musicg.dsp.Resampler;

import org.jtransforms.fft.DoubleFFT_1D;

public class MainActivity extends Activity {
	AsyncTask<Void, Void, Void> task;
	int nscale;
	/**
	 * Written by record() and stop() on other threads and read by the recording thread's loop, so
	 * volatile makes the stop visible there.
	 */
	volatile boolean isRecording;
	/**
	 * findAudioRecord() tries the rates in this order, and the first one the device accepts
	 * becomes sampleRate.
	 */
	private static int[] mSampleRates = new int[] { 44100, 8000, 48000, 16000, 11025, 22050 };
	AudioRecord recorder;
	Thread recordingThread;
	private File file;
	int readSize;
	int byteNumber;
	byte[] dataDown;
	double[] dataDownDouble;
	ArrayList<midi> scales;
	/**
	 * Rebuilt by every morlet() call, so it holds only the latest one-second window.
	 */
	HashMap<midi, ArrayList<Double>> cwt;
	byte[] buffer;
	Resampler resampler = new Resampler();

	/**
	 * Raw little-endian 16-bit samples at sampleRate, including the trailing silence appended to
	 * each recording.
	 */
	static byte[] data;
	/**
	 * First displayed second, counted from the start of data; panning moves it but never below
	 * zero.
	 */
	static int startTime = 0;
	static String directory = "Music";
	/**
	 * Seconds shown across the full view width; also the length of the silence appended to each
	 * recording.
	 */
	int sectionTime = 14;
	/**
	 * Displayed notes run from startNote to endNote - 1, because initScale() excludes endNote; the
	 * defaults give 20 rows.
	 */
	int startNote = 70;
	int endNote = 90;
	
	/**
	 * The largest value and the floor value of the current window, used to map values onto the 128
	 * colors; morlet() resets both for each window.
	 */
	double maxValueW = 0;
	double minValueW = 0;

	ColorMap jet;
	private Menu menu;

	/**
	 * Panning and zooming keep startNote and endNote within these bounds.
	 */
	int minNote = 24;
	int maxNote = 108;

	int sampleRate = 44100;
	/**
	 * Also the FFT length: each morlet() call analyses exactly this many samples, one second of
	 * downsampled audio, so FFT bins are 1 Hz apart.
	 */
	int sampleRateDown = 8000;
	private VisualizerView view;
	MediaPlayer mp;

	/**
	 * Recording starts before the player is built, so the microphone captures the song from its
	 * start. When playback completes, stop() ends the recording, and that starts the analysis.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent i) {
		super.onActivityResult(requestCode, resultCode, i);
		if (resultCode == RESULT_OK) {
			String path = i.getStringExtra("sfPath");
			record();
			if (mp != null)
				mp.release();
			mp = new MediaPlayer();
			try {
				mp.setDataSource(path);
				mp.prepareAsync();
			} catch (IOException e) {
				e.printStackTrace();
				// No song would ever end the recording, so it ends here.
				Toast.makeText(getApplicationContext(), "Could not play " + path, Toast.LENGTH_SHORT).show();
				mp.release();
				mp = null;
				stop();
				return;
			}
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});

			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stop();
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frameLayout =new FrameLayout(this);
		setContentView(frameLayout);
		frameLayout.setKeepScreenOn(true);
		view = new VisualizerView(this);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		frameLayout.addView(view);
		    // Create an ad.
		    AdView adView = new AdView(this);
		    adView.setAdSize(AdSize.BANNER);
		    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		    
		    AdRequest adRequest = new AdRequest.Builder().build();
		    adView.loadAd(adRequest);
		    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				    FrameLayout.LayoutParams.WRAP_CONTENT,
				    FrameLayout.LayoutParams.WRAP_CONTENT);
		    params.gravity = Gravity.CENTER_HORIZONTAL;
			adView.setLayoutParams(params);
			frameLayout.addView(adView);
		// The recorder is chosen only once, here; if no rate works it stays null, and record()
		// then does nothing.
		recorder = findAudioRecord();
		file = new File(Environment.getExternalStorageDirectory(), "recent.raw");

	}

	/**
	 * Returns the first recorder that reaches STATE_INITIALIZED, or null. getMinBufferSize reports
	 * errors as negative values, which stay negative when doubled and are skipped. buffer and
	 * sampleRate are assigned before the state check, so after a null result they describe the
	 * last rate tried.
	 */
	public AudioRecord findAudioRecord() {
		for (int rate : mSampleRates) {
			try {
				int bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT) * 2;
				if (bufferSize > 0) {
					// check if we can instantiate and have a success
					AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate,
							AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
					buffer = new byte[bufferSize];
					sampleRate = rate;
					if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
						return recorder;
					recorder.release();
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Could not initialize recorder", Toast.LENGTH_SHORT).show();
			}
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		this.menu = menu;
		return true;
	}

	/**
	 * Runs on the recording thread after a write failure as well as on the UI thread, so the menu
	 * title is changed through runOnUiThread. Clearing isRecording is what ends the recording
	 * thread's read loop.
	 */
	void stop() {
		if (mp != null) {
			mp.stop();
		}
		if (task != null) {
			task.cancel(true);
		}
		isRecording = false;
		if (recorder != null)
			recorder.stop();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				menu.findItem(R.id.record).setTitle("Record");
			}
		});
	}

	void open() {
		Intent intent = new Intent(this, ChooseSongActivity.class);
		startActivityForResult(intent, 1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		if (id == R.id.record) {
			if (isRecording)
				stop();
			else
				record();
		} else if (id == R.id.open) {
			open();
		} else if (id == R.id.recent) {
			loadRecent();
		} else if (id == R.id.drag) {
			Toast.makeText(getApplicationContext(), "Use 3 fingers to move up or down.", Toast.LENGTH_SHORT).show();
		} else if (id == R.id.zoom) {
			Toast.makeText(getApplicationContext(), "Use 2 fingers to zoom in or out.", Toast.LENGTH_SHORT).show();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	void record() {
		if (recorder != null) {
			stop();
			// The previous reader finishes with the recorder and the file before a new one starts.
			if (recordingThread != null)
				try {
					// This wait also covers the old thread's resampling, which runs after its loop
					// ends, so the call can hold the UI thread for that long.
					recordingThread.join();
				} catch (InterruptedException e) {
				}
			Toast.makeText(getApplicationContext(), "Recording starts...", Toast.LENGTH_SHORT).show();
			recorder.startRecording();
			isRecording = true;
			// A new recording is always shown from its first second.
			startTime = 0;
			byteNumber = 0;
			if (menu != null)
				menu.findItem(R.id.record).setTitle("Stop");

			// The thread keeps two copies of the audio: the file, which loadRecent() reads back
			// later, and bOutput, which becomes data for the analysis below.
			recordingThread = new Thread(new Runnable() {
				DataOutputStream output = null;
				ByteArrayOutputStream bOutput = new ByteArrayOutputStream();

				public void run() {
					try {
						output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
						while (isRecording) {
							// The length is in bytes: sampleRate / 10 bytes hold sampleRate / 20
							// samples, e.g. 2205 samples or 50 ms at 44100 Hz. A negative error
							// code makes the copy loop below do nothing.
							readSize = recorder.read(buffer, 0, sampleRate / 10);
							for (int i = 0; i < readSize; i++) {
								output.write(buffer[i]);
								bOutput.write(buffer[i]);
								byteNumber++;
							}
						}
					} catch (IOException e) {
						// Without the file the recording stops, and what was read so far is shown.
						data = bOutput.toByteArray();
						stop();
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(), "Could not write " + file, Toast.LENGTH_SHORT).show();
							}
						});
					} finally {
						if (output != null) {
							// The padding is sectionTime * sampleRate * 2 zero bytes, e.g. 14 *
							// 44100 * 2 = 1,234,800, so every one-second window of a section that
							// starts inside the recording fits in the data.
							try {
								// pad with one section of silence
								for (int i = 0; i < sectionTime * sampleRate * 2; i++) {
									output.write(0);
									bOutput.write(0);
								}
								data = bOutput.toByteArray();
								output.flush();
							} catch (IOException e) {
								data = bOutput.toByteArray();
							} finally {
								try {
									output.close();
								} catch (IOException e) {
								}
							}
						}
					}
					// Rows are rebuilt and the bitmap is cleared before the new data is drawn;
					// initCanvas() does nothing if the view has no size yet.
					view.initScale();
					view.initCanvas();
					// Downsampling to sampleRateDown keeps each per-second FFT small.
					dataDown = resampler.reSample(data, 16, sampleRate, sampleRateDown);
					dataDownDouble = toDoubleArray(dataDown);
					runMolet();
				}
			});
			recordingThread.start();
		}
	}

	/**
	 * Reloads the file from the last recording, which already holds its silence padding, and runs
	 * the same analysis at the current sampleRate. Any failure, such as a missing file, is only
	 * logged.
	 */
	void loadRecent() {
		stop();
		startTime = 0;
		InputStream is;
		try {
			is = new FileInputStream(file);

			BufferedInputStream bis = new BufferedInputStream(is);
			DataInputStream dis = new DataInputStream(bis);
			ByteArrayOutputStream bOutput = new ByteArrayOutputStream();
			while (dis.available() > 0) {
				bOutput.write(dis.readByte());
			}
			data = bOutput.toByteArray();

			dis.close();
			view.initScale();
			view.initCanvas();
			dataDown = resampler.reSample(data, 16, sampleRate, sampleRateDown);
			dataDownDouble = toDoubleArray(dataDown);
			runMolet();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Cancels any running analysis, then builds the new AsyncTask on the UI thread, where an
	 * AsyncTask has to be created and executed. doInBackground covers seconds startTime to
	 * startTime + sectionTime - 1 and passes each second's first sample offset, e.g. second 3
	 * gives 24000 at 8000 Hz. Cancellation is checked between seconds, so a window already in
	 * progress finishes first.
	 */
	void runMolet() {
		if (task != null) {
			task.cancel(true);
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (menu != null)
					menu.findItem(R.id.record).setTitle(isRecording ? "Stop" : "Record");

				task = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						for (int t = startTime; t < startTime + sectionTime; t++) {
							view.morlet(t * sampleRateDown);
							if (isCancelled())
								break;
						}
						return null;
					}
				};
				task.execute();
			}
		});

	}
	

	/**
	 * Reads byte pairs as little-endian signed shorts and divides them by 32768, giving values in
	 * [-1, 1): the bytes 0x00, 0x40 give 16384 and then 0.5. An odd final byte is dropped.
	 */
	public static double[] toDoubleArray(byte[] byteArray) {
		short[] shorts = new short[byteArray.length / 2];
		ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
		double[] doubleArray = new double[shorts.length];
		for (int i = 0; i < shorts.length; i++) {
			doubleArray[i] = shorts[i] / ((double) Short.MAX_VALUE + 1);
		}
		return doubleArray;
	}

	/**
	 * One displayed row, holding its note and its frequency truncated to whole hertz. With no
	 * equals or hashCode, each instance is its own cwt key.
	 */
	class midi {
		int note;
		int freq;
	}

	/**
	 * The analysis thread draws into the cached bitmap, and onDraw() copies it to the screen,
	 * shifted or stretched while a gesture is under way.
	 */
	class VisualizerView extends View {
		private static final float MIN_ZOOM = 0.1f;
		private static final float MAX_ZOOM = 5f;
		private float scaleFactor = 1.f;
		int focusX;
		int focusY;

		Bitmap cache;
		Canvas canvas = null;
		int cx;
		int cy;
		int startX;
		int startY;
		/**
		 * Pixel height of one note row.
		 */
		float unitHeight;
		int height;
		/**
		 * Downsampled samples across the view width, sectionTime * sampleRateDown, which is 112000
		 * with the defaults.
		 */
		int sampleTotal;
		int panStartNote; // start note when user begin panning
		String userSelectFreq = "";

		private Paint paint;
		private Paint paintResult = new Paint();
		private Paint paintUserLine = new Paint();
		private Paint paintWavelet = new Paint();

		ColorMap jet;
		private ScaleGestureDetector detector;

		String[] notes = new String[] { "C ", "C#", "D ", "D#", "E ", "F ", "F#", "G ", "G#", "A ", "A#", "B " };

		public VisualizerView(Context context) {
			super(context);
			paint = new Paint();
			paint.setStrokeWidth(10);
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE);

			paintUserLine.setStrokeWidth(1);
			paintUserLine.setColor(Color.YELLOW);
			paintResult.setColor(Color.YELLOW);
			paintResult.setTextSize(70);

			paintWavelet.setStrokeWidth(1);
			paintWavelet.setColor(Color.RED);
			paintWavelet.setStyle(Paint.Style.STROKE);

			// 128 colors, matching the 0..127 index that morlet() computes.
			jet = ColorMap.getJet(128);
			detector = new ScaleGestureDetector(getContext(), new ScaleListener());
			// A tap before the first analysis looks its note up in these rows.
			initScale();
		}

		/**
		 * height is one less than the view height, so row positions measured from it start on the
		 * last pixel row. The bitmap is created once and reused, so it keeps the first view size,
		 * and each call clears it to black.
		 */
		void initCanvas() {
			int width = getWidth();
			int h = getHeight();
			height = h - 1;
			if (width == 0 || h == 0)
				return;
			if (cache == null)
				cache = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(cache);
			canvas.drawColor(Color.BLACK);
			postInvalidate();
		}

		/**
		 * Analyses and paints the one-second window that starts at sample startData. For each note
		 * it multiplies the window's spectrum by a Gaussian centred on omega0 at that note's
		 * scale, zeroes negative frequencies, and inverts the result to get that note's values
		 * across the window. It runs on the AsyncTask thread, hence postInvalidate().
		 */
		void morlet(int startData) {
			cwt = new HashMap<midi, ArrayList<Double>>();
			// realForwardFull takes an array twice the FFT length, with the real input in the
			// first half.
			DoubleFFT_1D fft = new DoubleFFT_1D(sampleRateDown);

			double[] datahat = new double[sampleRateDown * 2];

			// Stop when nothing was analysed yet (a gesture before any recording), or when a full
			// one-second window of sampleRateDown samples starting at startData does not fit in the
			// downsampled data.
			if (dataDownDouble == null || startData > dataDownDouble.length || sampleRateDown + startData > dataDownDouble.length) {
				return;
			}
			System.arraycopy(dataDownDouble, startData, datahat, 0, sampleRateDown);
			// datahat now holds sampleRateDown complex bins, with real and imaginary parts
			// interleaved.
			fft.realForwardFull(datahat);

			nscale = scales.size();
			ArrayList<Double> omega = new ArrayList<Double>();
			// Frequencies are listed in FFT bin order: non-negative bins first, then negative
			// ones. With sampleRateDown = 8000 that is 0..3999 followed by -4000..-1, one entry per
			// complex bin.
			int start = -sampleRateDown / 2;
			int stop = sampleRateDown / 2;
			for (int i = 0; i < stop; i++) {
				omega.add(i * ((2 * Math.PI) / sampleRateDown));
			}
			for (int i = start; i < 0; i++) {
				omega.add(i * ((2 * Math.PI) / sampleRateDown));
			}

			double omega0 = 49;
			// With omega0 = 49 this is about 0.1282. The Gaussian peak omega0 / currentscale then
			// falls at bin 49 * freq * 0.1282 / (2π), almost exactly freq: for 440 Hz,
			// currentscale is about 141.8 and the peak is near bin 440.
			double fourierwl = 4 * Math.PI / (omega0 + Math.sqrt(2 + omega0 * omega0));

			maxValueW = 0;
			// The floor starts high so the first value can lower it, and after each note it is
			// replaced by a tenth of the running maximum, so smaller values share the lowest
			// color.
			minValueW = 100;

			for (midi m : scales) {
				double currentscale = 1 / (m.freq * fourierwl * 1.0 / sampleRateDown);
				ArrayList<Double> s_omega = new ArrayList<Double>();
				for (Double d : omega) {
					s_omega.add(d * currentscale);
				}
				int n = s_omega.size();
				ArrayList<Double> H = new ArrayList<Double>();
				for (int i = 0; i < n; i++) {
					H.add(1.0);
				}
				for (int i = 0; i < n; i++) {
					// Bins with a negative scaled frequency get weight 0, so only positive
					// frequencies reach the inverse transform.
					if (s_omega.get(i) < 0) {
						H.set(i, 0.0);
					}
				}
				ArrayList<Double> xhat = new ArrayList<Double>();
				for (int i = 0; i < n; i++) {
					xhat.add(Math.sqrt(2 * Math.PI * currentscale) * 0.75112554
							* Math.exp(-(s_omega.get(i) - omega0) * (s_omega.get(i) - omega0) / 2) * H.get(i));
				}
				double[] convhat = new double[sampleRateDown * 2];
				System.arraycopy(datahat, 0, convhat, 0, datahat.length);
				// The same real weight scales each bin's real and imaginary parts.
				int index = 0;
				for (int i = 0; i < n; i++) {
					convhat[index] *= xhat.get(i);
					convhat[index + 1] *= xhat.get(i);
					index += 2;
				}
				// The scaled inverse yields sampleRateDown coefficients, one for each sample of
				// the window.
				fft.complexInverse(convhat, true);

				ArrayList<Complex> W = new ArrayList<Complex>();
				for (index = 0; index < convhat.length; index += 2) {
					W.add(new Complex(convhat[index], convhat[index + 1]));
				}
				ArrayList<Double> w = new ArrayList<Double>();
				for (Complex c : W) {
					// Each coefficient is reduced to the real part of c.Mult(c.Conjugate()), and
					// these values set the color range of the whole window across all notes.
					double r = c.Mult(c.Conjugate()).dReal;
					w.add(r);
					if (r > maxValueW)
						maxValueW = r;
					if (r < minValueW)
						minValueW = r;
				}
				minValueW = 0.1 * maxValueW;
				cwt.put(m, w);
			}
			if (cwt != null && cwt.size() > 0) {
				// Both operands are ints, so a row is a whole number of pixels: a height of 1079
				// with 20 rows gives 53, which leaves 19 pixels unused at the top.
				unitHeight = height / nscale;
				sampleTotal = sectionTime * sampleRateDown;
				for (Map.Entry<midi, ArrayList<Double>> entry : cwt.entrySet()) {
					midi m = entry.getKey();
					ArrayList<Double> w = entry.getValue();
					for (int i = 0; i < sampleRateDown - 1; i++) {
						// x is the sample's offset from the section start, startTime *
						// sampleRateDown, scaled to the width: startData 16000 with startTime 0
						// begins a seventh of the way across. The last sample of each window is
						// not drawn.
						float left = 1.0f * getWidth() / sampleTotal * (i + startData - startTime * sampleRateDown);
						float right = 1.0f * getWidth() / sampleTotal
								* (i + startData - startTime * sampleRateDown + 1);
						// Higher notes sit higher on the screen: the k-th row above startNote
						// spans from height - (k+1) * unitHeight to height - k * unitHeight.
						float bottom = height - (m.note - startNote) * unitHeight;
						float top = height - (m.note - startNote + 1) * unitHeight;
						double wAjust = w.get(i);
						if (wAjust < minValueW)
							wAjust = minValueW;
						if (maxValueW < 0.0001)
							maxValueW = 100;
						// Values are clamped up to the floor and never exceed maxValueW, so the
						// index stays within 0..127. A maximum near zero is replaced by 100, so
						// the division stays defined and a silent window gets color 0.
						int color = (int) Math.round(127 * (wAjust - minValueW) / (maxValueW - minValueW));
						paintWavelet.setColor(jet.getColor(color));
						canvas.drawRect(left, top, right, bottom, paintWavelet);
					}
				}
			}
			// The bitmap now holds the new layout, so gesture transforms are dropped and the
			// screen shows it unshifted.
			zoom = false;
			scaleFactor = 1.0f;
			pan = false;
			previousX = 0;
			previousY = 0;
			postInvalidate();
		}

		/**
		 * Note x gets the frequency 13.75 * 2^((x - 9) / 12), truncated: note 69 gives 440 and
		 * note 70 gives 466.
		 */
		private void initScale() {
			scales = new ArrayList<midi>();
			for (int x = startNote; x < endNote; x++) {
				int freq =(int) (13.75 * Math.pow(2, (x - 9) / 12.0));
				midi m = new midi();
				m.note = x;
				m.freq = freq;
				scales.add(m);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.save();
			// Panning takes precedence over zooming, and zooming stretches only vertically, around
			// the pinch focus.
			if (pan) {
				canvas.translate(translateX, translateY);
			} else if (zoom) {
				canvas.scale(1.0f, scaleFactor, focusX, focusY);
			}
			if (cache != null)
				canvas.drawBitmap(cache, 0, 0, paintResult);
			// The crosshair at the last touch point appears only when no gesture transform is
			// active.
			if (!pan && !zoom) {
				canvas.drawLine(0, cy, getWidth(), cy, paintUserLine);
				canvas.drawLine(cx, 0, cx, getHeight(), paintUserLine);
			}
			canvas.drawText(userSelectFreq, getWidth() - 300, 70, paintResult);
			canvas.restore();
		}

		/**
		 * Pan offset in pixels; previousX and previousY keep the last offset, so the next drag
		 * continues from it until morlet() resets them.
		 */
		int translateX = 0;
		int translateY = 0;
		int previousX = 0;
		int previousY = 0;
		boolean pan = false;
		boolean zoom = false;

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			cx = (int) event.getX();
			cy = (int) event.getY();
			int finger = event.getPointerCount();
			// Let the ScaleGestureDetector inspect all events.
			detector.onTouchEvent(event);

			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startX = (int) event.getX() - previousX;
				startY = (int) event.getY() - previousY;
				panStartNote = (int) ((height - startY) / unitHeight + startNote);
				showNote((int) event.getY());
				invalidate();
				break;

			case MotionEvent.ACTION_MOVE:
				// Only a three-finger move pans, and only along the axis that moved more; every
				// move also updates the note label.
				if (finger == 3) {
					zoom = false;
					pan = true;
					translateX = (int) event.getX() - startX;
					translateY = (int) event.getY() - startY;
					if (Math.abs(translateY) > Math.abs(translateX))
						translateX = 0;
					else
						translateY = 0;

				}
				showNote((int) event.getY());
				invalidate();
				break;

			case MotionEvent.ACTION_UP:
				if (zoom) {
					// With notes 70 to 89, a height of 1079 and rows of 53 px, a 2x pinch at
					// focusY 540 gives unitHeight 106, upperNote -5 and lowerNote (int)(10.18 + 5
					// - 20) = -4, so the rows become 74 to 84. The range is then clamped to
					// minNote..maxNote and to 5..40 notes.
					unitHeight *= scaleFactor;
					int upperNote = (int) (focusY / unitHeight * (1 - scaleFactor));
					int lowerNote = (int) (height * 1.0f / unitHeight - upperNote - (endNote - startNote));
					endNote += upperNote;
					startNote -= lowerNote;
					if (startNote < minNote)
						startNote = minNote;
					if (endNote > maxNote)
						endNote = maxNote;
					if (endNote - startNote < 5)
						endNote = startNote + 5;
					if (endNote - startNote > 40)
						endNote = startNote + 40;
					initScale();
					initCanvas();
					runMolet();
					break;
				}
				if (pan) {
					previousX = translateX;
					previousY = translateY;
					// Dragging right by half the width moves the section 7 seconds earlier when
					// sectionTime is 14, stopping at 0.
					startTime -= (int) (translateX * 1.0f * sectionTime / getWidth());
					Log.d("startTime", "" + startTime);
					if (startTime < 0)
						startTime = 0;

					// Vertical drag distance is converted into a whole number of note rows, no more
					// than the range can move and keep its size within minNote..maxNote.
					int diff = (int) (translateY * 1.0f / unitHeight);
					// With rows of 53 px, a 200 px drag down gives diff 3 and moves notes 70..89
					// to 73..92; a range already ending at maxNote cannot move up.
					diff = Math.max(minNote - startNote, Math.min(maxNote - endNote, diff));
					startNote += diff;
					endNote += diff;
					if (startNote <= minNote)
						startNote = minNote;
					if (endNote >= maxNote)
						endNote = maxNote;
					initScale();
					initCanvas();
					runMolet();
				}
				break;
			}
			return true;

		}

		/**
		 * The row under y lies (height - y) / unitHeight rows above startNote, truncated: a height
		 * of 1079, rows of 53 and y = 1000 give 1.49, so note 71 and the label N71.B4. A y outside
		 * the displayed rows leaves the label unchanged.
		 */
		void showNote(int y) {
			int note = (int) ((this.height - y) / unitHeight + startNote);
			for (midi m : scales) {
				if (m.note == note)
					userSelectFreq = "N" + m.note + "." + NoteToKeyDisplay(m.note);
			}
		}

		/**
		 * Note 60 gives C4 and note 61 gives C#4; the padding space in the natural note names is
		 * removed.
		 */
		String NoteToKeyDisplay(int n) {
			return (notes[n % 12] + "" + (n / 12 - 1)).replace(" ", "");
		}

		private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The factor accumulates across the gesture and goes back to 1 when morlet()
				// redraws.
				scaleFactor *= detector.getScaleFactor();

				// Don't let the object get too small or too large.
				scaleFactor = Math.max(MIN_ZOOM, Math.min(scaleFactor, MAX_ZOOM));
				focusX = (int) detector.getFocusX();
				focusY = (int) detector.getFocusY();
				zoom = true;
				invalidate();
				return true;
			}
		}

	}
}
