/*
 * Stand-in for Chaquopy's AndroidPlatform (com.chaquo.python.android); see com.chaquo.python.Python.
 * On this machine the interpreter is python3, so the context is not needed.
 */
package com.chaquo.python.android;

import android.content.Context;

import com.chaquo.python.Python;

public class AndroidPlatform extends Python.Platform {

    public AndroidPlatform(Context ctx) {
    }
}
