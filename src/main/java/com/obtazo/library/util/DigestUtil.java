/*
 * Computes MD5 digests: a file's bytes pass through the digest in 8 KB chunks, and toHex turns the
 * 16-byte result into text.
 */
package com.obtazo.library.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public final class DigestUtil
{
	/**
	 * @return the file's MD5 as 32 lower-case hex digits, or null when it can't be read
	 */
	public static String getMd5ByFile(File file)
	{
		try (InputStream in = new FileInputStream(file))
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
			{
				digest.update(buffer, 0, read);
			}
			return toHex(digest.digest());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * FileUtil.urlToFilename uses this as well.
	 */
	static String toHex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
		{
			// b & 0xff gives 0..255, and %02x pads, so 10 prints as 0a.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
