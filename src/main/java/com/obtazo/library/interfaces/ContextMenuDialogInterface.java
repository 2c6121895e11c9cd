package com.obtazo.library.interfaces;

import android.view.View;

import com.obtazo.library.dialog.ContextMenuDialog;

/**
 * A host of the ContextMenuDialog: the int is the caller's position or menu id, -1 when omitted.
 */
public interface ContextMenuDialogInterface
{
	void showMenuDialog(View source);

	void showMenuDialog(View source, int menuId);

	void showMenuDialog(View source, boolean cancelable);

	void showMenuDialog(View source, int menuId, boolean cancelable);

	void onCreateMenuDialog(ContextMenuDialog dialog, View source);
}
