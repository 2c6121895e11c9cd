package com.obtazo.library.abs;

import android.app.Application;
import android.os.Environment;

import java.io.File;

/**
 * The application base: its instance is the library's context, set before any screen loads.
 */
public abstract class AbsApplication extends Application
{
	public static String PACKAGENAME;
	public static String APPNAME;
	/**
	 * Whether HttpManger goes through the MAA proxy; read once when HttpManger loads.
	 */
	protected static boolean maaEnable;
	private static AbsApplication instance;

	public static AbsApplication getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		PACKAGENAME = getPackageName();
		APPNAME = getApplicationInfo().loadLabel(getPackageManager()).toString();
	}

	public static boolean hasSdCard()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isMaaEnable()
	{
		return maaEnable;
	}

	/**
	 * The app's cache folder, on external storage when it is mounted; it exists, with no trailing
	 * slash.
	 */
	public String getCachePath()
	{
		File dir = hasSdCard() ? getExternalCacheDir() : null;
		if (dir == null)
		{
			dir = getCacheDir();
		}
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
