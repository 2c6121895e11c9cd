package com.obtazo.library.abs;

/**
 * The library's activity base: AbsFragmentActivity under the name its callers use.
 */
public abstract class AbsActivity extends AbsFragmentActivity
{
}
