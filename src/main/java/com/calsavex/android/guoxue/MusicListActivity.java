/*
 * Shows one level of the music catalog as a paged horizontal list, ten rows per page, and lets the
 * user play a track, open the next level, or add and remove collections. The static start methods
 * put a list type index, and for nested levels the parent item's description, into the intent.
 * setupData reads them back, chooses the provider search key and whether rows are tracks, then
 * loads the children off the UI thread and installs a MusicListAdapter. The adapter reports focus
 * and clicks back through OnItemClickListener, and the menu key edits collections. An
 * UPDATE_ACTION local broadcast reruns setupData, and a metadata change from MusicManager redraws
 * the rows.
 */
package com.calsavex.android.guoxue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v17.leanback.widget.HorizontalGridView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;

import com.calsavex.android.guoxue.manager.MusicManager;
import com.calsavex.android.guoxue.model.MusicProvider;
import com.calsavex.android.guoxue.utils.LogHelper;
import com.calsavex.android.guoxue.utils.MediaIDHelper;
import com.calsavex.android.guoxue.widget.FYFontMagicTextView;

import java.util.List;

/**
 * Acts as the adapter's listener, so row clicks and row focus changes come back to this activity.
 */
public class MusicListActivity extends AbsBaseActivity implements MusicListAdapter.OnItemClickListener {
    private static final String TAG = "kyl_";
    /**
     * Intent extra keys read back in setupData: the MusicListType index, and the parent
     * MediaDescriptionCompat for nested lists.
     */
    private static final String LIST_TYPE = "listType";
    private static final String MEDIA_ITEM = "mediaItem";
    /**
     * Local broadcast action that reloads the list through updateReceiver.
     */
    public static final String UPDATE_ACTION = "com.calsavex.guoxue.update.data";

    @BindView(R.id.titleTextView)
    FYFontMagicTextView titleTextView;
    @BindView(R.id.pageTextView)
    FYFontMagicTextView pageTextView;
    @BindView(R.id.hgListView)
    HorizontalGridView hgListView;
    @BindView(R.id.iv_collect_uncollect_status)
    ImageView iv_collect_uncollect_status;
    @BindView(R.id.iv_search_music)
    ImageView iv_search_music;
    /**
     * Stays null until the catalog has loaded and been read, so the menu key and onStart check it
     * first.
     */
    private MusicListAdapter musicListAdapter;
    /**
     * Number of ten-row pages; at least 1, even for an empty list.
     */
    private int pageCount;
    /**
     * Last focused row, kept so the menu key acts on the row the user is on.
     */
    private int mCurrentFocusPosition;
    public MusicListType mMusicListType;
    public String mMediaTitle;
    /**
     * Parent item passed in by start; only read for track-list types (KindList, AlbumList, List).
     */
    private MediaDescriptionCompat mMediaItem;

    @Override
    public void onItemClick(View view, int position, MediaBrowserCompat.MediaItem mediaItem) {
        // Rows of these types are tracks, so a click plays them. Any other type opens a new
        // instance of this activity one level down; for example, a click in Kind (2) opens
        // KindList (4) with the clicked item as parent.
        if (mMusicListType == MusicListType.AlbumList || mMusicListType == MusicListType.KindList ||
                mMusicListType == MusicListType.List || mMusicListType == MusicListType.Last ||
                mMusicListType == MusicListType.CollectItem) {
            // Playback starts first, then the item is recorded as played, and only then does the
            // player screen open.
            MusicManager.getInstanse().playMusic(mediaItem.getMediaId());
            MusicManager.getInstanse().addPlayedMediaItem(mediaItem);
            startActivity(new Intent(this, MusicPlayActivity.class));
        } else {
            start(this,
                    mMusicListType.getNextType().mIndex,
                    mediaItem.getDescription());
        }
    }

    @Override
    public void onItemFocus(View view, int position) {
        // Saved for onKeyDown, which acts on this row.
        mCurrentFocusPosition = position;
        // Align the focused item depending on which half of the 10-item page it is in
        if (position % 10 < 5) {
            hgListView.setItemAlignmentOffset(283);
        } else {
            hgListView.setItemAlignmentOffset(-283);
        }
        // Pages are 1-based: position 23 with 3 pages shows "<    3/3    >".
        // Counted again here, as the menu key can remove rows from a collected list.
        pageCount = (musicListAdapter.getItemCount() - 1) / 10 + 1;
        pageTextView.setText("<    " + ((position / 10) + 1) + "/" + pageCount + "    >");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles collection state according to the list type; other keys go straight
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (musicListAdapter != null) {
                // getItem returns null when the saved position is past the end, for example after
                // the last row was removed. In that case the key falls through to the default
                // handling.
                MediaBrowserCompat.MediaItem mediaItem = musicListAdapter.getItem(mCurrentFocusPosition);
                if (mediaItem == null) {
                    return super.onKeyDown(keyCode, event);
                }
                switch (mMusicListType) {
                    case None:
                        break;
                    case Last:
                        break;
                    case Kind:
                        break;
                    case Album:
                        // For an album list, the album's description is collected, not the media
                        // item.
                        MusicManager.getInstanse().addCollectAlbumMusic(mediaItem.getDescription());
                        break;
                    case KindList:
                    case AlbumList:
                    case List:
                        MusicManager.getInstanse().addCollectMusicItem(mediaItem);
                        break;//添加
                    case CollectItem:
                        // The collection entry is removed, and then the focused row is dropped so
                        // the list matches what is stored; the adapter redraws itself.
                        MusicManager.getInstanse().removeCollectMusicItem(mediaItem);
                        musicListAdapter.remove(mCurrentFocusPosition);
                        break;//删除
                    case CollectAlbum:
                        MusicManager.getInstanse().removeCollectAlbumMusic(mediaItem.getDescription());
                        musicListAdapter.remove(mCurrentFocusPosition);
                        break;//删除
                }
            }
        }
        // The key is passed on to the default handling even when it was handled above.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens a top-level list. With no parent item, setupData uses the type's key string as the
     * search key.
     */
    public static void start(Activity activity, int listType) {
        Intent mediaListIntent = new Intent(activity, MusicListActivity.class);
        mediaListIntent.putExtra(LIST_TYPE, listType);
        activity.startActivity(mediaListIntent);
    }

    /**
     * Opens a nested list. The description given here becomes the title and, through its media id,
     * the search key in setupData.
     */
    public static void start(AbsBaseActivity activity, int listType, MediaDescriptionCompat mediaItem) {
        Intent mediaListIntent = new Intent(activity, MusicListActivity.class);
        mediaListIntent.putExtra(LIST_TYPE, listType);
        mediaListIntent.putExtra(MEDIA_ITEM, mediaItem);

        MediaIDHelper.getParentMediaID(MusicManager.getInstanse().currentPlayingMusicId);
        activity.startActivity(mediaListIntent, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        IntentFilter intentFilter = new IntentFilter(UPDATE_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // Removes the callback set in addEventListener, so MusicManager stops calling into a
        // destroyed activity.
        MusicManager.getInstanse().removeMediaControllerCallback(mMediaControllerCallback);
        if (updateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        }
        super.onDestroy();
    }

    /**
     * Playback state changes are only logged. A metadata change means the playing track may have
     * changed, so every row is redrawn to move the playing marker.
     */
    private final MusicManager.MediaControllerCallback mMediaControllerCallback =
            new MusicManager.MediaControllerCallback() {
                @Override
                public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
                    Log.d(TAG, "onPlaybackStateChanged: ");
                }

                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    LogHelper.d(TAG, "onMetadataChanged, title=", metadata.getDescription().getTitle());
                    if (musicListAdapter != null) {
                        musicListAdapter.notifyDataSetChanged();
                    }
                }
            };
    /**
     * Reloads the whole list when UPDATE_ACTION arrives.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(UPDATE_ACTION)) {
                setupData();
            }
        }
    };

    @Override
    protected void addEventListener() {
        MusicManager.getInstanse().setMediaControllerCallback(mMediaControllerCallback);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_music_list;
    }

    @Override
    protected void bindView() {

    }

    @Override
    protected void setupData() {
        super.setupData();
        final Intent intent = getIntent();
        // A missing extra defaults to Last. fromIndex also maps unknown indexes to Last.
        int listType = intent.getIntExtra(LIST_TYPE, MusicListType.Last.mIndex);
        mMusicListType = MusicListType.fromIndex(listType);
        mMusicListType.getTypeString();
        final boolean isMusic;
        String searchStr;

        // For track-list types, the title and search key come from the parent item, and rows are
        // tracks. Otherwise the enum supplies the title and key, and only Last and CollectItem
        // list tracks; the other types list categories.
        if (mMusicListType.isMusicList()) {
            mMediaItem = intent.getParcelableExtra(MEDIA_ITEM);
            mMediaTitle = mMediaItem.getTitle().toString();
            titleTextView.setText(mMediaTitle);
            searchStr = mMediaItem.getMediaId();
            isMusic = true;
        } else {
            if (mMusicListType.isRecentList()) {
                isMusic = true;
            } else {
                isMusic = false;
            }
            titleTextView.setText(mMusicListType.mName);
            searchStr = mMusicListType.getTypeString();
        }

        // Picks the icon state by image level for each type. Types that can't be collected or
        // removed (None, Last, Kind) hide the icon.
        switch (mMusicListType) {
            case Album:
                iv_collect_uncollect_status.setImageLevel(10);
                break;
            case KindList:
            case AlbumList:
            case List:
                iv_collect_uncollect_status.setImageLevel(20);
                break;
            case CollectAlbum:
                iv_collect_uncollect_status.setImageLevel(30);
                break;
            case CollectItem:
                iv_collect_uncollect_status.setImageLevel(40);
                break;
            default:
                iv_collect_uncollect_status.setVisibility(View.GONE);
                break;
        }

        Log.d(TAG, "setupData: " + mMusicListType.toString());
        Log.d(TAG, "setupData: " + searchStr);

        // If the catalog fails to load, no adapter is installed, so the list stays empty and the
        // adapter-dependent handlers do nothing.
        MusicManager.getInstanse().musicProvider.retrieveMediaAsync(new MusicProvider.Callback() {
            @Override
            public void onMusicCatalogReady(boolean success) {
                if (success) {
                    // Reads the children on a background thread. The mediaList field carries them
                    // to onPostExecute on the UI thread.
                    new AsyncTask<Void, Void, String>() {

                        List<MediaBrowserCompat.MediaItem> mediaList;

                        @Override
                        protected String doInBackground(Void... params) {

                            mediaList = MusicManager.getInstanse().musicProvider.getChildren(searchStr, getResources());
                            Log.d(TAG, "onMusicCatalogReady: " + mediaList.size());
                            return "";
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            // Skips touching views when the activity is already closing.
                            if (!isFinishing()) {
                                musicListAdapter = new MusicListAdapter(MusicListActivity.this, mediaList, isMusic);
                                musicListAdapter.setOnItemClickLitener(MusicListActivity.this);
                                hgListView.setAdapter(musicListAdapter);
                                // User scrolling is turned off; the list moves through focus
                                // changes and setSelectedPosition.
                                hgListView.setScrollEnabled(false);
                                // Integer division rounds the count up: 25 items gives 24/10+1 = 3
                                // pages, 10 gives 1, and 0 gives -1/10+1 = 1.
                                pageCount = ((mediaList.size() - 1) / 10 + 1);
                                // With one page the indicator is hidden but still takes its layout
                                // space.
                                pageTextView.setVisibility(pageCount == 1 ? View.INVISIBLE : View.VISIBLE);
                                pageTextView.setText("<    1/" + pageCount + "    >");
                                findPlayingItem(mediaList);
                            }
                        }
                    }.execute();
                }
            }
        });
    }

    /**
     * Selects the row tied to the current track. In a track list it is the track itself; in a
     * category list it is the category whose id equals the track's parent id.
     */
    public void findPlayingItem(List<MediaBrowserCompat.MediaItem> mediaList) {
        int showIndex = 0;
        if (mMusicListType.isMusicList()) {
            // Searched only when this list is the parent of the playing track; otherwise no row
            // matches.
            if (mMediaItem.getMediaId().equals(MediaIDHelper.getParentMediaID(MusicManager.getInstanse().currentPlayingMusicId))) {
                for (MediaBrowserCompat.MediaItem mediaItem : mediaList) {
                    if (mediaItem.getMediaId().equals(MusicManager.getInstanse().currentPlayingMusicId)) {
                        showIndex = mediaList.indexOf(mediaItem);
                        break;
                    }
                }
            }
        } else {
            for (MediaBrowserCompat.MediaItem mediaItem : mediaList) {
                // Recent and collected lists hold tracks, so they compare full media ids. Category
                // lists compare against the playing track's parent id.
                if (mMusicListType.isRecentList()) {
                    if ((mediaItem.getMediaId().equals(MusicManager.getInstanse().currentPlayingMusicId))) {
                        showIndex = mediaList.indexOf(mediaItem);
                        break;
                    }
                } else {
                    if (mediaItem.getMediaId().equals(MediaIDHelper.getParentMediaID(MusicManager.getInstanse().currentPlayingMusicId))) {
                        showIndex = mediaList.indexOf(mediaItem);
                        break;
                    }
                }
            }
        }
        // Index 0 means either no match or the first row, which the list already starts on, so no
        // selection is made.
        if (showIndex > 0) {
            hgListView.setSelectedPosition(showIndex);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Redraws the rows so the playing marker follows any track change made while another
        // screen was in front.
        if (musicListAdapter != null) {
            musicListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * List types carry a display title (mName) and the integer index that travels through the
     * intent.
     */
    public enum MusicListType {
        None("没有", 0),
        Last("最近播放", 1),
        Kind("按种类查找", 2),
        Album("按专辑查找", 3),
        KindList("音乐种类列表", 4),
        AlbumList("音乐集合列表", 5),
        List("列表", 6),
        CollectItem("收藏的曲目", 7),
        CollectAlbum("收藏的专辑", 8);

        public String mName;
        public int mIndex;

        MusicListType(String name, int index) {
            this.mName = name;
            this.mIndex = index;
        }

        /**
         * Linear search by index; an unknown index returns Last, the same default setupData uses.
         */
        public static MusicListType fromIndex(int index) {
            for (MusicListType type : values()) {
                if (type.mIndex == index) {
                    return type;
                }
            }
            return Last;
        }

        /**
         * Provider search keys. Kind and KindList share one key, Album and AlbumList share
         * another, and Last and List share a third. setupData only uses this for types that are
         * not track lists, and uses the parent media id for the rest.
         */
        public String getTypeString() {
            switch (mIndex) {
                case 1:
                    return "__BY_RECENTLY__";
                case 2:
                    return "__BY_GENRE__";
                case 3:
                    return "__BY_ALBUM__";
                case 4:
                    return "__BY_GENRE__";
                case 5:
                    return "__BY_ALBUM__";
                case 6:
                    return "__BY_RECENTLY__";
                case 7:
                    return "_BY_COLLECT_ITEM";
                case 8:
                    return "_BY_COLLECT_ALBUM";
                case 0:
                default:
                    return "__ROOT__";
            }
        }

        /**
         * Types whose rows are tracks under a parent item passed through start.
         */
        public boolean isMusicList() {
            return this == MusicListType.AlbumList || this == MusicListType.KindList || this == MusicListType.List;
        }

        /**
         * Types whose rows are tracks but that are opened without a parent item.
         */
        public boolean isRecentList() {
            return this == MusicListType.Last || this == MusicListType.CollectItem;
        }

        @Override
        public String toString() {
            return "MusicListType{" +
                    "mName='" + mName + '\'' +
                    ", mIndex=" + mIndex +
                    '}';
        }

        /**
         * The type opened when a row is clicked: Last goes to List, Kind to KindList, Album and
         * CollectAlbum to AlbumList, and all others to None.
         */
        public MusicListType getNextType() {
            switch (mIndex) {
                case 1:
                    return List;
                case 2:
                    return KindList;
                case 3:
                case 8:
                    return AlbumList;
                default:
                    return None;
            }
        }
    }
}
