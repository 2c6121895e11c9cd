/*
 * Exercises FileDownLoadManager against a local TestHttpServer serving 64 KiB of seeded random
 * bytes. The server pauses at the halfway point until gate is counted down. That pause lets tests
 * see a half-finished download, in the observer events and in the DownloadInfoDbHelper row, before
 * releasing the rest. Observer callbacks are logged as strings in events. tearDown opens the gate
 * before closing the server so no transfer stays blocked. Synchronous downloads run on the common
 * pool with a 30-second limit.
 */
package com.obtazo.library.manager;

import static com.obtazo.library.TestHttpServer.waitFor;
import static org.junit.Assert.*;

import com.obtazo.library.TestApplication;
import com.obtazo.library.TestHttpServer;
import com.obtazo.library.dbhelper.DownloadInfoDbHelper;
import com.obtazo.library.model.DownloadInfo;
import com.obtazo.library.util.FileUtil;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class FileDownLoadManagerTest
{
	private final byte[] body = new byte[65536];
	/**
	 * A copy-on-write list, so callbacks can append while the test iterates over it and polls it.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final CountDownLatch gate = new CountDownLatch(1);
	private final FileDownLoadManager.DownloadObserver observer = new FileDownLoadManager.DownloadObserver()
	{
		public void onDownloadStart(String url, int total_length) { events.add("start:" + total_length); }
		public void onDownloadInProgress(String url, int percent) { events.add(String.valueOf(percent)); }
		public void onDownloadFinish(String downloadUrl, File file) { events.add("finish:" + file); }
		public void onDownloadFail(String url, int error_code, String msg) { events.add("fail"); }
	};
	private TestHttpServer server;
	private String url;
	private File file;

	@Before
	public void setUp() throws Exception
	{
		// A fixed seed gives the same body on every run.
		new Random(6).nextBytes(body);
		server = new TestHttpServer();
		// After 32768 of the 65536 bytes, the server holds back the rest until gate opens.
		server.on("/a.apk", 200, body).pause(body.length / 2, gate);
		url = server.url("/a.apk");
		file = new File(FileUtil.urlToFilename(url));
	}

	@After
	public void tearDown()
	{
		gate.countDown();
		server.close();
	}

	private static File inBackground(Callable<File> call) throws Exception
	{
		// Runs the call on the common pool and waits at most 30 seconds for the file it returns.
		return ForkJoinPool.commonPool().submit(call).get(30, TimeUnit.SECONDS);
	}

	private String last() { return events.get(events.size() - 1); }

	private String row()
	{
		DownloadInfo info = new DownloadInfoDbHelper().get(url);
		// Formats the stored row as "<percent>% <start>", which is "50% 32768" at the halfway
		// point.
		return info.percent + "% " + info.start;
	}

	@Test
	public void downloadReportsRisingPercentsThenFinishesWithSentBytes() throws Exception
	{
		FileDownLoadManager.download(url, false, observer);
		waitFor(() -> events.contains("50"));
		// Halfway through, the final file is not there yet, and the row records 50 percent with
		// start at byte 32768.
		assertFalse(file.exists());
		assertEquals("50% 32768", row());
		gate.countDown();
		waitFor(() -> last().startsWith("finish"));
		assertEquals("start:" + body.length, events.get(0));
		assertEquals("finish:" + file, last());
		int percent = 0;
		// Every event between start and finish must be a percent larger than the one before it,
		// and the last must be 100.
		for (String event : events.subList(1, events.size() - 1))
		{
			assertTrue(events.toString(), Integer.parseInt(event) > percent);
			percent = Integer.parseInt(event);
		}
		assertEquals(100, percent);
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		assertEquals("100% 65536", row());
	}

	@Test
	public void stopDownloadEndsTheTransferAndTheUrlDownloadsAgain() throws Exception
	{
		FileDownLoadManager.download(url, false, observer);
		waitFor(() -> events.contains("50"));
		FileDownLoadManager.stopDownload(url);
		// The server still holds back the rest: the stopped transfer ends without it.
		for (int i = 0; i < 500 && file.getParentFile().list().length > 0; i++)
		{
			Thread.sleep(10);
		}
		// After up to five seconds of polling, the stopped download must have left no file in the
		// folder and reported neither failure nor finish.
		assertEquals(0, file.getParentFile().list().length);
		assertFalse(events.toString(), events.contains("fail") || last().startsWith("finish"));
		// The same url must download again after the stop, this time in full.
		FileDownLoadManager.download(url, false, observer);
		gate.countDown();
		waitFor(() -> last().startsWith("finish"));
		assertFalse(events.toString(), events.contains("fail"));
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void failingUrlGivesStartThenFailAndSyncNull() throws Exception
	{
		String missing = server.url("/missing.apk");
		FileDownLoadManager.download(missing, false, observer);
		waitFor(() -> events.contains("fail"));
		// For an unregistered path, start reports a length of -1 and then fail follows.
		assertEquals(Arrays.asList("start:-1", "fail"), events);
		// The synchronous variant returns null for the same path and leaves no file.
		assertNull(inBackground(() -> FileDownLoadManager.download(missing)));
		assertFalse(new File(FileUtil.urlToFilename(missing)).exists());
	}

	@Test
	public void syncDownloadReturnsFileThatLaterCallsReuse() throws Exception
	{
		gate.countDown();
		assertEquals(file, inBackground(() -> FileDownLoadManager.download(url)));
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		FileDownLoadManager.download(url, false, observer);
		waitFor(() -> events.size() == 2);
		assertEquals(Arrays.asList("start:" + body.length, "finish:" + file), events);
		// Both later calls reuse the file on disk, so the server saw only one request.
		assertEquals(file, FileDownLoadManager.download(url));
		assertEquals(1, server.requests.size());
	}
}
