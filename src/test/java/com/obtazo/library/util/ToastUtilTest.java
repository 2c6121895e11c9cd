/*
 * Checks that ToastUtil shows ok and error toasts whether called on the main thread or a worker
 * thread. Also checks that TextUtil.textTovertical splits text into lines of a given length.
 */
package com.obtazo.library.util;

import com.obtazo.library.TestApplication;
import com.obtazo.library.TestUi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ToastUtilTest {
	@Test
	public void okAndErrorToastsShowFromAnyThread() throws Exception {
		ToastUtil.showOkToast("已收藏");
		assertEquals("已收藏", TestUi.toast());
		Thread worker = new Thread() {
			@Override
			public void run() {
				ToastUtil.showErrorToast("网络异常");
			}
		};
		worker.start();
		// join makes sure the worker's call has returned before the toast text is read.
		worker.join();
		assertEquals("网络异常", TestUi.toast());
		// Both calls reached the screen, including the one made off the main thread.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void textTovertical() {
		// Five characters in chunks of 2 give 2 + 2 + 1, joined by newlines, with no trailing
		// newline.
		assertEquals("学而\n时习\n之", TextUtil.textTovertical("学而时习之", 2));
		// Text no longer than the chunk size comes back unchanged, as does empty text.
		assertEquals("论语", TextUtil.textTovertical("论语", 2));
		assertEquals("", TextUtil.textTovertical("", 3));
	}
}
