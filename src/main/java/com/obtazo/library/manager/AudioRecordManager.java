/*
 * Records microphone audio to a fixed AMR file in the app cache and reports progress to an
 * AudioRecordListener. recordStart configures a MediaRecorder shared by all instances, then
 * schedules a task every 100 ms that posts this object to the main thread, where run reports
 * amplitude and whole elapsed seconds. recordFinish stops and reports the file and duration, while
 * cancel stops and deletes the file; both clear the recording flag and cancel the timer task. A
 * new recording deletes the previous file first.
 */
package com.obtazo.library.manager;

import android.media.MediaRecorder;

import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.ToastUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public final class AudioRecordManager extends Timer implements Runnable {
    private long startTime;

    private int seconds;

    private TimerTask timerTask;

    public AudioRecordListener recordHandlerListener;

    /**
     * Static, so every instance shares one recorder; created on first start and returned to idle
     * with reset after each recording.
     */
    public static MediaRecorder mediaRecorder;

    /**
     * 录音文件保存地址
     */
    public File recordFile;

    /**
     * Guards start, cancel and finish so each acts once per recording.
     */
    public boolean recording = false;

    public AudioRecordManager(AudioRecordListener recordListener) {
        super();
        // The path is fixed at construction, and every instance writes the same file.
        this.recordFile = new File(getOutputPath());
        this.recordHandlerListener = recordListener;
    }

    public void recordStart() {
        if (recording) {
            return;
        }
        recording = true;
        if (mediaRecorder == null) {
            try {
                mediaRecorder = new MediaRecorder();
            } catch (Exception e) {
                e.printStackTrace();
                if (recordHandlerListener != null) {
                    recordHandlerListener.onFailed("出错啦~~");
                }
                return;
            }
        }
        startTime = System.currentTimeMillis();
        seconds = 0;
        // An old take is deleted; if there is none, the parent directory is created when absent.
        if (recordFile.exists()) {
            recordFile.delete();
        } else if (!recordFile.getParentFile().exists()) {
            recordFile.getParentFile().mkdirs();
        }
        try {
            // MediaRecorder needs this order: source, format, encoder, output file, then prepare
            // and start; setting them out of order throws.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(recordFile.getPath());
            mediaRecorder.prepare();
            mediaRecorder.start();

            // Any earlier task is cancelled so only one ticker posts updates.
            if (timerTask != null) {
                timerTask.cancel();
            }
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    MainHandlerUtil.post(AudioRecordManager.this);
                }
            };
            // Fires at once and then every 100 ms on the Timer's own thread; posting this to the
            // main thread keeps listener calls there.
            schedule(timerTask, 0, 100);
            if (recordHandlerListener != null) {
                recordHandlerListener.onRecordStart();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (recordHandlerListener != null) {
                recordHandlerListener.onFailed("出错啦~~");
            }
            // Failure goes through cancel, which resets the recorder, deletes the partial file and
            // calls onCancel after onFailed.
            cancel();
        }
    }

    @Override
    public void run() {
        if (recordHandlerListener != null) {
            // Scaled to 0..10000; for example a peak of 16383 gives 16383/32767, about 0.49998,
            // reported as 4999.
            recordHandlerListener.onAmplitudeChanged((int) (10000F * getAmplitude()));
            int second = (int) (System.currentTimeMillis() - startTime) / 1000;
            // onTimeChanged fires only when the whole-second count changes, so about once every
            // ten ticks.
            if (seconds != second) {
                seconds = second;
                recordHandlerListener.onTimeChanged(second);
            }
        }
    }

    @Override
    public void cancel() {
        // Only an active recording is stopped and its file deleted; the timer task is cancelled
        // either way, but the Timer's own thread is not cancelled here.
        if (recording && mediaRecorder != null) {
            recording = false;
            try {
                // stop can throw when no valid data was recorded, for example right after start,
                // so it is caught and reset still runs.
                mediaRecorder.stop();
            } catch (Exception et) {
                et.printStackTrace();
            }
            mediaRecorder.reset();
            recordFile.delete();
            if (recordHandlerListener != null) {
                recordHandlerListener.onCancel();
            }
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

    }

    public void recordFinish() {
        if (!recording || mediaRecorder == null) {
            return;
        }
        recording = false;
        try {
            mediaRecorder.stop();
            mediaRecorder.reset();
            if (recordHandlerListener != null) {
                // Duration is cut to whole seconds; a take of 1.9 s gives 1 and is reported as too
                // short, though the file is kept.
                int second = (int) ((System.currentTimeMillis() - startTime) / 1000);
                if (second <= 1) {
                    recordHandlerListener.onFailed("录音时间太短");
                } else {
                    recordHandlerListener.onRecordComplete(getRecordFile(), second);
                }
            }
        } catch (Exception et) {
            et.printStackTrace();
            // reset is needed after a failed stop so the next recordStart can configure the
            // recorder again.
            mediaRecorder.reset();
            if (recordHandlerListener != null) {
                recordHandlerListener.onCancel();
            }
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * 获取音量
     * 
     * @return
     */
    public float getAmplitude() {
        float amplitude;
        try {
            // Normalized to 0..1 by the 16-bit maximum 32767; if getMaxAmplitude throws, for
            // example when the recorder is not recording, the result is 0.
            amplitude = 1.0F * mediaRecorder.getMaxAmplitude() / 0X7FFF;
        } catch (Exception e) {
            e.printStackTrace();
            amplitude = 0;
        }
        return amplitude;
    }

    public File getRecordFile() {
        // Null when the file is missing, for example after cancel deleted it.
        return recordFile.exists() ? recordFile : null;
    }

    public String getRecordFilePath() {
        return recordFile.getPath();
    }

    /**
     * 录音文件保存地址
     * 
     * @return
     */
    private String getOutputPath() {
        return AbsApplication.getInstance().getCachePath() + "/record/temp_audio.amr";
    }

    /**
     * Only onRecordComplete must be overridden; onFailed defaults to showing the message as an
     * error toast.
     */
    public static abstract class AudioRecordListener {
        public void onRecordStart() {
        }

        /**
         * 对取消操作的监听
         */
        public void onCancel() {
        }

        /**
         * 对麦克风收听到的音量操作的监听
         * 
         * @param Amplitude
         */
        public void onAmplitudeChanged(int Amplitude) {
        }

        /**
         * 对秒数的监听
         */
        public void onTimeChanged(int seconds) {
        }

        /**
         * 对完成操作的监听
         * 
         * @param file
         * @param seconds
         */
        public abstract void onRecordComplete(File file, int seconds);

        public void onFailed(String msg) {
            ToastUtil.showErrorToast(msg);
        }
    }

}
