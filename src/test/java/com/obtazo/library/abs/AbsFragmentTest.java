/*
 * Checks under Robolectric that both refreshable fragment bases, framework and support, keep their
 * setup and list position when the fragment is detached and attached again. Each test adds a page
 * to a container, then scroll() lays it out, scrolls its list and records the root and first
 * visible row. The test then detaches and re-attaches the fragment. check() expects the same root
 * object, an init count of 1, the title-bar texts and the recorded row, and opens the context
 * menu. scroll() must run before check(), because check() compares against the root and first
 * values it stores.
 */
package com.obtazo.library.abs;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.library.R;
import com.obtazo.library.TestApplication;
import com.obtazo.library.TestUi;
import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.interfaces.ControllerInterface;
import com.obtazo.library.interfaces.ListSaveInstanceStateInterface;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AbsFragmentTest {
	/**
	 * A ListView that also carries the library's list-state interface, so getListView() can return
	 * it.
	 */
	public static class StateList extends ListView implements ListSaveInstanceStateInterface {
		public StateList(Context context) {
			super(context);
		}
	}

	/**
	 * Builds the left button, title and right button views in that order, then a list of 100
	 * identical rows at index 3; 100 rows give enough height to scroll well past row 5.
	 */
	static View root(Context context) {
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		for (int id : new int[]{R.id.btn_title_left, R.id.txtTitle, R.id.btn_title_right}) {
			TextView view = new TextView(context);
			view.setId(id);
			root.addView(view);
		}
		StateList list = new StateList(context);
		list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, Collections.nCopies(100, "回")));
		root.addView(list);
		return root;
	}

	/**
	 * Depends on the order in root(): the list is the fourth child, index 3.
	 */
	static StateList list(View root) {
		return (StateList) ((ViewGroup) root).getChildAt(3);
	}

	public static class Page extends AbsRefreshableFragment {
		/**
		 * Counts init() calls; check() expects 1 after detach and attach, so re-attaching must not
		 * run init again.
		 */
		int inits;

		@Override
		protected View getRootView(Context context) {
			return root(context);
		}

		@Override
		protected void init() {
			inits++;
			setTitle("国学");
			setBtnTitleRightText("搜索");
			hideBtnTitleLeft();
		}

		@Override
		protected void initListeners() {
		}

		@Override
		protected ListSaveInstanceStateInterface getListView() {
			return list(getView());
		}

		@Override
		public void onCreateMenuDialog(ContextMenuDialog dialog, View view) {
			// The row text carries dialog.position, so opening the menu for position 3 yields
			// "播放3".
			dialog.add(1, 2, "播放" + dialog.position);
		}
	}

	/**
	 * Mirrors Page on the support-library base so both fragment families go through the same
	 * checks.
	 */
	public static class PageV4 extends AbsRefreshableFragmentV4 {
		int inits;

		@Override
		protected View getRootView(Context context) {
			return root(context);
		}

		@Override
		protected void init() {
			inits++;
			setTitle("国学");
			setBtnTitleRightText("搜索");
			hideBtnTitleLeft();
		}

		@Override
		protected void initListeners() {
		}

		@Override
		protected ListSaveInstanceStateInterface getListView() {
			return list(getView());
		}

		@Override
		public void onCreateMenuDialog(ContextMenuDialog dialog, View view) {
			dialog.add(1, 2, "播放" + dialog.position);
		}
	}

	/**
	 * Id of the container that each page is added into.
	 */
	private static final int BOX = 1;
	private FragmentActivity activity;
	private View root;
	/**
	 * First visible row recorded after scrolling; check() requires the re-attached list to show
	 * the same row.
	 */
	private int first;

	@Before
	public void setUp() {
		// In touch mode a scrolled list has no selection to fall back on: only the saved state keeps its place.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		// setup() drives the activity to resumed, so commitNow can run fragment transactions at
		// once.
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LinearLayout box = new LinearLayout(activity);
		box.setId(BOX);
		activity.setContentView(box);
	}

	private static void idle() {
		// Runs queued main-looper work so layout and any posted state restore finish before
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lays the page out and scrolls its list as a finger would. */
	private void scroll(View view) {
		idle();
		root = view;
		// Ten scrolls of 100 pixels each; the assertion after them makes sure the list moved past
		// row 5, so a reset to row 0 cannot pass by accident.
		for (int i = 0; i < 10; i++) {
			list(root).scrollListBy(100);
		}
		idle();
		first = list(root).getFirstVisiblePosition();
		assertTrue(first > 5);
	}

	private void check(View view, int inits, ControllerInterface page) {
		idle();
		// The view after re-attach must be the very object that was scrolled.
		assertSame(root, view);
		assertEquals(1, inits);
		assertEquals("国学", ((TextView) root.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals("搜索", ((TextView) root.findViewById(R.id.btn_title_right)).getText().toString());
		// hideBtnTitleLeft must leave the left button GONE, not just INVISIBLE.
		assertEquals(View.GONE, root.findViewById(R.id.btn_title_left).getVisibility());
		assertEquals(first, list(root).getFirstVisiblePosition());
		// Opens the menu for list position 3 and reads its first row through TestUi.
		page.showMenuDialog(root, 3);
		assertEquals("播放3", ((TextView) TestUi.menuRow(0)).getText().toString());
	}

	@Test
	public void fragmentKeepsViewInitAndListStateAcrossViewRecreation() {
		Page page = new Page();
		// commitNow applies the transaction synchronously, so getView() on the next line already
		// has the view.
		activity.getFragmentManager().beginTransaction().add(BOX, page).commitNow();
		scroll(page.getView());
		// Detach tears down the fragment's view and attach builds it again; the view, init count
		// and scroll place must survive this path.
		activity.getFragmentManager().beginTransaction().detach(page).commitNow();
		activity.getFragmentManager().beginTransaction().attach(page).commitNow();
		check(page.getView(), page.inits, page);
	}

	@Test
	public void fragmentV4KeepsViewInitAndListStateAcrossViewRecreation() {
		PageV4 page = new PageV4();
		activity.getSupportFragmentManager().beginTransaction().add(BOX, page).commitNow();
		scroll(page.getView());
		activity.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
		activity.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
		check(page.getView(), page.inits, page);
	}
}
