package com.obtazo.library.interfaces;

/**
 * A view that shows an adapter's data and can show a progress spinner over it.
 */
public interface AdapterViewInterface
{
	/**
	 * The adapter as an AdapterInterface, or null when the view has none of that kind.
	 */
	AdapterInterface<?> getAbsAdapter();

	void showProgress();

	void hideProgress();
}
