/*
 * Checks ContextMenuDialog's row backgrounds, its selection and cancel callbacks, and
 * CustomProgressDialog's optional message. show() builds a dialog anchored to an activity's decor
 * view, adds items in group 7 numbered by their index, and sets position 4. row() reads a row
 * through TestUi.menuRow and returns its text with the resource name of its background. The
 * listener logs each callback, noting whether the view it was handed is the source.
 */
package com.obtazo.library.dialog;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obtazo.library.TestApplication;
import com.obtazo.library.TestUi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ContextMenuDialogTest {
	private final List<String> calls = new ArrayList<>();
	private View source;
	private final ContextMenuDialog.OnMemuItemSelectedListener listener = new ContextMenuDialog.OnMemuItemSelectedListener() {
		@Override
		public void onMemuDialogItemSelected(View v, CharSequence title, int groupId, int itemId, int position) {
			// v == source confirms the listener gets back the anchor view.
			calls.add(title + " " + groupId + " " + itemId + " " + position + " " + (v == source));
		}

		@Override
		public void onMemuDialogCancel(View v) {
			calls.add("cancel " + (v == source));
		}
	};

	@Before
	public void setUp() {
		source = Robolectric.buildActivity(Activity.class).setup().get().getWindow().getDecorView();
	}

	private ContextMenuDialog show(boolean cancelable, String... titles) {
		ContextMenuDialog dialog = new ContextMenuDialog(source, cancelable, listener);
		for (int i = 0; i < titles.length; i++) {
			dialog.add(7, i, titles[i]);
		}
		// Position 4 must reach the listener's position argument unchanged.
		dialog.position = 4;
		dialog.show();
		return dialog;
	}

	private static String row(int i) {
		TextView row = (TextView) TestUi.menuRow(i);
		// getCreatedFromResId gives the drawable's resource id, so top, middle, bottom and single
		// backgrounds can be told apart by name.
		int background = shadowOf(row.getBackground()).getCreatedFromResId();
		return row.getText() + " " + row.getResources().getResourceEntryName(background);
	}

	@Test
	public void rowsFormOneGroupAndSelectionReachesListener() {
		ContextMenuDialog dialog = show(true, "播放", "收藏", "分享");
		// The three items sit at indices 0, 2 and 4 with top, middle and bottom backgrounds; the
		// cancel row follows at 5 with the single background.
		assertEquals("播放 selector_button_top", row(0));
		assertEquals("收藏 selector_button_middle", row(2));
		assertEquals("分享 selector_button_bottom", row(4));
		assertEquals("取消 selector_button_single", row(5));
		// Clicking row 2, the second item, must report itemId 1 with group 7 and position 4, and
		// close the dialog.
		TestUi.menuRow(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals("[收藏 7 1 4 true]", calls.toString());

		// With cancelable false there is no cancel row, so index 1 is empty and the lone item
		// takes the single background.
		show(false, "删除");
		assertEquals("删除 selector_button_single", row(0));
		assertNull(TestUi.menuRow(1));
	}

	@Test
	public void cancelRowReachesOnMemuDialogCancel() {
		ContextMenuDialog dialog = show(true, "播放");
		// With one item the cancel row sits at index 1.
		TestUi.menuRow(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals("[cancel true]", calls.toString());
	}

	@Test
	public void progressDialogShowsMessageOnlyWhenGiven() {
		CustomProgressDialog dialog = new CustomProgressDialog(source.getContext(), "加载中");
		dialog.show();
		// The message shows in text1 when one is given; the one-argument constructor leaves text1
		// GONE.
		TextView text = (TextView) dialog.findViewById(android.R.id.text1);
		assertEquals(View.VISIBLE, text.getVisibility());
		assertEquals("加载中", text.getText().toString());
		dialog = new CustomProgressDialog(source.getContext());
		dialog.show();
		assertEquals(View.GONE, dialog.findViewById(android.R.id.text1).getVisibility());
	}
}
