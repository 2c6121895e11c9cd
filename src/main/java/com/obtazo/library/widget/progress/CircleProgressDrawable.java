/*
 * Draws a circular progress indicator inside its bounds: an optional full background ring, a
 * progress arc that starts at the top and sweeps clockwise in proportion to progress over
 * maxProgress, and an optional outer ring. setBounds derives both rectangles from the bounds and
 * the two widths. For this reason, the width setters re-apply the current bounds to recompute the
 * rectangles before the next draw.
 */
package com.obtazo.library.widget.progress;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.obtazo.library.util.DipUtil;

public final class CircleProgressDrawable extends Drawable {

    private final Paint paint_bg;
    private final Paint paint_progress;
    private final Paint paint_stroke;
    /**
     * 进度框的大小
     */
    private final RectF progressRect;
    /**
     * 边框大小
     */
    private final RectF strokeRect;
    /**
     * 最大进度
     */
    private int maxProgress;
    /**
     * 当前进度
     */
    private int progress;
    /**
     * 进度弧线宽度
     */
    private int progressWidth;
    /**
     * 边框宽度
     */
    private int strokeWidth;

    /**
     * strokeWidth stays 0 here, so the outer ring is not drawn until setStrokeWidth gives it a
     * positive width; progressWidth defaults to 1 dp for both the arc and the background ring.
     */
    public CircleProgressDrawable() {

        maxProgress = 100;
        paint_bg = new Paint();
        paint_progress = new Paint();
        paint_stroke = new Paint();
        progressRect = new RectF();
        progressWidth = DipUtil.getIntDip(1.0f);
        strokeRect = new RectF();

        paint_progress.setStrokeWidth(progressWidth);
        paint_progress.setStyle(Paint.Style.STROKE);
        paint_progress.setAntiAlias(true);
        paint_progress.setColor(0xFFFF0000);

        paint_bg.setStrokeWidth(progressWidth);
        paint_bg.setStyle(Paint.Style.STROKE);
        paint_bg.setAntiAlias(true);

        paint_stroke.setStrokeWidth(strokeWidth);
        paint_stroke.setStyle(Paint.Style.STROKE);
        paint_stroke.setAntiAlias(true);
        paint_stroke.setColor(Color.GRAY);
    }

    @Override
    public void draw(Canvas canvas) {

        // A background color of 0 (fully transparent) skips the background ring entirely.
        if (paint_bg.getColor() != 0) {
            canvas.drawArc(progressRect, 0, 360, false, paint_bg);
        }
        // Angle 270 is twelve o'clock; the sweep uses integer math, e.g. progress 25 of 100 gives
        // 9000 / 100 = 90 degrees, and maxProgress must not be 0 or the division throws.
        canvas.drawArc(progressRect, 270, 360 * progress / maxProgress, false, paint_progress);
        if (strokeWidth > 0) {
            canvas.drawArc(strokeRect, 0, 360, false, paint_stroke);
        }
    }

    /**
     * Only the progress arc takes the alpha; the background and outer rings keep their own.
     */
    @Override
    public void setAlpha(int alpha) {
        paint_progress.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    public void setProgressColor(int color) {
        paint_progress.setColor(color);
        invalidateSelf();
    }

    public void setBgColor(int color) {
        paint_bg.setColor(color);
        invalidateSelf();
    }

    public void setStrokeColor(int color) {
        paint_stroke.setColor(color);
        invalidateSelf();
    }

    /**
     * 设置进度
     */
    public void setProgress(int progress) {
        // Redraws only when the value actually changes.
        if (this.progress != progress) {
            this.progress = progress;
            invalidateSelf();
        }
    }

    public int getProgress() {
        return progress;
    }

    /**
     * 设置最大进度
     */
    public void setMaxProgress(int maxProgress) {
        if (this.maxProgress != maxProgress) {
            this.maxProgress = maxProgress;
            invalidateSelf();
        }
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    /**
     * 设置进度弧线宽度
     */
    public void setProgressWidth(int progressWidth) {
        if (this.progressWidth != progressWidth) {
            this.progressWidth = progressWidth;
            paint_progress.setStrokeWidth(progressWidth);
            paint_bg.setStrokeWidth(progressWidth);
            // setBounds recomputes the rectangle insets from the new width and invalidates.
            setBounds(getBounds());
        }
    }

    public void setStrokeWidth(int strokeWidth) {
        if (this.strokeWidth != strokeWidth) {
            this.strokeWidth = strokeWidth;
            paint_stroke.setStrokeWidth(strokeWidth);
            setBounds(getBounds());
        }
    }

    /**
     * Arcs are stroked centred on the rectangle edge; e.g. bounds 0,0,100,100 with progressWidth 3
     * and strokeWidth 2 give progressRect 5..95 and strokeRect 2..98 on each axis.
     */
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);

        progressRect.left = progressWidth + left + strokeWidth;
        progressRect.top = progressWidth + top + strokeWidth;
        progressRect.right = right - progressWidth - strokeWidth;
        progressRect.bottom = bottom - progressWidth - strokeWidth;

        strokeRect.left = strokeWidth + left;
        strokeRect.top = strokeWidth + top;
        strokeRect.right = right - strokeWidth;
        strokeRect.bottom = bottom - strokeWidth;

        invalidateSelf();
    }
}
