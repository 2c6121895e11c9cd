package com.obtazo.library.interfaces;

import android.os.Parcelable;

/**
 * A view whose scroll state a fragment keeps across view recreation. Declared here so that
 * views whose super methods are protected make them public.
 */
public interface ListSaveInstanceStateInterface
{
	Parcelable onSaveInstanceState();

	void onRestoreInstanceState(Parcelable state);
}
