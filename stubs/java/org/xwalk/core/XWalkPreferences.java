// Stand-in for Crosswalk's XWalkPreferences: only remote debugging, mapped onto android.webkit.WebView.
package org.xwalk.core;

import android.webkit.WebView;

public class XWalkPreferences {

    public static final String REMOTE_DEBUGGING = "remote-debugging";

    public static void setValue(String key, boolean enabled) {
        // Other keys do nothing here. Crosswalk has more.
        if (REMOTE_DEBUGGING.equals(key)) {
            WebView.setWebContentsDebuggingEnabled(enabled);
        }
    }
}
