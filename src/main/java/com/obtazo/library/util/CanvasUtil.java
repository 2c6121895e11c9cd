package com.obtazo.library.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class CanvasUtil
{
	/**
	 * A bitmap of the drawable at its intrinsic size. A BitmapDrawable gives its own bitmap.
	 *
	 * @return null if the drawable has no intrinsic size (a ColorDrawable, for example)
	 */
	public static Bitmap drawabletoBitmap(Drawable drawable)
	{
		if (drawable instanceof BitmapDrawable)
		{
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (bitmap != null)
			{
				return bitmap;
			}
		}
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		if (width <= 0 || height <= 0)
		{
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				drawable.getOpacity() == PixelFormat.OPAQUE ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The drawable may be shown elsewhere, so its bounds are put back after drawing.
		Rect bounds = drawable.copyBounds();
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		drawable.setBounds(bounds);
		return bitmap;
	}
}
