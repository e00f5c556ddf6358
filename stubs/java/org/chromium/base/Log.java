// Stand-in for Chromium's org.chromium.base.Log: hands on to android.util.Log.
package org.chromium.base;

public class Log {

    public static void e(String tag, String message, Throwable tr) {
        android.util.Log.e(tag, message, tr);
    }
}
