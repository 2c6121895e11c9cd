/*
 * Base for payment helpers: subclasses implement goToPay and report progress by calling
 * onPayStart, onSuccess or onFail. Each of these forwards to the optional OnPayResultListener,
 * which can be replaced at any time. onFail also shows an error toast when the message is not
 * empty.
 */
package com.obtazo.library.abs;

import android.app.Activity;

import com.obtazo.library.util.ToastUtil;

public abstract class AbsPayHelper
{


	protected int total_price;

	protected OnPayResultListener onPaySuccessListener;

	public AbsPayHelper(OnPayResultListener onPaySuccessListener)
	{
		this.onPaySuccessListener = onPaySuccessListener;
	}

	public void onPayStart()
	{
		if (onPaySuccessListener != null)
		{
			onPaySuccessListener.onPayStart();
		}
	}


	public void onSuccess()
	{
		if (onPaySuccessListener != null)
		{
			onPaySuccessListener.onPaySuccess();
		}
	}

	public void onFail(String errorMessage)
	{
		// A null or empty message skips the toast, but the listener is still told and receives
		// that same message.
		if (errorMessage != null && !errorMessage.isEmpty())
		{
			ToastUtil.showErrorToast(errorMessage);
		}
		if (onPaySuccessListener != null)
		{
			onPaySuccessListener.onPayFailed(errorMessage);
		}
	}

	public void setOnPayResultListener(OnPayResultListener onPaySuccessListener)
	{
		this.onPaySuccessListener = onPaySuccessListener;
	}

	public abstract void goToPay(Activity activity, String subject, String body, String price, float totalPrice, String orderId);

	public interface OnPayResultListener
	{
		public void onPaySuccess();

		public void onPayStart();

		public void onPayFailed(String error);
	}
}
