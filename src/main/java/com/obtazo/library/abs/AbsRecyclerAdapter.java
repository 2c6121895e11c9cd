/*
 * Backs a RecyclerView adapter with a list that may be null, which every read treats as empty, and
 * each change updates the list and then sends the narrowest change notification it can. It also
 * builds a context menu dialog: subclasses add items in onCreateMenuDialog and answer through the
 * item-selected and cancel hooks. Images are loaded per position through one image manager,
 * created on the first loadImage call, which can be locked while scrolling and unlocked with the
 * visible range.
 */
package com.obtazo.library.abs;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.interfaces.AdapterInterface;
import com.obtazo.library.interfaces.ControllerInterface;
import com.obtazo.library.listener.AsyncImageListener;
import com.obtazo.library.manager.AsyncListImageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * T is the item type and K the view holder type.
 */
public abstract class AbsRecyclerAdapter<T, K extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<K> implements AdapterInterface<T>, ControllerInterface {

	/**
	 * May be null, and is then shown as zero rows. setList and addAll keep the caller's list
	 * object itself, so later add and remove calls change that caller's list too.
	 */
	protected List<T> list;
	/**
	 * Stays null until the first loadImage call, so the lock and unlock calls do nothing before
	 * any image is requested.
	 */
	private AsyncListImageManager asyncImageManager;

	public AbsRecyclerAdapter() {
	}

	public AbsRecyclerAdapter(List<T> list) {
		this.list = list;
	}

	/**
	 * With needNotify false the views keep showing the old rows until the caller sends some notify
	 * call itself.
	 */
	final public void setList(List<T> newList, boolean needNotify) {
		this.list = newList;
		if (needNotify) {
			notifyDataSetChanged();
		}
	}

	@Override
	final public void setList(List<T> newList) {
		this.list = newList;
		notifyDataSetChanged();
	}

	@Override
	final public List<T> getList() {
		return list;
	}

	/**
	 * With a null list, position is ignored: the item becomes row 0 and a full refresh is sent,
	 * since there is no old row to animate against. Otherwise position must lie in 0..size or
	 * List.add throws.
	 */
	@Override
	final public void add(int position, T t) {
		if (list == null) {
			list = new ArrayList<T>();
			list.add(t);
			notifyDataSetChanged();
		} else {
			list.add(position, t);
			notifyItemInserted(position);
		}
	}

	/**
	 * Appends, but always sends a full refresh instead of an insert notification.
	 */
	public void add(T t) {
		if (list == null) {
			list = new ArrayList<T>();
		}

		list.add(t);
		notifyDataSetChanged();
	}

	@Override
	public void addAll(List<T> newList) {
		if (newList != null && !newList.isEmpty()) {
			if (list == null) {
				this.list = newList;
				notifyDataSetChanged();
			} else {
				int positionStart = list.size();
				list.addAll(newList);
				notifyItemRangeInserted(positionStart, newList.size());
			}
		}
	}

	@Override
	final public void remove(int position) {
		// Positions at or past the end are ignored.
		if (list != null && position < list.size()) {
			list.remove(position);
			notifyItemRemoved(position);
		}
	}

	/**
	 * Drops the reference instead of emptying the list, so the caller's list keeps its items.
	 * Nothing happens if the list is already null or empty.
	 */
	final public void clear() {
		if (list != null && !list.isEmpty()) {
			list = null;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getItemCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public T getItem(int position) {
		// Returns null for any out-of-range position instead of throwing.
		return position < 0 || list == null || list.size() <= position ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so an item's id changes when rows before it are inserted or
		// removed.
		return position;
	}

	@Override
	final public int getSize() {
		// Once set, size overrides the real count; for example, after setSize(20) with 5 rows,
		// getSize returns 20 while getItemCount still returns 5.
		return size != null ? size : list != null ? list.size() : 0;
	}

	/**
	 * Null until setSize; since setSize takes an int, it can't be reset to null later.
	 */
	private Integer size;

	final public void setSize(int size) {
		this.size = size;
	}

	@Override
	final public void showMenuDialog(View v) {
		// A position of -1 means the menu is not tied to a row.
		showMenuDialog(v, -1, true);
	}

	@Override
	final public void showMenuDialog(View v, int position) {
		showMenuDialog(v, position, true);
	}

	@Override
	final public void showMenuDialog(View v, boolean cancelable) {
		showMenuDialog(v, -1, cancelable);
	}

	@Override
	final public void showMenuDialog(View v, int position, boolean cancelable) {
		// The position is set before onCreateMenuDialog, so a subclass can read it while adding
		// items.
		ContextMenuDialog menuDialog = new ContextMenuDialog(v, cancelable, this);
		menuDialog.position = position;
		onCreateMenuDialog(menuDialog, v);
		menuDialog.show();
	}

	@Override
	public void onCreateMenuDialog(ContextMenuDialog menuDialog, View v) {
	}

	@Override
	public void onMemuDialogItemSelected(View v, CharSequence title, int groupId, int itemId, int position) {
	}

	@Override
	public void onMemuDialogCancel(View v) {
	}

	@Override
	public final void lockLoadingImageThreadWhenScrolling() {
		if (asyncImageManager != null) {
			asyncImageManager.lock();
		}
	}

	@Override
	public final void unlockloadingImageThread(int firstVisiblePosition, int lastVisiblePosition) {
		if (asyncImageManager != null) {
			asyncImageManager.unlock(firstVisiblePosition, lastVisiblePosition);
		}
	}

	/**
	 * Every other loadImage overload ends here.
	 */
	protected final void loadImage(ImageView imageView, int position, String urlToUse, int maxWidth, int maxHeight,
								   int defaultResId, boolean resume, AsyncImageListener asyncImageListener) {
		if (asyncImageManager == null) {
			asyncImageManager = new AsyncListImageManager();
		}
		asyncImageManager.prepareLoadImageThread(position, urlToUse, maxWidth, maxHeight, imageView, defaultResId, resume,
				asyncImageListener);
	}

	protected final void loadImage(ImageView imageView, int position, String urlToUse, int maxWidth, int maxHeight,
								   int defaultResId, boolean resume) {
		loadImage(imageView, position, urlToUse, maxWidth, maxHeight, defaultResId, resume, null);
	}

	protected final void loadImage(ImageView imageView, int position, String urlToUse, int maxWidth, int maxHeight, boolean resume) {

		loadImage(imageView, position, urlToUse, maxWidth, maxHeight, 0, resume);
	}

	protected final void loadImage(ImageView imageView, int position, String urlToUse, int maxWidth, int maxHeight,
								   boolean resume, AsyncImageListener asyncImageListener) {

		loadImage(imageView, position, urlToUse, maxWidth, maxHeight, 0, resume, asyncImageListener);
	}

	protected final void loadImage(ImageView imageView, int position, String urlToUse) {
		loadImage(imageView, position, urlToUse, 0, null);
	}

	protected final void loadImage(ImageView imageView, int position, String urlToUse, AsyncImageListener asyncImageListener) {
		loadImage(imageView, position, urlToUse, 0, asyncImageListener);
	}

	protected final void loadImage(ImageView imageView, int position, String urlToUse, int defaultResId) {
		loadImage(imageView, position, urlToUse, defaultResId, null);
	}

	/**
	 * A null imageView loads nothing. The view's current size is used as the maximum size; before
	 * layout, both are 0.
	 */
	protected final void loadImage(ImageView imageView, int position, String urlToUse, int defaultResId,
								   AsyncImageListener asyncImageListener) {

		if (imageView != null) {
			loadImage(imageView, position, urlToUse, imageView.getWidth(), imageView.getHeight(), defaultResId, false, asyncImageListener);
		}
	}


}
