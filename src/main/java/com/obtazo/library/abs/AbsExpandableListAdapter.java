/*
 * Adapts a list of group objects of type T to an expandable list. Subclasses supply each group's
 * children through getChildList and build the group and child views. Every mutator changes the
 * held list reference and then calls notifyDataSetChanged, which also marks stale the cached total
 * child count that getAllChildCount rebuilds on demand. The adapter also opens a context menu
 * dialog with itself as controller. It hands row image loading to a lazily created
 * AsyncListImageManager that can be locked while scrolling and unlocked for a position range.
 */
package com.obtazo.library.abs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.interfaces.AdapterInterface;
import com.obtazo.library.interfaces.ControllerInterface;
import com.obtazo.library.listener.AsyncImageListener;
import com.obtazo.library.manager.AsyncListImageManager;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsExpandableListAdapter<T, K> extends BaseExpandableListAdapter
        implements AdapterInterface<T>, ControllerInterface {

    /**
     * Backing list of groups, held by reference rather than copied; it may be null, and every size
     * and count method then reports zero groups.
     */
    protected List<T> list;

    /**
     * 全部子项的个数<br/>
     * 如果该值为-1，表示需要重新计算，在getAllChildCount方法中计算
     */
    protected int allChildCount = -1;

    public AbsExpandableListAdapter() {
    }

    public AbsExpandableListAdapter(List<T> list) {
        this.list = list;
    }

    /**
     * Gets the number of groups.
     */
    @Override
    public int getGroupCount() {
        return list != null ? list.size() : 0;
    }

    /**
     * Gets the number of children in a specified group.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // A null group, including any position at or past the end of the list, yields zero
        // children without calling getChildList.
        T t = getGroup(groupPosition);
        if (t == null)
            return 0;

        List<K> childList = getChildList(t);
        return childList != null ? childList.size() : 0;
    }

    /**
     * Gets the data associated with the given group.
     * 
     * @return the data child for the specified group
     */
    public final T getGroup(int groupPosition) {
        // Positions at or past getSize return null instead of throwing, so a null or empty list
        // gives null even for position 0.
        return groupPosition < getSize() ? list.get(groupPosition) : null;
    }

    /**
     * 获取列表中的某个父对象
     */
    @Override
    public T getItem(int position) {
        return getGroup(position);
    }

    /**
     * 设置列表引用，如果设置了该引用，对列表进行add、remove操作后将自动刷新相关数据<br/>
     * 该方法必须在{@link #getChildList(Object)}、{@link #getChildView(int, int, boolean, View, ViewGroup)}
     * 等可能为空的情况被调用之前被调用，否则将会报空指针
     */
    @Override
    public final void setList(List<T> list) {
        // The reference is stored, not copied, so later add and remove calls here edit the
        // caller's list; the refresh also resets the child count cache.
        this.list = list;
        notifyDataSetChanged();
    }

    /**
     * 获取列表引用
     */
    @Override
    public final List<T> getList() {
        return list;
    }

    @Override
    public final void add(int position, T t) {
        // With no list yet, a new ArrayList is created and t becomes its only item, so position is
        // ignored; otherwise position must lie in 0..size as List.add requires.
        if (null == list) {
            list = new ArrayList<T>();
            list.add(t);
        } else {
            list.add(position, t);
        }
        notifyDataSetChanged();
    }

    @Override
    public final void addAll(List<T> newList) {
        // Null or empty input is ignored and no refresh happens; when no list exists yet, newList
        // itself becomes the backing list rather than a copy.
        if (null != newList && !newList.isEmpty()) {
            if (list == null)
                list = newList;
            else
                list.addAll(newList);
            notifyDataSetChanged();
        }
    }

    @Override
    public final void remove(int index) {
        // An index at or past the end is ignored and no refresh is sent.
        if (list != null && index < list.size()) {
            list.remove(index);
            notifyDataSetChanged();
        }
    }

    /**
     * 清空列表引用<br/>
     * <b>警告：此方法慎用，由此造成的任何影响概不负责
     */
    public final void clear() {
        // Drops the reference instead of emptying the list, so the caller's list keeps its items;
        // an already empty list is left in place and no refresh is sent.
        if (list != null && !list.isEmpty()) {
            list = null;
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Marking the cache stale before the superclass notifies observers means any
        // getAllChildCount call made during the refresh recounts from the new data.
        allChildCount = -1;
        super.notifyDataSetChanged();
    }

    @Override
    public final int getSize() {
        return list != null ? list.size() : 0;
    }

    /**
     * 获得所有子项的个数
     */
    public int getAllChildCount() {
        // A cached value of 0 or more is returned as is; a null list returns 0 without being
        // cached. Example: groups with 2, 0 and 3 children sum to 5, which stays cached until the
        // next notifyDataSetChanged.
        if (allChildCount >= 0)
            return allChildCount;
        if (list == null)
            return 0;

        // The local total shadows the field, so the cache is written only once the loop has
        // finished.
        int allChildCount = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            allChildCount += getChildrenCount(i);
        }
        this.allChildCount = allChildCount;
        return allChildCount;
    }

    /**
     * 是否列表为空<br/>
     * <b>列表为空的判断为：列表本身为空(null==list)或者整个组都没有子项
     */
    @Override
    public final boolean isEmpty() {
        // A non-null list counts as empty when no group has a child, for example three groups with
        // zero children each; the loop stops at the first group that has one.
        if (list == null)
            return true;

        int size = getGroupCount();
        for (int i = 0; i < size; i++) {
            if (getChildrenCount(i) > 0)
                return false;
        }
        return true;
    }

    /**
     * @return the data child for the specified group
     */
    @Override
    public final K getChild(int groupPosition, int childPosition) {
        // Asks the subclass for the group's child list on every call and indexes into it, so
        // childPosition must be below that list's size.
        return getChildList(getGroup(groupPosition)).get(childPosition);
    }

    /**
     * 获得子对象的ID<br/>
     * 目前还没有具体实现，如果需要，请覆盖该方法
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child reports id 0, so child ids cannot tell children apart.
        return 0L;
    }

    @Override
    public long getGroupId(int position) {
        // Group ids are just positions, so after inserts or removals an id follows the slot, not
        // the object.
        return position;
    }

    // Allows group and children to have ids associated with them
    // e.g. this allows these ids to be persisted across orientation change
    @Override
    public boolean hasStableIds() {
        // Returns false, in line with ids that are positions and not tied to the data.
        return false;
    }

    /**
     * 注意，如果需要个整个条项（item）设置监听器，需要同时重写
     * {@link com.obtazo.library.abs.AbsExpandableListAdapter#isChildSelectable(int, int)}
     * 方法并让其返回false<br/>
     * 否则item的点击事件将会失效 <br/>
     * <br/>
     * <br/>
     * {@inheritDoc}
     */
    @Override
    public abstract View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent);

    /**
     * 注意，如果需要个整个条项（item）设置监听器，需要同时重写
     * {@link com.obtazo.library.abs.AbsExpandableListAdapter#isChildSelectable(int, int)}
     * 方法并让其返回false<br/>
     * 否则item的点击事件将会失效 <br/>
     * <br/>
     * <br/>
     * {@inheritDoc}
     */
    @Override
    public abstract View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent);

    /**
     * can override
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * 根据父对象获取对应子项列表
     * 
     * @return 返回该父项对应的子项列表
     */
    public abstract List<K> getChildList(T param);

    /**
     * 获取展开的列表项对应在整个列表（包含父项和子项）中的元素位置
     */
    public static int getFlatListPosition(int groupPosition, int childPosition,
            ExpandableListView listView) {
        // Packs the group and child indexes into one packed long, then asks the list view for that
        // row's index among the flattened group and child rows; the answer depends on which groups
        // are currently expanded.
        return listView.getFlatListPosition(ExpandableListView
                .getPackedPositionForChild(groupPosition, childPosition));
    }

    /**
     * The shorter overloads fill in position -1 and cancelable true before delegating to the
     * four-argument form.
     */
    public final void showMenuDialog(View v) {
        showMenuDialog(v, -1, true);
    }

    public final void showMenuDialog(View v, int position) {
        showMenuDialog(v, position, true);
    }

    public final void showMenuDialog(View v, boolean cancelable) {
        showMenuDialog(v, -1, cancelable);
    }

    public final void showMenuDialog(View v, int position, boolean cancelable) {
        ContextMenuDialog menuDialog = new ContextMenuDialog(v, cancelable, this);
        // Position is set before onCreateMenuDialog runs so the subclass hook can read it while
        // filling the dialog, which is shown only after that hook returns.
        menuDialog.position = position;
        onCreateMenuDialog(menuDialog, v);
        menuDialog.show();
    }

    /**
     * Empty hook; subclasses override it to add items to the dialog before it is shown.
     */
    @Override
    public void onCreateMenuDialog(ContextMenuDialog dialog, View view) {

    }

    @Override
    public void onMemuDialogItemSelected(View view, CharSequence title, int groupId, int itemId,
            int position) {

    }

    @Override
    public void onMemuDialogCancel(View view) {

    }

    /**
     * Created on the first loadImage call; until then lock and unlock calls do nothing.
     */
    private AsyncListImageManager asyncImageManager;

    protected final void loadImage(final ImageView view, int groupPosition, String url, int targetWidth,
            int targetHeight, int defaultDraw, boolean setDefaultBeforeLoading) {
        loadImage(view, groupPosition, url, targetWidth, targetHeight, defaultDraw, setDefaultBeforeLoading,
                null);
    }

    /**
     * 注意：该方法仅用于在{@link BaseExpandableListAdapter#getChildView(int, int, boolean, View, ViewGroup)}
     * 或 {@link BaseExpandableListAdapter#getGroupView(int, boolean, View, ViewGroup)}
     * 中加载图片，不用于其他地方的图片加载<br/>
     * <br/>
     * 如果该方法在非ui线程被调用，必须提前调用{@link #lockLoadingImageThreadWhenScrolling()}
     * 锁定图片加载线程，否则图片可能会发生闪烁
     * 
     * @param view
     *            要设置图片的视图
     * @param groupPosition
     *            图片所在列表项位置，必须和描述的列表项位置完全一样，否则可能会使图片发生错位<br/>
     *            如果在ui线程被直接调用，则值不重要
     * @param url
     *            图片的网络路径
     * @param defaultDraw
     *            图片加载的默认图，如果没有可以填0
     * @param listener
     *            图片下载完毕时的监听器
     */
    protected final void loadImage(final ImageView view, int groupPosition, String url, int targetWidth,
            int targetHeight, int defaultDraw, boolean setDefaultBeforeLoading, AsyncImageListener listener) {
        // Lazily creates the one manager shared by all rows, then passes position, url, target
        // size, view, default drawable, the preload flag and listener through to it.
        if (asyncImageManager == null)
            asyncImageManager = new AsyncListImageManager();
        asyncImageManager.prepareLoadImageThread(groupPosition, url, targetWidth, targetHeight, view,
                defaultDraw, setDefaultBeforeLoading, listener);
    }

    /**
     * These convenience overloads fill in 0 for defaultDraw and, where absent, a null listener.
     */
    protected final void loadImage(final ImageView view, int groupPosition, String url, int targetWidth,
            int targetHeight, boolean setDefaultBeforeLoading) {
        loadImage(view, groupPosition, url, targetWidth, targetHeight, 0, setDefaultBeforeLoading);
    }

    protected final void loadImage(final ImageView view, int groupPosition, String url, int targetWidth,
            int targetHeight, boolean setDefaultBeforeLoading, AsyncImageListener listener) {
        loadImage(view, groupPosition, url, targetWidth, targetHeight, 0, setDefaultBeforeLoading, listener);
    }

    /**
     * The short overloads reach a different manager entry point that takes no target size and no
     * setDefaultBeforeLoading flag.
     */
    protected final void loadImage(final ImageView view, int groupPosition, String url) {
        loadImage(view, groupPosition, url, 0);
    }

    protected final void loadImage(final ImageView view, int groupPosition, String url,
            AsyncImageListener listener) {
        loadImage(view, groupPosition, url, 0, listener);
    }

    protected final void loadImage(final ImageView view, int groupPosition, String url, int defaultDraw) {
        loadImage(view, groupPosition, url, defaultDraw, null);
    }

    protected final void loadImage(final ImageView view, int groupPosition, String url, int defaultDraw,
            AsyncImageListener listener) {
        // Same lazy creation as the sized overload, so whichever loadImage form runs first creates
        // the shared manager.
        if (asyncImageManager == null)
            asyncImageManager = new AsyncListImageManager();
        asyncImageManager.prepareLoadImageThread(groupPosition, url, view, defaultDraw, listener);
    }

    /**
     * 锁定图片加载线程，调用该方法后所有未加载完毕的图片将不再加载，直至再次调用
     * {@link #unlockloadingImageThread(int, int)} 方法
     */
    @Override
    public final void lockLoadingImageThreadWhenScrolling() {
        // A no-op when no image has been requested yet, since the manager does not exist.
        if (asyncImageManager != null)
            asyncImageManager.lock();
    }

    /**
     * 解锁图片加载线程，调用该方法后才能开始图片的异步加载
     */
    @Override
    public final void unlockloadingImageThread(int startPosition, int endPosition) {
        // Forwards the position range to the manager; does nothing before the first loadImage
        // call.
        if (asyncImageManager != null)
            asyncImageManager.unlock(startPosition, endPosition);
    }
}
