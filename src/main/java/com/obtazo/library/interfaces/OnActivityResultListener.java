/*
 * Takes an activity result together with the screen it reached.
 */
package com.obtazo.library.interfaces;

import android.content.Intent;

public interface OnActivityResultListener
{
	void onActivityResult(ActivityInterface activity, int requestCode, int resultCode, Intent data);
}
