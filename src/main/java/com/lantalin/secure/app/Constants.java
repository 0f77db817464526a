/*
 * Re-exports the generated DEBUG build flag, which is false here.
 */
package com.lantalin.secure.app;

import com.lantalin.secure.BuildConfig;

public class Constants {

    public static final boolean DEBUG = BuildConfig.DEBUG;
}
