/*
 * Main menu screen: it starts the music service, shows the current track title and keeps it
 * current through a media controller callback that is registered in onStart and removed in onStop.
 * Seven tiles grow on focus and open the playing screen, list screens or a search dialog. onCreate
 * starts an update check that retries on failure and registers a key receiver that can stop the
 * service. Leaving takes two back presses within two seconds.
 */
package com.calsavex.android.guoxue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.calsavex.android.guoxue.app.MyApplication;
import com.calsavex.android.guoxue.manager.MusicManager;
import com.calsavex.android.guoxue.utils.LogHelper;
import com.calsavex.android.guoxue.widget.SearchMusicDialog;
import com.calsavex.checkupdate.UpdateBuilder;
import com.calsavex.checkupdate.UpdateListener;
import com.calsavex.checkupdate.UpdateManager;
import com.calsavex.checkupdate.UpdateStatus;
import com.obtazo.library.util.MainHandlerUtil;

public class HomeActivity extends AbsBaseActivity implements View.OnFocusChangeListener {
    private static final String TAG = "kyl_" + HomeActivity.class.getSimpleName();

    public static final String ACTION_PRESS_KEY = "com.sunchip.cxlink.ACTION.PRESS_KEY";
    private CXLinkReceiver cxLinkReceiver;
    public class CXLinkReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(TAG, "onReceive:-->" + action);
            if (ACTION_PRESS_KEY.equals(action)) {
                // A missing extra defaults to 1, so only an explicit 0 stops the music service;
                // other values are ignored.
                int CX_LINK_KEY = intent.getIntExtra("CX_LINK_KEY", 1);
                if (CX_LINK_KEY == 0) {
                    MusicManager.getInstanse().stopService();
                }
            }
        }
    }

    /**
     * Counts update checks made by this instance; each call to startCheckUpdate raises it before
     * checking.
     */
    private int checkCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startCheckUpdate();

        // With the "silence" extra set, this screen opens RadioActivity on top of itself right
        // away and stays beneath it in the back stack.
        if (getIntent() != null && getIntent().getBooleanExtra("silence", false)) {
            setHasFinishAnimation(true);
            Intent intent = new Intent(this, RadioActivity.class);
            startActivity(intent);
        }

        cxLinkReceiver = new CXLinkReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PRESS_KEY);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as this
        // screen.
        registerReceiver(cxLinkReceiver, filter);
    }

    @Override protected void onStart() {
        super.onStart();
        // Reads the controller's current metadata so the title is right before any change arrives;
        // if the controller or metadata is null, the title keeps its old text.
        MusicManager.getInstanse().startService(this);
        MediaControllerCompat controllerCompat = MusicManager.getInstanse().getMediaController();
        if (controllerCompat != null) {
            MediaMetadataCompat metadata = controllerCompat.getMetadata();
            if (metadata != null) {
                String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                tv_playing_title.setText(title);
            }
        }
        // Paired with the removal in onStop, so title updates arrive only while the screen is
        // started.
        MusicManager.getInstanse().setMediaControllerCallback(mMediaControllerCallback);
    }

    private final MusicManager.MediaControllerCallback mMediaControllerCallback = new MusicManager.MediaControllerCallback() {
        @Override public void onPlaybackStateChanged(final @NonNull PlaybackStateCompat state) {
            LogHelper.d(TAG, "onPlaybackStateChanged, state=", state);
        }

        @Override public void onMetadataChanged(final MediaMetadataCompat metadata) {
            LogHelper.d(TAG, "onMetadataChanged, title=", metadata.getDescription().getTitle());
            String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            tv_playing_title.setText(title);
        }
    };

    @Override protected void onStop() {
        super.onStop();
        MusicManager.getInstanse().removeMediaControllerCallback(mMediaControllerCallback);
    }

    @Override
    protected void onDestroy() {
        // Each step is guarded and any exception is only printed, so super.onDestroy still runs
        // and the base class can unbind views.
        try {
            if (MusicManager.getInstanse() != null) MusicManager.getInstanse().stopService();
            if (iv_icon_player != null) iv_icon_player.clearAnimation();
            if (cxLinkReceiver != null) {
                unregisterReceiver(cxLinkReceiver);
                // Cleared so a later pass does not unregister the same receiver again.
                cxLinkReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override protected int getLayoutId() { return R.layout.activity_home_new_menu; }

    @BindView(R.id.rl_playing) RelativeLayout rl_playing;
    @BindView(R.id.rl_recent_play) RelativeLayout rl_recent_play;
    @BindView(R.id.rl_collect_song) RelativeLayout rl_collect_song;
    @BindView(R.id.rl_collect_album) RelativeLayout rl_collect_album;
    @BindView(R.id.rl_type) RelativeLayout rl_type;
    @BindView(R.id.rl_search) RelativeLayout rl_search;
    @BindView(R.id.rl_album) RelativeLayout rl_album;
    @BindView(R.id.iv_icon_player) ImageView iv_icon_player;
    @BindView(R.id.tv_playing_title) TextView tv_playing_title;

    @Override protected void bindView() {
        this.rl_playing.setOnFocusChangeListener(this);
        this.rl_recent_play.setOnFocusChangeListener(this);
        this.rl_collect_song.setOnFocusChangeListener(this);
        this.rl_collect_album.setOnFocusChangeListener(this);
        this.rl_type.setOnFocusChangeListener(this);
        this.rl_search.setOnFocusChangeListener(this);
        this.rl_album.setOnFocusChangeListener(this);

    }

    @Override protected void addEventListener() {
        // Endless spin of the player icon around its centre: one full 360 degree turn every 5000
        // ms at constant speed.
        RotateAnimation rA = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rA.setDuration(5 * 1000);
        rA.setInterpolator(new LinearInterpolator());
        rA.setRepeatCount(Animation.INFINITE);
        rA.setFillAfter(true);
        this.iv_icon_player.setAnimation(rA);
        rA.start();
    }

    /**
     * Each tile id maps to one destination; the list tiles differ only in the MusicListType index
     * handed to MusicListActivity.start.
     */
    @OnClick({R.id.rl_playing, R.id.rl_recent_play, R.id.rl_collect_song, R.id.rl_collect_album, R.id.rl_type, R.id.rl_album, R.id.rl_search})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.rl_playing:
                startActivity(new Intent(this, MusicPlayActivity.class));
                break;
            case R.id.rl_recent_play:
                MusicListActivity.start(this, MusicListActivity.MusicListType.Last.mIndex);
                break;
            case R.id.rl_collect_song:
                MusicListActivity.start(this, MusicListActivity.MusicListType.CollectItem.mIndex);
                break;
            case R.id.rl_collect_album:
                MusicListActivity.start(this, MusicListActivity.MusicListType.CollectAlbum.mIndex);
                break;
            case R.id.rl_type:
                MusicListActivity.start(this, MusicListActivity.MusicListType.Kind.mIndex);
                break;
            case R.id.rl_album:
                MusicListActivity.start(this, MusicListActivity.MusicListType.Album.mIndex);
                break;
            case R.id.rl_search:
                // The dialog is skipped once the screen is finishing.
                if (!this.isFinishing()) {
                    SearchMusicDialog dialog = new SearchMusicDialog(this);
                    dialog.show();
                }
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The focused tile is raised above its siblings so its 5 percent enlargement is not
        // hidden, and it scales back to normal size over the same 200 ms when focus leaves.
        if (hasFocus) {
            v.bringToFront();
            v.animate().scaleY(1.05f).scaleX(1.05f).setDuration(200).start();
        } else {
            v.animate().scaleY(1.0f).scaleX(1.0f).setDuration(200).start();
        }
    }


    /**
     * Time of the last back press that showed the exit hint; 0 until the first press.
     */
    long firstTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long secondTime = System.currentTimeMillis();
            // On the first press the gap from 0 is far over 2000 ms, so the hint shows. Example:
            // presses at t and t+1500 ms exit; a press at t+2500 ms shows the hint again and
            // restarts the window.
            if (secondTime - firstTime > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                firstTime = System.currentTimeMillis();
            } else {
                // A second press within the window closes the screen and stops the music service.
                finish();
                MusicManager.getInstanse().stopService();
            }
            // Back is consumed in both cases, so the default back handling never runs here.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks the update manager for an update using the device id and fixed service settings; on
     * FAILED it calls itself again after 2000 ms while the count captured for that call is below
     * 4. With checkCount starting at 0, calls see 1, 2, 3 and 4, so there are at most four checks,
     * three of them retries.
     */
    private void startCheckUpdate() {
        checkCount++;
        UpdateBuilder builder = new UpdateBuilder();
        UpdateManager.setPlayerId(MyApplication.getInstance().getDeviceId_2());
        UpdateManager.setServiceAndType(0, 304);
        // Copied into a final local so the listener sees the count of the call that created it,
        // not later increments.
        final int ccCount = this.checkCount;
        UpdateManager.checkUpdate(this, true, false, false, new UpdateListener() {
            @Override
            public void onUpdateReturned(UpdateStatus updateStatus) {
                Log.d(TAG, "onUpdateReturned: " + updateStatus.name());
                if (UpdateStatus.FAILED == updateStatus) {
                    if (ccCount < 4) {
                        MainHandlerUtil.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "run: UpdateStatus.FAILED and startCheckUpdate again");
                                startCheckUpdate();
                            }
                        }, 2000);
                    }
                }
            }
        }, builder);
    }
}
