/*
 * Loads a JSON track list from the app's assets into metadata indexed by music id, genre and
 * album, builds browse rows for a media-id tree, and keeps JSON lists of rows in
 * SharedPreferences. retrieveMediaAsync runs loadCatalog on a pool thread. getChildren, getMusic,
 * getMusicSource and getMusicByTrackNumber call loadCatalog themselves, so they block on first use
 * and keep retrying while loading fails. loadCatalog and the stored-list methods are synchronized
 * on the provider, so reading or saving a list waits while the catalog is loading.
 */
package com.calsavex.android.guoxue.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;

import com.calsavex.android.guoxue.R;
import com.calsavex.android.guoxue.utils.MediaIDHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The music catalog, read from assets/music_catalog.json, and the recent and collected lists that
 * MusicManager keeps in SharedPreferences. Each track's music id is its catalog-wide unique track
 * number.
 */
public class MusicProvider {
    private static final String TAG = "kyl_MusicProvider";
    private static final String CATALOG_FILE = "music_catalog.json";
    /**
     * One preferences file holds every stored list, each as a JSON array string under its list
     * key.
     */
    private static final String PREFS_NAME = "music_lists";

    public interface Callback {
        /**
         * success is false when the asset could not be read or parsed; the catalog stays empty
         * then.
         */
        void onMusicCatalogReady(boolean success);
    }

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    // Filled once by loadCatalog and not changed afterwards.
    private volatile boolean mLoaded;
    /**
     * Empty until a load succeeds, so lookups give null or an empty list instead of throwing; for
     * example, getMusicByTrackNumber scans nothing and returns null.
     */
    private List<MediaMetadataCompat> mMusicList = Collections.emptyList();
    /**
     * Keyed by the decimal track number, e.g. trackNumber 7 gives key "7".
     */
    private Map<String, MediaMetadataCompat> mMusicById = Collections.emptyMap();
    private Map<String, String> mSourceById = Collections.emptyMap();
    /**
     * Insertion-ordered maps keep groups in the order each genre or album first appears in the
     * file, which is the order of the browse rows.
     */
    private Map<String, List<MediaMetadataCompat>> mMusicByGenre = Collections.emptyMap();
    private Map<String, List<MediaMetadataCompat>> mMusicByAlbum = Collections.emptyMap();

    public MusicProvider(Context context) {
        // Keeps the application context, so a provider made from an activity does not hold that
        // activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Calls back on the main thread: at once when the catalog is loaded, otherwise after loading
     * it off the main thread.
     */
    public void retrieveMediaAsync(final Callback callback) {
        // When the catalog is already loaded, the callback runs without a background task.
        if (mLoaded) {
            callBack(callback, true);
            return;
        }
        // Two early calls both start tasks; the second waits on loadCatalog's lock, then finds
        // mLoaded set and returns true without parsing again.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return loadCatalog();
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // onPostExecute runs on the main thread; a null callback only warms the catalog.
                if (callback != null) {
                    callback.onMusicCatalogReady(success);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void callBack(final Callback callback, final boolean success) {
        if (callback == null) {
            return;
        }
        // Runs inline when already on the main thread, otherwise posts, so callers always hear
        // back on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onMusicCatalogReady(success);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMusicCatalogReady(success);
                }
            });
        }
    }

    /**
     * Loads the catalog on the calling thread if it is not loaded yet. False when the file cannot
     * be read; a later call tries again.
     */
    private synchronized boolean loadCatalog() {
        // Checked again under the lock, for a caller that waited while another thread finished
        // loading.
        if (mLoaded) {
            return true;
        }
        try {
            // Expects an object whose "music" array holds the tracks; any missing field or bad
            // number throws, and the whole load fails with none of the partial maps kept.
            JSONArray array = new JSONObject(readAsset(CATALOG_FILE)).getJSONArray("music");
            List<MediaMetadataCompat> list = new ArrayList<>();
            Map<String, MediaMetadataCompat> byId = new LinkedHashMap<>();
            Map<String, String> sources = new LinkedHashMap<>();
            Map<String, List<MediaMetadataCompat>> byGenre = new LinkedHashMap<>();
            Map<String, List<MediaMetadataCompat>> byAlbum = new LinkedHashMap<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                long trackNumber = json.getLong("trackNumber");
                // Two entries with the same track number share one music id: byId and sources keep
                // the later entry, while the list and the groups hold both.
                String musicId = String.valueOf(trackNumber);
                String genre = json.getString("genre");
                String album = json.getString("album");
                MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, musicId)
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, json.getString("title"))
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                        .putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre)
                        .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNumber)
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, json.getLong("duration"))
                        .build();
                list.add(metadata);
                byId.put(musicId, metadata);
                sources.put(musicId, json.getString("source"));
                addTo(byGenre, genre, metadata);
                addTo(byAlbum, album, metadata);
            }
            // All maps are assigned before the volatile mLoaded is written, so a thread that sees
            // mLoaded true also sees complete maps.
            mMusicList = list;
            mMusicById = byId;
            mSourceById = sources;
            mMusicByGenre = byGenre;
            mMusicByAlbum = byAlbum;
            mLoaded = true;
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Cannot read " + CATALOG_FILE, e);
        }
        // Stays false after a failure, so the next caller parses the file again.
        return mLoaded;
    }

    private static void addTo(Map<String, List<MediaMetadataCompat>> map, String key, MediaMetadataCompat metadata) {
        // Groups match on the exact string, so genres that differ only in case or spacing form
        // separate groups.
        List<MediaMetadataCompat> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        list.add(metadata);
    }

    private String readAsset(String name) throws IOException {
        InputStream in = mContext.getAssets().open(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Collects all bytes and decodes once at the end, so a multi-byte UTF-8 character
            // split across two 4096-byte reads still decodes correctly.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // Closed in finally, so a read error does not leave the asset stream open.
            in.close();
        }
    }

    /**
     * The rows listed under mediaId, as a new list the caller may change. Empty for an unknown
     * id. Loads the catalog first if needed, so call it off the main thread.
     */
    public List<MediaBrowserCompat.MediaItem> getChildren(String mediaId, Resources resources) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        if (mediaId == null) {
            return items;
        }
        // The root and the three stored lists need no catalog, so these rows still come back when
        // loading fails; the root always lists the same five categories in a fixed order.
        switch (mediaId) {
            case MediaIDHelper.MEDIA_ID_MUSICS_BY_RECENTLY:
            case MediaIDHelper.MEDIA_ID_COLLECT_ITEM:
            case MediaIDHelper.MEDIA_ID_COLLECT_ALBUM:
                items.addAll(getStoredItems(mediaId));
                return items;
            case MediaIDHelper.MEDIA_ID_ROOT:
                items.add(createCategoryItem(MediaIDHelper.MEDIA_ID_MUSICS_BY_GENRE, resources.getString(R.string.music_browse_genres)));
                items.add(createCategoryItem(MediaIDHelper.MEDIA_ID_MUSICS_BY_ALBUM, resources.getString(R.string.music_browse_albums)));
                items.add(createCategoryItem(MediaIDHelper.MEDIA_ID_MUSICS_BY_RECENTLY, resources.getString(R.string.music_browse_recently)));
                items.add(createCategoryItem(MediaIDHelper.MEDIA_ID_COLLECT_ITEM, resources.getString(R.string.music_browse_collect_items)));
                items.add(createCategoryItem(MediaIDHelper.MEDIA_ID_COLLECT_ALBUM, resources.getString(R.string.music_browse_collect_albums)));
                return items;
        }
        // Any other id needs the catalog; a failed load gives an empty list.
        if (!loadCatalog()) {
            return items;
        }
        if (MediaIDHelper.MEDIA_ID_MUSICS_BY_GENRE.equals(mediaId)) {
            addGroups(items, MediaIDHelper.MEDIA_ID_MUSICS_BY_GENRE, mMusicByGenre, resources);
        } else if (MediaIDHelper.MEDIA_ID_MUSICS_BY_ALBUM.equals(mediaId)) {
            addGroups(items, MediaIDHelper.MEDIA_ID_MUSICS_BY_ALBUM, mMusicByAlbum, resources);
        } else if (MediaIDHelper.extractMusicIDFromMediaID(mediaId) == null) {
            String[] hierarchy = MediaIDHelper.getHierarchy(mediaId);
            if (hierarchy.length == 2) {
                List<MediaMetadataCompat> tracks = null;
                if (MediaIDHelper.MEDIA_ID_MUSICS_BY_GENRE.equals(hierarchy[0])) {
                    tracks = mMusicByGenre.get(hierarchy[1]);
                } else if (MediaIDHelper.MEDIA_ID_MUSICS_BY_ALBUM.equals(hierarchy[0])) {
                    tracks = mMusicByAlbum.get(hierarchy[1]);
                }
                if (tracks != null) {
                    for (MediaMetadataCompat metadata : tracks) {
                        // Each row's id carries its group, so one track shown under both a genre
                        // and an album has two different media ids.
                        items.add(createTrackItem(metadata, hierarchy[0], hierarchy[1]));
                    }
                }
            }
        }
        return items;
    }

    private static MediaBrowserCompat.MediaItem createCategoryItem(String mediaId, String title) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(title)
                .build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    private static void addGroups(List<MediaBrowserCompat.MediaItem> items, String category,
                                  Map<String, List<MediaMetadataCompat>> groups, Resources resources) {
        // One browsable row per group, with the track count formatted into the subtitle, e.g. 12
        // for a genre of 12 tracks.
        for (Map.Entry<String, List<MediaMetadataCompat>> entry : groups.entrySet()) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(MediaIDHelper.createMediaID(null, category, entry.getKey()))
                    .setTitle(entry.getKey())
                    .setSubtitle(resources.getString(R.string.music_track_count, entry.getValue().size()))
                    .build();
            items.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
    }

    /**
     * A playable row with the id "category/group|musicId"; its subtitle is the album.
     */
    private static MediaBrowserCompat.MediaItem createTrackItem(MediaMetadataCompat metadata, String category, String group) {
        // The music id is the track number string that loadCatalog stored as this metadata's media
        // id.
        String musicId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(MediaIDHelper.createMediaID(musicId, category, group))
                .setTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                .setSubtitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
                .build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * The catalog's metadata of a music id (its media id is the music id), or null.
     */
    public MediaMetadataCompat getMusic(String musicId) {
        // The load result is not checked; after a failure the map is empty and the lookup returns
        // null.
        loadCatalog();
        return musicId == null ? null : mMusicById.get(musicId);
    }

    /**
     * The name of the raw resource that holds the music id's audio, or null.
     */
    public String getMusicSource(String musicId) {
        loadCatalog();
        return musicId == null ? null : mSourceById.get(musicId);
    }

    /**
     * The track with this track number as a row under its genre, or null.
     */
    public MediaBrowserCompat.MediaItem getMusicByTrackNumber(long trackNumber) {
        loadCatalog();
        // Linear scan in file order, so with duplicate track numbers the first entry wins; the row
        // is placed under its genre, which gives it a playable hierarchical id.
        for (MediaMetadataCompat metadata : mMusicList) {
            if (metadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER) == trackNumber) {
                return createTrackItem(metadata, MediaIDHelper.MEDIA_ID_MUSICS_BY_GENRE,
                        metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE));
            }
        }
        return null;
    }

    /**
     * A stored list (key "__BY_RECENTLY__", "_BY_COLLECT_ITEM" or "_BY_COLLECT_ALBUM") as it was
     * saved: media id, title and subtitle. Albums are browsable rows, the others playable.
     */
    public synchronized List<MediaBrowserCompat.MediaItem> getStoredItems(String key) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        // The flag is not stored, so it comes from the key: album rows browse, the others play.
        int flags = MediaIDHelper.MEDIA_ID_COLLECT_ALBUM.equals(key)
                ? MediaBrowserCompat.MediaItem.FLAG_BROWSABLE : MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
        try {
            // A key never written reads as an empty array and gives an empty list.
            JSONArray array = new JSONArray(getPrefs().getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                        .setMediaId(json.getString("id"))
                        .setTitle(json.optString("title", null))
                        .setSubtitle(json.optString("subtitle", null))
                        .build();
                items.add(new MediaBrowserCompat.MediaItem(description, flags));
            }
        } catch (JSONException e) {
            // Rows parsed before the bad entry are still returned; e.g. if the third entry lacks
            // "id", the first two come back.
            Log.e(TAG, "Bad stored list " + key, e);
        }
        return items;
    }

    /**
     * Replaces a stored list, keeping each item's media id, title and subtitle.
     */
    public synchronized void saveStoredItems(String key, List<MediaBrowserCompat.MediaItem> items) {
        JSONArray array = new JSONArray();
        try {
            for (MediaBrowserCompat.MediaItem item : items) {
                MediaDescriptionCompat description = item.getDescription();
                JSONObject json = new JSONObject();
                json.put("id", item.getMediaId());
                if (description.getTitle() != null) {
                    // Title and subtitle are stored as plain strings, so any text styling is lost
                    // after a save and reload.
                    json.put("title", description.getTitle().toString());
                }
                if (description.getSubtitle() != null) {
                    json.put("subtitle", description.getSubtitle().toString());
                }
                array.put(json);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Cannot store list " + key, e);
            // Nothing is written on failure, so the previously stored list stays as it was.
            return;
        }
        // apply updates the in-memory preferences at once and writes to disk later, so a
        // getStoredItems call right after this sees the new list.
        getPrefs().edit().putString(key, array.toString()).apply();
    }

    private SharedPreferences getPrefs() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
