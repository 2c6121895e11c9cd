package com.obtazo.library;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.library.util.ToastUtil;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** What a user sees of the library's dialogs and toasts. */
public final class TestUi {
	/** Row i of the latest ContextMenuDialog, dividers included. */
	public static View menuRow(int i) {
		ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		return ((ViewGroup) content.getChildAt(0)).getChildAt(i);
	}

	/** The latest toast's text, once ToastUtil's thread has handled what was asked of it. */
	public static String toast() {
		Handler handler;
		do {
			Thread.yield();
			synchronized (ToastUtil.class) {
				handler = ReflectionHelpers.getStaticField(ToastUtil.class, "handler");
			}
		} while (handler == null);
		shadowOf(handler.getLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}
}
