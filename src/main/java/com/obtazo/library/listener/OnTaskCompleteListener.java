package com.obtazo.library.listener;

/**
 * AbsTask's result, always on the main thread.
 */
public interface OnTaskCompleteListener<T>
{
	void onTaskComplete(T result);

	void onTaskLoadMoreComplete(T result);

	void onTaskFailed(String message, int errorCode);

	void onTaskCancel();
}
