package com.obtazo.library.interfaces;

import java.util.List;

/**
 * The list operations shared by the library's adapters, and the image-loading lock that their
 * views drive while scrolling.
 */
public interface AdapterInterface<T>
{
	void setList(List<T> list);

	List<T> getList();

	void add(int position, T t);

	void addAll(List<T> list);

	void remove(int position);

	T getItem(int position);

	int getSize();

	/**
	 * Holds back image loads while the view scrolls.
	 */
	void lockLoadingImageThreadWhenScrolling();

	/**
	 * Lets image loads run again, for adapter positions from..to inclusive.
	 */
	void unlockloadingImageThread(int from, int to);
}
