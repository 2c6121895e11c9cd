/*
 * Checks that showProgress on an over-scroll list view and on a recycler view draws a spinner, and
 * that hideProgress removes it. It records every canvas translation made while the whole window is
 * drawn and looks for an expected offset. The list is given a blankHeadHeight of 100px, and each
 * view type has its own expected offset.
 */
package com.obtazo.library.widget.progress;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obtazo.library.R;
import com.obtazo.library.TestApplication;
import com.obtazo.library.interfaces.AdapterViewInterface;
import com.obtazo.library.widget.OverScrollListView;
import com.obtazo.library.widget.recycler.OverScrollRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.obtazo.library.widget.Host.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class MyProgressBarTest
{
	/** The offsets the window's drawing translates the canvas by. */
	private static List<String> drawWindow(View v)
	{
		final List<String> moves = new ArrayList<>();
		// The Canvas subclass records each translate as "dx,dy", truncated to int, then passes it
		// on, so the drawing itself is unchanged.
		v.getRootView().draw(new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888))
		{
			@Override
			public void translate(float dx, float dy)
			{
				moves.add((int) dx + "," + (int) dy);
				super.translate(dx, dy);
			}
		});
		return moves;
	}

	@Test
	public void showProgressDrawsTheSpinnerCentredUntilHideProgress()
	{
		Activity a = activity();
		OverScrollListView list = new OverScrollListView(a, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.blankHeadHeight, "100px").build());
		OverScrollRecyclerView recycler = new OverScrollRecyclerView(a, attrs());
		for (View v : new View[]{list, recycler})
		{
			// The expected translation differs between the two view types.
			String name = v.getClass().getSimpleName(), centre = v == list ? "220,430" : "220,380";
			show(v);
			((AdapterViewInterface) v).showProgress();
			assertTrue(name, drawWindow(v).contains(centre));
			((AdapterViewInterface) v).hideProgress();
			// After hideProgress, no translation to that offset may appear anywhere in the
			// window's drawing.
			assertFalse(name, drawWindow(v).contains(centre));
		}
	}
}
