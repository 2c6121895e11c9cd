package com.obtazo.library;

import com.obtazo.library.abs.AbsApplication;

/**
 * The application a library caller would write, for the library's tests.
 */
public class TestApplication extends AbsApplication
{
}
