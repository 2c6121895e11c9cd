/*
 * List adapter base that reuses rows through a holder stored in each row's view tag. A recycled
 * row is rebuilt when its holder's viewType differs from the position's type. The holder is
 * created by reflection from the second type argument of the subclass's generic superclass, using
 * a (int, View) constructor. Each getView stores the position in the holder, then calls onGetView
 * with a flag telling whether the row is new.
 */
package com.obtazo.library.abs;

import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

public abstract class AbsHolderAdapter<T extends Serializable,K extends AbsHolderAdapter.AbsHolder> extends AbsAdapter<T>
{

	public AbsHolderAdapter()
	{
		super();
	}

	public AbsHolderAdapter(List<T> datas)
	{
		super(datas);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final int viewType = getItemViewType(position);
		K holder;
		boolean isViewNewCreated = false;
		// The tag is read only when convertView is non-null; a viewType mismatch forces a new view
		// and a new holder instead of reusing the recycled one.
		if (convertView == null || (holder = (K) convertView.getTag()).viewType != viewType)
		{
			convertView = onCreateView(parent, viewType);
			isViewNewCreated = true;
			holder = onCreateHolder(parent,convertView,viewType);

			convertView.setTag(holder);
			onHolderCreated(holder, convertView, viewType);
		}
		// Updated on every bind, so listeners attached once in onHolderCreated can read the row's
		// current position.
		holder.position = position;

		onGetView(getItem(position), holder, parent, convertView, position, viewType, isViewNewCreated);
		return convertView;
	}

	/**
	 * holder创建后会触发
	 * @param holder
	 * @param convertView
	 * @param viewType
	 */
	protected void onHolderCreated(K holder,View convertView,int viewType){}

	/**
	 * 创建holder，默认通过反射调用holder类的(int, View)构造方法
	 * @param parent
	 * @param convertView
	 * @param viewType
	 * @return
	 */
	protected K onCreateHolder(ViewGroup parent,View convertView,int viewType)
	{
		K holder;
		final Class<K> clz =getHolderClass();
		try
		{
			// getConstructor finds only public constructors, so the holder needs a public (int,
			// View) constructor and must be a static or top-level class. On failure the trace is
			// printed and null is returned.
			holder=clz.getConstructor(int.class,View.class).newInstance(viewType,convertView);
		}
		catch (Exception e)
		{
			holder=null;
			e.printStackTrace();
		}
		return holder;
	}

	/**
	 * 获取ViewHolder的实现类
	 * @return
	 */
	private Class<K> getHolderClass()
	{
		// Walks up the superclass chain to the first parameterized type. For class MyAdapter
		// extends AbsHolderAdapter<Item, MyHolder>, index 1 is MyHolder, so the concrete subclass
		// must name real type arguments.
		Type genType = getClass().getGenericSuperclass();
		while (genType != null && !(genType instanceof ParameterizedType))
		{
			genType = ((Class<?>) genType).getGenericSuperclass();
		}

		return (Class<K>) ((ParameterizedType) genType).getActualTypeArguments()[1];
	}

	/**
	 * 当获取View的时候会触发这个方法
	 *
	 * @param data
	 * @param holder
	 * @param parent
	 * @param convertView
	 * @param position
	 * @param viewType
	 * @param isViewNewCreated 标记是否是新创建的View
	 */
	protected abstract void onGetView(T data, K holder, ViewGroup parent, View convertView, int position, int viewType, boolean isViewNewCreated);


	/**
	 * 当convertView为null或viewType不匹配时，就会调用该方法,创建一个View
	 *
	 * @param parent
	 * @param viewType
	 * @return
	 */
	protected abstract View onCreateView(ViewGroup parent, int viewType);

	public static abstract class AbsHolder
	{
		public int position;
		public int viewType;
		public View rootView;

		public AbsHolder(int viewType, View rootView)
		{
			this.viewType = viewType;
			this.rootView = rootView;
		}
	}
}
