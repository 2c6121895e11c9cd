/*
 * Records the screen by making the video encoder's input a surface and pointing a virtual display
 * at it, so frames reach the encoder without passing through onFrame. The base class's run calls
 * initVideoMediaCodec under the recorder's lock. stopRecord takes that same lock from a pool
 * thread to release the display.
 */
package com.obtazo.library.recorder;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.DisplayMetrics;

import com.obtazo.library.manager.ThreadPoolManager;

import java.io.IOException;

final class ScreenRecordV19 extends ScreenRecorder {
	private VirtualDisplay virtualDisplay;

	protected ScreenRecordV19(Context context) {
		super(context);
		
	}
	
	/**
	 * Track indices start at -1 so the drain code adds each track once and starts the muxer only
	 * after the needed formats arrive. The format uses the full screen size in pixels.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void initVideoMediaCodec() {
		audioTrackIndex = -1;
		videoTrackIndex = -1;
		isMuxerStart = false;
		String mime = "video/avc";
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		MediaFormat videoFormat = MediaFormat.createVideoFormat(mime, displayMetrics.widthPixels, displayMetrics.heightPixels);
		videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bit_rate);
		videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frame_rate);
		videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, i_frame_interval);

		try {
			mediaCodec_video = MediaCodec.createEncoderByType(mime);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mediaCodec_video.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		bufferInfo_video = new MediaCodec.BufferInfo();
		DisplayManager mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
		// createInputSurface is only valid between configure and start, so start must stay last.
		virtualDisplay = mDisplayManager.createVirtualDisplay("12345test", displayMetrics.widthPixels , displayMetrics.heightPixels, 1, mediaCodec_video.createInputSurface(), DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC);
		mediaCodec_video.start();
	}

	/**
	 * The release task waits on the lock held during setup, so a stop during initialization frees
	 * the display only once it exists; isInitting is cleared after that.
	 */
	@Override
	public void stopRecord() {
		super.stopRecord();
		isRunning = false;
		ThreadPoolManager.cacheExecute(new Runnable() {
			@TargetApi(Build.VERSION_CODES.KITKAT)
			@Override
			public void run() {
				synchronized (ScreenRecordV19.this) {
					if (virtualDisplay != null) {
						try {
							virtualDisplay.release();
						} catch (Exception e) {
							e.printStackTrace();
						}
						virtualDisplay = null;
					}
					isInitting = false;
				}
			}
		});
		
	}
}
