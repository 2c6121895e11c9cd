/*
 * Keeps a list's view state, such as its scroll position, while the fragment's view is destroyed
 * and built again. onDestroyView saves the state into a field and onViewCreated restores it. The
 * state lives only in this fragment instance and is not written to the Bundle.
 */
package com.obtazo.library.abs;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.obtazo.library.interfaces.ListSaveInstanceStateInterface;

/**
 * 支持Fragment切换时ListView View状态保存
 * 
 */
public abstract class AbsRefreshableFragment extends AbsFragment {
	/**
	 * Null until onDestroyView first runs while a list exists.
	 */
	private Parcelable state;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (state != null) {
			if (getListView() != null) {
				// getListView must already return the new list here, after super.onViewCreated.
				getListView().onRestoreInstanceState(state);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (getListView() != null) {
			state = getListView().onSaveInstanceState();
		}
	}

	/**
	 * @return 需要保存 View 状态的列表
	 */
	protected abstract ListSaveInstanceStateInterface getListView();
}
