package com.obtazo.library.listener;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Follows one image load of AsyncImageManager.
 */
public interface AsyncImageListener
{
	/**
	 * Called before the load starts, also for a blank url, which gets no onLoadFinish.
	 */
	void onLoadBegin();

	/**
	 * Called on the main thread when the image is ready for a view, or on a pool thread with a
	 * null imageView when there is no view. bitmap is null when the load failed.
	 *
	 * @return true if the listener has shown the image itself
	 */
	boolean onLoadFinish(ImageView imageView, Bitmap bitmap);
}
