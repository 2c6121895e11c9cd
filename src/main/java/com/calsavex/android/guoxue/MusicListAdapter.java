/*
 * Adapts a list of media items to list rows. Each row shows its 1-based number, title and, for
 * category rows, the subtitle; the row tied to MusicManager's current track shows a playing image
 * in place of the number. Each bind installs focus and click listeners that report the row
 * position and item to one OnItemClickListener. The list is held by reference, so remove changes
 * the caller's list.
 */
package com.calsavex.android.guoxue;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calsavex.android.guoxue.manager.MusicManager;
import com.calsavex.android.guoxue.utils.MediaIDHelper;
import com.calsavex.android.guoxue.widget.FYFontMagicTextView;

import java.util.List;

public class MusicListAdapter extends RecyclerView.Adapter {
    /**
     * The caller's list itself; remove changes it directly.
     */
    protected List<MediaBrowserCompat.MediaItem> mList;
    private Context mContext;
    private LayoutInflater mInflater;
    private OnItemClickListener mOnItemClickListener;
    private int mShowIndex;
    /**
     * True when rows are tracks. This decides whether a row is matched against the playing id or
     * against its parent id.
     */
    private boolean mIsMusic;

    public interface OnItemClickListener {
        void onItemClick(View view, int position, MediaBrowserCompat.MediaItem mItem);

        void onItemFocus(View view, int position);
    }

    /**
     * Only one listener is kept; a later call replaces it.
     */
    public void setOnItemClickLitener(OnItemClickListener mOnItemClickLitener) {
        this.mOnItemClickListener = mOnItemClickLitener;
    }

    public MusicListAdapter(Context context, List<MediaBrowserCompat.MediaItem> list, boolean isMusic) {
        mList = list;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mIsMusic = isMusic;
    }

    @Override
    public GameListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_music_list, parent, false);
        return new GameListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GameListViewHolder gameListViewHolder = (GameListViewHolder) holder;
        onBindView(gameListViewHolder, position);
    }

    /**
     * Listeners are rebuilt on every bind with this bind's position, so a redraw after remove
     * refreshes the positions they report.
     */
    public void onBindView(final GameListViewHolder holder, final int position) {
        holder.itemView.setTag(position);
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Only a gain of focus is reported. The row text is recolored on both gain and
                // loss.
                if (mOnItemClickListener != null && hasFocus) {
                    mOnItemClickListener.onItemFocus(view, position);
                }
                holder.hasFacus(hasFocus);
            }
        });

        final MediaBrowserCompat.MediaItem mediaItem = mList.get(position);
        MediaDescriptionCompat mediaDescriptionCompat = mediaItem.getDescription();
        // Shows 1-based numbering: position 0 shows "1".
        holder.textViewIndex.setText(position + 1 + "");
        holder.textViewName.setText(mediaDescriptionCompat.getTitle());
        // Track rows leave the count empty and mark the row whose id equals the playing id.
        if (mIsMusic) {
            holder.textViewCount.setText("");
            if (mediaItem.getMediaId().equals(MusicManager.getInstanse().currentPlayingMusicId)) {
                holder.playingImageView.setVisibility(View.VISIBLE);
                holder.textViewIndex.setVisibility(View.GONE);
            } else {
                holder.playingImageView.setVisibility(View.GONE);
                holder.textViewIndex.setVisibility(View.VISIBLE);
            }
        } else {
            // Category rows show their subtitle and are marked when their id equals the playing
            // track's parent id.
            holder.textViewCount.setText(mediaDescriptionCompat.getSubtitle());
            if (mediaItem.getMediaId().equals(MediaIDHelper.getParentMediaID(MusicManager.getInstanse().currentPlayingMusicId))) {
                holder.playingImageView.setVisibility(View.VISIBLE);
                holder.textViewIndex.setVisibility(View.GONE);
            } else {
                holder.playingImageView.setVisibility(View.GONE);
                holder.textViewIndex.setVisibility(View.VISIBLE);
            }
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    Log.d("dance_", "onClick: ");
                    mOnItemClickListener.onItemClick(v, position, mediaItem);
                }
            }
        });
    }


    public MediaBrowserCompat.MediaItem getItem(int position) {
        // Returns null for a position at or past the end, and when there is no list.
        if (mList != null && position < mList.size()) {
            return mList.get(position);
        }
        return null;
    }

    /**
     * Out-of-range positions are ignored. After a removal every row is redrawn, so the numbering
     * and the captured positions shift down.
     */
    public void remove(int position) {
        if (mList != null && position < mList.size()) {
            mList.remove(position);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return (mList.size());
    }


    public class GameListViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.textViewIndex)
        FYFontMagicTextView textViewIndex;
        @BindView(R.id.textViewName)
        FYFontMagicTextView textViewName;
        @BindView(R.id.textViewCount)
        FYFontMagicTextView textViewCount;
        @BindView(R.id.playingImageView)
        ImageView playingImageView;

        public GameListViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Focused rows get the highlight color on all three texts; unfocused rows go back to
         * black.
         */
        public void hasFacus(boolean hasFacus) {
            if (hasFacus) {
                int color = Color.parseColor("#cf6400");
                textViewIndex.setTextColor(color);
                textViewName.setTextColor(color);
                textViewCount.setTextColor(color);
            } else {
                textViewIndex.setTextColor(Color.BLACK);
                textViewName.setTextColor(Color.BLACK);
                textViewCount.setTextColor(Color.BLACK);
            }
        }
    }
}
