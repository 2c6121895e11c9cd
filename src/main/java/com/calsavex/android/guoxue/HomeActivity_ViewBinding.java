/*
 * Finds seven RelativeLayout tiles, an ImageView and a TextView in a HomeActivity's view tree,
 * stores them in the activity's fields, and sends clicks on the tiles to the activity's
 * onViewClicked. Each lookup is required, so construction throws on a missing view or a view of
 * the wrong type. unbind clears the activity's fields, then removes the click listeners through
 * the tile views this binding kept for itself.
 */
package com.calsavex.android.guoxue;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Butter Knife binding for HomeActivity, written by hand in the generated style. The seven tiles
 * get click listeners that call onViewClicked; their focus listeners are set in bindView.
 */
public class HomeActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind; unbind reads it once into a local and then clears
     * it.
     */
    private HomeActivity target;

    /**
     * The tiles that received a click listener, kept so unbind can detach it.
     */
    private View viewRlPlaying;

    private View viewRlRecentPlay;

    private View viewRlCollectSong;

    private View viewRlCollectAlbum;

    private View viewRlType;

    private View viewRlSearch;

    private View viewRlAlbum;

    @UiThread
    public HomeActivity_ViewBinding(HomeActivity target) {
        // Uses the window's decor view as the search root, so the activity's content view must be
        // set before this constructor runs or every required lookup fails.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public HomeActivity_ViewBinding(final HomeActivity target, View source) {
        this.target = target;

        View view;
        // Throws IllegalStateException when the id is not in the tree; the description text names
        // both the field and the click method so the message says what needed the view.
        view = Utils.findRequiredView(source, R.id.rl_playing, "field 'rl_playing' and method 'onViewClicked'");
        // Checks that the found view is a RelativeLayout; another type throws with the field name
        // from the description.
        target.rl_playing = Utils.castView(view, R.id.rl_playing, "field 'rl_playing'", RelativeLayout.class);
        // Kept apart from target.rl_playing because unbind nulls the activity's fields before it
        // removes listeners, so it must reach the tile through this reference.
        viewRlPlaying = view;
        // The Butter Knife debouncing listener drops a repeat click that arrives while a previous
        // click is still being handled, so a fast double tap yields one onViewClicked call.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // Passes the clicked tile itself, so the one handler tells the seven tiles apart
                // by view id.
                target.onViewClicked(p0);
            }
        });
        // The next six tiles repeat the same find, cast, keep and listen steps; all seven tiles
        // share the single onViewClicked handler.
        view = Utils.findRequiredView(source, R.id.rl_recent_play, "field 'rl_recent_play' and method 'onViewClicked'");
        target.rl_recent_play = Utils.castView(view, R.id.rl_recent_play, "field 'rl_recent_play'", RelativeLayout.class);
        viewRlRecentPlay = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.rl_collect_song, "field 'rl_collect_song' and method 'onViewClicked'");
        target.rl_collect_song = Utils.castView(view, R.id.rl_collect_song, "field 'rl_collect_song'", RelativeLayout.class);
        viewRlCollectSong = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.rl_collect_album, "field 'rl_collect_album' and method 'onViewClicked'");
        target.rl_collect_album = Utils.castView(view, R.id.rl_collect_album, "field 'rl_collect_album'", RelativeLayout.class);
        viewRlCollectAlbum = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.rl_type, "field 'rl_type' and method 'onViewClicked'");
        target.rl_type = Utils.castView(view, R.id.rl_type, "field 'rl_type'", RelativeLayout.class);
        viewRlType = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.rl_search, "field 'rl_search' and method 'onViewClicked'");
        target.rl_search = Utils.castView(view, R.id.rl_search, "field 'rl_search'", RelativeLayout.class);
        viewRlSearch = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.rl_album, "field 'rl_album' and method 'onViewClicked'");
        target.rl_album = Utils.castView(view, R.id.rl_album, "field 'rl_album'", RelativeLayout.class);
        viewRlAlbum = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // These two views get no listener, so no reference to them is kept and unbind only clears
        // the activity's fields.
        target.iv_icon_player = Utils.findRequiredViewAsType(source, R.id.iv_icon_player, "field 'iv_icon_player'", ImageView.class);
        target.tv_playing_title = Utils.findRequiredViewAsType(source, R.id.tv_playing_title, "field 'tv_playing_title'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        HomeActivity target = this.target;
        // A second unbind fails here, because the target is cleared first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // The activity's fields are cleared first, so views stay reachable only through this
        // binding's kept references below.
        target.rl_playing = null;
        target.rl_recent_play = null;
        target.rl_collect_song = null;
        target.rl_collect_album = null;
        target.rl_type = null;
        target.rl_search = null;
        target.rl_album = null;
        target.iv_icon_player = null;
        target.tv_playing_title = null;

        // The listeners hold the activity, so they are removed from the views.
        viewRlPlaying.setOnClickListener(null);
        viewRlPlaying = null;
        viewRlRecentPlay.setOnClickListener(null);
        viewRlRecentPlay = null;
        viewRlCollectSong.setOnClickListener(null);
        viewRlCollectSong = null;
        viewRlCollectAlbum.setOnClickListener(null);
        viewRlCollectAlbum = null;
        viewRlType.setOnClickListener(null);
        viewRlType = null;
        viewRlSearch.setOnClickListener(null);
        viewRlSearch = null;
        viewRlAlbum.setOnClickListener(null);
        viewRlAlbum = null;
    }
}
