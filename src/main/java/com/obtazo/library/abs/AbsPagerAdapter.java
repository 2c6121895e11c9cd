/*
 * PagerAdapter base that matches pages by identity and makes every page rebuild on each
 * notifyDataSetChanged. It keeps its own observer set, which is notified after the superclass. The
 * four context-menu overloads meet in one method that builds the dialog, lets the subclass fill it
 * and shows it.
 */
package com.obtazo.library.abs;

import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.interfaces.ContextMenuDialogInterface;

import java.util.HashSet;
import java.util.Set;

public abstract class AbsPagerAdapter extends PagerAdapter implements ContextMenuDialog.OnMemuItemSelectedListener, ContextMenuDialogInterface
{
	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// The object returned by instantiateItem must be the page view itself for this identity
		// check to work.
		return view == object;
	}

	/**
	 * A separate set from PagerAdapter's own observers. Registration is final, duplicates are
	 * ignored, and the set is created on the first register.
	 */
	private Set<DataSetObserver> observers;

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
		if (observers != null)
		{
			for (DataSetObserver observer : observers)
			{
				observer.onChanged();
			}
		}
	}

	/**
	 * Defaults to getCount; subclasses may override it to report a different number than the pager
	 * sees.
	 */
	public int getRealCount()
	{
		return getCount();
	}

	@Override
	public abstract Object instantiateItem(ViewGroup container, int position);

	public final void unregisterObserver(DataSetObserver observer)
	{
		if (observers != null)
		{
			observers.remove(observer);
		}
	}

	public final void registerObserver(DataSetObserver observer)
	{
		if (observers == null)
		{
			observers = new HashSet<DataSetObserver>();
		}
		observers.add(observer);
	}

	@Override
	public int getItemPosition(Object object)
	{
		// Each notify therefore destroys and rebuilds every page currently held.
		return POSITION_NONE;//如果不返回这个，而是返回POSITION_UNCHANGED，或者不覆写这个方法,就会出现明明调用notifyDataSetChanged,但instantiateItem不会被调用的情况
	}

	@Override
	public final void showMenuDialog(View source)
	{
		showMenuDialog(source, -1, true);
	}

	@Override
	public final void showMenuDialog(View source, int menuId)
	{
		showMenuDialog(source, menuId, true);
	}

	@Override
	public final void showMenuDialog(View source, boolean cancelable)
	{
		showMenuDialog(source, -1, cancelable);
	}

	@Override
	public final void showMenuDialog(View source, int menuId, boolean cancelable)
	{
		ContextMenuDialog menuDialog = new ContextMenuDialog(source, cancelable, this);
		// menuId is stored as the dialog's position, and -1 is used when the caller gives none.
		menuDialog.position = menuId;
		onCreateMenuDialog(menuDialog, source);
		menuDialog.show();
	}

	@Override
	public void onCreateMenuDialog(ContextMenuDialog dialog, View source)
	{

	}

	@Override
	public void onMemuDialogItemSelected(View source, CharSequence title, int groupId, int itemId, int position)
	{

	}

	@Override
	public void onMemuDialogCancel(View source)
	{

	}

}
