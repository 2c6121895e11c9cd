/*
 * Checks that AbsPayHelper's protected callbacks forward start, success and failure to its
 * listener in call order. It also checks that a failure message shows as a toast, while an empty
 * failure message shows none.
 */
package com.obtazo.library.abs;

import android.app.Activity;

import com.obtazo.library.TestApplication;
import com.obtazo.library.TestUi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AbsPayHelperTest {
	@Test
	public void startSuccessAndFailureReachListenerAndFailureToasts() {
		final List<String> calls = new ArrayList<>();
		AbsPayHelper helper = new AbsPayHelper(new AbsPayHelper.OnPayResultListener() {
			@Override
			public void onPaySuccess() {
				calls.add("success");
			}

			@Override
			public void onPayStart() {
				calls.add("start");
			}

			@Override
			public void onPayFailed(String error) {
				calls.add("failed " + error);
			}
		}) {
			@Override
			public void goToPay(Activity activity, String subject, String body, String price, float totalPrice, String orderId) {
				onPayStart();
				onSuccess();
				onFail("余额不足");
				// An empty error still reaches onPayFailed but raises no toast, which is why the
				// toast count below is 1.
				onFail("");
			}
		};
		// A null activity is enough here because the overridden goToPay never touches it.
		helper.goToPay(null, "论语", "全本", "9.9", 9.9f, "1");
		assertEquals("[start, success, failed 余额不足, failed ]", calls.toString());
		assertEquals("余额不足", TestUi.toast());
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
