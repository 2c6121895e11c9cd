/*
 * Draws the image, then a thin light grey outline along the edges of the canvas clip area.
 */
package com.obtazo.library.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 带有border的ImageView
 */
public final class StrokeImageView extends ImageView {
	private Paint paint = new Paint();
	
	public StrokeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.parseColor("#eaeaea"));// 边框颜色固定
		paint.setStyle(Paint.Style.STROKE);
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect rec = canvas.getClipBounds(); 
        // Right and bottom are exclusive edges, so both move in by one to keep the outline inside
        // the clip.
        rec.bottom--; 
        rec.right--; 
        canvas.drawRect(rec, paint);
	}
}
