/*
 * A bare View that adds nothing to View: its three constructors pass straight through, so it
 * draws, measures and behaves like a plain View.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class GroupAvatarImageView extends View {

	public GroupAvatarImageView(Context context) {
		super(context);
	}

	public GroupAvatarImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GroupAvatarImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
