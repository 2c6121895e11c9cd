/*
 * Gives access to a screen's root view, its Activity and finish(), lets callers set the
 * finish-animation and starting flags, and registers listeners for activity results.
 */
package com.obtazo.library.interfaces;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * The library's screens, as AbsActivityManager and the listeners see them.
 */
public interface ActivityInterface
{
	ViewGroup getDecorView();

	void onFinishAnimation(boolean isOnCreate);

	Activity getActivity();

	void setHasFinishAnimation(boolean hasFinishAnimation);

	boolean hasFinishAnimation();

	void setIsStarting(boolean isStarting);

	void addOnActivityResultListeners(OnActivityResultListener onActivityResultListener);

	void removeOnActivityResultListener(OnActivityResultListener onActivityResultListener);

	void finish();
}
