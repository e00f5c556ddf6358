/*
 * Base screen for web pages that swaps a loading indicator with the page view, for both a stock
 * WebView and a Crosswalk view. The two fields are left for subclasses to fill.
 */
package ru.lg.seller.base.webview;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.wang.avi.AVLoadingIndicatorView;

import org.xwalk.core.XWalkView;

public class BaseWebActivity extends Activity {
    protected AVLoadingIndicatorView mProgressBar;
    protected BaseXWalkView xWalkWebView;

    // the progress shows while a page loads, the page after
    public void showProgress(boolean show, WebView view, ProgressBar progress) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the page's layout space while it loads.
        view.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    public void showProgressXWalk(boolean show, XWalkView view, AVLoadingIndicatorView progress) {
        if (show)
            progress.show();
        else
            progress.hide();
        view.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }
}
