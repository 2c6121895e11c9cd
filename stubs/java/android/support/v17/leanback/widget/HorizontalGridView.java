// Replacement for leanback-v17's HorizontalGridView (not served by any registry): a RecyclerView on a horizontal 5-row grid that keeps the selected item aligned to its centre.
package android.support.v17.leanback.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Items fill columns of {@link #NUM_ROWS} rows from left to right, so positions 0-4 make the first
 * column and 5-9 the second (MusicListActivity's ten-item page is two columns). One position is
 * selected: it is the item that takes focus when the grid gains focus, and every layout scrolls it,
 * without animation, so that its centre plus the item alignment offset sits at the grid's centre.
 * The layout manager's own scroll stops at the first and last items, which keeps them from leaving
 * the edges. Focus moving between items selects the new one and aligns it, with a smooth scroll
 * only while scrolling is enabled.
 */
public class HorizontalGridView extends RecyclerView
{
    /** Rows per column: the app's pages are two columns of five. */
    private static final int NUM_ROWS = 5;

    private final AlignedLayoutManager mLayout;
    private int mSelectedPosition;
    private int mItemAlignmentOffset;
    private boolean mScrollEnabled = true;

    public HorizontalGridView(Context context)
    {
        this(context, null);
    }

    public HorizontalGridView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public HorizontalGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mLayout = new AlignedLayoutManager(context);
        setLayoutManager(mLayout);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    /**
     * Pixels added to the item's horizontal centre before it is aligned to the grid's centre
     * (positive moves the item left of centre). Applied by the next layout, without animation.
     */
    public void setItemAlignmentOffset(int offset)
    {
        mItemAlignmentOffset = offset;
        requestLayout();
    }

    /**
     * While false, focus changes still select and align the focused item, but by an immediate
     * scroll instead of a smooth one. Turning it back on aligns the selection smoothly.
     */
    public void setScrollEnabled(boolean scrollEnabled)
    {
        boolean wasEnabled = mScrollEnabled;
        mScrollEnabled = scrollEnabled;
        if (scrollEnabled && !wasEnabled)
        {
            align(true);
        }
    }

    /**
     * Selects the position without animation. Before the first layout (or with a layout pending)
     * it is kept and the next layout is built around it. If the grid has focus, the item takes it.
     */
    public void setSelectedPosition(int position)
    {
        mSelectedPosition = position;
        View view = mLayout.findViewByPosition(position);
        if (view == null || isLayoutRequested() || hasPendingAdapterUpdates())
        {
            mLayout.scrollToPosition(position);
            return;
        }
        if (hasFocus() && !view.hasFocus())
        {
            view.requestFocus();
        }
        align(false);
    }

    /**
     * A new adapter resets the selection to 0. Focus held by an item moves to the grid itself
     * first, so removing the old items does not send it elsewhere in the window; the next layout
     * then gives it to the selected item.
     */
    @Override
    public void setAdapter(Adapter adapter)
    {
        if (hasFocus() && !isFocused())
        {
            holdFocus();
        }
        super.setAdapter(adapter);
    }

    /** Moves focus from the focused item to the grid itself. */
    private void holdFocus()
    {
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        requestFocus();
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    /** Focus entering the grid goes to the selected item rather than the first child. */
    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect)
    {
        View selected = isComputingLayout() ? null : mLayout.findViewByPosition(mSelectedPosition);
        if (selected != null && selected.requestFocus(direction, previouslyFocusedRect))
        {
            return true;
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    /** The layout manager has recorded the new selection; align it once focus has moved. */
    @Override
    public void requestChildFocus(View child, View focused)
    {
        super.requestChildFocus(child, focused);
        if (!isComputingLayout())
        {
            align(true);
        }
    }

    private void align(boolean smooth)
    {
        if (isLayoutRequested() || hasPendingAdapterUpdates())
        {
            requestLayout(); // the layout aligns the selection
            return;
        }
        View selected = mLayout.findViewByPosition(mSelectedPosition);
        if (selected == null)
        {
            return;
        }
        int dx = mLayout.alignmentDelta(selected);
        stopScroll();
        if (smooth && mScrollEnabled)
        {
            smoothScrollBy(dx, 0);
        }
        else
        {
            scrollBy(dx, 0);
        }
    }

    private class AlignedLayoutManager extends GridLayoutManager
    {
        AlignedLayoutManager(Context context)
        {
            super(context, NUM_ROWS, HORIZONTAL, false);
        }

        /** Scroll that brings the view's centre plus the offset to the grid's centre. */
        int alignmentDelta(View view)
        {
            int centre = (getDecoratedLeft(view) + getDecoratedRight(view)) / 2;
            return centre + mItemAlignmentOffset - getWidth() / 2;
        }

        @Override
        public void onLayoutChildren(Recycler recycler, State state)
        {
            // An item invalidated by a data set change is removed, not reused, by this layout;
            // if it held focus, the grid keeps it instead of the window's first focusable view.
            View focused = getFocusedChild();
            if (focused != null && getChildAdapterPosition(focused) == NO_POSITION)
            {
                holdFocus();
            }
            super.onLayoutChildren(recycler, state);
            if (state.isPreLayout() || state.getItemCount() == 0)
            {
                return;
            }
            mSelectedPosition = Math.max(0, Math.min(mSelectedPosition, state.getItemCount() - 1));
            View selected = findViewByPosition(mSelectedPosition);
            if (selected == null)
            {
                return;
            }
            if (HorizontalGridView.this.hasFocus() && !selected.hasFocus())
            {
                selected.requestFocus(); // may change the offset through the item's focus listener
            }
            int dx = alignmentDelta(selected);
            if (getScrollState() == SCROLL_STATE_SETTLING)
            {
                smoothScrollBy(dx, 0); // retarget the running smooth scroll
            }
            else if (dx != 0)
            {
                scrollHorizontallyBy(dx, recycler, state);
            }
        }

        /** Records the focused item as the selection; the grid aligns it instead of the default scroll. */
        @Override
        public boolean onRequestChildFocus(RecyclerView parent, State state, View child, View focused)
        {
            int position = getPosition(child);
            if (position != NO_POSITION)
            {
                mSelectedPosition = position;
            }
            return true;
        }

        /** From outside, only the selected item is offered as a focus target. */
        @Override
        public boolean onAddFocusables(RecyclerView parent, ArrayList<View> views, int direction, int focusableMode)
        {
            View selected = parent.hasFocus() ? null : findViewByPosition(mSelectedPosition);
            if (selected == null || !selected.hasFocusable())
            {
                return false;
            }
            selected.addFocusables(views, direction, focusableMode);
            return true;
        }

        @Override
        public void onAdapterChanged(Adapter oldAdapter, Adapter newAdapter)
        {
            super.onAdapterChanged(oldAdapter, newAdapter);
            mSelectedPosition = 0;
        }
    }
}
