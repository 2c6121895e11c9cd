/*
 * Draws a spinner into a host view's canvas without being a View itself: the host calls
 * draw(canvas, scrollX, scrollY) from its own drawing between startAnimation and stopAnimation.
 * startAnimation centres the spinner in the host, deferring the placement to a pre-draw callback
 * while the host has no size, and clears willNotDraw. Animatable drawables animate themselves; any
 * other drawable is rotated by the elapsed time.
 */
package com.obtazo.library.widget.progress;

import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;

import com.obtazo.library.R;
import com.obtazo.library.interfaces.BlankInterface;
import com.obtazo.library.util.DipUtil;

public final class MyProgressBar {

    private View view;

    /**
     * Set in startAnimation by whether the drawable implements Animatable; draw picks its branch
     * from it.
     */
    private boolean isAnimationDrawable;

    /**
     * One-shot flag: the next draw calls start() on the drawable and clears it.
     */
    private boolean mShouldStartAnimationDrawable;

    private boolean oldWillNotDraw;

    /**
     * 开始时间，每次启动复位
     */
    private long startTime;

    /**
     * Goes with native animation
     */
    private Drawable mIndeterminateDrawable;

    /**
     * 进度条动画时长
     */
    private int duration;

    private int width;

    private int height;

    private int px, py;

    public static int res;

    /**
     * 目前不起作用
     */
    public static void setRes(int res) {
    }

    /**
     * 是否启动进度条
     */
    private boolean isStart;

    private int top;

    private int left;

    public MyProgressBar(View view) {
        this(view, 0, 0);
    }

    public MyProgressBar(View view, int width, int height) {

        duration = 1000;

        this.view = view;

        // If either size is 0, both become 40 dp, keeping the spinner square.
        if (width == 0 || height == 0) {
            width = height = DipUtil.getIntDip(40);
        }

        this.width = width;
        this.height = height;
        px = width >> 1;
        py = height >> 1;

        // With res 0, the platform's default indeterminate spinner is taken from a new ProgressBar
        // and sized to the spinner box.
        if (res == 0) {
            mIndeterminateDrawable =
                    new ProgressBar(view.getContext(), null, android.R.attr.progressBarStyle)
                            .getIndeterminateDrawable();
            mIndeterminateDrawable.setBounds(0, 0, width, height);
        } else {
            mIndeterminateDrawable = view.getResources().getDrawable(R.drawable.spinner_48_outer_holo);
        }
    }

    public void startAnimation() {
        if (mIndeterminateDrawable instanceof Animatable) {
            mShouldStartAnimationDrawable = true;
            isAnimationDrawable = true;
        } else {
            isAnimationDrawable = false;
        }
        // Only a fresh start resets startTime to the -1 marker, so calling again while running
        // keeps the rotation phase.
        if (!isStart){
            startTime = -1;
            isStart = true;
        }
        // Defers only when both sizes are unset; the listener removes itself once both are
        // positive, and returns true so the frame still draws.
        if (view.getWidth() <= 0 && view.getHeight() <= 0) {
            //相应的view的宽高都没有被初始化，进度条也不能定位，等到预绘制时再设置位置
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (view.getWidth() > 0 && view.getHeight() > 0) {
                        view.getViewTreeObserver().removeOnPreDrawListener(this);
                        setProgressBarLocation();
                    }
                    return true;
                }
            });
        } else {
            setProgressBarLocation();
        }

        oldWillNotDraw = view.willNotDraw();
        // Cleared so the framework does not skip the host's onDraw.
        view.setWillNotDraw(false);
        view.postInvalidate();
    }

    /**
     * 设置位置
     */
    private void setProgressBarLocation() {
        left = (view.getWidth() - getWidth()) >> 1;
        if (view instanceof BlankInterface) {
            BlankInterface blank = (BlankInterface) view;
            // Centres between the blank header and footer, e.g. height 300, header 50, footer 30,
            // spinner 40: (300 - 50 - 30 - 40) >> 1 = 90, plus 50 gives top 140.
            top = ((view.getHeight() - blank.getBlankHeaderHeight() - blank.getBlankFooterHeight() - getHeight()) >> 1) + blank
                    .getBlankHeaderHeight();
        } else {
            top = (view.getHeight() - getHeight()) >> 1;
        }
    }

    public void stopAnimation() {
        isStart = false;
        view.setWillNotDraw(oldWillNotDraw);
    }

    public void draw(Canvas canvas, int scrollX, int scrollY) {
        if (!isStart) {
            return;
        }

        final Drawable d = mIndeterminateDrawable;

        if (d == null) {
            return;
        }

        canvas.save();

        // Adding the scroll offsets keeps the spinner at the same place in the visible area while
        // the host's content scrolls.
        canvas.translate(left + scrollX, top + scrollY);

        if (isAnimationDrawable) {
            if (mShouldStartAnimationDrawable && d instanceof Animatable) {
                ((Animatable) d).start();
                mShouldStartAnimationDrawable = false;
            }
            d.draw(canvas);
        } else {
            if (startTime == -1) {
                startTime = System.currentTimeMillis();
                d.draw(canvas);
            } else {
                // Example: 2250 ms elapsed with duration 1000 gives 250 * 360 / 1000 = 90 degrees;
                // duration must not be 0. draw requests no new frame, so the spin advances only
                // while the host keeps redrawing.
                canvas.rotate((System.currentTimeMillis() - startTime) % duration * 360 / duration, px, py);
                d.draw(canvas);
            }
        }

        canvas.restore();
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public boolean isStart() {
        return isStart;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
