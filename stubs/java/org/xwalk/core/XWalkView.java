// Stand-in for Crosswalk's XWalkView: a plain android.webkit.WebView; the browser engine is not rebuilt.
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XWalkView extends WebView {

    public XWalkView(Context context) {
        super(context);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unlike Crosswalk, which loads a non-empty content string as the page, this stub ignores
     * content and loads only url.
     */
    public void load(String url, String content) {
        loadUrl(url);
    }

    public void setUIClient(final XWalkUIClient client) {
        final XWalkView self = this;
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                client.onPageLoadStarted(self, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                client.onPageLoadStopped(self, url, XWalkUIClient.LoadStatus.FINISHED);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                ValueCallback<Uri> single = new ValueCallback<Uri>() {
                    @Override
                    public void onReceiveValue(Uri uri) {
                        callback.onReceiveValue(uri == null ? null : new Uri[] {uri});
                    }
                };
                client.openFileChooser(self, single, TextUtils.join(",", params.getAcceptTypes()),
                        params.isCaptureEnabled() ? "true" : "false");
                return true;
            }
        });
    }

    /**
     * Empty here, whereas Crosswalk forwards activity results such as file picks to the view.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
