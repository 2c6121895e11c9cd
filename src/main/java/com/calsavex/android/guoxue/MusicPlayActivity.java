/*
 * Shows the track that is now playing, with its title, genre, track number, elapsed and total
 * time, a progress bar, play/pause state, spinning cover art and whether the track is collected.
 * MusicManager owns playback. The activity reads its metadata and position snapshot at setup,
 * registers a callback for later state and metadata changes, and drives a 300 ms timer whose ticks
 * are handled on timeHandler. On each tick while playing, the position is extrapolated from the
 * last snapshot. The play button, the playback callback and updateMediaData all keep the play icon
 * and the cover animation in step with the playing state.
 */
package com.calsavex.android.guoxue;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.constraint.Guideline;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import com.calsavex.android.guoxue.manager.MusicManager;
import com.calsavex.android.guoxue.utils.LogHelper;
import com.calsavex.android.guoxue.widget.FYFontMagicTextView;
import com.calsavex.android.guoxue.widget.SearchMusicDialog;
import com.obtazo.library.util.MainHandlerUtil;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class MusicPlayActivity extends AbsBaseActivity {
    private static final String TAG = "kyl_MusicPlayActivity";

    @BindView(R.id.textViewTitle)
    FYFontMagicTextView textViewTitle;
    @BindView(R.id.textViewMusicTitle)
    FYFontMagicTextView textViewMusicTitle;
    @BindView(R.id.textViewMusicKind)
    FYFontMagicTextView textViewMusicKind;
    @BindView(R.id.imageViewPre)
    ImageView imageViewPre;
    @BindView(R.id.imageViewPlay)
    ImageView imageViewPlay;
    @BindView(R.id.imageViewNext)
    ImageView imageViewNext;
    @BindView(R.id.guidelinePlayerTop)
    Guideline guidelinePlayerTop;
    @BindView(R.id.progressBarPlayer)
    SeekBar progressBarPlayer;
    @BindView(R.id.textViewLeft)
    FYFontMagicTextView textViewLeft;
    @BindView(R.id.textViewRight)
    FYFontMagicTextView textViewRight;
    @BindView(R.id.buttonRadio)
    TextView buttonRadio;
    @BindView(R.id.imageViewTip)
    ImageView imageViewTip;
    @BindView(R.id.imageViewCover)
    ImageView imageViewCover;
    @BindView(R.id.guidelineInfo)
    Guideline guidelineInfo;
    @BindView(R.id.imageViewCoverSub)
    ImageView imageViewCoverSub;
    @BindView(R.id.tv_song_number)
    TextView tv_song_number;
    @BindView(R.id.tv_collect_status)
    TextView tv_collect_status;
    @BindView(R.id.iv_search_music)
    ImageView iv_search_music;
    @BindView(R.id.iv_play_sub_track)
    ImageView iv_play_sub_track;

    // 上次更新进度的时间，相对开机时间
    long mLastPositionUpdateTime;
    // 上次已经播放的进度
    long mLastPosition;
    // 当前歌曲的时长
    long mDuration;
    /**
     * Mirrors the collect button: set only by setCollectStatus and setUnCollectStatus, and read by
     * the click handler to decide whether a click removes or adds the current item.
     */
    boolean mIsCollected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupData() {
        super.setupData();
        // Takes the current metadata from MusicManager's controller so the screen is filled before
        // any metadata callback arrives.
        MediaControllerCompat controllerCompat = MusicManager.getInstanse().getMediaController();
        MediaMetadataCompat mediadata = controllerCompat.getMetadata();

        updateMediaData(mediadata);

        // Copies MusicManager's last position snapshot, so the first timer ticks can extrapolate
        // the position before this activity receives its own playback state callback.
        mLastPositionUpdateTime = MusicManager.getInstanse().mLastPositionUpdateTime;
        mLastPosition = MusicManager.getInstanse().mLastPosition;
        mDuration = MusicManager.getInstanse().mDuration;
    }

    /**
     * Created in addEventListener and cancelled in onDestroy, so onDestroy relies on
     * addEventListener having run.
     */
    Timer timer;

    @Override
    protected void addEventListener() {

        // From here on, onPlaybackStateChanged refreshes the position snapshot and
        // onMetadataChanged refreshes the track fields; onDestroy removes this callback again.
        MusicManager.getInstanse().setMediaControllerCallback(mMediaControllerCallback);

        timer = new Timer();

        // The task runs on the Timer's own background thread, so it touches no views and only
        // posts message 100 to timeHandler, which does the view work on the thread that created
        // that handler.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timeHandler.sendEmptyMessage(100);
            }
        };

        // The first tick comes with no delay and the rest every 300 ms, until onDestroy cancels
        // the timer.
        timer.schedule(task, 0, 300);
        startMusicAnimation();
    }

    private void startMusicAnimation() {
        // Clearing both animations first makes repeated calls restart the spin instead of stacking
        // it, and hides iv_play_sub_track until the delayed check below shows it again.
        stopMusicAnimation();

        //封面旋转
        RotateAnimation rA = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        // The linear interpolator plus infinite repeat give a steady full turn every 5000 ms
        // around the cover's centre; fillAfter keeps the last frame if the animation is cleared.
        rA.setDuration(5000);//设置动画持续时间
        rA.setInterpolator(new LinearInterpolator());
        rA.setRepeatCount(Animation.INFINITE);
        rA.setFillAfter(true);
        imageViewCover.setAnimation(rA);
        rA.start();

        // Swings the sub image 19 degrees in 200 ms once, pivoting at 67% of its width and 5.56%
        // of its height, and fillAfter holds it at the swung angle.
        RotateAnimation rB = new RotateAnimation(0f, 19f,
                Animation.RELATIVE_TO_SELF, 0.67f,
                Animation.RELATIVE_TO_SELF, 0.0556f);
        rB.setDuration(200);//设置动画持续时间
        rB.setInterpolator(new LinearInterpolator());
        rB.setFillAfter(true);
        imageViewCoverSub.setAnimation(rB);
        rB.start();
        // iv_play_sub_track appears 1000 ms after the swing starts, and stopMusicAnimation hides
        // it again.
        MainHandlerUtil.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the view change if the activity is already finishing, or playback has
                // stopped, when the delay expires.
                if (!isFinishing() && MusicManager.getInstanse().isPlaying()) {
                    iv_play_sub_track.setVisibility(View.VISIBLE);
                }
            }
        }, 1000);

    }

    /**
     * Used whenever playback is not in the playing state, so the cover stops spinning and the sub
     * image returns to its unrotated pose.
     */
    private void stopMusicAnimation() {
        //封面旋转
        imageViewCover.clearAnimation();

        //旋转按钮
        imageViewCoverSub.clearAnimation();

        iv_play_sub_track.setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_music_play;
    }

    @Override
    protected void bindView() {
        imageViewPlay.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // Detaches the callback first so later playback events stop reaching this activity, then
        // stops the ticker and drops the ticks it has already queued.
        MusicManager.getInstanse().removeMediaControllerCallback(mMediaControllerCallback);
        timer.cancel();
        timeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Runs each timer tick, and only while MusicManager reports playing, so a paused player leaves
     * the last shown time and progress in place.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Log.d(TAG, "handleMessage: " + MusicManager.getInstanse().isPlaying());

            if (MusicManager.getInstanse().isPlaying()) {
                // Position is extrapolated from the snapshot and capped at mDuration, e.g. a last
                // position of 30000 ms taken 2500 ms ago with a 180000 ms duration gives 32500 ms,
                // so 32 s of 180 s.
                long timePast = SystemClock.elapsedRealtime() - mLastPositionUpdateTime;
                long currentPosition = Math.min(mDuration, mLastPosition + timePast);
                int allTimeSec = (int) (mDuration * 0.001);
                int curTimeSec = (int) (currentPosition * 0.001);

                textViewRight.setText(toTimeFormat(allTimeSec));
                textViewLeft.setText(toTimeFormat(curTimeSec));

                // Whole seconds are scaled to the bar's max, e.g. 32 / 180 with a max of 100 gives
                // 17.78, truncated to 17.
                progressBarPlayer.setProgress((int) (curTimeSec * 1.0 / allTimeSec * progressBarPlayer.getMax()));
            }
        }
    };

    /**
     * Keeps the shared position fields and the track display current while registered with
     * MusicManager between addEventListener and onDestroy.
     */
    private final MusicManager.MediaControllerCallback mMediaControllerCallback = new MusicManager.MediaControllerCallback() {
        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
            Log.d(TAG, "onPlaybackStateChanged: ");

            // PlaybackStateCompat times its last position update on the elapsed-realtime clock,
            // the same clock the ticker subtracts from, so the two values can be compared
            // directly.
            mLastPositionUpdateTime = state.getLastPositionUpdateTime();
            mLastPosition = state.getPosition();
            mDuration = state.getBufferedPosition();

            updatePlaybackState(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            LogHelper.d(TAG, "onMetadataChanged, title=", metadata.getDescription().getTitle());
            updateMediaData(metadata);
        }
    };

    /**
     * One handler serves every bound clickable view, and the switch on the view id picks the
     * action.
     */
    @OnClick({R.id.imageViewPre, R.id.imageViewPlay, R.id.imageViewNext, R.id.buttonRadio, R.id.tv_collect_status, R.id.iv_search_music})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.imageViewPre:
                MusicManager.getInstanse().musicPre();
                break;
            case R.id.imageViewPlay:
                // The icon is switched at once from the state before the click; image level 11 is
                // the paused look and level 1 the playing look, the same levels
                // updatePlaybackState later sets.
                if (MusicManager.getInstanse().isPlaying()) {
                    MusicManager.getInstanse().musicPause();
                    imageViewPlay.setImageLevel(11);
                } else {
                    MusicManager.getInstanse().musicPlay();
                    imageViewPlay.setImageLevel(1);
                }
                break;
            case R.id.imageViewNext:
                MusicManager.getInstanse().musicNext();
                break;
            case R.id.buttonRadio:
                startActivity(new Intent(this, RadioActivity.class));
                break;
            case R.id.tv_collect_status:
                // The toggle direction comes from mIsCollected, and the button label is updated at
                // once without rereading the stored state from MusicManager.
                if (MusicManager.getInstanse() != null) {
                    MediaBrowserCompat.MediaItem mediaItem = MusicManager.getInstanse().getCurrentPlayingMediaItem();
                    if (mIsCollected) {
                        MusicManager.getInstanse().removeCollectMusicItem(mediaItem);
                        setUnCollectStatus();
                        // The broadcast is sent only when an item is removed from the collection;
                        // adding one sends nothing.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MusicListActivity.UPDATE_ACTION));
                    } else {
                        MusicManager.getInstanse().addCollectMusicItem(mediaItem);
                        setCollectStatus();
                    }
                }
                break;
            case R.id.iv_search_music:
                if (!this.isFinishing()) {
                    new SearchMusicDialog(this).show();
                }
                break;
        }
    }

    /**
     * The focused view is brought in front of its siblings so its 5% enlargement is not hidden by
     * them; losing focus scales it back to normal size over the same 200 ms.
     */
    @OnFocusChange({R.id.buttonRadio, R.id.tv_collect_status, R.id.iv_search_music})
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            v.bringToFront();
            v.animate().scaleY(1.05f).scaleX(1.05f).setDuration(200).start();
        } else {
            v.animate().scaleY(1f).scaleX(1f).setDuration(200).start();
        }
    }

    /**
     * Called at setup and on every metadata change; null metadata leaves every view as it was.
     */
    protected void updateMediaData(MediaMetadataCompat mediadata) {
        if (mediadata != null) {
            String title = mediadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            textViewMusicTitle.setText(title);
            String kind = mediadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE);
            textViewMusicKind.setText(kind);
            try {
                // A track number such as 7 is padded by the pattern to "0007"; any exception here
                // only skips the number, and the play state and collect state below are still
                // updated.
                Long trackNumber = mediadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER);
                DecimalFormat df = new DecimalFormat("0000");
                tv_song_number.setText("曲目编号:" + df.format(trackNumber));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The play icon and cover animation follow MusicManager's current playing state here,
            // so a track change while paused keeps the animation stopped.
            if (MusicManager.getInstanse() != null) {
                if (MusicManager.getInstanse().isPlaying()) {
                    imageViewPlay.setImageLevel(1);
                    startMusicAnimation();
                } else {
                    imageViewPlay.setImageLevel(11);
                    stopMusicAnimation();
                }
                updateCollectStatus();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereading the collect state on resume picks up changes made on other screens while this
        // one was hidden.
        updateCollectStatus();
    }

    public void updateCollectStatus() {
        if (MusicManager.getInstanse() != null) {
            // The collect state is looked up by MusicManager's current playing id, not by the
            // metadata passed to updateMediaData.
            if (MusicManager.getInstanse().isMusicItemmCollect(MusicManager.getInstanse().currentPlayingMusicId)) {
                setCollectStatus();
            } else {
                setUnCollectStatus();
            }
        }
    }

    /**
     * Both setters do nothing, including leaving mIsCollected unchanged, if the button is not
     * bound.
     */
    public void setCollectStatus() {
        if (tv_collect_status != null) {
            tv_collect_status.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.drawable_collect_selector, 0, 0);
            tv_collect_status.setText("已收藏");
            mIsCollected = true;
            tv_collect_status.setTextColor(getResources().getColor(R.color.color_cf6400));
        }
    }

    public void setUnCollectStatus() {
        if (tv_collect_status != null) {
            tv_collect_status.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.drawable_uncollect_selector, 0, 0);
            tv_collect_status.setText("未收藏");
            mIsCollected = false;
            tv_collect_status.setTextColor(Color.BLACK);
        }
    }

    private void updatePlaybackState(PlaybackStateCompat state) {
        Log.d(TAG, "onPlaybackStateChanged, state=" + state);

        // Only STATE_PLAYING counts as playing; buffering, paused, stopped and every other state
        // get the paused icon and a stopped animation.
        if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
            imageViewPlay.setImageLevel(1);
            startMusicAnimation();
        } else {
            imageViewPlay.setImageLevel(11);
            stopMusicAnimation();
        }

    }

    /**
     * Splits whole seconds into minutes and remaining seconds, each padded to two digits, e.g. 185
     * gives "03:05"; minutes are not wrapped into hours, so 3725 gives "62:05".
     */
    private String toTimeFormat(int time) {

        return String.format("%02d:%02d", time / 60, time % 60);
    }
}
