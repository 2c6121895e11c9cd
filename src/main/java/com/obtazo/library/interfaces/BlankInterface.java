package com.obtazo.library.interfaces;

/**
 * A list with blank space above its first and below its last row, in px.
 */
public interface BlankInterface
{
	int getBlankHeaderHeight();

	void setBlankHeaderHeight(int blankHeaderHeight);

	int getBlankFooterHeight();

	void setBlankFooterHeight(int blankFooterHeight);
}
