/*
 * Plays the camera, gallery and crop apps against PhotoManager inside a real AbsActivity host, so
 * request codes, result delivery and saved state go through the activity lifecycle.
 * DeviceMediaStore serves the media Uris. launched pulls the next intent the host started for a
 * result. jpeg writes the image that app would have saved, tagged with an EXIF orientation. The
 * host's listener records each photo as its folder, whether it exists and its size, so one string
 * covers the outcome.
 */
package com.obtazo.library.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.obtazo.library.TestApplication;
import com.obtazo.library.abs.AbsActivity;
import com.obtazo.library.abs.AbsApplication;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PhotoManagerTest {

	/**
	 * Public and static so Robolectric can build it; the manager is created in onCreate and is
	 * therefore recreated with the activity.
	 */
	public static class Host extends AbsActivity implements PhotoManager.OnGetPhotoListener {
		PhotoManager manager;
		final List<String> photos = new ArrayList<>();

		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			manager = new PhotoManager(this);
			manager.setOnGetPhotoListener(this);
		}

		public void onGetPhoto(File photo, int width, int height) {
			// For example, "<cache>/upload true 30x40".
			photos.add(photo.getParent() + " " + photo.exists() + " " + width + "x" + height);
		}
	}

	private ActivityController<Host> controller;
	private Host host;
	private String upload;
	private DeviceMediaStore store;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The expected start of each photo record: the upload folder under the cache path, then
		// the exists flag.
		upload = AbsApplication.getInstance().getCachePath() + "/upload true ";
		store = DeviceMediaStore.install();
		start(null);
	}

	private void start(Bundle state) {
		controller = Robolectric.buildActivity(Host.class);
		host = (state == null ? controller.setup() : controller.setup(state)).get();
		idle();
	}

	private static void idle() {
		// Advances the main looper by 500 ms so posted and delayed work runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** The app the host launched, after the user has spent a while in it. */
	private Intent launched(String action, int requestCode) {
		idle();
		ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(action, started.intent.getAction());
		assertEquals(requestCode, started.requestCode);
		return started.intent;
	}

	private static File jpeg(File file, int width, int height, String orientation) throws IOException {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The EXIF orientation is added to the written file afterwards; for example, 6 marks an
		// image to be turned 90 degrees, and 1 marks one already upright.
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
		exif.saveAttributes();
		return file;
	}

	private File output(Intent intent) {
		// Reads the output Uri the host passed to the app and resolves it to a file, whether it is
		// a file: Uri or a media Uri.
		return store.file((Uri) intent.getParcelableExtra("output"));
	}

	@Test
	public void cameraPhotoReachesListenerUpright() throws IOException {
		host.manager.cameraGet();
		Intent camera = launched(MediaStore.ACTION_IMAGE_CAPTURE, PhotoManager.TAKE_PICTURE);
		// A 40x30 image tagged 6 must reach the listener as 30x40, turned upright.
		jpeg(output(camera), 40, 30, "6");
		shadowOf(host).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList(upload + "30x40"), host.photos);
	}

	@Test
	public void albumPickThenCutReachesListener() throws IOException {
		// With cutting on, the picked image goes to a crop app before the listener hears about it.
		host.manager.isNeedCut = true;
		host.manager.albumGet();
		Intent album = launched(Intent.ACTION_PICK, PhotoManager.ALBUM_PICTURE);
		File gallery = jpeg(new File(AbsApplication.getInstance().getCachePath(), "DCIM/a.jpg"), 40, 30, "1");
		// The pick result is a media store Uri whose data column is the gallery file, and the crop
		// intent must carry that file's file: Uri.
		Uri picked = store.add(MediaStore.Images.Media.DATA, gallery.getPath());
		shadowOf(host).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
		Intent cut = launched("com.android.camera.action.CROP", PhotoManager.CUT_PICTURE);
		assertEquals(Uri.fromFile(gallery), cut.getData());
		// The crop asks for an output 640 wide, but the listener reports the 64x64 image the crop
		// app actually wrote.
		assertEquals(640, cut.getIntExtra("outputX", 0));
		jpeg(output(cut), 64, 64, "1");
		shadowOf(host).receiveResult(cut, Activity.RESULT_OK, new Intent());
		assertEquals(Arrays.asList(upload + "64x64"), host.photos);
	}

	@Test
	public void cameraTargetSurvivesRecreation() throws IOException {
		host.manager.cameraGet();
		Intent camera = launched(MediaStore.ACTION_IMAGE_CAPTURE, PhotoManager.TAKE_PICTURE);
		Bundle state = new Bundle();
		// Saves state and destroys the host, then clears static jpgImg, so only the saved Bundle
		// can tell the new host where the camera wrote.
		controller.saveInstanceState(state).pause().stop().destroy();
		ReflectionHelpers.setStaticField(PhotoManager.class, "jpgImg", null);
		start(state);
		jpeg(output(camera), 40, 30, "1");
		// Delivers the result directly to the new host with the original request code and no data
		// intent.
		shadowOf(host).callOnActivityResult(PhotoManager.TAKE_PICTURE, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList(upload + "40x30"), host.photos);
	}
}
