/*
 * Tests OverScrollRecyclerView with an adapter that records its image-loading lock and unlock
 * calls. It checks that the adapter is set and returned by getAbsAdapter, and that a drag locks
 * loading. It also checks that the settled view unlocks exactly its visible range, that a tap
 * reaches the click listener, and that a drag out and part way back ends idle.
 */
package com.obtazo.library.widget.recycler;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.library.TestApplication;
import com.obtazo.library.interfaces.AdapterInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.obtazo.library.widget.Host.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class OverScrollRecyclerViewTest
{
	/** An adapter that records the image-loading lock calls. */
	private static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AdapterInterface<String>
	{
		/**
		 * Holds the calls in order: "lock" for each lock and "from-to" for each unlock.
		 */
		final List<String> calls = new ArrayList<>();
		/**
		 * Row views are created by recyclerRows(30); onBindViewHolder does nothing, so rows keep
		 * their created content.
		 */
		final RecyclerView.Adapter<RecyclerView.ViewHolder> rows = recyclerRows(30);

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
		{
			return rows.onCreateViewHolder(parent, type);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
		}

		@Override
		public int getItemCount()
		{
			return 30;
		}

		@Override
		public void lockLoadingImageThreadWhenScrolling()
		{
			calls.add("lock");
		}

		@Override
		public void unlockloadingImageThread(int from, int to)
		{
			calls.add(from + "-" + to);
		}

		@Override
		public void setList(List<String> list)
		{
		}

		@Override
		public List<String> getList()
		{
			return null;
		}

		@Override
		public void add(int position, String s)
		{
		}

		@Override
		public void addAll(List<String> list)
		{
		}

		@Override
		public void remove(int position)
		{
		}

		@Override
		public String getItem(int position)
		{
			return null;
		}

		@Override
		public int getSize()
		{
			return 30;
		}
	}

	@Test
	public void itsAdapterShowsAndImageLoadingIsHeldWhileItScrolls()
	{
		OverScrollRecyclerView view = new OverScrollRecyclerView(activity(), attrs());
		Adapter adapter = new Adapter();
		view.getRecyclerView().setAdapter(adapter);
		show(view);
		assertSame(adapter, view.getAbsAdapter());
		// Only 20 of the 30 items are laid out after the view is shown.
		assertEquals(20, view.getRecyclerView().getChildCount());

		drag(view, -300);
		// The first recorded call must be the lock made when the drag starts.
		assertEquals("lock", adapter.calls.get(0));
		settle(view);
		LinearLayoutManager lm = (LinearLayoutManager) view.getRecyclerView().getLayoutManager();
		// The last call must unlock exactly the range of first to last visible positions after the
		// scroll settles.
		assertEquals(lm.findFirstVisibleItemPosition() + "-" + lm.findLastVisibleItemPosition(),
				adapter.calls.get(adapter.calls.size() - 1));
	}

	@Test
	public void tapsReachTheClickListenerAndALiftBackFromTheEdgeEndsTheDrag()
	{
		OverScrollRecyclerView view = new OverScrollRecyclerView(activity(), attrs());
		Adapter adapter = new Adapter();
		view.getRecyclerView().setAdapter(adapter);
		show(view);
		List<View> clicks = new ArrayList<>();
		// The method reference adds each clicked view to the list.
		view.setOnClickListener(clicks::add);
		press(view, W / 2f, H / 2f);
		lift(view);
		// A press and lift without movement must count as exactly one click on the view itself.
		assertEquals(Arrays.asList(view), clicks);

		press(view, W / 2f, H / 2f);
		// The press moves 300 px down, then 100 px back up before lifting.
		move(view, 0, 300);
		move(view, 0, -100);
		lift(view);
		settle(view);
		assertEquals(RecyclerView.SCROLL_STATE_IDLE, view.getRecyclerView().getScrollState());
		// After settling, the view is idle and its last unlock is 0-19, the same twenty rows laid
		// out at the start.
		assertEquals("0-19", adapter.calls.get(adapter.calls.size() - 1));
	}
}
