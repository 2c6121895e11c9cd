/*
 * Bottom-anchored menu dialog that builds its rows lazily: callers queue Items through add or
 * addItem, then show turns each queued item into a clickable TextView in one vertical
 * LinearLayout, with an optional title row above and a cancel row below when the dialog is
 * cancelable. Each row carries its list index as the view tag, and onClick uses that index to
 * dismiss and report title, group id, item id and the public position field to the listener.
 * Tapping the untagged cancel row or touching outside goes through cancel and onCancel to the
 * listener's cancel callback. Items added after the first show are never rendered, because rows
 * are only built while the layout is empty.
 */
package com.obtazo.library.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtazo.library.R;
import com.obtazo.library.util.DipUtil;

import java.util.ArrayList;
import java.util.List;

public final class ContextMenuDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * Insertion order here decides each row's index tag and its top, middle or bottom background.
     */
    private List<Item> items = new ArrayList<ContextMenuDialog.Item>();

    private final int line_color = Color.parseColor("#b1b1b1");
    /**
     * One spacing value used for the layout padding, every row's padding and the cancel row's top
     * margin.
     */
    private final int padding = DipUtil.getIntDip(10);
    private int textGravity = Gravity.CENTER;

    private final int text_color = Color.parseColor("#007aff");

    /**
     * The view v is returned unchanged in both listener callbacks; cancelable is read once by
     * init, so changing it later has no effect.
     */
    public ContextMenuDialog(final View v, final boolean cancelable, final OnMemuItemSelectedListener onMemuItemSelectedListener) {
        super(v.getContext(), R.style.context_munu_dialog);

        this.onMemuItemSelectedListener = onMemuItemSelectedListener;
        this.cancelable = cancelable;
        this.source = v;

        init();
    }

    private LinearLayout layout;
    /**
     * Shared by every divider line and created on the first divider, so all dividers get the same
     * one-unit height.
     */
    private LinearLayout.LayoutParams params;
    private OnMemuItemSelectedListener onMemuItemSelectedListener;
    private String title;

    private boolean cancelable;

    public void setTextGravity(int textGravity) {
        this.textGravity = textGravity;
    }

    private void init() {
        layout = new LinearLayout(getContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        layout.setPadding(padding, padding, padding, padding);
        layout.setOrientation(LinearLayout.VERTICAL);

        Window dialogWindow = getWindow();

        dialogWindow.setGravity(Gravity.BOTTOM);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // In portrait the width from the dialog style is kept; in landscape a 1920-pixel-wide
        // screen gives a 960-pixel dialog.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.width = DipUtil.getScreenWidth() >> 1;//横屏取宽度一半
        }
        lp.height = LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);

        setContentView(layout);

        // Cancelable dialogs close on outside touch and report it through onCancel; otherwise back
        // and outside touches are both ignored.
        if (cancelable) {
            setCanceledOnTouchOutside(true);
            setOnCancelListener(this);
        } else {
            setCancelable(false);
        }
    }

    /**
     * A gravity of 0 falls back to the dialog's textGravity, and an iconResId of 0 means no icon.
     */
    public static final class Item {
        public int itemId;// id
        public int groupId;// 组id
        public CharSequence title;

        public int iconResId;//图标
        public boolean isRed;//是否高亮红显
        public int gravity;//文字对齐方式

        public Item(int groupId, int itemId, CharSequence title) {
            this.groupId = groupId;
            this.itemId = itemId;
            this.title = title;
        }
    }

    public final void add(int groupId, int itemId, CharSequence title) {
        items.add(new Item(groupId, itemId, title));
    }

    public final void add(int groupId, int itemId, CharSequence title, boolean isRed) {
        Item item = new Item(groupId, itemId, title);
        item.isRed = isRed;

        items.add(item);
    }

    public final void addItem(Item item) {
        items.add(item);
    }

    /**
     * Passed to the listener unchanged, so callers set it before show, for example to the adapter
     * position the menu was opened for.
     */
    public int position;

    @Override
    public final void show() {
        int size = items.size();

        // With no items show does nothing, so the dialog never appears.
        if (size > 0) {
            if (layout.getChildCount() == 0) {
                if (title != null && !title.isEmpty()) {
                    addTitleView();
                }

                for (int i = 0; i < size; i++) {
                    addView(i, size);
                }

                if (cancelable) {
                    addCancelView();
                }
            }

            super.show();
        }
    }

    private void addTitleView() {
        TextView textView = new TextView(getContext());

        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView.setTextColor(Color.WHITE);

        textView.setGravity(textGravity);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(title);

        layout.addView(textView);
    }

    private void addCancelView() {
        // Shares the row styling and click listener but gets no tag, which is how onClick
        // recognises it; the top margin separates it from the item block.
        TextView textView = getTextView();
        textView.setBackgroundResource(R.drawable.selector_button_single);

        textView.setGravity(Gravity.CENTER);
        textView.setText("取消");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = padding;
        textView.setLayoutParams(params);

        layout.addView(textView);
    }

    /**
     * Adds a divider before every row except the first, then picks the background by place: with 3
     * items, rows 0, 1 and 2 get top, middle and bottom, while a single item gets the single
     * background.
     */
    private void addView(int i, int size) {
        TextView textView = getTextView();

        textView.setTag(i);

        Item item = items.get(i);

        textView.setText(item.title);
        if (item.isRed) {
            textView.setTextColor(Color.RED);
        }

        if (item.gravity > 0) {
            textView.setGravity(item.gravity);
        } else {
            textView.setGravity(textGravity);
        }

        if (item.iconResId > 0) {
            Drawable drawable = getContext().getResources().getDrawable(item.iconResId);
            // setCompoundDrawables draws nothing without bounds, so they are set to the drawable's
            // minimum size first.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

            textView.setCompoundDrawables(drawable, null, null, null);
        }

        if (i > 0) {
            View line = new View(getContext());
            line.setBackgroundColor(line_color);

            if (params == null) {
                params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DipUtil.getIntDip(1));
            }

            line.setLayoutParams(params);

            layout.addView(line);
        }

        if (size == 1) {
            textView.setBackgroundResource(R.drawable.selector_button_single);
        } else if (i == 0) {
            textView.setBackgroundResource(R.drawable.selector_button_top);
        } else if (i == size - 1) {
            textView.setBackgroundResource(R.drawable.selector_button_bottom);
        } else {
            textView.setBackgroundResource(R.drawable.selector_button_middle);
        }

        layout.addView(textView);
    }

    private TextView getTextView() {
        TextView textView = new TextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        textView.setTextColor(text_color);
        textView.setPadding(padding, padding, padding, padding);
        textView.setOnClickListener(this);
        return textView;
    }

    private View source;

    @Override
    public final void onClick(View v) {
        // A null tag means the cancel row was tapped; with no listener, item taps are also treated
        // as a cancel.
        if (onMemuItemSelectedListener == null || v.getTag()==null) {
            cancel();
        } else {
            // dismiss, unlike cancel, does not fire onCancel, so a selection never also reports a
            // cancellation.
            dismiss();

            Item item = items.get((Integer) v.getTag());
            onMemuItemSelectedListener.onMemuDialogItemSelected(source, item.title, item.groupId, item.itemId, position);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (onMemuItemSelectedListener != null) {
            onMemuItemSelectedListener.onMemuDialogCancel(source);
        }
    }

    @Override
    public final void setTitle(CharSequence title) {
        // Stored as a String for the empty check in show, so it only takes effect before the first
        // show and a null title throws.
        this.title = title.toString();
    }

    public final void setOnMemuItemSelectedListener(OnMemuItemSelectedListener onMemuItemSelectedListener) {
        this.onMemuItemSelectedListener = onMemuItemSelectedListener;
    }

    public static interface OnMemuItemSelectedListener {
        public void onMemuDialogItemSelected(View v, CharSequence title, int groupId, int itemId, int position);

        public void onMemuDialogCancel(View v);
    }
}
