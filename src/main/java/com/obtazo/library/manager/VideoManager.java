/*
 * Launches either the camera's video capture or a gallery video picker under one request code,
 * then turns the returned intent into a file, a duration in seconds and a width and height for a
 * registered listener. Each launch first goes through init, which needs an SD card and gives the
 * camera a fresh .mp4 path under the cache directory's upload folder. The result must be handed to
 * get_video_finish. It reads the values from intent extras, from a MediaStore query, or from the
 * file's own metadata, and reports only files that exist.
 */
package com.obtazo.library.manager;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.util.ToastUtil;

import java.io.File;

public final class VideoManager {
	/**
	 * Request code for both capture and pick; get_video_finish tells the two apart by what the
	 * intent holds, not by this code.
	 */
	public static final int GET_VIDEO = 50009;
	
	private OnGetVideoListener onGetVideoListener;
	private Activity           activity;

	/**
	 * Output path for the next camera capture; it is replaced on construction and on every
	 * successful init, so each capture gets its own timestamped name.
	 */
	private volatile File      fileMp4;

	public VideoManager(Activity activity) {
		this.activity = activity;
		setMP4Name();
	}

	public void getCameraVideo() {
		if (init()) {
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileMp4));
			activity.startActivityForResult(intent, GET_VIDEO);
		}
	}

	public void getLocalVideo(){
		if(init()){
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
			activity.startActivityForResult(intent, GET_VIDEO);
		}
	}
	
	/**
	 * Tries three sources in order: a "file" extra with ready width, height and seconds; else a
	 * MediaStore query on the returned uri; else, if the query gives no cursor, the uri's path
	 * read as a local file. Durations from the query or the retriever are in milliseconds, and
	 * integer division truncates, so 12,500 ms reports 12 seconds. A null intent or no listener
	 * does nothing.
	 */
	public void get_video_finish(Intent data) {
		if (onGetVideoListener != null && data != null) {
			if (data.hasExtra("file")) {
				int width = data.getIntExtra("width", 0);
				int height = data.getIntExtra("height", 0);
				int second = data.getIntExtra("second", 0);
				File file = (File) data.getSerializableExtra("file");
				setVideoCallback(file, second, width, height);
			} else {
				Uri uri = data.getData();
				if (uri != null) {
					String[] videoCloumns = new String[] { MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT };
					Cursor videoCursor = null;
					try {
						videoCursor = AbsApplication.getInstance().getContentResolver().query(uri, videoCloumns, null, null, null);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (videoCursor != null) {
						long duration = 0;
						int width = 0;
						int height = 0;
						File file = null;
						try {
							videoCursor.moveToFirst();
							file = new File(videoCursor.getString(videoCursor.getColumnIndexOrThrow(videoCloumns[0])));
							duration = videoCursor.getLong(videoCursor.getColumnIndexOrThrow(videoCloumns[1]));
							width = videoCursor.getInt(videoCursor.getColumnIndexOrThrow(videoCloumns[2]));
							height = videoCursor.getInt(videoCursor.getColumnIndexOrThrow(videoCloumns[3]));
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							videoCursor.close();
						}
						// Runs even when reading the cursor failed; file then stays null and
						// setVideoCallback shows the error toast instead of calling back.
						setVideoCallback(file, (int) (duration / 1000), width, height);
					} else {
						File file = new File(uri.getPath());
						if (file != null && file.exists()) {
							MediaMetadataRetriever retriever = new MediaMetadataRetriever();
							try {
								retriever.setDataSource(file.getPath());
								long duration = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
								int width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
								int height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

								setVideoCallback(file, (int) (duration / 1000), width, height);
							} catch (Exception e) {
								e.printStackTrace();
								ToastUtil.showErrorToast("获取视频失败");
							} finally {
								try { retriever.release(); } catch (Exception e) { e.printStackTrace(); }
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Gate for the extra and cursor results: a null or missing file gives the error toast instead
	 * of a callback.
	 */
	private void setVideoCallback(File file, int second, int width, int height) {
		if (file != null && file.exists()) {
			if (onGetVideoListener != null) {
				onGetVideoListener.onGetVideo(file, second, width, height);
			}
		} else {
			ToastUtil.showErrorToast("获取视频失败");
		}
	}

	/**
	 * Returns false with a toast when there is no SD card, keeping the old path; on success the
	 * old path is marked for deletion at exit and a new one is made.
	 */
	public boolean init() {
		boolean isOk = false;
		if (AbsApplication.hasSdCard()) {
			fileMp4.deleteOnExit();
			setMP4Name();
			isOk = true;
		} else {
			ToastUtil.showErrorToast("请先插入sd卡");
		}
		return isOk;
	}

	private void setMP4Name() {
		// The millisecond timestamp gives each call its own name, upload_<millis>.mp4, and the
		// parent folder is created if absent.
		fileMp4 = new File(AbsApplication.getInstance().getCachePath() + "/upload/upload_" + System.currentTimeMillis() + ".mp4");
        if (!fileMp4.getParentFile().exists()) {
        	fileMp4.getParentFile().mkdirs();
		}
	}

	public File getJPGName() {
		return fileMp4;
	}

	public void setOnGetVideoListener(OnGetVideoListener onGetVideoListener) {
		this.onGetVideoListener = onGetVideoListener;
	}

	public interface OnGetVideoListener {
		public void onGetVideo(File file, int second, int width, int height);
	}
}
