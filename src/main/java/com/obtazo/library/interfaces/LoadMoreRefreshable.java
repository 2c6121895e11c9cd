package com.obtazo.library.interfaces;

/**
 * A view with both pull-to-refresh and load-more.
 */
public interface LoadMoreRefreshable extends Refreshable, LoadMoreable
{
}
