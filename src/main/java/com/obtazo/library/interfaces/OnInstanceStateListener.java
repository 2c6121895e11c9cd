/*
 * Saves state into a Bundle and restores it from one.
 */
package com.obtazo.library.interfaces;

import android.os.Bundle;

public interface OnInstanceStateListener
{
	void onSaveInstanceState(Bundle outState);

	void onRestoreInstanceState(Bundle savedInstanceState);
}
