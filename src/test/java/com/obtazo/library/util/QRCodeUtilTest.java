/*
 * Encodes text into a QR bitmap with QRCodeUtil and decodes it back, both from the Bitmap and from
 * a PNG written to the cache, so both scanning paths return the exact string. Empty text gives
 * null instead of an image.
 */
package com.obtazo.library.util;

import static com.obtazo.library.TestPng.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.obtazo.library.TestApplication;
import com.obtazo.library.abs.AbsApplication;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeUtilTest
{
	@Test
	public void createdCodeReadsBackFromBitmapAndFileAndEmptyTextGivesNull() throws Exception
	{
		// Mixes non-ASCII characters with a URL, so the round trip must keep the text's encoding.
		String text = "国学经典 http://guoxue.example/42";
		Bitmap code = QRCodeUtil.createImage(text, 300, 300);
		// A 300x300 request must come back square.
		assertEquals(code.getWidth(), code.getHeight());
		assertEquals(text, QRCodeUtil.scanningImage(code));
		// write and png come from TestPng; they save the bitmap as a PNG file for the file-based
		// scan.
		assertEquals(text, QRCodeUtil.scanningImage(write(AbsApplication.getInstance().getCachePath() + "/qr.png", png(code))));
		assertNull(QRCodeUtil.createImage("", 300, 300));
	}
}
