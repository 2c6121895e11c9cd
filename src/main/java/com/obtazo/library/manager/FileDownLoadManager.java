/*
 * One map of running transfers, guarded by synchronizing on it, links the calls: download()
 * registers a Download and runs it on the cache pool or on the calling thread, stopDownload()
 * removes and aborts it, and each Download removes itself when it ends. A Download streams the
 * response into a temp file, saves each change of whole percent to the database and posts events
 * to its observers through MainHandlerUtil. Its latch lets a blocking caller wait for a transfer
 * that another caller started.
 */
package com.obtazo.library.manager;

import android.os.Looper;

import com.obtazo.library.dbhelper.DownloadInfoDbHelper;
import com.obtazo.library.model.DownloadInfo;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.MainHandlerUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionReleaseTrigger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads a URL to FileUtil.urlToFilename(url) through HttpManger. The file is written under a
 * temporary name and appears there only once complete; one transfer runs per URL, and its
 * progress is kept in DownloadInfoDbHelper.
 */
public final class FileDownLoadManager
{
	/**
	 * Ids passed to HttpManger start at 100001, while AbsTask's own counter starts at 1.
	 */
	private static final AtomicInteger sessions = new AtomicInteger(100000);
	private static final Map<String, Download> downloads = new HashMap<>();
	private static final DownloadInfoDbHelper dbHelper = new DownloadInfoDbHelper();

	/**
	 * Told on the main thread: onDownloadStart first, then percents, then finish or fail.
	 */
	public interface DownloadObserver
	{
		void onDownloadStart(String url, int total_length);

		void onDownloadInProgress(String url, int percent);

		void onDownloadFinish(String downloadUrl, File file);

		void onDownloadFail(String url, int error_code, String msg);
	}

	/**
	 * @param isReDownload false gives a complete file that is already there without fetching it
	 *                     again
	 */
	public static void download(final String url, boolean isReDownload, final DownloadObserver observer)
	{
		final File file = new File(FileUtil.urlToFilename(url));
		Download download;
		// Lookup, file check and insert share one lock, so two callers for the same URL end up on
		// the same Download.
		synchronized (downloads)
		{
			download = downloads.get(url);
			if (download == null)
			{
				// The file exists only after a temp file was renamed, so it is complete; the
				// observer gets a start with its length and then an immediate finish.
				if (!isReDownload && file.exists())
				{
					if (observer != null)
					{
						MainHandlerUtil.post(new Runnable()
						{
							@Override
							public void run()
							{
								observer.onDownloadStart(url, (int) file.length());
								observer.onDownloadFinish(url, file);
							}
						});
					}
					return;
				}
				download = new Download(url, file);
				downloads.put(url, download);
				ThreadPoolManager.cacheExecute(download);
			}
		}
		// Done outside the map lock; if the start event was already posted, this observer gets its
		// own onDownloadStart.
		download.addObserver(observer);
	}

	/**
	 * @return the complete file, fetched first when called off the main thread; on the main thread
	 * a missing file is fetched in the background and null is returned at once. null on failure.
	 */
	public static File download(String url)
	{
		File file = new File(FileUtil.urlToFilename(url));
		if (file.exists())
		{
			return file;
		}
		// Blocking here would stall the main thread, so the transfer starts in the background and
		// the caller gets null.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			download(url, false, null);
			return null;
		}
		Download download;
		boolean isNew = false;
		synchronized (downloads)
		{
			download = downloads.get(url);
			if (download == null)
			{
				download = new Download(url, file);
				downloads.put(url, download);
				isNew = true;
			}
		}
		// The caller that created the Download runs it on its own thread; any other waits on the
		// latch, which run() counts down in every outcome.
		if (isNew)
		{
			download.run();
		}
		else
		{
			try
			{
				download.done.await();
			}
			catch (InterruptedException e)
			{
				return null;
			}
		}
		// A failed or stopped transfer leaves no file, because its temp file is deleted without
		// being renamed.
		return file.exists() ? file : null;
	}

	/**
	 * Stops the transfer of that URL; no file is left at its path and no observer is told.
	 */
	public static void stopDownload(String url)
	{
		Download download;
		synchronized (downloads)
		{
			download = downloads.remove(url);
		}
		if (download != null)
		{
			// stopped is set before the cancel and abort, so run() sees it and skips the rename
			// and every failure report.
			download.stopped = true;
			HttpManger.cancel(download.session_id);
			download.abort();
		}
	}

	private static final class Download implements Runnable
	{
		final String url;
		final File file;
		final int session_id = sessions.incrementAndGet();
		/**
		 * Counted down once, in run()'s finally.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		final List<DownloadObserver> observers = new ArrayList<>();
		volatile boolean stopped;
		/**
		 * volatile because stopDownload() aborts this stream from another thread.
		 */
		volatile InputStream in;
		/**
		 * Set only in notifyObservers, under this object's lock, so addObserver can tell whether a
		 * late observer missed the start event.
		 */
		boolean started;
		int total = -1;

		Download(String url, File file)
		{
			this.url = url;
			this.file = file;
		}

		// Ends the connection without reading the rest of the body (closing the stream would).
		void abort()
		{
			if (in instanceof ConnectionReleaseTrigger)
			{
				try
				{
					((ConnectionReleaseTrigger) in).abortConnection();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		synchronized void addObserver(final DownloadObserver observer)
		{
			if (observer == null)
			{
				return;
			}
			observers.add(observer);
			if (started)
			{
				final int length = total;
				MainHandlerUtil.post(new Runnable()
				{
					@Override
					public void run()
					{
						observer.onDownloadStart(url, length);
					}
				});
			}
		}

		/**
		 * what is 0 for start, 1 for percent, 2 for finish and anything else for failure; the
		 * observer list is copied under the lock before the post.
		 */
		private synchronized void notifyObservers(final int what, final int value, final String msg)
		{
			if (what == 0)
			{
				started = true;
			}
			final List<DownloadObserver> list = new ArrayList<>(observers);
			MainHandlerUtil.post(new Runnable()
			{
				@Override
				public void run()
				{
					for (DownloadObserver observer : list)
					{
						switch (what)
						{
						case 0:
							observer.onDownloadStart(url, value);
							break;
						case 1:
							observer.onDownloadInProgress(url, value);
							break;
						case 2:
							observer.onDownloadFinish(url, file);
							break;
						default:
							observer.onDownloadFail(url, value, msg);
							break;
						}
					}
				}
			});
		}

		@Override
		public void run()
		{
			// The session id in the name keeps a stopped transfer and a newer one for the same URL
			// from writing the same temp file.
			File temp = new File(file.getPath() + "." + session_id + ".tmp");
			DownloadInfo info = new DownloadInfo(url);
			try
			{
				file.getParentFile().mkdirs();
				HttpResponse response = HttpManger.getResponse(session_id, url, null, null, HttpManger.MethodType.get);
				if (response == null)
				{
					// A null response counts as cancelled: observers get no event.
					return;
				}
				HttpEntity entity = response.getEntity();
				in = entity.getContent();
				if (stopped)
				{
					return;
				}
				// getContentLength gives -1 when the length is unknown; then every percent below
				// is 0.
				total = (int) entity.getContentLength();
				notifyObservers(0, total, null);
				OutputStream out = new FileOutputStream(temp);
				try
				{
					byte[] buffer = new byte[8192];
					int read;
					while (!stopped && (read = in.read(buffer)) != -1)
					{
						out.write(buffer, 0, read);
						info.start += read;
						info.read = (int) info.start;
						// Example: 4096 of 16384 bytes read gives 4096 * 100 / 16384 = 25; a
						// database save and an event follow only when this whole percent changes.
						int percent = total > 0 ? (int) (info.start * 100 / total) : 0;
						if (percent != info.percent)
						{
							info.newPercent = percent;
							info.percent = percent;
							dbHelper.save(info);
							notifyObservers(1, percent, null);
						}
					}
				}
				finally
				{
					out.close();
					// After a stop the stream stays open here; abort() in the finally drops the
					// connection instead of reading out the rest.
					if (!stopped)
					{
						in.close();
					}
				}
				if (stopped)
				{
					return;
				}
				if (!temp.renameTo(file))
				{
					throw new Exception("无法保存文件:" + file);
				}
				info.percent = 100;
				info.newPercent = 100;
				dbHelper.save(info);
				notifyObservers(2, 0, null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				if (!stopped)
				{
					// A failure before the start event still sends onDownloadStart with -1, so
					// observers always see a start before the failure.
					if (!started)
					{
						notifyObservers(0, -1, null);
					}
					notifyObservers(-1, -1, e.getMessage());
				}
			}
			finally
			{
				if (stopped)
				{
					abort();
				}
				temp.delete();
				// Removes the entry only if it is still this Download; after stopDownload() a
				// newer transfer may own that URL.
				synchronized (downloads)
				{
					if (downloads.get(url) == this)
					{
						downloads.remove(url);
					}
				}
				// Last, so waiting callers wake only after the map entry is gone and the file is
				// in its final state.
				done.countDown();
			}
		}
	}
}
