/*
 * Draws a foreground drawable on top of the image and keeps it in step with the view. Its bounds
 * follow the view size, its state follows the view's drawable state, its touch hotspot follows the
 * finger, and its visibility follows the view and window attachment. Without a foreground
 * attribute the selector_button_foreground resource is used. A RoundImageView instance gets no
 * foreground from this constructor. Replacing the drawable goes through setForegroundDrawable,
 * which moves the view's callback from the old drawable to the new one.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.obtazo.library.R;

public class ForegroundImageView extends AppCompatImageView {

    protected Drawable foregroundDrawable;
    /**
     * Set when the size or drawable changes so the next onDraw resets the bounds to 0, 0, width,
     * height.
     */
    private boolean isForegroundChanged;

    public ForegroundImageView(Context context) {
        this(context, null);
    }

    public ForegroundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForegroundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Drawable foreground = null;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.ForegroundImageView);
            if (a.hasValue(R.styleable.ForegroundImageView_foreground)) {
                foreground = a.getDrawable(R.styleable.ForegroundImageView_foreground);
            }
            a.recycle();
        }
        if (foreground == null) {
            foreground = getResources().getDrawable(R.drawable.selector_button_foreground);
        }
        // For RoundImageView instances the default or attribute foreground is dropped here; one
        // can still be set later through the setters.
        if (!(this instanceof RoundImageView)) {
            setForegroundDrawable(foreground);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hotspot needs API 21 or later.
        if (foregroundDrawable != null && Build.VERSION.SDK_INT >= 21) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    foregroundDrawable.setHotspot(event.getX(), event.getY());
                    break;
            }
        }
        return super.onTouchEvent(event);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (foregroundDrawable != null) {
            // Bounds are synced to the view size lazily, on the next draw after a size or
            // drawable change.
            if (isForegroundChanged) {
                foregroundDrawable.setBounds(0, 0, getWidth(), getHeight());
                isForegroundChanged = false;
            }
            foregroundDrawable.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        isForegroundChanged = true;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepting the foreground lets the view act on its invalidation and scheduled
        // animation-frame callbacks.
        return foregroundDrawable == who || super.verifyDrawable(who);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (foregroundDrawable != null) {
            foregroundDrawable.jumpToCurrentState();
        }
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        if (drawable == foregroundDrawable) {
            // Foreground changes redraw the whole view, since the foreground covers the full
            // bounds.
            invalidate();
        } else {
            super.invalidateDrawable(drawable);
        }
    }

    public void setForegroundColor(int color) {
        // An existing ColorDrawable is recolored in place, keeping its bounds and callback;
        // anything else is replaced by a new ColorDrawable.
        if (foregroundDrawable instanceof ColorDrawable) {
            ((ColorDrawable) foregroundDrawable).setColor(color);
        } else {
            setForegroundDrawable(new ColorDrawable(color));
        }
    }

    public void setForegroundBitmap(Bitmap bm) {
        if (bm == null) {
            setForegroundDrawable(null);
        } else {
            setForegroundDrawable(new BitmapDrawable(getResources(), bm));
        }
    }

    public void setForegroundDrawable(Drawable d) {
        // Setting the same drawable again does nothing. The old one loses its callback and pending
        // frames so it can no longer redraw this view.
        if (d != foregroundDrawable) {
            if (foregroundDrawable != null) {
                foregroundDrawable.setCallback(null);
                unscheduleDrawable(foregroundDrawable);
            }

            foregroundDrawable = d;

            if (d != null) {
                d.setCallback(this);
                isForegroundChanged = true;
            }

            invalidate();
        }
    }

    public void setForegroundResource(int resId) {
        setForegroundDrawable(getResources().getDrawable(resId));
    }

    public Drawable getForegroundDrawable() {
        return foregroundDrawable;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        Drawable dr = foregroundDrawable;
        if (dr != null && dr.isStateful()) {
            // Only stateful drawables such as selectors are updated, so pressed and focused looks
            // follow the view.
            dr.setState(getDrawableState());
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (foregroundDrawable != null) {
            // INVISIBLE and GONE both count as not visible; the false argument asks the drawable
            // not to restart its animation.
            foregroundDrawable.setVisible(visibility == VISIBLE, false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (foregroundDrawable != null) {
            foregroundDrawable.setVisible(getVisibility() == VISIBLE, false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (foregroundDrawable != null) {
            // Marked invisible while detached; onAttachedToWindow restores it from the view's
            // visibility.
            foregroundDrawable.setVisible(false, false);
        }
    }

}
