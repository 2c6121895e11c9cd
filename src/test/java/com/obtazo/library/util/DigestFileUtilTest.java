/*
 * Checks that DigestUtil.getMd5ByFile returns the expected lowercase hex digest for a known file
 * and null for a missing one. Also checks that FileUtil.urlToFilename gives the same name for the
 * same URL and different names for URLs that differ only in their path.
 */
package com.obtazo.library.util;

import static org.junit.Assert.*;

import com.obtazo.library.TestApplication;
import com.obtazo.library.abs.AbsApplication;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class DigestFileUtilTest
{
	@Test
	public void md5ByFileIsLowerCaseHexOrNullWhenUnreadable() throws Exception
	{
		File file = new File(AbsApplication.getInstance().getCachePath(), "md5");
		Files.write(file.toPath(), "guoxue555".getBytes("UTF-8"));
		// 32 lowercase hex characters, compared exactly.
		assertEquals("00226129654ca08b3d56a18275c2b240", DigestUtil.getMd5ByFile(file));
		// A file that does not exist gives null rather than an exception.
		assertNull(DigestUtil.getMd5ByFile(new File(file.getPath() + ".none")));
	}

	@Test
	public void urlToFilenameIsStablePerUrlAndDiffersBetweenUrls()
	{
		String apk = FileUtil.urlToFilename("http://h/1/x.apk");
		assertEquals(apk, FileUtil.urlToFilename("http://h/1/x.apk"));
		// Same file name, different path segment: the name must depend on the whole URL.
		assertNotEquals(apk, FileUtil.urlToFilename("http://h/2/x.apk"));
	}
}
