/*
 * Drives AudioRecordManager under Robolectric with a listener that logs each callback as a string
 * in heard, then checks that list against the expected recording lifecycle. record() starts the
 * manager and writes a small file where the shadow recorder's output should be. Each test then
 * finishes or cancels. The static mediaRecorder is shared by the manager and the tests. tearDown
 * cancels and clears it, and one test puts its own recorder there before recording starts.
 */
package com.obtazo.library.manager;

import static com.obtazo.library.TestHttpServer.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Looper;

import com.obtazo.library.TestApplication;
import com.obtazo.library.abs.AbsApplication;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AudioRecordManagerTest {

	/**
	 * A synchronized list, because waitFor reads it while callbacks may still be appending to it.
	 */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	private final AudioRecordManager manager = new AudioRecordManager(new AudioRecordManager.AudioRecordListener() {
		public void onRecordStart() { heard.add("start"); }
		public void onCancel() { heard.add("cancel"); }
		// Amplitude is logged only once, so the expected sequences hold however many amplitude
		// updates arrive.
		public void onAmplitudeChanged(int amplitude) { if (!heard.contains("amplitude")) heard.add("amplitude"); }
		public void onTimeChanged(int seconds) { heard.add(seconds + "s"); }
		// Completion logs the file and the seconds together, for example "<path> 2s" after two
		// ticks.
		public void onRecordComplete(File file, int seconds) { heard.add(file + " " + seconds + "s"); }
		public void onFailed(String msg) { heard.add("fail:" + msg); }
	});
	private final File file = new File(AbsApplication.getInstance().getCachePath() + "/record/temp_audio.amr");

	@After
	public void tearDown() {
		manager.cancel();
		// The recorder field is static, so without this a later test would see this test's
		// recorder.
		AudioRecordManager.mediaRecorder = null;
	}

	/** Starts recording; the device's recorder writes its file. */
	private ShadowMediaRecorder record() throws Exception {
		manager.recordStart();
		ShadowMediaRecorder recorder = shadowOf(AudioRecordManager.mediaRecorder);
		// Two bytes go at the shadow's output path, so there is a non-empty file for the manager
		// to hand over or delete.
		Files.write(new File(recorder.getOutputPath()).toPath(), new byte[] { 1, 2 });
		return recorder;
	}

	@Test
	public void recordTicksThenFinishHandsOverFile() throws Exception {
		ShadowMediaRecorder recorder = record();
		assertEquals(file.getPath(), recorder.getOutputPath());
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		// Waiting for the second tick makes the reported duration 2 seconds.
		waitFor(() -> heard.contains("2s"));
		manager.recordFinish();
		// Expected order: start, one amplitude entry, ticks 1s and 2s, then completion with the
		// file and its 2-second length.
		assertEquals(Arrays.asList("start", "amplitude", "1s", "2s", file + " 2s"), heard);
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
	}

	@Test
	public void cancelDeletesFileAndShortRecordingFails() throws Exception {
		ShadowMediaRecorder recorder = record();
		manager.cancel();
		assertFalse(file.exists());
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
		// Finishing after a cancel is expected to report nothing, since the final list has no
		// entry between "cancel" and the second "start".
		manager.recordFinish();
		record();
		// Finishing at once, before any tick, gives the failure message instead of a completion.
		manager.recordFinish();
		assertEquals(Arrays.asList("start", "cancel", "start", "fail:录音时间太短"), heard);
	}

	@Test
	public void finishWhoseStopFailsEndsTheTicks() throws Exception {
		// This recorder throws on stop, and the test expects the manager to use it because it sits
		// in the static field before record() runs.
		AudioRecordManager.mediaRecorder = new MediaRecorder() {
			public void stop() { throw new IllegalStateException("too short"); }
		};
		record();
		waitFor(() -> heard.contains("amplitude"));
		manager.recordFinish();
		shadowOf(Looper.getMainLooper()).idle();
		// Clearing the list keeps only the callbacks that come after the failed finish.
		heard.clear();
		// After 300 ms and a second drain of the main looper, an empty list shows the ticks
		// stopped even though stop threw.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.emptyList(), heard);
	}
}
