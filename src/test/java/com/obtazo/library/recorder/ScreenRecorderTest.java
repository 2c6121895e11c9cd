/*
 * Runs ScreenRecorder against Robolectric's shadow AAC encoder and a fake microphone whose reads
 * take 20 ms each and count up in reads. The read count serves as the test's clock: afterReads
 * waits for a number of microphone reads and then samples the output file's length. The tests
 * check that stopping at once, and failing to open the output file, each still release the
 * AudioRecord. They also check that a full run of start, pause, resume, key frame and stop adds a
 * virtual display while recording, writes nothing while paused, and writes the frame's bytes to
 * the file.
 */
package com.obtazo.library.recorder;

import static com.obtazo.library.TestHttpServer.waitFor;
import static org.junit.Assert.*;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.AudioRecord;
import android.media.MediaCodec;

import com.obtazo.library.TestApplication;
import com.obtazo.library.abs.AbsApplication;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ScreenRecorderTest {

	/**
	 * Counts finished microphone reads across the recorder's audio thread and the test thread.
	 */
	private final AtomicInteger reads = new AtomicInteger();
	/**
	 * Output file in the app cache dir; tearDown stops the recorder so the next test starts fresh.
	 */
	private final File file = new File(AbsApplication.getInstance().getCacheDir(), "screen.mp4");
	private ScreenRecorder recorder;

	@Before
	public void setUp() {
		// The device's AAC encoder takes the recorder's chunks, its microphone gives one every 20 ms.
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					// Paces reads at one per 20 ms, so afterReads(3) takes about 60 ms.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// An interrupt returns 0 bytes and does not count as a read.
					return 0;
				}
				Arrays.fill(data, offset, offset + size, (byte) 1);
				reads.incrementAndGet();
				return size;
			}
		});
		recorder = ScreenRecorder.createRecorder(AbsApplication.getInstance());
		recorder.setRecordFile(file);
	}

	@After
	public void tearDown() {
		recorder.stopRecord();
	}

	/**
	 * Waits for n more reads after the current count, then returns the file length; comparing two
	 * calls shows whether the file grew in between.
	 */
	private long afterReads(int n) throws InterruptedException {
		int end = reads.get() + n;
		waitFor(() -> reads.get() >= end);
		return file.length();
	}

	/**
	 * 1 is the default display alone; 2 means the recorder's virtual display also exists.
	 */
	private static int displays() {
		return ((DisplayManager) AbsApplication.getInstance().getSystemService(Context.DISPLAY_SERVICE)).getDisplays().length;
	}

	/** The virtual display's next frame, out of the encoder as a key frame. */
	private void keyFrame(int size) {
		// The recorder's video encoder; the test queues frames into it directly, as the virtual
		// display would.
		MediaCodec encoder = recorder.mediaCodec_video;
		// A timeout of -1 blocks until an input buffer is free.
		int index = encoder.dequeueInputBuffer(-1);
		encoder.getInputBuffers()[index].put(new byte[size]);
		// The presentation time is in microseconds, from nanoTime / 1000, and the frame carries
		// the key-frame flag.
		encoder.queueInputBuffer(index, 0, size, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
	}

	private void waitAudioReleased() throws InterruptedException {
		// Done when the recorder has an AudioRecord and it has gone back to STATE_UNINITIALIZED,
		// which is the state after release.
		waitFor(() -> recorder.audio_recorder != null && recorder.audio_recorder.getState() == AudioRecord.STATE_UNINITIALIZED);
	}

	@Test
	public void stopRightAfterStartEndsTheRecording() throws Exception {
		recorder.startRecord();
		recorder.stopRecord();
		waitAudioReleased();
	}

	@Test
	public void fileTheMuxerCannotOpenEndsTheRecording() throws Exception {
		// The parent folder "none" does not exist, so the muxer cannot open the file; the
		// recording must still end and release the microphone.
		recorder.setRecordFile(new File(file.getParentFile(), "none/screen.mp4"));
		recorder.startRecord();
		waitAudioReleased();
	}

	@Test
	public void recordPauseResumeStopWriteTheFile() throws Exception {
		// Holding the recorder's monitor keeps setup from finishing, so isRecordIniting is sure to
		// be true on the next line.
		synchronized (recorder) { // setup waits for this lock, however fast the codecs start
			recorder.startRecord();
			assertTrue(recorder.isRecordIniting());
		}
		// The file grows only once setup has finished and the muxer is writing, so by then initing
		// must be false.
		waitFor(() -> file.length() > 0);
		assertFalse(recorder.isRecordIniting());
		assertEquals(2, displays());
		recorder.pause();
		// Paused: the length after 2 reads and after 3 more must match.
		long paused = afterReads(2);
		assertEquals(paused, afterReads(3));
		recorder.resume();
		// Resuming alone does not grow the file; it only grows after the key frame below.
		assertEquals(paused, afterReads(3));
		keyFrame(100);
		// At least the 100-byte frame past the paused length, plus any audio since.
		waitFor(() -> file.length() > paused + 100);
		recorder.stopRecord();
		// Waits until the virtual display is gone and the muxer's mState field is below zero
		// before reading the file.
		waitFor(() -> displays() == 1 && (int) ReflectionHelpers.getField(recorder.mediaMuxer, "mState") < 0);
		byte[] bytes = Files.readAllBytes(file.toPath());
		int zeros = 0;
		for (byte b : bytes) {
			zeros += b == 0 ? 1 : 0;
		}
		// The frame is the only source of zero bytes, so exactly 100 zeros means its bytes were
		// written once.
		assertEquals(100, zeros);
	}
}
