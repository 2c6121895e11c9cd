package com.obtazo.library.abs;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.HttpManger;
import com.obtazo.library.manager.ThreadPoolManager;
import com.obtazo.library.util.MainHandlerUtil;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Posts its request's body to getRequesturl() + getApiMethodName() off the main thread, hands the
 * reply's JSON to praseJson and reports the result to its listener on the main thread.
 */
public abstract class AbsTask<T>
{
	private static final AtomicInteger sessions = new AtomicInteger();
	protected final Context context;
	protected final AbsRequest request;
	private final OnTaskCompleteListener<T> listener;
	private final int session_id = sessions.incrementAndGet();
	/**
	 * Whether the request carries the app's headers; init() may turn it off.
	 */
	protected boolean needHeader = true;

	public AbsTask(Context context, AbsRequest request, OnTaskCompleteListener<T> listener)
	{
		this.context = context;
		this.request = request;
		this.listener = listener;
	}

	public AbsTask(Context context, AbsRequest request)
	{
		this(context, request, null);
	}

	/**
	 * Runs on start(), before the request is sent.
	 */
	protected void init()
	{
	}

	protected abstract String getApiMethodName();

	protected abstract String getRequesturl();

	protected abstract T praseJson(JSONObject json) throws Throwable;

	/**
	 * The app's package and version, sent when needHeader is true.
	 */
	protected HashMap<String, String> getHeaders() throws Exception
	{
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		HashMap<String, String> headers = new HashMap<>();
		headers.put("packageName", info.packageName);
		headers.put("versionCode", String.valueOf(info.versionCode));
		return headers;
	}

	/**
	 * The URL with a single slash where the two parts meet.
	 */
	protected String getUrl()
	{
		String url = getRequesturl();
		String method = getApiMethodName();
		if (url.endsWith("/") && method.startsWith("/"))
		{
			return url + method.substring(1);
		}
		if (!url.endsWith("/") && !method.startsWith("/") && !method.isEmpty())
		{
			return url + "/" + method;
		}
		return url + method;
	}

	public void start()
	{
		init();
		ThreadPoolManager.cacheExecute(new Runnable()
		{
			@Override
			public void run()
			{
				HttpResponse response;
				final T result;
				try
				{
					response = HttpManger.getResponse(session_id, getUrl(), needHeader ? getHeaders() : null, request.getBody(context), HttpManger.MethodType.post);
					result = response == null ? null : praseJson(new JSONObject(HttpManger.getStringFromGZIP(response)));
				}
				catch (final Throwable e)
				{
					e.printStackTrace();
					MainHandlerUtil.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (listener != null)
							{
								listener.onTaskFailed(String.valueOf(e.getMessage()), -1);
							}
						}
					});
					return;
				}
				final boolean cancelled = response == null;
				MainHandlerUtil.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (listener == null)
						{
							return;
						}
						if (cancelled)
						{
							listener.onTaskCancel();
						}
						else
						{
							listener.onTaskComplete(result);
						}
					}
				});
			}
		});
	}

	/**
	 * Aborts the request; the listener then gets onTaskCancel.
	 */
	public void cancel()
	{
		HttpManger.cancel(session_id);
	}
}
