/*
 * Final form of ReFreshOverScrollExpandableListView that cannot be extended further; each
 * constructor only forwards its arguments to the superclass and adds no behavior.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.util.AttributeSet;

public final class ReFreshExpandableListView extends
		ReFreshOverScrollExpandableListView {

	public ReFreshExpandableListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ReFreshExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReFreshExpandableListView(Context context) {
		super(context);
	}

}
