/*
 * Caps the byte length of edited text: each change cancels and reposts a 100 ms main-thread task,
 * so a burst of typing is checked once after it settles. The task deletes one character at a time
 * before the cursor, or at the end, until the bytes fit within maxLength, then shows an error
 * toast if anything was removed.
 */
package com.obtazo.library.listener;

import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.ToastUtil;

public class LimitTextWatcher implements TextWatcher,Runnable {

    public LimitTextWatcher(int maxLength) {
        this.maxLength=maxLength;
    }

    private boolean isChanging;

    private int maxLength;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    private Editable s;

    @Override
    public void afterTextChanged(Editable s) {
        this.s = s;

        MainHandlerUtil.removeCallbacks(this);
        MainHandlerUtil.postDelayed(this,100);
    }

    @Override
    public void run() {
        // A maxLength of zero or less turns the limit off.
        if (!isChanging && maxLength>0) {
            if (s.length() > 0) {
                isChanging = true;

                boolean execuateEdit = false;

                // Bytes use the default charset, UTF-8 on Android; with maxLength 4 and "abcdef"
                // with the cursor at the end, "f" then "e" are deleted, leaving "abcd".
                while (s.length() > 0 && s.toString().getBytes().length > maxLength) {
                    execuateEdit = true;

                    int end = Selection.getSelectionEnd(s);
                    //光标在最前或无光标时从末尾截取
                    if (end <= 0) {
                        end = s.length();
                    }
                    //截取新字符串
                    final int offsetBefore = TextUtils.getOffsetBefore(s, end);
                    if (end != offsetBefore) {
                        s.delete(Math.min(end, offsetBefore), Math.max(end, offsetBefore));
                    }
                }

                if (execuateEdit) {
                    ToastUtil.showErrorToast("超过字数限制");
                }

                isChanging = false;
            }
        }
    }
}
