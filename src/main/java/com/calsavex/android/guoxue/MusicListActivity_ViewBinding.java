/*
 * Fills the activity's five @BindView fields by looking up each required view by id under a root
 * view, and clears them again in unbind. Each binder unbinds once; a second call throws
 * IllegalStateException because the target has already been cleared.
 */
package com.calsavex.android.guoxue;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v17.leanback.widget.HorizontalGridView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calsavex.android.guoxue.widget.FYFontMagicTextView;

public class MusicListActivity_ViewBinding implements Unbinder {
    private MusicListActivity target;

    @UiThread
    public MusicListActivity_ViewBinding(MusicListActivity target) {
        // Uses the window's decor view as the root, so it must run after the activity's content
        // view is set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public MusicListActivity_ViewBinding(MusicListActivity target, View source) {
        this.target = target;

        // Each lookup fails with an exception if the id is missing or the view has the wrong
        // class, instead of leaving the field null.
        target.titleTextView = Utils.findRequiredViewAsType(source, R.id.titleTextView, "field 'titleTextView'", FYFontMagicTextView.class);
        target.pageTextView = Utils.findRequiredViewAsType(source, R.id.pageTextView, "field 'pageTextView'", FYFontMagicTextView.class);
        target.hgListView = Utils.findRequiredViewAsType(source, R.id.hgListView, "field 'hgListView'", HorizontalGridView.class);
        target.iv_collect_uncollect_status = Utils.findRequiredViewAsType(source, R.id.iv_collect_uncollect_status, "field 'iv_collect_uncollect_status'", ImageView.class);
        target.iv_search_music = Utils.findRequiredViewAsType(source, R.id.iv_search_music, "field 'iv_search_music'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MusicListActivity target = this.target;
        // Clearing the target first makes a second unbind fail fast.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.titleTextView = null;
        target.pageTextView = null;
        target.hgListView = null;
        target.iv_collect_uncollect_status = null;
        target.iv_search_music = null;
    }
}
