/*
 * Encodes bitmaps to PNG bytes with the platform encoder, builds square one-color images, and
 * writes bytes to a file after creating its parent folders.
 */
package com.obtazo.library;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** PNGs made with the native graphics, and files the tests put where the library looks. */
public final class TestPng
{
	public static byte[] png(Bitmap bitmap)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static byte[] png(int size, int color)
	{
		// png(80, Color.RED) yields an 80×80 all-red image.
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return png(bitmap);
	}

	public static String write(String path, byte[] png) throws IOException
	{
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), png);
		return path;
	}
}
