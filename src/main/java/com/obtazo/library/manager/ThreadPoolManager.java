package com.obtazo.library.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The library's thread pools: an unbounded one for general work and a fixed one for images,
 * whose tasks are abandoned after IMAGE_TIME_OUT.
 */
public final class ThreadPoolManager
{
	public static final long IMAGE_TIME_OUT = 30000;
	private static final ExecutorService cachePool = Executors.newCachedThreadPool();
	private static final ExecutorService imagePool = Executors.newFixedThreadPool(5);
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

	public static void cacheExecute(Runnable runnable)
	{
		cachePool.execute(runnable);
	}

	/**
	 * A task still running IMAGE_TIME_OUT after it started is interrupted and told through
	 * onLoadTimeOut.
	 */
	public static void imageExecute(final AsyncImageManager.ImageLoadRunnable runnable)
	{
		imagePool.execute(new Runnable()
		{
			private boolean ended;

			@Override
			public void run()
			{
				final Thread thread = Thread.currentThread();
				Future<?> timeOut = timer.schedule(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized (thread)
						{
							if (ended)
							{
								return;
							}
							ended = true;
							thread.interrupt();
						}
						runnable.onLoadTimeOut();
					}
				}, IMAGE_TIME_OUT, TimeUnit.MILLISECONDS);
				try
				{
					runnable.run();
				}
				finally
				{
					timeOut.cancel(false);
					synchronized (thread)
					{
						ended = true;
						// Clears an interrupt from the time-out, so the pool's next task is not hit.
						Thread.interrupted();
					}
				}
			}
		});
	}
}
