/*
 * Shows an image that the user can drag, pinch-zoom and, with setNeedRotate(true), rotate. It
 * draws a bitmap copy of the drawable through its own Matrix. The first onDraw after a drawable is
 * set captures that matrix and the baseline sizes. onTouchEvent builds each change on tempMatrix
 * and copies it into matrix only if the limits accept it. On release, if needBack is set,
 * animateBack works out a per-step scale and offset, and run, posted every PERIOD ms, applies them
 * until DURATION passes.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.util.CanvasUtil;

public final class TouchImageView extends AppCompatImageView implements Runnable {

    /**
     * Fraction used per animation step: 20 steps of 10 ms fit in DURATION, and 20 times 0.05 is 1.
     * Offsets multiplied by it and scales raised to it therefore add up to the full change; a 2x
     * change becomes 2^0.05, about 1.035, per step.
     */
    private final static float PERCENT = 0.05F;

    private final static int TIMES = 20;

    private final static int DURATION = 200;

    private final static int PERIOD = 10;

    /**
     * Screen metrics from the application, not the view size; the drag limits measure against the
     * full screen.
     */
    private final DisplayMetrics dm;

    /**
     * Bitmap size at the baseline scale; min_width and min_height are half of these and bound how
     * far a drag may push the image off screen.
     */
    private float original_width;

    private float original_height;

    private Bitmap bitmap;

    /**
     * Pointers seen at the last baseline; a move with a different count re-baselines instead of
     * moving, so adding or lifting a finger doesn't make the image jump.
     */
    private int pointerCount;

    private float x_down;

    private float y_down;

    /**
     * Null until the first draw after a drawable is set; tempMatrix holds each candidate change
     * before it is copied here.
     */
    private Matrix matrix;

    private Matrix tempMatrix;

    private final PointF mid = new PointF();
    /**
     * Starts at 1 and is replaced by initPointerDown before any pinch divides by it.
     */
    private float oldSpacing;

    private boolean animation;

    private float animation_x;

    private float animation_y;

    private float old_rotate;

    /**
     * Pivot for each step's scale, moved by the step offset so it stays on the same point of the
     * image.
     */
    private float center_x;

    private float center_y;

    /**
     * Per-step scale factor, or exactly 1 when only translation is animated.
     */
    private float animation_scale;

    private boolean needBack = true;

    private boolean needRotate;

    private int time;

    /**
     * Horizontal scale of the baseline matrix, the zoom the snap-back restores when the image was
     * shrunk below it.
     */
    private float original_sacle;

    private float min_width;

    private float min_height;

    private boolean touchable = true;

    public TouchImageView(Context context) {
        super(context);
        oldSpacing = 1.0F;
        dm = AbsApplication.getInstance().getResources().getDisplayMetrics();
    }

    public TouchImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        oldSpacing = 1.0F;
        dm = AbsApplication.getInstance().getResources().getDisplayMetrics();
    }

    public TouchImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        oldSpacing = 1.0F;
        dm = AbsApplication.getInstance().getResources().getDisplayMetrics();
    }

    public void setNeedBack(boolean needBack) {
        this.needBack = needBack;
    }

    public void setNeedRotate(boolean needRotate) {
        this.needRotate = needRotate;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The matrix in use when a bitmap is first drawn becomes the baseline for zoom and
        // snap-back; setting or clearing the drawable resets it so each image is captured again.
        if (bitmap != null && matrix == null) {
            matrix = getImageMatrix();
            tempMatrix = new Matrix();
            resetOrigins();
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, matrix, null);
        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * pts[0] is the matrix's x scale; with a baseline of 0.5 and a 2000 px wide bitmap,
     * original_width is 1000 and min_width 500.
     */
    private void resetOrigins() {
        final float[] pts = new float[9];
        matrix.getValues(pts);
        original_sacle = pts[0];
        original_width = original_sacle * bitmap.getWidth();
        original_height = original_sacle * bitmap.getHeight();
        min_width = original_width / 2;
        min_height = original_height / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        // When not touchable, events go to the normal ImageView handling; otherwise every event is
        // consumed.
        if (!touchable) {
            result = super.onTouchEvent(event);
        } else {
            // Any touch stops a snap-back: the next posted step sees the flag off and ends.
            animation = false;
            if (bitmap != null && matrix != null) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        initDown(event);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (needBack) {
                            animateBack();
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Only the second finger starts a pinch; a third is picked up by the count
                        // check on the next move.
                        if (event.getPointerCount() == 2) {
                            initPointerDown(event);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        tempMatrix.set(matrix);
                        float temp_translate_x;
                        float temp_translate_y;
                        boolean needInvalidate = false;
                        if (event.getPointerCount() > 1) {
                            midPoint(mid, event);
                            temp_translate_x = mid.x - x_down;
                            temp_translate_y = mid.y - y_down;
                            x_down = mid.x;
                            y_down = mid.y;
                            // x_down and y_down were already updated above, so the next move
                            // measures from the new midpoint.
                            if (pointerCount != event.getPointerCount()) {
                                initPointerDown(event);
                                break;
                            }
                            // Rotation is copied into matrix on its own, so it stays even when the
                            // following scale is rejected.
                            if (needRotate) {
                                float newRotate = rotation(event);
                                float r = newRotate - old_rotate;
                                old_rotate = newRotate;
                                tempMatrix.postRotate(r, mid.x, mid.y);
                                matrix.set(tempMatrix);
                                needInvalidate = true;
                            }
                            float newDist = spacing(event);
                            // Ratio of finger spacing between two events; fingers going from 200
                            // to 300 px apart give 1.5.
                            float scale = newDist / oldSpacing;
                            oldSpacing = newDist;
                            tempMatrix.postScale(scale, scale, mid.x, mid.y);
                            final float[] pts = new float[9];
                            tempMatrix.getValues(pts);
                            // Keep the zoom within 0.25x to 8x; the scale is the length of the first
                            // column, so a rotation does not change it.
                            float zoom = (float) Math.hypot(pts[0], pts[3]);
                            if (zoom < 0.25 || zoom > 8) {
                                tempMatrix.set(matrix);
                            } else {
                                needInvalidate = true;
                                matrix.set(tempMatrix);
                            }
                        } else {
                            temp_translate_x = event.getX() - x_down;
                            temp_translate_y = event.getY() - y_down;
                            x_down = event.getX();
                            y_down = event.getY();
                            // One finger left after a pinch: re-baseline on it and skip this
                            // event.
                            if (pointerCount > 1) {
                                initDown(event);
                                break;
                            }
                        }
                        // Horizontal and vertical moves are checked separately, so a blocked x
                        // move still lets the y move through; on rejection tempMatrix goes back to
                        // matrix before the y step is added.
                        tempMatrix.postTranslate(temp_translate_x, 0);
                        float[] pts = new float[9];
                        tempMatrix.getValues(pts);
                        if (matrixCheckLeftAndRight(pts, temp_translate_x)) {
                            needInvalidate = true;
                            matrix.set(tempMatrix);
                        } else {
                            tempMatrix.set(matrix);
                        }
                        tempMatrix.postTranslate(0, temp_translate_y);
                        pts = new float[9];
                        tempMatrix.getValues(pts);
                        if (matrixCheckTopAndBottom(pts, temp_translate_y)) {
                            needInvalidate = true;
                            matrix.set(tempMatrix);
                        }
                        if (needInvalidate) {
                            invalidate();
                        }
                        break;
                }
            }
        }
        return result;
    }

    private void initDown(MotionEvent event) {
        x_down = event.getX();
        y_down = event.getY();
        pointerCount = event.getPointerCount();
    }

    private void initPointerDown(MotionEvent event) {
        oldSpacing = spacing(event);
        midPoint(mid, event);
        x_down = mid.x;
        y_down = mid.y;
        pointerCount = event.getPointerCount();
        old_rotate = rotation(event);
    }

    // Animates the image back to its original scale and into the view bounds
    private void animateBack() {
        if (!animation) {
            animation = true;
            time = 0;
            float width, height, me_width, me_height;
            float[] pts = new float[9];
            matrix.getValues(pts);
            // The image as drawn, so that a rotated one is measured by its true scale and bounds.
            RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(bounds);
            // Baseline scale over current scale: above 1 the image is smaller than the baseline,
            // below 1 larger.
            animation_scale = original_sacle / (float) Math.hypot(pts[0], pts[3]);
            width = bounds.width();
            height = bounds.height();
            me_width = getWidth();
            me_height = getHeight();
            float left = bounds.left;
            float right = left + width;
            float top = bounds.top;
            float bottom = top + height;
            // Smaller than baseline: grow back to it around the image centre while moving that
            // centre to the view centre. At half the baseline the ratio is 2, so each step scales
            // by about 1.035.
            if (animation_scale > 1) {
                animation_scale = (float) Math.pow(animation_scale, PERCENT);
                center_x = width / 2 + left;
                center_y = height / 2 + top;
                animation_x = ((int) me_width >> 1) - center_x;
                animation_x *= PERCENT;
                animation_y = ((int) me_height >> 1) - center_y;
                animation_y *= PERCENT;
                this.postDelayed(this, PERIOD);
            } else if (animation_scale < 1) {
                float x_scale, y_scale;
                x_scale = me_width / width;
                y_scale = me_height / height;
                if (x_scale < 1 && y_scale < 1) {
                    float sacle;
                    center_x = width / 2 + left;
                    center_y = height / 2 + top;
                    if (x_scale <= y_scale) {
                        sacle = y_scale;
                        animation_x = 0;
                        // The filled side is centred; temp_width is the width after shrinking, and
                        // the horizontal offset moves a scaled edge to the view edge if shrinking
                        // would leave a gap.
                        animation_y = ((int) me_height >> 1) - center_y;
                        animation_y *= PERCENT;
                        float temp_width = width * y_scale;
                        if (left <= 0 || right <= me_width) {
                            if (left >= 0 || right >= me_width) {
                                // Image covers both edges: check the side that overflows less,
                                // since shrinking about the centre uncovers that side first.
                                if ((left < 0 && right > me_width)) {
                                    if (-left <= right - me_width) {
                                        float temp_left = center_x - temp_width / 2;
                                        if (temp_left > 0) {
                                            animation_x = -temp_left;
                                            animation_x *= PERCENT;
                                        }
                                    } else {
                                        float temp_right = center_x + temp_width / 2;
                                        if (temp_right < me_width) {
                                            animation_x = me_width - temp_right;
                                            animation_x *= PERCENT;
                                        }
                                    }
                                }
                            } else if (width >= me_width) {
                                animation_x = me_width - temp_width / 2 - center_x;
                                animation_x *= PERCENT;
                            } else {
                                animation_x = temp_width / 2 - center_x;
                                animation_x *= PERCENT;
                            }
                        } else if (width >= me_width) {
                            animation_x = temp_width / 2 - center_x;
                            animation_x *= PERCENT;
                        } else {
                            animation_x = me_width - temp_width / 2 - center_x;
                            animation_x *= PERCENT;
                        }
                    } else {
                        // Same steps with the axes swapped, when the width ratio is the larger.
                        sacle = x_scale;
                        animation_x = ((int) me_width >> 1) - center_x;
                        animation_x *= PERCENT;
                        animation_y = 0;
                        float temp_height = height * x_scale;
                        if (top <= 0 || bottom <= me_height) {
                            if (top >= 0 || bottom >= me_height) {
                                if ((top < 0 && bottom > me_height)) {
                                    if (-top <= bottom - me_height) {
                                        float temp_top = center_y - temp_height / 2;
                                        if (temp_top > 0) {
                                            animation_y = -temp_top;
                                            animation_y *= PERCENT;
                                        }
                                    } else {
                                        float temp_bottom = center_y + temp_height / 2;
                                        if (temp_bottom < me_height) {
                                            animation_y = me_height - temp_bottom;
                                            animation_y *= PERCENT;
                                        }
                                    }
                                }
                            } else if (height >= me_height) {
                                animation_y = me_height - temp_height / 2 - center_y;
                                animation_y *= PERCENT;
                            } else {
                                animation_y = temp_height / 2 - center_y;
                                animation_y *= PERCENT;
                            }
                        } else if (height >= me_height) {
                            animation_y = temp_height / 2 - center_y;
                            animation_y *= PERCENT;
                        } else {
                            animation_y = me_height - temp_height / 2 - center_y;
                            animation_y *= PERCENT;
                        }
                    }
                    animation_scale = (float) Math.pow(sacle, PERCENT);
                    this.postDelayed(this, PERIOD);
                } else {
                    animation_scale = 1;
                    setAnimationX(width, left, right, me_width);
                    setAnimationY(height, top, bottom, me_height);
                    if (animation_x != 0 || animation_y != 0) {
                        this.postDelayed(this, PERIOD);
                    }
                }
            } else {
                // Exactly at baseline scale: same edge correction without scaling.
                animation_scale = 1;
                setAnimationX(width, left, right, me_width);
                setAnimationY(height, top, bottom, me_height);
                if (animation_x != 0 || animation_y != 0) {
                    this.postDelayed(this, PERIOD);
                }
            }
        }
    }

    /**
     * An image lying inside the view or covering it fully is not moved. With a gap only on the
     * right, a wider image moves right to close it and a narrower one moves until its left edge is
     * at 0; a gap on the left is the mirror. View 1080, image from -600 to 900: offset 180, so 9
     * px per step.
     */
    private void setAnimationX(float width, float left, float right, float me_width) {
        if (left <= 0 || right <= me_width) {
            if (left >= 0 || right >= me_width) {
                animation_x = 0;
            } else if (width > me_width) {
                animation_x = me_width - right;
                animation_x *= PERCENT;
            } else {
                animation_x = -left;
                animation_x *= PERCENT;
            }
        } else if (width > me_width) {
            animation_x = -left;
            animation_x *= PERCENT;
        } else {
            animation_x = me_width - right;
            animation_x *= PERCENT;
        }
    }

    /**
     * Vertical twin of setAnimationX, using top and bottom.
     */
    private void setAnimationY(float height, float top, float bottom, float me_height) {
        if (top <= 0 || bottom <= me_height) {
            if (top >= 0 || bottom >= me_height) {
                animation_y = 0;
            } else if (height > me_height) {
                animation_y = me_height - bottom;
                animation_y *= PERCENT;
            } else {
                animation_y = -top;
                animation_y *= PERCENT;
            }
        } else if (height > me_height) {
            animation_y = -top;
            animation_y *= PERCENT;
        } else {
            animation_y = me_height - bottom;
            animation_y *= PERCENT;
        }
    }

    /**
     * One snap-back step per call: time grows by PERIOD and steps stop once it passes DURATION, so
     * a run has 20 steps and the scale and offsets reach their full totals.
     */
    private void applyTransformation() {
        if (!animation || time > DURATION) {
            animation = false;
            return;
        }
        time += PERIOD;
        if (time > DURATION) {
            animation = false;
        } else {
            if (animation_scale != 1.0F) {
                matrix.postScale(animation_scale, animation_scale, center_x, center_y);
                center_x += animation_x;
                center_y += animation_y;
            }
            matrix.postTranslate(animation_x, animation_y);
            postDelayed(this, PERIOD);
        }
        invalidate();
    }

    @Override
    public void run() {
        // A new drawable nulls the matrix, so a pending step then just ends the animation.
        if (matrix != null) {
            applyTransformation();
        } else {
            animation = false;
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // The bitmap is what onDraw paints; clearing matrix makes the next draw capture a new
        // baseline for it.
        if (drawable != null) {
            bitmap = CanvasUtil.drawabletoBitmap(drawable);
        } else {
            bitmap = null;
        }
        matrix = null;
        tempMatrix = null;
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (getDrawable() != null) {
            bitmap = CanvasUtil.drawabletoBitmap(getDrawable());
        } else {
            bitmap = null;
            matrix = null;
            tempMatrix = null;
        }
    }

    /**
     * Accepts a horizontal move unless it pushes the image too far off screen. Moving right needs
     * the left edge at most screen width minus min_width, or the right edge on screen. Moving left
     * needs right at least min_width, or left at or past zero. Width comes from pts[0], left from
     * pts[2].
     */
    private boolean matrixCheckLeftAndRight(float[] pts, float x) {
        float width = pts[0] * bitmap.getWidth();
        float left = pts[2];
        float right = left + width;
        return (x <= 0 || left <= dm.widthPixels - min_width || right <= dm.widthPixels)
                && (x >= 0 || right >= min_width || left >= 0);
    }

    /**
     * Vertical counterpart, with pts[5] as top and the screen height.
     */
    private boolean matrixCheckTopAndBottom(float[] pts, float y) {
        float height = pts[0] * bitmap.getHeight();
        float top = pts[5];
        float bottom = top + height;
        return (y <= 0 || top <= dm.heightPixels - min_height || bottom <= dm.heightPixels)
                && (y >= 0 || bottom >= min_height || top >= 0);
    }

    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, MotionEvent event) {
        point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }

    /**
     * Angle in degrees of the line from the second pointer to the first; its change between events
     * is the rotation applied.
     */
    private float rotation(MotionEvent event) {
        double dx = event.getX(0) - event.getX(1);

        double dy = event.getY(0) - event.getY(1);
        double radians = Math.atan2(dy, dx);
        return (float) Math.toDegrees(radians);
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    /**
     * Renders the view as drawn, with its pan, zoom and rotation, through the drawing cache and
     * returns a bitmap made from it before the cache is released.
     */
    public Bitmap getMatrixBitmap() {
        setDrawingCacheEnabled(true);
        buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(getDrawingCache());
        destroyDrawingCache();
        setDrawingCacheEnabled(false);
        return bitmap;
    }
}
