/*
 * Binds MusicPlayActivity's annotated fields to views in its layout and wires its click and focus
 * handlers, then undoes all of it in unbind. The constructor looks each view up by id in the given
 * root, assigns it to the activity's field, and for each clickable view keeps a reference in a
 * view2132017… field. Click listeners forward to onViewClicked, and the three focusable views also
 * forward focus changes to onFocusChange. unbind may run once only: it nulls the activity's fields
 * and clears the listeners through the kept references, so the views no longer call into a
 * destroyed activity.
 */
package com.calsavex.android.guoxue;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.Guideline;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calsavex.android.guoxue.widget.FYFontMagicTextView;

public class MusicPlayActivity_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled by unbind; a null value here marks the bindings as already
   * cleared.
   */
  private MusicPlayActivity target;

  /**
   * Kept only so unbind can remove the click listener from imageViewPre; the other view2132017…
   * fields do the same for imageViewPlay, imageViewNext, buttonRadio, tv_collect_status and
   * iv_search_music.
   */
  private View view2132017407;

  private View view2132017408;

  private View view2132017410;

  private View view2132017414;

  private View view2132017415;

  private View view2132017462;

  @UiThread
  public MusicPlayActivity_ViewBinding(MusicPlayActivity target) {
    // The activity's decor view is used as the lookup root, so its content view must already be
    // set or the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MusicPlayActivity_ViewBinding(final MusicPlayActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is absent or the view is not of the given class, and
    // the string it receives names the field in that error.
    target.textViewTitle = Utils.findRequiredViewAsType(source, R.id.textViewTitle, "field 'textViewTitle'", FYFontMagicTextView.class);
    target.textViewMusicTitle = Utils.findRequiredViewAsType(source, R.id.textViewMusicTitle, "field 'textViewMusicTitle'", FYFontMagicTextView.class);
    target.textViewMusicKind = Utils.findRequiredViewAsType(source, R.id.textViewMusicKind, "field 'textViewMusicKind'", FYFontMagicTextView.class);
    // For views that also get listeners, the lookup and the cast are split so the untyped view can
    // be kept for unbind and given listeners.
    view = Utils.findRequiredView(source, R.id.imageViewPre, "field 'imageViewPre' and method 'onViewClicked'");
    target.imageViewPre = Utils.castView(view, R.id.imageViewPre, "field 'imageViewPre'", ImageView.class);
    view2132017407 = view;
    // DebouncingOnClickListener suppresses rapid repeat clicks before calling doClick, so a quick
    // double tap on previous triggers one skip only.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // The play/pause view is wired like imageViewPre: its field, a kept reference and a click
    // listener that forwards to onViewClicked.
    view = Utils.findRequiredView(source, R.id.imageViewPlay, "field 'imageViewPlay' and method 'onViewClicked'");
    target.imageViewPlay = Utils.castView(view, R.id.imageViewPlay, "field 'imageViewPlay'", ImageView.class);
    view2132017408 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.imageViewNext, "field 'imageViewNext' and method 'onViewClicked'");
    target.imageViewNext = Utils.castView(view, R.id.imageViewNext, "field 'imageViewNext'", ImageView.class);
    view2132017410 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // Views with no listeners need no kept reference, so they are only assigned to the activity's
    // fields.
    target.guidelinePlayerTop = Utils.findRequiredViewAsType(source, R.id.guidelinePlayerTop, "field 'guidelinePlayerTop'", Guideline.class);
    target.progressBarPlayer = Utils.findRequiredViewAsType(source, R.id.progressBarPlayer, "field 'progressBarPlayer'", SeekBar.class);
    target.textViewLeft = Utils.findRequiredViewAsType(source, R.id.textViewLeft, "field 'textViewLeft'", FYFontMagicTextView.class);
    target.textViewRight = Utils.findRequiredViewAsType(source, R.id.textViewRight, "field 'textViewRight'", FYFontMagicTextView.class);
    view = Utils.findRequiredView(source, R.id.buttonRadio, "field 'buttonRadio', method 'onViewClicked', and method 'onFocusChange'");
    target.buttonRadio = Utils.castView(view, R.id.buttonRadio, "field 'buttonRadio'", TextView.class);
    view2132017414 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // buttonRadio, tv_collect_status and iv_search_music get both click and focus listeners,
    // matching the annotations in MusicPlayActivity.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onFocusChange(p0, p1);
      }
    });
    // imageViewTip, guidelineInfo and the two guidelines are bound but not read anywhere in
    // MusicPlayActivity's shown code.
    target.imageViewTip = Utils.findRequiredViewAsType(source, R.id.imageViewTip, "field 'imageViewTip'", ImageView.class);
    target.imageViewCover = Utils.findRequiredViewAsType(source, R.id.imageViewCover, "field 'imageViewCover'", ImageView.class);
    target.imageViewCoverSub = Utils.findRequiredViewAsType(source, R.id.imageViewCoverSub, "field 'imageViewCoverSub'", ImageView.class);
    target.guidelineInfo = Utils.findRequiredViewAsType(source, R.id.guidelineInfo, "field 'guidelineInfo'", Guideline.class);
    target.tv_song_number = Utils.findRequiredViewAsType(source, R.id.tv_song_number, "field 'tv_song_number'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_collect_status, "field 'tv_collect_status', method 'onViewClicked', and method 'onFocusChange'");
    target.tv_collect_status = Utils.castView(view, R.id.tv_collect_status, "field 'tv_collect_status'", TextView.class);
    view2132017415 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onFocusChange(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_search_music, "field 'iv_search_music', method 'onViewClicked', and method 'onFocusChange'");
    target.iv_search_music = Utils.castView(view, R.id.iv_search_music, "field 'iv_search_music'", ImageView.class);
    view2132017462 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onFocusChange(p0, p1);
      }
    });
    // iv_play_sub_track has no listener; MusicPlayActivity only toggles its visibility.
    target.iv_play_sub_track = Utils.findRequiredViewAsType(source, R.id.iv_play_sub_track, "field 'iv_play_sub_track'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MusicPlayActivity target = this.target;
    // A second call throws instead of clearing fields on an already released activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the views be collected even if the activity object stays reachable.
    target.textViewTitle = null;
    target.textViewMusicTitle = null;
    target.textViewMusicKind = null;
    target.imageViewPre = null;
    target.imageViewPlay = null;
    target.imageViewNext = null;
    target.guidelinePlayerTop = null;
    target.progressBarPlayer = null;
    target.textViewLeft = null;
    target.textViewRight = null;
    target.buttonRadio = null;
    target.imageViewTip = null;
    target.imageViewCover = null;
    target.imageViewCoverSub = null;
    target.guidelineInfo = null;
    target.tv_song_number = null;
    target.tv_collect_status = null;
    target.iv_search_music = null;
    target.iv_play_sub_track = null;

    // Each kept view loses the listener types it was given in the constructor: click only for the
    // first three, click and focus for the last three.
    view2132017407.setOnClickListener(null);
    view2132017407 = null;
    view2132017408.setOnClickListener(null);
    view2132017408 = null;
    view2132017410.setOnClickListener(null);
    view2132017410 = null;
    view2132017414.setOnClickListener(null);
    view2132017414.setOnFocusChangeListener(null);
    view2132017414 = null;
    view2132017415.setOnClickListener(null);
    view2132017415.setOnFocusChangeListener(null);
    view2132017415 = null;
    view2132017462.setOnClickListener(null);
    view2132017462.setOnFocusChangeListener(null);
    view2132017462 = null;
  }
}
