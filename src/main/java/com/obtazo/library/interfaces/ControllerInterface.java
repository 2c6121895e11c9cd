package com.obtazo.library.interfaces;

import com.obtazo.library.dialog.ContextMenuDialog;

/**
 * A screen or adapter that hosts the menu dialog and takes its selections.
 */
public interface ControllerInterface extends ContextMenuDialogInterface, ContextMenuDialog.OnMemuItemSelectedListener
{
}
