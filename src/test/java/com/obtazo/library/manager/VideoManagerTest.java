/*
 * Tests how VideoManager gets a video from the gallery picker and from the camera. Each test
 * checks the intent the manager starts, then passes a result Intent straight to get_video_finish
 * as if the activity result had come back. The listener turns each report into one "path Ns WxH"
 * string in heard, so an assertion can compare the whole call history. In the gallery case the
 * details come from a media-store row. In the camera case they come from MediaMetadataRetriever
 * metadata registered for the recorded path, and an item whose lookup fails ends in a toast
 * instead of a callback.
 */
package com.obtazo.library.manager;

import static android.media.MediaMetadataRetriever.*;
import static android.provider.MediaStore.Video.Media.*;
import static com.obtazo.library.TestHttpServer.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.obtazo.library.TestApplication;
import com.obtazo.library.abs.AbsApplication;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class VideoManagerTest {

	/**
	 * One entry per listener call, so a missing or duplicate callback changes the list size.
	 */
	private final List<String> heard = new ArrayList<>();
	private Activity activity;
	private VideoManager manager;
	private File video;

	@Before
	public void setUp() throws Exception {
		// Marks external storage as mounted before the manager is built, so any storage-state
		// check in the manager sees it as available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager = new VideoManager(activity);
		manager.setOnGetVideoListener((file, second, width, height) -> heard.add(file + " " + second + "s " + width + "x" + height));
		// A one-byte file under DCIM in the app cache, so the path handed to the manager points at
		// a file that exists.
		video = new File(AbsApplication.getInstance().getCachePath(), "DCIM/v.mp4");
		video.getParentFile().mkdirs();
		Files.write(video.toPath(), new byte[] { 1 });
	}

	@Test
	public void pickedVideoReportsFileLengthAndSize() {
		// Picking only starts an activity for a result; nothing reaches the listener until
		// get_video_finish is called.
		manager.getLocalVideo();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, started.intent.getAction());
		assertEquals("video/*", started.intent.getType());
		assertEquals(EXTERNAL_CONTENT_URI, started.intent.getData());
		assertEquals(VideoManager.GET_VIDEO, started.requestCode);
		// Adds a media-store row for the file with duration, width and height, and returns the
		// content Uri the picker would return.
		Uri picked = DeviceMediaStore.install().add(DATA, video.getPath(), DURATION, 12500L, WIDTH, 640, HEIGHT, 360);
		manager.get_video_finish(new Intent().setData(picked));
		// 12500 ms / 1000 = 12, so "12s"; width and height come from the row unchanged.
		assertEquals(Arrays.asList(video + " 12s 640x360"), heard);
	}

	@Test
	public void cameraVideoReadsTheRecordedFileAndUnknownItemFails() throws Exception {
		// The store is installed before the capture starts, so it can map the EXTRA_OUTPUT Uri
		// back to a file.
		DeviceMediaStore store = DeviceMediaStore.install();
		manager.getCameraVideo();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.getAction());
		assertEquals(VideoManager.GET_VIDEO, started.requestCode);
		video = store.file(started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		assertEquals(manager.getJPGName(), video);
		// Stands in for the camera writing the recording to the promised output file.
		Files.write(video.toPath(), new byte[] { 1 });
		// A file Uri, so the details come from the MediaMetadataRetriever metadata registered
		// below rather than from a store row.
		Uri output = Uri.fromFile(video);
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), METADATA_KEY_DURATION, "3000");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), METADATA_KEY_VIDEO_HEIGHT, "240");
		manager.get_video_finish(new Intent().setData(output));
		// 3000 ms gives "3s" and the registered 320x240.
		assertEquals(Arrays.asList(video + " 3s 320x240"), heard);
		DeviceMediaStore.install().add(DATA, video.getPath());
		// Looking up item 4 fails, so the manager shows a toast instead of calling the listener.
		manager.get_video_finish(new Intent().setData(Uri.withAppendedPath(EXTERNAL_CONTENT_URI, "4")));
		// Polled rather than checked once, because the toast may be posted after get_video_finish
		// returns.
		waitFor(() -> "获取视频失败".equals(ShadowToast.getTextOfLatestToast()));
		// Still the single entry from the camera case: a failed lookup adds nothing.
		assertEquals(1, heard.size());
	}
}
