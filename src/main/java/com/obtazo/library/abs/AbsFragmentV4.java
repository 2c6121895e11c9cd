/*
 * Base support Fragment that builds its root view once and keeps it across view destruction. init
 * and initListeners run only on the first onViewCreated. The root comes from getViewId, or from
 * getRootView when the id is 0, and is built in onAttach or else in onCreateView. Start calls go
 * through the host activity's startActivityFromFragment, which applies the gate and reorder rules
 * when the host is an AbsFragmentActivity.
 */
package com.obtazo.library.abs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.library.R;
import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.interfaces.ControllerInterface;
import com.obtazo.library.util.DestoryUtil;

public abstract class AbsFragmentV4 extends Fragment implements ControllerInterface
{
	protected boolean isInited;
	/**
	 * Kept after onDestroyView and handed back by onCreateView, so widget state and listeners
	 * survive when the view is recreated.
	 */
	public View view;
	/**
	 * Cleared before reload() is called, so one call to setNeedReloadWhenRestart gives one reload
	 * on the next onStart.
	 */
	protected boolean needReloadWhenRestart;//判断是否需要在onStart时刷新视图

	@Override
	public ViewGroup getView()
	{
		return (ViewGroup) super.getView();
	}

	protected int getViewId()
	{
		return 0;
	}

	/**
	 * 当getViewId()返回0时，调用该方法生成根视图
	 *
	 * @param context
	 * @return
	 */
	protected View getRootView(Context context)
	{
		return null;
	}

	protected View findViewById(int id)
	{
		return view != null ? view.findViewById(id) : null;
	}

	protected abstract void init();

	protected abstract void initListeners();

	public void reload()
	{

	}

	public void checkPrompts()
	{

	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Built in onAttach so findViewById works before onCreateView. If the id is 0 and
		// getRootView returns null, view stays null and findViewById returns null.
		if (view == null)
		{
			if (getViewId() == 0)
			{
				view = getRootView(activity);
			}
			else
			{
				view = View.inflate(activity, getViewId(), null);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (view == null)
		{
			if (getViewId() == 0)
			{
				// Only reached when onAttach left view null; the container's context is used here,
				// so the container must be non-null.
				view = getRootView(container.getContext());
			}
			else
			{
				view = View.inflate(container.getContext(), getViewId(), null);
			}
		}
		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (needReloadWhenRestart)
		{
			needReloadWhenRestart = false;
			reload();
		}
	}

	protected void setTitle(String title)
	{
		((TextView) findViewById(R.id.txtTitle)).setText(title);
	}

	protected void setTitle(int titleId)
	{
		((TextView) findViewById(R.id.txtTitle)).setText(titleId);
	}

	protected void setBtnTitleRightText(String title)
	{
		((TextView) findViewById(R.id.btn_title_right)).setText(title);
	}

	protected void setBtnTitleRightText(int titleId)
	{
		((TextView) findViewById(R.id.btn_title_right)).setText(titleId);
	}


	protected void hideBtnTitleLeft()
	{
		findViewById(R.id.btn_title_left).setVisibility(View.GONE);
	}

	/**
	 * 只有在选中切换到该页时调用
	 */
	public void onSelect()
	{

	}

	/**
	 * 只有在从选中切换到其他页时调用
	 */
	public void onUnselect()
	{

	}

	/**
	 * 显示右键菜单对话框
	 *
	 * @param source
	 */
	@Override
	public void showMenuDialog(View source)
	{
		showMenuDialog(source, -1, true);
	}

	@Override
	public void showMenuDialog(View source, int menuId)
	{
		showMenuDialog(source, menuId, true);
	}

	@Override
	public void showMenuDialog(View source, boolean cancelable)
	{
		showMenuDialog(source, -1, cancelable);
	}

	@Override
	public void showMenuDialog(View source, int menuId, boolean cancelable)
	{
		ContextMenuDialog menuDialog = new ContextMenuDialog(source, cancelable, this);
		menuDialog.position = menuId;
		onCreateMenuDialog(menuDialog, source);
		menuDialog.show();
	}

	@Override
	public void onCreateMenuDialog(ContextMenuDialog menuDialog, View source)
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

	@Override
	public void onDestroyView()
	{
		// The kept view is detached from its old parent, because a view that already has a parent
		// cannot be added to the new container when onCreateView returns it again.
		if (view != null && view.getParent() != null)
		{
			((ViewGroup) view.getParent()).removeView(view);
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		DestoryUtil.onDestory(this);
		super.onDestroy();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Returns true for every item, so context menu selections stop at this fragment.
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// isInited is never reset, so init and listener setup run once per fragment instance, even
		// though onViewCreated runs again after each view recreation.
		if (!isInited)
		{
			isInited = true;
			init();
			initListeners();
		}
	}

	/**
	 * Defaults to false, meaning not handled; subclasses return true to consume the event.
	 */
	public boolean onBackPressed()
	{
		return false;
	}


	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return false;
	}

	public void stopFling()
	{

	}

	public void setNeedReloadWhenRestart(boolean needReloadWhenRestart)
	{
		this.needReloadWhenRestart = needReloadWhenRestart;
	}

	@Override
	public void startActivity(Intent intent)
	{
		// Requires an attached fragment, because getActivity() supplies the activity that performs
		// the launch.
		getActivity().startActivityFromFragment(this, intent, -1);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		getActivity().startActivityFromFragment(this, intent, requestCode);
	}
}
