/*
 * Checks AudioPlayManager's download, toggle, switch, completion and failure handling, using
 * Robolectric's ShadowMediaPlayer. track() registers a playable 1000 ms entry under the local path
 * FileUtil.urlToFilename gives for a server URL, and can write that file. With storage mounted, a
 * missing copy is downloaded first with a toast, and a later call plays it. With storage
 * unmounted, play() uses the URL itself as the data source.
 */
package com.obtazo.library.manager;

import static com.obtazo.library.TestHttpServer.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.os.Environment;
import android.os.Looper;

import com.obtazo.library.TestApplication;
import com.obtazo.library.TestHttpServer;
import com.obtazo.library.util.FileUtil;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AudioPlayManagerTest {

	/**
	 * Records listener callbacks as strings in call order.
	 */
	static class Heard extends ArrayList<String> implements AudioPlayManager.AudioPlayListener {
		public void onPlayStart() { add("start"); }
		public void onPlayComplete() { add("complete"); }
		public void onFailed(String msg) { add("fail:" + msg); }
	}

	private final AudioPlayManager manager = new AudioPlayManager();
	private final Heard heard = new Heard();
	private TestHttpServer server;
	private ShadowMediaPlayer player;

	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each new MediaPlayer's shadow replaces player, so assertions see the most recently
		// created player.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player = shadow);
		server = new TestHttpServer();
	}

	@After
	public void tearDown() {
		server.close();
	}

	/** A track the device can decode, its local copy present when downloaded. */
	private String track(String path, boolean downloaded) throws IOException {
		String url = server.url(path), local = FileUtil.urlToFilename(url);
		// A 1000 ms track with no preparation delay, so completion fires after one second of
		// looper time.
		ShadowMediaPlayer.addMediaInfo(toDataSource(local), new ShadowMediaPlayer.MediaInfo(1000, 0));
		if (downloaded) {
			new File(local).getParentFile().mkdirs();
			Files.write(new File(local).toPath(), new byte[] { 1 });
		}
		return url;
	}

	@Test
	public void playOrStopDownloadsMissingCopyThenPlaysIt() throws Exception {
		byte[] body = { 1, 2, 3 };
		server.on("/a.mp3", 200, body);
		String url = track("/a.mp3", false), local = FileUtil.urlToFilename(url);
		manager.playOrStop(url, heard);
		// The first call only starts the download: the toast shows and the file appears, while the
		// listener hears nothing.
		waitFor(() -> "音频文件下载中，请稍候".equals(ShadowToast.getTextOfLatestToast()) && new File(local).exists());
		assertArrayEquals(body, Files.readAllBytes(new File(local).toPath()));
		assertTrue(heard.isEmpty());
		// The second call finds the local copy and plays it without a second request.
		manager.playOrStop(url, heard);
		assertEquals(Arrays.asList("start"), heard);
		assertEquals(toDataSource(local), player.getDataSource());
		assertTrue(player.isReallyPlaying());
		assertEquals(1, server.requests.size());
	}

	@Test
	public void playOrStopTogglesSwitchesCompletesAndFails() throws Exception {
		String a = track("/a.mp3", true), b = track("/b.mp3", true), c = track("/c.mp3", true);
		ShadowMediaPlayer.addException(toDataSource(FileUtil.urlToFilename(c)), new IOException());
		manager.playOrStop(a, heard);
		// A second call on the playing URL stops it, reporting complete and clearing playingAudio.
		manager.playOrStop(a, heard);
		assertNull(manager.playingAudio);
		manager.playOrStop(a, heard);
		// Switching to b completes a first, then starts b.
		manager.playOrStop(b, heard);
		assertEquals(toDataSource(FileUtil.urlToFilename(b)), player.getDataSource());
		// One second covers b's 1000 ms duration, so b completes on its own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(manager.playingAudio);
		// c's data source throws IOException, so each call reports the fixed failure message and
		// no start.
		manager.playOrStop(c, heard);
		manager.playOrStop(c, heard);
		assertEquals(Arrays.asList("start", "complete", "start", "complete", "start", "complete", "fail:出错啦~~", "fail:出错啦~~"), heard);
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void withoutStorageStreamsUrl() throws Exception {
		// With storage unmounted, play() streams the URL directly and no local path is used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		String url = server.url("/a.mp3");
		ShadowMediaPlayer.addMediaInfo(toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		manager.play(url, heard);
		assertEquals(Arrays.asList("start"), heard);
		assertEquals(toDataSource(url), player.getDataSource());
	}
}
