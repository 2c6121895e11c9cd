/*
 * A horizontal row of round dot views used as a page indicator, with one child View per page and
 * the current one marked selected. Each dot has a StateListDrawable background showing either two
 * coloured rounded shapes or two custom drawables, chosen by its selected state. setCount adds or
 * removes dots and resets the selection to the first. setCurrentIndex moves the selection, and
 * setPointWidth sizes and spaces every dot. The row is hidden when there are fewer than two pages.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.obtazo.library.R;
import com.obtazo.library.util.DipUtil;

public final class PointLay extends LinearLayout {

    private int unselectedColor, selectedColor;
    /**
     * width is the dot diameter in pixels. currentIndex may point past the last dot after the
     * count shrinks.
     */
    private int width, currentIndex, count;
    /**
     * Shared by every dot; setPointWidth creates it, so it is null until the first setCount that
     * changes the count.
     */
    private LayoutParams params;
    private ShapeDrawable selectedShapeDrawable, unselectedShapeDrawable;
    private float[] outerR;
    private Drawable unselect_drawable, select_drawable;

    public PointLay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PointLay(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PointLay);
            // Missing attributes fall back to a 10 dp dot and two grey colours, the same values
            // used when no attributes are given.
            width = a.getDimensionPixelSize(R.styleable.PointLay_size, DipUtil.getIntDip(10));
            selectedColor = a.getColor(R.styleable.PointLay_selected_color, Color.parseColor("#dbdbdb"));
            unselectedColor = a.getColor(R.styleable.PointLay_unselected_color, Color.parseColor("#b6b6b6"));
            a.recycle();
        } else {
            width = DipUtil.getIntDip(10);
            selectedColor = Color.parseColor("#dbdbdb");
            unselectedColor = Color.parseColor("#b6b6b6");
        }
        setGravity(Gravity.CENTER);
    }

    public void setPointWidth(int size) {
        // Skips the work only after params exist, so the first call always builds them, even if
        // the size is unchanged.
        if (params != null && width == size)
            return;
        width = size;
        params = new LayoutParams(size, size);
        int pd = size / 2;
        // Half-size side margins space dot centres one diameter apart. For example, size 20 gives
        // 20×20 dots with a 20 px gap.
        params.setMargins(pd, 0, pd, 0);
        if (select_drawable == null || unselect_drawable == null) {
            // A corner radius of half the size on all eight values turns the square into a circle.
            // Shapes are built only while custom drawables are absent.
            outerR = new float[]{pd, pd, pd, pd, pd, pd, pd, pd};
            if (selectedShapeDrawable == null)
                selectedShapeDrawable = new ShapeDrawable();
            if (unselectedShapeDrawable == null)
                unselectedShapeDrawable = new ShapeDrawable();
            selectedShapeDrawable.getPaint().setColor(selectedColor);
            unselectedShapeDrawable.getPaint().setColor(unselectedColor);
            RoundRectShape rr = new RoundRectShape(outerR, null, null);
            selectedShapeDrawable.setShape(rr);
            unselectedShapeDrawable.setShape(rr);
        }
        // Existing dots take the new params too.
        for (int i = 0; i < getChildCount(); ++i)
            getChildAt(i).setLayoutParams(params);
    }

    private Drawable getDrawable() {
        // A new StateListDrawable is made for each dot. The selected entry comes first because the
        // empty state set matches every state.
        StateListDrawable d = new StateListDrawable();
        if (select_drawable == null) {
            d.addState(new int[]{android.R.attr.state_selected}, selectedShapeDrawable);
            d.addState(new int[]{}, unselectedShapeDrawable);
        } else {
            d.addState(new int[]{android.R.attr.state_selected}, select_drawable);
            d.addState(new int[]{}, unselect_drawable);
        }
        return d;
    }

    public void setCount(int count) {
        this.count = count;
        int currentSize = getChildCount();
        // An unchanged count returns early and leaves the selection as it is.
        if (currentSize == count)
            return;
        else {
            // Makes sure params exist before any dot is added.
            setPointWidth(width);
        }
        if (currentSize > count) {
            // Removes from the end. For example, 5 dots with a count of 3 removes index 4, then
            // index 3.
            for (int i = currentSize; i > count; i--)
                removeViewAt(i - 1);
        } else {
            for (int i = currentSize; i < count; i++) {
                View v = new View(getContext());
                v.setLayoutParams(params);
                v.setBackgroundDrawable(getDrawable());
                addView(v);
            }
        }
        // Selection resets to the first dot. A count of 0 or 1 makes the row invisible, though it
        // still takes up space.
        setCurrentIndex(0);
        if (count < 2)
            setVisibility(INVISIBLE);
        else
            setVisibility(VISIBLE);
    }

    public int getCount() {
        return count;
    }

    public void setCurrentIndex(int index) {
        // Indexes at or past the child count are stored but select no dot. This covers a stale
        // currentIndex after dots have been removed.
        if (currentIndex < getChildCount())
            getChildAt(currentIndex).setSelected(false);
        if (index < getChildCount())
            getChildAt(index).setSelected(true);
        currentIndex = index;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        if (selectedShapeDrawable != null)
            selectedShapeDrawable.getPaint().setColor(selectedColor);
    }

    public void setUnselectedColor(int unselectedColor) {
        this.unselectedColor = unselectedColor;
        if (selectedShapeDrawable != null)
            unselectedShapeDrawable.getPaint().setColor(unselectedColor);
    }

    public void setCustomPointDrawable(int select_drawable, int unselect_drawable) {
        // Both resource ids must be positive. They are loaded and passed to the Drawable overload.
        if (select_drawable <= 0 || unselect_drawable <= 0)
            throw new RuntimeException("select_drawable <= 0 || unselect_drawable <= 0 : select_drawable = "
                    + select_drawable + "   unselect_drawable = " + unselect_drawable);
        Drawable sd = getResources().getDrawable(select_drawable);
        if (sd == null)
            throw new RuntimeException("select_drawable cannot getDrawable");
        Drawable unsd = getResources().getDrawable(unselect_drawable);
        if (unsd == null)
            throw new RuntimeException("unselect_drawable cannot getDrawable");
        setCustomPointDrawable(sd, unsd);
    }

    public void setCustomPointDrawable(Drawable select_drawable, Drawable unselect_drawable) {
        if (select_drawable == null || unselect_drawable == null)
            throw new RuntimeException("select_drawable == null || unselect_drawable == null : select_drawable = "
                    + select_drawable + "   unselect_drawable = " + unselect_drawable);
        this.select_drawable = select_drawable;
        this.unselect_drawable = unselect_drawable;
        // Replaces the backgrounds of existing dots. Dots added later also use these drawables,
        // because getDrawable prefers them over the coloured shapes.
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setBackgroundDrawable(getDrawable());
    }
}
