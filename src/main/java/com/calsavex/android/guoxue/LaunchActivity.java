/*
 * Splash screen that prepares the music manager, connects the music service and shows the app
 * version, then after 1500 ms opens HomeActivity with its own intent extras and closes. With the
 * "silence" extra, the welcome sound plays first and the service connects only once it completes;
 * otherwise it connects at once. Back stops the service.
 */
package com.calsavex.android.guoxue;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.TextView;

import butterknife.BindView;

import com.calsavex.android.guoxue.manager.MusicManager;
import com.calsavex.android.guoxue.utils.AppUtils;
import com.calsavex.android.guoxue.utils.RawPlayer;

/***
 * 闪屏界面
 */

public class LaunchActivity extends AbsBaseActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MusicManager.getInstanse().initContent();

        if (getIntent() != null && getIntent().getBooleanExtra("silence", false)) {
            // Here the connection is deferred to the completion callback of the welcome sound.
            RawPlayer.playMp3(R.raw.guoxue_welcome, new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    MusicManager.getInstanse().connectMusicService();
                }
            });
        } else {
            MusicManager.getInstanse().connectMusicService();
        }

        versionTextView.setText("版本号：" + getAppVersionName());

        // After 1500 ms HomeActivity opens with this intent's extras, including "silence". This
        // happens whether or not the welcome sound has finished, unless the screen is gone by then.
        handler.postDelayed(
                new Runnable() {
                    public void run() {
                        Intent intent = new Intent(LaunchActivity.this, HomeActivity.class);
                        intent.putExtras(getIntent());
                        startActivity(intent);
                        setHasFinishAnimation(true);
                        finish();
                    }
                }, 1500);
    }

    @BindView(R.id.versionTextView) TextView versionTextView;
    /**
     * Created with the activity on the main thread, so the delayed task runs on the main thread.
     */
    private final Handler handler = new Handler();

    @Override protected void addEventListener() {}

    @Override protected int getLayoutId() { return R.layout.activity_launch; }

    @Override protected void bindView() {}

    /**
     * Reads versionName for this package; returns null when the package manager cannot find the
     * package, after printing the exception.
     */
    public String getAppVersionName() {
        PackageManager pm = AppUtils.getApp().getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pi == null) return null;
        return pi.versionName;
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Stops the service before the default back handling, which ends this screen and,
            // through onDestroy, cancels the pending launch of HomeActivity.
            if (MusicManager.getInstanse() != null) MusicManager.getInstanse().stopService();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public void onDestroy() {
        // Keeps the delayed task from opening HomeActivity after this screen is gone, for example
        // after back is pressed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
