/*
 * Provides a list-backed adapter whose mutators change the list and then call
 * notifyDataSetChanged. It can also open a context menu dialog and load images asynchronously.
 * Most mutators treat a null list as empty. An image manager is created the first time an image is
 * requested, and it is then locked while scrolling and unlocked for a range of positions.
 */
package com.obtazo.library.abs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.interfaces.AdapterInterface;
import com.obtazo.library.interfaces.ControllerInterface;
import com.obtazo.library.listener.AsyncImageListener;
import com.obtazo.library.manager.AsyncListImageManager;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsAdapter<T> extends BaseAdapter implements AdapterInterface<T>, ControllerInterface
{
    protected List<T> list;

    private Integer size;
    private AsyncListImageManager asyncImageManager;

    public AbsAdapter()
    {
    }

    public AbsAdapter(List<T> list)
    {
        this.list = list;
    }

    /**
     * The flag lets callers replace the list without redrawing, then notify once after several
     * changes.
     */
    public final void setList(List<T> list, boolean notifyDataSetChanged)
    {
        this.list = list;
        if (notifyDataSetChanged)
        {
            notifyDataSetChanged();
        }
    }

    @Override
    public final void setList(List<T> list)
    {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public final List<T> getList()
    {
        return list;
    }

    @Override
    public final void add(int position, T content)
    {
        // With no list yet, the position is ignored and the content becomes the only element.
        // Otherwise List.add throws IndexOutOfBoundsException for a position outside 0..size.
        if (list == null)
        {
            list = new ArrayList<T>();
            list.add(content);
        } else
        {
            list.add(position, content);
        }
        notifyDataSetChanged();
    }

    @Override
    public void addAll(List<T> list)
    {
        // A null or empty argument changes nothing and sends no notification. With no list yet,
        // the caller's list object itself is adopted, so later changes here also modify the
        // caller's list.
        if (list != null && !list.isEmpty())
        {
            if (this.list == null)
            {
                this.list = list;
            } else
            {
                this.list.addAll(list);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public final void remove(int position)
    {
        // Positions at or past the end are ignored without a notification.
        if (list != null && (position < list.size()))
        {
            list.remove(position);
            notifyDataSetChanged();
        }
    }

    public final void clear()
    {
        if (list != null && !list.isEmpty())
        {
            // Clearing drops the reference instead of emptying the list, so a list held elsewhere
            // keeps its items while getCount reports 0.
            list = null;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount()
    {
        return list == null ? 0 : list.size();
    }

    @Override
    public T getItem(int position)
    {
        // Out-of-range positions and a missing list yield null rather than an exception. For
        // example, position 3 on a three-item list returns null.
        if (position < 0 || list == null || list.size() <= position)
        {
            return null;
        }
        return list.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the position itself, so it does not stay with an item after inserts or
        // removals.
        return position;
    }

    @Override
    public final int getSize()
    {
        // Once setSize has been called, it overrides the list length. For example, after
        // setSize(10) a four-item list reports getSize 10 while getCount stays 4. Nothing here
        // resets size back to null.
        if (size != null)
        {
            return size;
        }

        return list == null ? 0 : list.size();
    }

    public final void setSize(int size)
    {
        this.size = size;
    }

    @Override
    public final void showMenuDialog(View v)
    {
        // The overloads pass -1 as the position when no item position is given, and true for
        // cancel-on-touch-outside when that argument is omitted.
        showMenuDialog(v, -1, true);
    }

    @Override
    public final void showMenuDialog(View v, int position)
    {
        showMenuDialog(v, position, true);
    }

    @Override
    public final void showMenuDialog(View v, boolean canceledOnTouchOutside)
    {
        showMenuDialog(v, -1, canceledOnTouchOutside);
    }

    @Override
    public final void showMenuDialog(View v, int position, boolean canceledOnTouchOutside)
    {
        // The dialog receives this adapter, and its position is stored before onCreateMenuDialog
        // lets the subclass fill the dialog. The dialog is shown only after that.
        ContextMenuDialog dialog = new ContextMenuDialog(v, canceledOnTouchOutside, this);
        dialog.position = position;
        onCreateMenuDialog(dialog, v);
        dialog.show();
    }

    @Override
    public void onCreateMenuDialog(ContextMenuDialog dialog, View v)
    {
        // do nothing
    }

    @Override
    public void onMemuDialogItemSelected(View v, CharSequence title, int groupId, int itemId, int position)
    {
        // do nothing
    }

    @Override
    public void onMemuDialogCancel(View v)
    {
        // do nothing
    }

    protected final void loadImage(ImageView imageView, int position, String url, int reqWidth, int reqHeight,
            int defaultImageResId, boolean isNeedHeight, AsyncImageListener listener)
    {
        // The manager is created lazily, so adapters that never load images never create one.
        if (asyncImageManager == null)
        {
            asyncImageManager = new AsyncListImageManager();
        }
        asyncImageManager.prepareLoadImageThread(position, url, reqWidth, reqHeight, imageView, defaultImageResId,
                isNeedHeight, listener);
    }

    protected final void loadImage(ImageView imageView, int position, String url, int reqWidth, int reqHeight,
            int defaultImageResId, boolean isNeedHeight)
    {
        loadImage(imageView, position, url, reqWidth, reqHeight, defaultImageResId, isNeedHeight, null);
    }

    protected final void loadImage(ImageView imageView, int position, String url, int reqWidth, int reqHeight,
            boolean isNeedHeight)
    {
        loadImage(imageView, position, url, reqWidth, reqHeight, 0, isNeedHeight);
    }

    protected final void loadImage(ImageView imageView, int position, String url, int reqWidth, int reqHeight,
            boolean isNeedHeight, AsyncImageListener listener)
    {
        loadImage(imageView, position, url, reqWidth, reqHeight, 0, isNeedHeight, listener);
    }

    protected final void loadImage(ImageView imageView, int position, String url)
    {
        loadImage(imageView, position, url, 0, null);
    }

    protected final void loadImage(ImageView imageView, int position, String url, AsyncImageListener listener)
    {
        loadImage(imageView, position, url, 0, listener);
    }

    protected final void loadImage(ImageView imageView, int position, String url, int defaultImageResId)
    {
        loadImage(imageView, position, url, defaultImageResId, null);
    }

    protected final void loadImage(ImageView imageView, int position, String url, int defaultImageResId,
            AsyncImageListener listener)
    {
        // A null view is skipped silently. The requested size comes from the view's current width
        // and height, which can be 0 before layout.
        if (imageView == null)
        {
            return;
        }
        loadImage(imageView, position, url, imageView.getWidth(), imageView.getHeight(), defaultImageResId, false,
                listener);
    }

    @Override
    public final void lockLoadingImageThreadWhenScrolling()
    {
        // Locking before any image has been loaded does nothing, because no manager exists yet.
        if (asyncImageManager != null)
        {
            asyncImageManager.lock();
        }
    }

    @Override
    public final void unlockloadingImageThread(int from, int to)
    {
        if (asyncImageManager != null)
        {
            // The from and to positions are handed unchanged to the manager's unlock.
            asyncImageManager.unlock(from, to);
        }
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

}
