/*
 * Layout tests for AutoWrapLayout, ButtonGroup, GridViewLayout, PromptLayout and
 * FastScrollIndexView. Each test builds the view from attributes, shows it at a fixed size, and
 * checks child positions, sizes and texts. Listener calls are recorded as short strings in events,
 * so one list comparison checks both their order and their arguments. GridViewLayout and
 * FastScrollIndexView build their children in the pre-draw pass, so frame must run before their
 * children are read.
 */
package com.obtazo.library.widget;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtazo.library.R;
import com.obtazo.library.TestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.obtazo.library.widget.Host.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LayoutsTest {
	private final Host host = new Host();
	/**
	 * Listener calls recorded as strings in the order they happened.
	 */
	private final List<String> events = new ArrayList<>();

	@Test
	public void autoWrapLayoutWrapsChildrenIntoRowsCappedAtMaxHeight() {
		AutoWrapLayout l = new AutoWrapLayout(host.activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.margin, "4px").addAttribute(R.attr.maxHeight, "50px").build());
		for (int i = 0; i < 5; i++) {
			// Children 100x20 with a 4 px margin in a 250 px width: 4 + 100 + 4 + 100 = 208 fits,
			// but a third child would end at 312, so it wraps.
			l.addView(new View(host.activity), new FrameLayout.LayoutParams(100, 20));
		}
		host.show(l, 250, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A third row would start at 28 + 20 + 4 = 52, above the 50 px cap, so the fifth child is
		// dropped and 4 remain.
		assertEquals(4, l.getChildCount());
		int[][] at = {{4, 4}, {108, 4}, {4, 28}, {108, 28}};
		for (int i = 0; i < 4; i++) {
			assertEquals(at[i][0], l.getChildAt(i).getLeft());
			assertEquals(at[i][1], l.getChildAt(i).getTop());
		}
		// Height is capped at maxHeight, not the content's natural height.
		assertEquals(50, l.getHeight());
	}

	@Test
	public void buttonGroupKeepsOneButtonSelected() {
		ButtonGroup g = host.show(new ButtonGroup(host.activity), 300, 50);
		// A "?" would mark a callback made before its button was selected.
		g.setOnButtonSelectedListener((v, index) -> events.add(index + (v.isSelected() ? "" : "?")));
		for (int i = 0; i < 3; i++) {
			g.addView(new Button(host.activity), i, new LinearLayout.LayoutParams(80, 40));
		}
		g.getChildAt(1).performClick();
		g.setCurrentButton(2);
		// Adding the first button selects index 0; the click and setCurrentButton then each report
		// their new index, already selected.
		assertEquals(Arrays.asList("0", "1", "2"), events);
		for (int i = 0; i < 3; i++) {
			assertEquals(i == 2, g.getChildAt(i).isSelected());
		}
	}

	/**
	 * ids are 100 + position, so a click report shows whether id and position were passed
	 * separately.
	 */
	private static class Cells extends BaseAdapter {
		int count;

		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return 100 + position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when given, and refreshes its text either way.
			TextView v = convertView == null ? new TextView(parent.getContext()) : (TextView) convertView;
			v.setText("cell " + position);
			return v;
		}
	}

	/** A frame: the pre-draw pass, then the layout it asks for. */
	private static void frame(View v) {
		// Fires the pre-draw pass in which the view builds its children, then idles to run the
		// layout this requests.
		v.getViewTreeObserver().dispatchOnPreDraw();
		idle();
	}

	@Test
	public void gridViewLayoutBuildsCellsFromItsAdapterAndReportsClicks() {
		GridViewLayout g = host.show(new GridViewLayout(host.activity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.columnCount, "3").build()), 300, ViewGroup.LayoutParams.WRAP_CONTENT);
		Cells cells = new Cells();
		cells.count = 5;
		g.setAdapter(cells);
		g.setOnItemClickListener((parent, view, position, id) -> events.add(position + ":" + id));
		frame(g);
		assertEquals(5, g.getChildCount());
		assertEquals(100, g.getChildAt(4).getLeft());
		assertEquals(100, g.getChildAt(4).getWidth());
		assertEquals("cell 4", ((TextView) g.getChildAt(4)).getText().toString());
		g.getChildAt(4).performClick();
		// Position 4 arrives with id 104.
		assertEquals(Arrays.asList("4:104"), events);
		cells.count = 6;
		cells.notifyDataSetChanged();
		// The rebuild after notifyDataSetChanged is posted, so the clock must advance before the
		// new cell appears; cell 5 lands in column 2, at 200.
		idleFor(100);
		assertEquals(6, g.getChildCount());
		assertEquals(200, g.getChildAt(5).getLeft());
	}

	@Test
	public void promptLayoutShowsDotsAndNumberBadgesAndClearsThem() {
		PromptLayout p = host.show(new PromptLayout(host.activity, Robolectric.buildAttributeSet().build()), 300, 60);
		p.setCount(3);
		p.showPrompt(0);
		p.showPrompt(1, 120);
		// Lets the show animation finish, so alpha has reached 1.
		idleFor(300);
		TextView dot = (TextView) p.getChildAt(0).getChildAt(0), badge = (TextView) p.getChildAt(1).getChildAt(0);
		assertEquals(View.VISIBLE, dot.getVisibility());
		assertEquals(1f, dot.getAlpha(), 0f);
		// A prompt with no number is a 15 px dot with empty text.
		assertEquals(15, dot.getWidth());
		assertEquals("", dot.getText().toString());
		assertEquals(25, badge.getWidth());
		// A count of 120 is shown as "99" in a 25 px badge.
		assertEquals("99", badge.getText().toString());
		assertEquals(95, badge.getRight());
		// The third slot has no prompt view, since nothing was shown there.
		assertEquals(0, p.getChildAt(2).getChildCount());
		p.clearPrompt(0);
		idleFor(300);
		// Clearing slot 0 hides only its dot; slot 1's badge stays visible.
		assertEquals(View.GONE, dot.getVisibility());
		assertEquals(View.VISIBLE, badge.getVisibility());
		p.showPrompt(0, 7);
		idleFor(300);
		assertEquals(View.VISIBLE, dot.getVisibility());
		// Showing a number in slot 0 turns the dot into a number badge in the same view.
		assertEquals("7", dot.getText().toString());
	}

	private FastScrollIndexView indexView() {
		// 40x560, vertical, with 12 px magenta text for each letter.
		FastScrollIndexView v = host.show(new FastScrollIndexView(host.activity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.orientation, "vertical").addAttribute(R.attr.textSize, "12px")
				.addAttribute(R.attr.textColor, "#ff00ff").build()), 40, 560);
		v.setOnIndexPressedListener(new FastScrollIndexView.OnIndexPressedListener() {
			public void onIndexPressed(String index, int location) {
				events.add(index + location);
			}

			public void onIndexPressedStart() {
				events.add("start");
			}

			public void onIndexPressedEnd() {
				events.add("end");
			}
		});
		// Records the letter with its focus state, for example "#true".
		v.setOnIndexFocusChangedListener((view, hasFocus) -> events.add(((TextView) view).getText() + "" + hasFocus));
		frame(v);
		return v;
	}

	/**
	 * The letter prompt is the last child of the decor view.
	 */
	private TextView prompt() {
		ViewGroup decor = (ViewGroup) host.activity.getWindow().getDecorView();
		return (TextView) decor.getChildAt(decor.getChildCount() - 1);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void indexTouchReachesItsListenerWithTheLetterPrompt() {
		FastScrollIndexView v = indexView();
		v.setIndexes(Arrays.asList("A", "C"));
		TextView a = (TextView) v.getChildAt(2);
		assertEquals("A", a.getText().toString());
		assertEquals(12f, a.getTextSize(), 0f);
		assertEquals(0xffff00ff, a.getCurrentTextColor());
		// y = 50 selects A, 70 selects B and 90 selects C, so the rows here are 20 px apart.
		touch(v, MotionEvent.ACTION_DOWN, 20, 50);
		assertEquals(View.VISIBLE, prompt().getVisibility());
		assertEquals("A", prompt().getText().toString());
		assertTrue(a.isSelected());
		touch(v, MotionEvent.ACTION_MOVE, 20, 70);
		// B is not among the given indexes; it updates the prompt but calls no listener.
		assertEquals("B", prompt().getText().toString());
		touch(v, MotionEvent.ACTION_MOVE, 20, 90);
		touch(v, MotionEvent.ACTION_UP, 20, 90);
		// Hiding the prompt after UP is posted, so idle runs it.
		idle();
		assertEquals(View.GONE, prompt().getVisibility());
		// Locations count within the given list: A at 0 and C at 1.
		assertEquals(Arrays.asList("start", "A0", "C1", "end"), events);
	}

	@Test
	public void indexTouchIsCountedFromThePadding() {
		FastScrollIndexView v = indexView();
		v.setPadding(0, 56, 0, 0);
		// The top padding of 56 is taken off before the row is chosen: 101 - 56 = 45 still falls
		// on A.
		touch(v, MotionEvent.ACTION_DOWN, 20, 101);
		assertEquals("A", prompt().getText().toString());
		v.setOrientation(LinearLayout.HORIZONTAL);
		v.setPadding(12, 0, 0, 0);
		// Horizontally, the left padding of 12 is taken off x in the same way, and 14.5 still maps
		// to A.
		touch(v, MotionEvent.ACTION_MOVE, 14.5f, 20);
		assertEquals("A", prompt().getText().toString());
	}

	@Test
	public void indexClickAndFocusReachTheirListeners() {
		FastScrollIndexView v = indexView();
		v.setAllIndexes();
		// After setAllIndexes, child 3 is B, and its click reports location 3.
		v.getChildAt(3).performClick();
		v.getChildAt(0).requestFocus();
		// Focus moves from child 0 ("#") to the next child ("&"), giving a false for one and a
		// true for the other.
		v.getChildAt(0).focusSearch(View.FOCUS_DOWN).requestFocus();
		assertEquals(Arrays.asList("B3", "#true", "#false", "&true"), events);
		// The clicked letter stays selected after focus has moved.
		assertTrue(v.getChildAt(3).isSelected());
	}
}
