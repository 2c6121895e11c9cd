/*
 * A splash screen that sets up the music service like LaunchActivity, with the welcome sound
 * deferring the connection when "silence" is set, but it shows a 4 second countdown and opens
 * HomeActivity with its own intent extras when the count ends. Back stops the service; onDestroy
 * cancels the timer.
 */
package com.calsavex.android.guoxue;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.widget.TextView;

import butterknife.BindView;

import com.calsavex.android.guoxue.manager.MusicManager;
import com.calsavex.android.guoxue.utils.RawPlayer;

public class LaunchMarketActivity extends AbsBaseActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MusicManager.getInstanse().initContent();

        if (getIntent() != null && getIntent().getBooleanExtra("silence", false)) {
            RawPlayer.playMp3(R.raw.guoxue_welcome, new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    MusicManager.getInstanse().connectMusicService();
                }
            });
        } else {
            MusicManager.getInstanse().connectMusicService();
        }
        // Started after super.onCreate so tvTime is bound before the first tick.
        timer.start();
    }

    @BindView(R.id.tv_time) TextView tvTime;
    /**
     * 4000 ms in total with a tick every 1000 ms; the seconds shown use integer division, so 3999
     * ms left shows 3.
     */
    CountDownTimer timer = new CountDownTimer(4000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Skips the update once the screen is finishing or the view is gone.
            if (tvTime != null && !isFinishing())
                tvTime.setText("" + millisUntilFinished / 1000 + " 秒后进入");
        }

        @Override
        public void onFinish() {
            Intent intent = new Intent(LaunchMarketActivity.this, HomeActivity.class);
            intent.putExtras(getIntent());
            startActivity(intent);
            setHasFinishAnimation(true);
            finish();
        }
    };

    @Override protected void addEventListener() {}

    @Override protected int getLayoutId() { return R.layout.activity_launch_market; }

    @Override protected void bindView() {}

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (MusicManager.getInstanse() != null) {
                MusicManager.getInstanse().stopService();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public void onDestroy() {
        // Cancelling keeps onFinish from opening HomeActivity after this screen is gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }
}
