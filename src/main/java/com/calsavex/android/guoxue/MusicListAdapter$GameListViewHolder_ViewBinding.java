/*
 * Fills the row holder's four view fields by looking up required views by id under the row's item
 * view, and clears them in unbind. A second unbind throws IllegalStateException.
 */
package com.calsavex.android.guoxue;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calsavex.android.guoxue.widget.FYFontMagicTextView;

public class MusicListAdapter$GameListViewHolder_ViewBinding implements Unbinder {
    private MusicListAdapter.GameListViewHolder target;

    @UiThread
    public MusicListAdapter$GameListViewHolder_ViewBinding(MusicListAdapter.GameListViewHolder target, View source) {
        this.target = target;

        // Each lookup fails with an exception if the row layout lacks the id or the view has the
        // wrong class.
        target.textViewIndex = Utils.findRequiredViewAsType(source, R.id.textViewIndex, "field 'textViewIndex'", FYFontMagicTextView.class);
        target.textViewName = Utils.findRequiredViewAsType(source, R.id.textViewName, "field 'textViewName'", FYFontMagicTextView.class);
        target.textViewCount = Utils.findRequiredViewAsType(source, R.id.textViewCount, "field 'textViewCount'", FYFontMagicTextView.class);
        target.playingImageView = Utils.findRequiredViewAsType(source, R.id.playingImageView, "field 'playingImageView'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MusicListAdapter.GameListViewHolder target = this.target;
        // The target is cleared before the fields are, so repeated unbinds are caught.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.textViewIndex = null;
        target.textViewName = null;
        target.textViewCount = null;
        target.playingImageView = null;
    }
}
