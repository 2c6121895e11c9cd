/*
 * Subclasses each of the library's four adapter bases (holder list, expandable list, recycler and
 * pager) with string data and shows it in its real widget. After each list operation shown
 * attaches the widget to a plain activity once, runs the main looper and reads the child views'
 * texts in order. All four subclasses send their menu hooks to the static helpers menu and
 * selected, so one test can open every adapter's menu and compare the recorded calls.
 */
package com.obtazo.library.abs;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.library.TestApplication;
import com.obtazo.library.TestUi;
import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.interfaces.ContextMenuDialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AbsAdapterTest {
	/**
	 * Static so the static adapter classes can write to it; setUp clears it since it outlives each
	 * test.
	 */
	static final List<String> calls = new ArrayList<>();

	static TextView text(ViewGroup parent, String text) {
		TextView view = new TextView(parent.getContext());
		view.setText(text);
		return view;
	}

	static void menu(ContextMenuDialog dialog, Object adapter) {
		// One item, group 1 and id 2, titled with the adapter's class name, so a selection shows
		// which adapter handled it.
		dialog.add(1, 2, adapter.getClass().getSimpleName());
	}

	static void selected(CharSequence title, int position) {
		calls.add(title + " " + position);
	}

	public static class Holder extends AbsHolderAdapter.AbsHolder {
		int binds;

		public Holder(int viewType, View rootView) {
			super(viewType, rootView);
		}
	}

	public static class Rows extends AbsHolderAdapter<String, Holder> {
		@Override
		protected View onCreateView(ViewGroup parent, int viewType) {
			return text(parent, null);
		}

		@Override
		protected void onGetView(String data, Holder holder, ViewGroup parent, View convertView, int position, int viewType, boolean isViewNewCreated) {
			// True only on a holder's first bind: binds 0 gives true, later values false, so a
			// reused row must report isViewNewCreated false.
			assertEquals(holder.binds++ == 0, isViewNewCreated);
			((TextView) holder.rootView).setText(data);
		}

		@Override
		public void onCreateMenuDialog(ContextMenuDialog dialog, View v) {
			menu(dialog, this);
		}

		@Override
		public void onMemuDialogItemSelected(View v, CharSequence title, int g, int i, int position) {
			selected(title, position);
		}
	}

	public static class Groups extends AbsExpandableListAdapter<String, String> {
		@Override
		public List<String> getChildList(String group) {
			// Every group has two children, so n groups give 2n.
			return Arrays.asList(group + "上", group + "下");
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			return text(parent, getGroup(groupPosition));
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			return text(parent, getChild(groupPosition, childPosition));
		}

		@Override
		public void onCreateMenuDialog(ContextMenuDialog dialog, View view) {
			menu(dialog, this);
		}

		@Override
		public void onMemuDialogItemSelected(View v, CharSequence title, int g, int i, int position) {
			selected(title, position);
		}
	}

	public static class Cards extends AbsRecyclerAdapter<String, RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new RecyclerView.ViewHolder(text(parent, null)) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			((TextView) holder.itemView).setText(getItem(position));
		}

		@Override
		public void onCreateMenuDialog(ContextMenuDialog menuDialog, View v) {
			menu(menuDialog, this);
		}

		@Override
		public void onMemuDialogItemSelected(View v, CharSequence title, int g, int i, int position) {
			selected(title, position);
		}
	}

	public static class Pages extends AbsPagerAdapter {
		/**
		 * Not final, so a test can change a title and then notify.
		 */
		String[] pages = {"诗经", "楚辞"};

		@Override
		public int getCount() {
			return pages.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page view is also its key, which destroyItem removes from the container.
			View page = text(container, pages[position]);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public void onCreateMenuDialog(ContextMenuDialog dialog, View source) {
			menu(dialog, this);
		}

		@Override
		public void onMemuDialogItemSelected(View v, CharSequence title, int g, int i, int position) {
			selected(title, position);
		}
	}

	private Activity activity;

	@Before
	public void setUp() {
		calls.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private String shown(ViewGroup view) {
		// Set as content only on the first call; later calls reuse the attached view.
		if (view.getParent() == null) {
			activity.setContentView(view);
		}
		shadowOf(Looper.getMainLooper()).idle();
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < view.getChildCount(); i++) {
			texts.add(((TextView) view.getChildAt(i)).getText().toString());
		}
		return texts.toString();
	}

	private static List<String> list(String... items) {
		// Copied because Arrays.asList is fixed-size.
		return new ArrayList<>(Arrays.asList(items));
	}

	@Test
	public void holderAdapterListOperationsShowInListView() {
		ListView view = new ListView(activity);
		Rows rows = new Rows();
		view.setAdapter(rows);
		assertEquals("[]", shown(view));
		rows.setList(list("大学", "中庸"));
		// add(1, …) inserts at index 1: [大学, 中庸] becomes [大学, 论语, 中庸], then addAll appends 孟子.
		rows.add(1, "论语");
		rows.addAll(list("孟子"));
		assertEquals("[大学, 论语, 中庸, 孟子]", shown(view));
		rows.remove(0);
		// Index 9 of a three-item list is out of range and changes nothing; getItem(3) past the
		// end likewise gives null.
		rows.remove(9);
		assertEquals("[论语, 中庸, 孟子]", shown(view));
		assertEquals("中庸", rows.getItem(1));
		assertNull(rows.getItem(3));
		assertEquals(3, rows.getSize());
	}

	@Test
	public void expandableAdapterListOperationsShowInExpandableListView() {
		ExpandableListView view = new ExpandableListView(activity);
		Groups groups = new Groups();
		view.setAdapter(groups);
		assertTrue(groups.isEmpty());
		groups.setList(list("诗经"));
		groups.add(0, "尚书");
		groups.addAll(list("礼记", "周易"));
		// Four groups with two children each make 8.
		assertEquals(8, groups.getAllChildCount());
		// Index 1 of [尚书, 诗经, 礼记, 周易] is 诗经, so expanding group 1 opens 礼记 and the child total
		// falls to 6.
		groups.remove(1);
		view.expandGroup(1);
		assertEquals("[尚书, 礼记, 礼记上, 礼记下, 周易]", shown(view));
		assertEquals("周易", groups.getItem(2));
		assertEquals(3, groups.getSize());
		assertEquals(6, groups.getAllChildCount());
	}

	@Test
	public void recyclerAdapterListOperationsShowInRecyclerView() {
		RecyclerView view = new RecyclerView(activity);
		view.setLayoutManager(new LinearLayoutManager(activity));
		// Without an item animator removed views leave at once, so only live items are read.
		view.setItemAnimator(null);
		Cards cards = new Cards();
		view.setAdapter(cards);
		cards.add(0, "史记");
		cards.addAll(list("汉书", "后汉书"));
		cards.add(1, "三国志");
		assertEquals("[史记, 三国志, 汉书, 后汉书]", shown(view));
		cards.remove(0);
		assertEquals("[三国志, 汉书, 后汉书]", shown(view));
		assertEquals("汉书", cards.getItem(1));
		assertEquals(3, cards.getSize());
	}

	@Test
	public void pagerAdapterRebuildsPagesAndTellsExtraObservers() {
		ViewPager view = new ViewPager(activity);
		Pages pages = new Pages();
		final int[] changes = new int[1];
		// Registered through registerObserver before the pager is attached; one
		// notifyDataSetChanged must reach it exactly once.
		pages.registerObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		view.setAdapter(pages);
		assertEquals("[诗经, 楚辞]", shown(view));
		pages.pages[0] = "离骚";
		pages.notifyDataSetChanged();
		// The page's TextView was never changed, so 离骚 shows only if the pager instantiates that
		// page again.
		assertEquals("[离骚, 楚辞]", shown(view));
		assertEquals(1, changes[0]);
	}

	@Test
	public void adaptersShowMenuAndReceiveSelection() {
		// No widget is attached; each adapter opens its menu from the decor view with its index as
		// position, and clicking row 0 picks its one item.
		ContextMenuDialogInterface[] adapters = {new Rows(), new Groups(), new Cards(), new Pages()};
		for (int i = 0; i < adapters.length; i++) {
			adapters[i].showMenuDialog(activity.getWindow().getDecorView(), i);
			TestUi.menuRow(0).performClick();
		}
		assertEquals("[Rows 0, Groups 1, Cards 2, Pages 3]", calls.toString());
	}
}
