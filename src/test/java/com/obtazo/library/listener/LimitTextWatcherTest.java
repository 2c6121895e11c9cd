/*
 * Checks that LimitTextWatcher(5) cuts an EditText to five bytes, which for these ASCII letters is
 * five characters. Appending "defg" to "abc" leaves "abcde". Inserting "xy" at index 2 of the full
 * text changes nothing and shows the "超过字数限制" toast.
 */
package com.obtazo.library.listener;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.obtazo.library.TestApplication;
import com.obtazo.library.TestUi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LimitTextWatcherTest {
	@Test
	public void inputIsCutToByteLimit() {
		EditText edit = new EditText(Robolectric.buildActivity(Activity.class).setup().get());
		edit.addTextChangedListener(new LimitTextWatcher(5));
		edit.append("abc");
		edit.append("defg");
		// Gives the looper 100 ms so any posted trimming runs before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("abcde", edit.getText().toString());
		edit.setSelection(2);
		edit.getText().insert(2, "xy");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("abcde", edit.getText().toString());
		assertEquals("超过字数限制", TestUi.toast());
	}
}
