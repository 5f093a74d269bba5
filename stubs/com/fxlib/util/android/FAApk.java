/*
 * Replacement of the fxlib utility library (not served by any registry): Android's main thread.
 */
package com.fxlib.util.android;

import android.os.Handler;
import android.os.Looper;

public class FAApk {

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
