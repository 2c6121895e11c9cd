/*
 * Drives MusicListActivity over the music provider's data, opened from HomeActivity's tiles or
 * from a list row. setUp opens Home and takes the MusicManager singleton. The helpers click a
 * tile, build the activity it started, and wait until its list has an adapter. Rows are then read
 * by position through the list's layout manager. The tests check titles, row counts, playing marks
 * and focus, collecting through the menu key, the newest-first order of the recent and collected
 * lists, paging in tens, the MusicListType and MediaIDHelper mappings, and that collections and
 * recent plays persist when the singleton is rebuilt.
 */
package com.calsavex.android.guoxue;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.calsavex.android.guoxue.MusicListActivity.MusicListType;
import com.calsavex.android.guoxue.host.Device;
import com.calsavex.android.guoxue.manager.MusicManager;
import com.calsavex.android.guoxue.utils.MediaIDHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicListTest {
    private HomeActivity home;
    private MusicManager m;

    @Before
    public void setUp() {
        Device.start();
        home = Device.openHome();
        m = MusicManager.getInstanse();
    }

    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Runs the looper 600 ms, clicks the Home tile, then opens whatever activity that click
     * started.
     */
    private MusicListActivity tile(int id) {
        run(600);
        home.findViewById(id).performClick();
        return open(next());
    }

    /**
     * Passing null as the old adapter makes the wait end as soon as any adapter is set.
     */
    private static MusicListActivity open(Intent intent) {
        MusicListActivity a = Robolectric.buildActivity(MusicListActivity.class, intent).setup().get();
        await(a, null);
        return a;
    }

    /**
     * Polls until the adapter is no longer the same object as old, at most 1000 rounds. Each round
     * advances the looper 10 ms and sleeps 5 ms of real time, so work from other threads can post
     * back. The loop does not fail by itself; a later assertion does. A reload ends the wait only
     * if it installs a new adapter object.
     */
    private static void await(MusicListActivity a, Object old) {
        for (int i = 0; i < 1000 && a.hgListView.getAdapter() == old; i++) {
            run(10);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        run(600);
    }

    /**
     * findViewByPosition returns only rows that are laid out, so the positions used must be on
     * screen or the callers get null.
     */
    private static View row(MusicListActivity a, int position) {
        return a.hgListView.getLayoutManager().findViewByPosition(position);
    }

    private static String text(MusicListActivity a, int position, int id) {
        return ((TextView) row(a, position).findViewById(id)).getText().toString();
    }

    private static int count(MusicListActivity a) {
        return a.hgListView.getAdapter().getItemCount();
    }

    // The title, the number of rows, and one row's name and count.
    private static String shows(MusicListActivity a, int position) {
        // Joins four texts with spaces, for example title "按种类查找", 3 rows, name "经部", count "4首".
        // A row with an empty count text leaves a trailing space.
        return a.titleTextView.getText() + " " + count(a) + " " + text(a, position, R.id.textViewName) + " "
                + text(a, position, R.id.textViewCount);
    }

    private static boolean marked(MusicListActivity a, int position) {
        return row(a, position).findViewById(R.id.playingImageView).getVisibility() == View.VISIBLE;
    }

    private static View focus(MusicListActivity a) {
        return a.getWindow().getDecorView().findFocus();
    }

    /**
     * The menu key acts on the focused row, so the row is focused first; the key goes as a down
     * then an up, and 100 ms lets the result apply.
     */
    private static void menu(MusicListActivity a, int position) {
        row(a, position).requestFocus();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        run(100);
    }

    /**
     * Clicking a track always starts MusicPlayActivity. The id returned is the manager's current
     * track after 100 ms.
     */
    private String clickTrack(MusicListActivity a, int position) {
        row(a, position).performClick();
        assertEquals(MusicPlayActivity.class.getName(), next().getComponent().getClassName());
        run(100);
        return m.currentPlayingMusicId;
    }

    /**
     * Leaves mediaId as the current track but paused, so lists mark and focus it without a click.
     */
    private void playPaused(String mediaId) {
        m.playMusic(mediaId);
        run(100);
        m.musicPause();
        run(100);
        assertEquals(mediaId, m.currentPlayingMusicId);
    }

    /**
     * Reads the provider directly, bypassing any open list.
     */
    private List<MediaItem> children(String id) {
        return m.musicProvider.getChildren(id, home.getResources());
    }

    @Test
    public void kindTileListsGenresAndAGenrePlaysAndCollectsItsTracks() {
        // The genre list has 3 rows, and one page hides the page indicator.
        MusicListActivity kinds = tile(R.id.rl_type);
        assertEquals("按种类查找 3 经部 4首", shows(kinds, 1));
        assertEquals(View.GONE, kinds.iv_collect_uncollect_status.getVisibility());
        assertEquals(View.INVISIBLE, kinds.pageTextView.getVisibility());

        row(kinds, 1).performClick();
        MusicListActivity genre = open(next());
        assertEquals("经部 4 论语·为政 ", shows(genre, 1));
        assertEquals(20, genre.iv_collect_uncollect_status.getDrawable().getLevel());

        // The menu on row 2 collects track |8 and recolours that row's name.
        menu(genre, 2);
        assertEquals(0xffcf6400, ((TextView) row(genre, 2).findViewById(R.id.textViewName)).getCurrentTextColor());
        assertTrue(m.isMusicItemmCollect("__BY_GENRE__/经部|8"));

        // Playing a genre track puts it at the head of the recent list. It also marks both its own
        // row and its genre's row in the parent list.
        assertEquals("__BY_GENRE__/经部|7", clickTrack(genre, 1));
        assertEquals("__BY_GENRE__/经部|7", children(MediaIDHelper.MEDIA_ID_MUSICS_BY_RECENTLY).get(0).getMediaId());
        assertTrue(marked(genre, 1));
        assertFalse(marked(genre, 0));
        assertTrue(marked(kinds, 1));
        assertFalse(marked(kinds, 0));
        // Reopening the genre after a pause focuses the row of the current track.
        m.musicPause();
        row(kinds, 1).performClick();
        MusicListActivity again = open(next());
        assertSame(row(again, 1), focus(again));
    }

    @Test
    public void albumTileCollectsAlbumsAndTracksAndPlaysAnAlbumTrack() {
        MusicListActivity albums = tile(R.id.rl_album);
        assertEquals("按专辑查找 4 论语 4首", shows(albums, 2));
        assertEquals(10, albums.iv_collect_uncollect_status.getDrawable().getLevel());
        // Collecting an album from the menu stores it with its track count as subtitle.
        menu(albums, 2);
        List<MediaItem> collected = children(MediaIDHelper.MEDIA_ID_COLLECT_ALBUM);
        assertEquals(1, collected.size());
        assertEquals("__BY_ALBUM__/论语", collected.get(0).getMediaId());
        assertEquals("4首", collected.get(0).getDescription().getSubtitle().toString());

        run(600);
        row(albums, 3).performClick();
        MusicListActivity album = open(next());
        assertEquals("唐诗", album.titleTextView.getText().toString());
        assertEquals(3, count(album));
        assertEquals(20, album.iv_collect_uncollect_status.getDrawable().getLevel());
        menu(album, 0);
        assertEquals("__BY_ALBUM__/唐诗|10", children(MediaIDHelper.MEDIA_ID_COLLECT_ITEM).get(0).getMediaId());
        assertEquals("__BY_ALBUM__/唐诗|12", clickTrack(album, 2));
        assertTrue(marked(album, 2));
        assertTrue(marked(albums, 3));
    }

    @Test
    public void recentTileListsPlayedTracksNewestFirstAndPlaysAgain() {
        // Adds of tracks 0, 1, 2, 0 leave three entries, newest first, with the repeat moved to
        // the front: track 0, track 2, track 1. playMusic alone does not reorder them, so paused
        // track 1 sits in row 2, marked and focused.
        List<MediaItem> tracks = children("__BY_ALBUM__/论语");
        m.addPlayedMediaItem(tracks.get(0));
        m.addPlayedMediaItem(tracks.get(1));
        m.addPlayedMediaItem(tracks.get(2));
        m.addPlayedMediaItem(tracks.get(0));
        playPaused(tracks.get(1).getMediaId());

        MusicListActivity recent = tile(R.id.rl_recent_play);
        assertEquals("最近播放 3 论语·学而 ", shows(recent, 0));
        assertEquals("论语·八佾", text(recent, 1, R.id.textViewName));
        assertEquals(View.GONE, recent.iv_collect_uncollect_status.getVisibility());
        assertTrue(marked(recent, 2));
        assertFalse(marked(recent, 0));
        assertSame(row(recent, 2), focus(recent));

        // Clicking row 1 plays track |8 and moves it to the head of the recent list.
        assertEquals("__BY_ALBUM__/论语|8", clickTrack(recent, 1));
        assertEquals("__BY_ALBUM__/论语|8", children(MediaIDHelper.MEDIA_ID_MUSICS_BY_RECENTLY).get(0).getMediaId());
    }

    @Test
    public void collectSongTileListsCollectedTracksPlaysAndMenuRemoves() {
        List<MediaItem> tracks = children("__BY_GENRE__/蒙学");
        m.addCollectMusicItem(tracks.get(0));
        m.addCollectMusicItem(tracks.get(3));
        m.addCollectMusicItem(tracks.get(4));

        // Collected tracks show newest first: row 0 is track 4, row 1 is track 3 (id |4), row 2 is
        // track 0.
        MusicListActivity songs = tile(R.id.rl_collect_song);
        assertEquals("收藏的曲目 3 千字文·寒来暑往 ", shows(songs, 0));
        assertEquals(40, songs.iv_collect_uncollect_status.getDrawable().getLevel());
        assertEquals("__BY_GENRE__/蒙学|4", clickTrack(songs, 1));
        assertTrue(marked(songs, 1));

        // Removing row 1 leaves track 0 in row 1.
        menu(songs, 1);
        assertEquals(2, count(songs));
        assertEquals("三字经·人之初", text(songs, 1, R.id.textViewName));
        assertFalse(m.isMusicItemmCollect("__BY_GENRE__/蒙学|4"));

        m.addCollectMusicItem(tracks.get(1));
        Object old = songs.hgListView.getAdapter();
        // The broadcast makes the open list reload; waiting on the old adapter object catches the
        // new one, with the newest track 1 on top.
        LocalBroadcastManager.getInstance(songs).sendBroadcast(new Intent(MusicListActivity.UPDATE_ACTION));
        await(songs, old);
        assertEquals(3, count(songs));
        assertEquals("三字经·昔孟母", text(songs, 0, R.id.textViewName));
    }

    @Test
    public void collectAlbumTileOpensAnAlbumAndMenuRemoves() {
        List<MediaItem> albums = children(MediaIDHelper.MEDIA_ID_MUSICS_BY_ALBUM);
        m.addCollectAlbumMusic(albums.get(0).getDescription());
        m.addCollectAlbumMusic(albums.get(2).getDescription());
        playPaused("__BY_ALBUM__/三字经|2");

        // Album 2 was collected last, so it is row 0. Album 0 is row 1 and holds the paused track,
        // so that row is marked and focused.
        MusicListActivity collected = tile(R.id.rl_collect_album);
        assertEquals("收藏的专辑 2 论语 4首", shows(collected, 0));
        assertEquals(30, collected.iv_collect_uncollect_status.getDrawable().getLevel());
        assertTrue(marked(collected, 1));
        assertSame(row(collected, 1), focus(collected));

        row(collected, 0).performClick();
        MusicListActivity album = open(next());
        assertEquals("论语", album.titleTextView.getText().toString());
        assertEquals(4, count(album));

        menu(collected, 1);
        assertEquals(1, count(collected));
        assertEquals("__BY_ALBUM__/论语", children(MediaIDHelper.MEDIA_ID_COLLECT_ALBUM).get(0).getMediaId());
        assertEquals(1, children(MediaIDHelper.MEDIA_ID_COLLECT_ALBUM).size());
    }

    @Test
    public void pagesOfTenWithTheIndicatorHiddenForOnePage() {
        // Pages hold ten rows: 1 and 10 give one page, 11 gives two, 25 gives three. The indicator
        // is visible only above ten rows. saveStoredItems replaces the collected list before each
        // tile opens.
        int[] sizes = {1, 10, 11, 25};
        String[] pages = {"<    1/1    >", "<    1/1    >", "<    1/2    >", "<    1/3    >"};
        MusicListActivity a = null;
        for (int k = 0; k < sizes.length; k++) {
            List<MediaItem> items = new ArrayList<>();
            for (int i = 0; i < sizes[k]; i++) {
                items.add(new MediaItem(new MediaDescriptionCompat.Builder().setMediaId("x|" + i).setTitle("t" + i).build(), MediaItem.FLAG_PLAYABLE));
            }
            m.musicProvider.saveStoredItems(MediaIDHelper.MEDIA_ID_COLLECT_ITEM, items);
            a = tile(R.id.rl_collect_song);
            assertEquals(sizes[k], count(a));
            assertEquals(pages[k], a.pageTextView.getText().toString());
            assertEquals(sizes[k] > 10 ? View.VISIBLE : View.INVISIBLE, a.pageTextView.getVisibility());
        }
        // Selecting position 23 moves the indicator to page 3, since 23 / 10 + 1 = 3.
        a.hgListView.setSelectedPosition(23);
        run(100);
        assertEquals("<    3/3    >", a.pageTextView.getText().toString());
        assertSame(row(a, 23), focus(a));
    }

    @Test
    public void listTypesAndMediaIdRules() {
        // An index past the known types gives Last, and index 8 gives CollectAlbum.
        assertSame(MusicListType.Last, MusicListType.fromIndex(99));
        assertSame(MusicListType.CollectAlbum, MusicListType.fromIndex(8));
        assertSame(MusicListType.List, MusicListType.Last.getNextType());
        assertSame(MusicListType.KindList, MusicListType.Kind.getNextType());
        assertSame(MusicListType.AlbumList, MusicListType.Album.getNextType());
        assertSame(MusicListType.AlbumList, MusicListType.CollectAlbum.getNextType());
        assertSame(MusicListType.None, MusicListType.CollectItem.getNextType());
        assertEquals(MediaIDHelper.MEDIA_ID_MUSICS_BY_RECENTLY, MusicListType.Last.getTypeString());
        assertEquals(MediaIDHelper.MEDIA_ID_MUSICS_BY_GENRE, MusicListType.Kind.getTypeString());
        assertEquals(MediaIDHelper.MEDIA_ID_MUSICS_BY_ALBUM, MusicListType.Album.getTypeString());
        assertEquals(MediaIDHelper.MEDIA_ID_COLLECT_ITEM, MusicListType.CollectItem.getTypeString());
        assertEquals(MediaIDHelper.MEDIA_ID_COLLECT_ALBUM, MusicListType.CollectAlbum.getTypeString());
        assertEquals(MediaIDHelper.MEDIA_ID_ROOT, MusicListType.None.getTypeString());

        // Each call strips the part after '|' or else after '/'. A top-level id gives the root id,
        // and null gives null.
        assertEquals("__BY_GENRE__/经部", MediaIDHelper.getParentMediaID("__BY_GENRE__/经部|7"));
        assertEquals("__BY_GENRE__", MediaIDHelper.getParentMediaID("__BY_GENRE__/经部"));
        assertEquals(MediaIDHelper.MEDIA_ID_ROOT, MediaIDHelper.getParentMediaID("__BY_GENRE__"));
        assertNull(MediaIDHelper.getParentMediaID(null));
    }

    @Test
    public void collectionsKeepATrackOnceAndSurviveARestart() {
        // The same track is reached under a genre id and under an album id.
        MediaItem byGenre = children("__BY_GENRE__/经部").get(1);
        MediaItem byAlbum = children("__BY_ALBUM__/论语").get(1);
        MediaItem album = children(MediaIDHelper.MEDIA_ID_MUSICS_BY_ALBUM).get(2);
        // Collecting both ids keeps one entry, the later one, and the genre id still counts as
        // collected. A null item is ignored, and collecting the same album twice keeps it once.
        m.addCollectMusicItem(byGenre);
        m.addCollectMusicItem(byAlbum);
        m.addCollectMusicItem(null);
        m.addCollectAlbumMusic(album.getDescription());
        m.addCollectAlbumMusic(album.getDescription());
        // The recent list keeps two entries after three plays, because the album id replaces the
        // genre id of the same track at the front.
        m.addPlayedMediaItem(byGenre);
        m.addPlayedMediaItem(children("__BY_GENRE__/蒙学").get(0));
        m.addPlayedMediaItem(byAlbum);

        // Clearing the static instance forces getInstanse to build a new manager, so the checks
        // below read what was stored.
        ReflectionHelpers.setStaticField(MusicManager.class, "instance", null);
        m = MusicManager.getInstanse();
        List<MediaItem> items = children(MediaIDHelper.MEDIA_ID_COLLECT_ITEM);
        assertEquals(1, items.size());
        assertEquals("__BY_ALBUM__/论语|7", items.get(0).getMediaId());
        assertEquals("论语·为政", items.get(0).getDescription().getTitle().toString());
        assertTrue(m.isMusicItemmCollect("__BY_GENRE__/经部|7"));
        assertFalse(m.isMusicItemmCollect(null));
        assertEquals(1, children(MediaIDHelper.MEDIA_ID_COLLECT_ALBUM).size());
        List<MediaItem> recent = children(MediaIDHelper.MEDIA_ID_MUSICS_BY_RECENTLY);
        assertEquals(2, recent.size());
        assertEquals("__BY_ALBUM__/论语|7", recent.get(0).getMediaId());

        // Removing the genre id also removes the collected album-id entry of that track; removing
        // null does nothing.
        m.removeCollectMusicItem(byGenre);
        m.removeCollectMusicItem(null);
        m.removeCollectAlbumMusic(album.getDescription());
        assertFalse(m.isMusicItemmCollect("__BY_ALBUM__/论语|7"));
        assertTrue(children(MediaIDHelper.MEDIA_ID_COLLECT_ITEM).isEmpty());
        assertTrue(children(MediaIDHelper.MEDIA_ID_COLLECT_ALBUM).isEmpty());
    }
}
