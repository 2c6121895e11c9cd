/*
 * Records microphone audio and encoded video into one MP4 file, running setup and capture on pool
 * threads. startRecord queues run, which builds both encoders and the muxer under the recorder's
 * lock. It then starts a separate video drain thread and loops reading audio on its own thread.
 * The two threads share the muxer: whichever track format arrives second starts it, and the video
 * thread stops it after isRunning goes false. pause and resume work through isPause, resumeCalled
 * and offsetTime, which cut the paused span out of the timestamps.
 */
package com.obtazo.library.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.obtazo.library.manager.ThreadPoolManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class ScreenRecorder implements Runnable {
	/**
	 * Audio is 44.1 kHz mono; CHANNEL_COUNT must match the CHANNEL_IN_MONO capture below.
	 */
	protected static final int	SAMPLE_RATE	  = 44100;
	protected static final int	CHANNEL_COUNT = 1;

	/**
	 * Defaults are 1,048,576 bits per second, 15 frames per second and a key frame every 2
	 * seconds; setVideoParam changes the first two and must run before startRecord to take effect.
	 */
	protected int				bit_rate	  = 1048576;
	protected int				frame_rate	  = 15;
	protected int				i_frame_interval = 2;

	protected Context			context;

	protected MediaMuxer		mediaMuxer;
	protected BufferInfo		bufferInfo_video, bufferInfo_audio;
	protected int				videoTrackIndex, audioTrackIndex;
	protected MediaCodec		mediaCodec_video, mediaCodec_audio;
	protected volatile boolean	isMuxerStart;
	protected boolean			isRecordAudio = true;

	/**
	 * Raw, unadjusted time of the last written video sample; the resume step measures the pause
	 * gap from it.
	 */
	protected long			lastVideoPresentationTimeUs;
	protected long				lastAudioPresentationTimeUs;
	/**
	 * Total paused time in microseconds, subtracted from every written sample of both tracks.
	 */
	protected long				offsetTime;

	protected AudioRecord		audio_recorder;
	protected byte[]			buf_audio;
	protected volatile boolean	isRunning;

	protected File				recordFile;

	protected boolean			isInitting;

	protected boolean			isPause;

	protected boolean resumeCalled;
	
	/**
	 * Below API 19 this throws; every other level gets ScreenRecordV19.
	 */
	public static ScreenRecorder createRecorder(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			throw new RuntimeException("API level " + Build.VERSION.SDK_INT + " does not support");
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return new ScreenRecordV19(context);
		} else {
			// TODO api >= android 5.0 进行单独实现
			return new ScreenRecordV19(context);
		}
	}
		
	protected ScreenRecorder(Context context) {
		this.context = context;
	}

	public void setVideoParam(int bit_rate, int frame_rate) {
		this.bit_rate = bit_rate;
		this.frame_rate = frame_rate;
	}
	
	protected abstract void initVideoMediaCodec();
	
	protected void initAudioMediaCodec() {
		if (isRecordAudio) {
			int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// Half the minimum buffer size: with a 3,584-byte minimum, each read asks for 1,792
			// bytes, or 896 16-bit mono samples.
			buf_audio = new byte[minBufferSize >> 1];
			audio_recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
			String mime = "audio/mp4a-latm";
			MediaFormat audioFormat = MediaFormat.createAudioFormat(mime, SAMPLE_RATE, 16);
			audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE);
			audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, CHANNEL_COUNT);
			audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64 * 1024);
			audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

			try {
				mediaCodec_audio = MediaCodec.createEncoderByType(mime);
			} catch (IOException e) {
				e.printStackTrace();
			}
			mediaCodec_audio.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			bufferInfo_audio = new MediaCodec.BufferInfo();
			mediaCodec_audio.start();
		}
	}
	
	public void startRecord() {
		// Set before queueing so isRecordIniting is true right after the call returns, and a
		// stopRecord during setup clears isRunning for good.
		isInitting = true;
		isRunning = true;
		ThreadPoolManager.cacheExecute(this);
		
	}
	
	/**
	 * If the muxer can't be created, isRunning goes false and both loops exit at once. With audio
	 * off, run returns right after starting the video thread.
	 */
	@Override
	public void run() {
		synchronized (ScreenRecorder.this) {
			initAudioMediaCodec();
			initVideoMediaCodec();
			try {
				mediaMuxer = new MediaMuxer(recordFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			} catch (Exception e) {
				e.printStackTrace();
				// With no muxer both loops end at once and release their codecs.
				isRunning = false;
			}
		}

		isInitting = false;
		startDrainVideoThread();
		if (isRecordAudio) {
			audio_recorder.startRecording();
			Log.i("nero", "drainAudio start");
			while (isRunning) {
				int len = audio_recorder.read(buf_audio, 0, buf_audio.length);
				if (len > 0) {
					// Audio is stamped at capture, in microseconds from nanoTime; the 0 given to
					// queueInputBuffer is replaced in drainAudio.
					long presentationTimeStamp = System.nanoTime() / 1000;
					ByteBuffer[] inputBuffers = mediaCodec_audio.getInputBuffers();
					// A -1 timeout blocks until an input buffer frees.
					int inputBufferIndex = mediaCodec_audio.dequeueInputBuffer(-1);
					if (inputBufferIndex >= 0) {
						ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
						inputBuffer.clear();
						inputBuffer.put(buf_audio);
						mediaCodec_audio.queueInputBuffer(inputBufferIndex, 0, buf_audio.length, 0, 0);
					}
					drainAudio(presentationTimeStamp);
				}
			}

			// The audio encoder and recorder are released on this thread only after the loop ends,
			// so no read or queue runs against a released object.
			try {
				mediaCodec_audio.stop();
				mediaCodec_audio.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				audio_recorder.stop();
				audio_recorder.release();
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.i("nero", "drainAudio stop");
		}
	}
	
	/**
	 * Drains until isRunning goes false, then releases the video encoder before stopping the
	 * muxer.
	 */
	protected void startDrainVideoThread() {
		ThreadPoolManager.cacheExecute(new Runnable() {
			@Override
			public void run() {
				Log.i("nero", "drainVideo start");
				while (isRunning) {
					drainVideo();
				}

				try {
					mediaCodec_video.stop();
					mediaCodec_video.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Under the recorder's lock, so no audio sample is written past the stop.
				synchronized (ScreenRecorder.this) {
					isMuxerStart = false;
					try {
						mediaMuxer.stop();
						mediaMuxer.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Log.i("nero", "drainVideo stop");
			}
		});
	}
	
	/**
	 * Copies one raw frame into the next free input buffer, blocking until one frees, with
	 * timestamp 0.
	 */
	protected void onFrame(byte[] buf) {
		ByteBuffer[] inputBuffers = mediaCodec_video.getInputBuffers();
		int inputBufferIndex = mediaCodec_video.dequeueInputBuffer(-1);
		if (inputBufferIndex >= 0) {
			ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
			inputBuffer.clear();
			inputBuffer.put(buf);
			mediaCodec_video.queueInputBuffer(inputBufferIndex, 0, buf.length, 0, 0);
		}
	}
	
	/**
	 * Pulls all ready output with a 10,000 µs wait per dequeue, leaving on TRY_AGAIN_LATER or end
	 * of stream. Output that arrives before the muxer starts, or while paused, is released without
	 * being written.
	 */
	protected void drainVideo() {
		ByteBuffer[] encoderOutputBuffers = mediaCodec_video.getOutputBuffers();
		while (true) {
			int encoderStatus = mediaCodec_video.dequeueOutputBuffer(bufferInfo_video, 10000);
			if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
				break;
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				encoderOutputBuffers = mediaCodec_video.getOutputBuffers();
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// Whichever track's format arrives second starts the muxer. With audio off, the
				// video track starts it alone. The audio thread adds its track under the same lock.
				synchronized (this) {
					videoTrackIndex = mediaMuxer.addTrack(mediaCodec_video.getOutputFormat());
					Log.i("nero","videoTrackIndex:"+videoTrackIndex);
					if (!isRecordAudio || audioTrackIndex >= 0) {
						mediaMuxer.start();
						isMuxerStart = true;
					}
				}
			} else if (encoderStatus < 0) {
			} else {
				ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
				if (encodedData == null) {
					throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
				}

				if (isMuxerStart) {
					
					// A resume takes effect only on a key frame, so the file continues with a
					// decodable frame. Example: last frame written at raw 5,000,000 µs, resume key
					// frame at 9,000,000 µs; offsetTime grows by 4,000,000 and the frame is
					// written at 5,000,000.
					if ((bufferInfo_video.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {// 是关键帧
						Log.e("nero","BUFFER_FLAG_KEY_FRAME");
						if (resumeCalled) {
							isPause = false;
							resumeCalled = false;
							offsetTime += bufferInfo_video.presentationTimeUs - lastVideoPresentationTimeUs;
							Log.e("nero","offsetTime : "+offsetTime);
							lastVideoPresentationTimeUs = 0;
						}
					} 
					if (!isPause) {
						// adjust the ByteBuffer values to match
						// BufferInfo
						if ((bufferInfo_video.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
							// Codec config data is not written as a sample, since the muxer gets
							// it from the track format added above.
							bufferInfo_video.size = 0;
						}
						if (bufferInfo_video.size != 0) {
							encodedData.position(bufferInfo_video.offset);
							encodedData.limit(bufferInfo_video.offset + bufferInfo_video.size);

							lastVideoPresentationTimeUs = bufferInfo_video.presentationTimeUs;
							bufferInfo_video.presentationTimeUs -= offsetTime;
							mediaMuxer.writeSampleData(videoTrackIndex, encodedData, bufferInfo_video);
						}
					}
				}
				// Every dequeued buffer is released, written or not, so the encoder does not run
				// out of output buffers.
				mediaCodec_video.releaseOutputBuffer(encoderStatus, false);
				if ((bufferInfo_video.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					break; // out of while
				}
			}

		}
	}
	/**
	 * presentationTimeStamp is the capture time of the chunk just queued; every sample drained in
	 * this call gets that time.
	 */
	protected void drainAudio(long presentationTimeStamp) {
		ByteBuffer[] encoderOutputBuffers = mediaCodec_audio.getOutputBuffers();
		while (true) {
			int encoderStatus = mediaCodec_audio.dequeueOutputBuffer(bufferInfo_audio, 10000);
			if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
				break;
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				encoderOutputBuffers = mediaCodec_audio.getOutputBuffers();
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				synchronized (this) {
					if (!isRunning) {
						break; // stopping: the video thread may have stopped the muxer already
					}
					audioTrackIndex = mediaMuxer.addTrack(mediaCodec_audio.getOutputFormat());
					Log.i("nero","audioTrackIndex:"+audioTrackIndex);
					if (videoTrackIndex >= 0) {// 视频轨道已添加时启动 muxer
						mediaMuxer.start();
						isMuxerStart = true;
					}
				}
			} else if (encoderStatus < 0) {
			} else {
				// Audio stops being written as soon as pause is called, but resumes only when the
				// video thread sees its key frame and clears isPause.
				if (!isPause && isMuxerStart) {
					ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
					if (encodedData == null) {
						throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
					}

					if ((bufferInfo_audio.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {// 是编码配置数据
						bufferInfo_audio.size = 0;
					}

					// it writes a raw sample.
					if (bufferInfo_audio.size != 0) {
						encodedData.position(bufferInfo_audio.offset);
						encodedData.limit(bufferInfo_audio.offset + bufferInfo_audio.size);

						// Checked and written under the lock the video thread stops the muxer with.
						synchronized (this) {
							if (!isPause && isMuxerStart) {
								/**
								 * 时间戳取值进行下面处理
								 */
								bufferInfo_audio.presentationTimeUs = presentationTimeStamp - offsetTime;

								// Keeps audio times non-decreasing: if the last was 8,000,000 µs
								// and the adjusted stamp is 7,900,000, the sample is written at
								// 8,000,000.
								if (bufferInfo_audio.presentationTimeUs < lastAudioPresentationTimeUs) {
									bufferInfo_audio.presentationTimeUs = lastAudioPresentationTimeUs;
								} else {
									lastAudioPresentationTimeUs = bufferInfo_audio.presentationTimeUs;
								}

								mediaMuxer.writeSampleData(audioTrackIndex, encodedData, bufferInfo_audio);
							}
						}
					}
				}
				mediaCodec_audio.releaseOutputBuffer(encoderStatus, false);
				if ((bufferInfo_audio.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					break; // out of while
				}
			}
		}
	}
	/**
	 * True from startRecord until setup ends in run.
	 */
	public boolean isRecordIniting() {
		return isInitting;
	}
	/**
	 * Must be set before startRecord; run opens the muxer at this path.
	 */
	public void setRecordFile(String url) {
		recordFile = new File(url);
	}
	
	public void setRecordFile(File file) {
		recordFile = file;
	}
	public File getRecordFile() {
		return recordFile;
	}
	
	public void setIsRecordAudio(boolean isRecordAudio) {
		this.isRecordAudio = isRecordAudio;
	}
	/**
	 * Takes effect at once for both tracks and cancels a resume not yet applied.
	 */
	public void pause() {
		isPause = true;
		resumeCalled = false;
	}

	/**
	 * Only requests a resume; drainVideo applies it on the next key frame.
	 */
	public void resume() {
		resumeCalled = true;
	}
	
	/**
	 * Ends both loops and resets pause and timing state, so the next recording starts with no
	 * offset.
	 */
	public void stopRecord() {
		resumeCalled = false;
		isPause = false;
		isRunning = false;
		lastAudioPresentationTimeUs = 0;
		lastVideoPresentationTimeUs = 0;
		offsetTime = 0;
	}
}
