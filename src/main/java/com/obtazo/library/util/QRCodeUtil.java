/*
 * Encodes strings into black-and-white QR code bitmaps cropped to the code's square area, and
 * decodes QR codes from bitmaps or image files using ZXing. File decoding first reads only the
 * image height and picks a sample size from it. It then decodes a reduced bitmap and hands it to
 * the bitmap decoder, retrying at coarser scales while nothing is found. Failures are printed and
 * reported as a null result rather than thrown.
 */
package com.obtazo.library.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public final class QRCodeUtil {

	private QRCodeUtil() {

	}

	private static final QRCodeWriter writer = new QRCodeWriter();

	/**
	 * create QRCode Bitmap, cropped to the area covered by the code
	 */
	public static Bitmap createImage(String contents, int width, int height) {
		if (StringUtil.isEmpty(contents))
			return null;
		Bitmap bitmap = null;
		Map<EncodeHintType, String> hints = new HashMap<EncodeHintType, String>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		try {
			BitMatrix matrix = writer.encode(contents, BarcodeFormat.QR_CODE, width, height, hints);
			
			// The crop square runs from the smaller top-left coordinate to the larger bottom-right
			// one, so it stays square and drops the quiet margin: set bits from (20,20) to
			// (179,179) give left 20, right 179 and widthpoint 160.
			int[] leftTopPoint = matrix.getTopLeftOnBit();
			int left = Math.min(leftTopPoint[0], leftTopPoint[1]);
			int[] rightBottomPoint = matrix.getBottomRightOnBit();
			int right = Math.max(rightBottomPoint[0], rightBottomPoint[1]);
			int widthpoint = right - left + 1;
			int[] pixels = new int[widthpoint * widthpoint];

			// Copies the square row by row into pixels, opaque black for set bits and opaque white
			// for the rest.
			for (int y = left, dy =0; y <= right ; y ++,dy++) {
				int offset = dy * widthpoint;
				for (int x = left, dx = 0; x <= right; x ++,dx++) {
					if (matrix.get(x, y)) {
						pixels[offset + dx] = 0xff000000;
					} else {
						pixels[offset + dx] = 0xffffffff;
					}
				}
			}
			bitmap = Bitmap.createBitmap(widthpoint, widthpoint, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, widthpoint, 0, 0, widthpoint, widthpoint);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * decode QRCode Bitmap
	 */
	public static String scanningImage(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		Result result = null;
		Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
		hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		try {
			QRCodeReader reader = new QRCodeReader();
			// Any failure, including no code found in the image, lands in the catch and yields
			// null, which is what the retry loop below checks for.
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))), hints);
			return result.getText();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * scanningImage QRCode from a file path, retrying with larger target heights
	 */
	public static String scanningImage(String path) {
		String result = null;
		// Tries target heights 400, 200 and 100 in turn and stops at the first decoded text; for a
		// 1600-pixel-tall image the sample sizes are 4, 8 and 16.
		float ratio = 400f;
		result = scanningImage(path, ratio);
		while (result == null && ratio / 2 >= 100f) {
			ratio = ratio / 2;
			result = scanningImage(path, ratio);
		}
		return result;
	}

	private static String scanningImage(String path, float ratio) {
		if (StringUtil.isEmpty(path))
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first decode only fills options.outHeight; the bitmap it returns is not used.
		options.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		int h = options.outHeight;
		// A height below ratio gives 0, which is clamped to 1 so the image is decoded at full
		// size.
		int sampleSize = (int) (h / ratio);
		if (sampleSize <= 0)
			sampleSize = 1;
		options.inSampleSize = sampleSize;
		bitmap = BitmapFactory.decodeFile(path, options);
		return scanningImage(bitmap);
	}
}
