package com.obtazo.library.util;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.obtazo.library.abs.AbsApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class FileUtil
{
	/**
	 * The local file that a URL is downloaded to: the cache folder's download/ plus the MD5 of the
	 * URL, keeping a short extension of its last path segment. Any string gives a path.
	 */
	public static String urlToFilename(String url)
	{
		String name;
		try
		{
			name = DigestUtil.toHex(MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8)));
		}
		catch (Exception e)
		{
			name = Integer.toHexString(url.hashCode());
		}
		String path = Uri.parse(url).getLastPathSegment();
		int dot = path == null ? -1 : path.lastIndexOf('.');
		if (dot >= 0 && path.length() - dot <= 6 && path.substring(dot + 1).matches("[A-Za-z0-9]+"))
		{
			name += path.substring(dot);
		}
		return AbsApplication.getInstance().getCachePath() + "/download/" + name;
	}

	public static boolean deleteFile(File file)
	{
		return file != null && file.delete();
	}

	/**
	 * @return the picture's EXIF rotation in degrees (0, 90, 180 or 270), 0 when it can't be read
	 */
	public static int readPictureDegree(String path)
	{
		try
		{
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
			{
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Adds a copy of the image file to the system album.
	 */
	public static void saveImageToSystemAlbum(File file)
	{
		try
		{
			MediaStore.Images.Media.insertImage(AbsApplication.getInstance().getContentResolver(), file.getAbsolutePath(), file.getName(), null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void saveImageToSystemAlbum(Bitmap bitmap, String fileName)
	{
		MediaStore.Images.Media.insertImage(AbsApplication.getInstance().getContentResolver(), bitmap, fileName, null);
	}
}
