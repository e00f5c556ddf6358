/*
 * Shows in a WebView the address passed in the name extra. It pauses and resumes the WebView along
 * with the activity by calling its onPause and onResume through reflection.
 */
package ru.lg.seller;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;

public class HtmlInfoActivity extends Activity {

    WebView vv;
    String name;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.htmlinfo1);

        // The launching intent must carry extras; without any, getExtras returns null and this
        // line throws.
        name = getIntent().getExtras().getString("name");

        vv = (WebView) findViewById(R.id.webView1);
        WebSettings settings = vv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setAllowFileAccess(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        vv.loadUrl(name);
    }

    @Override
    protected void onPause() {
        super.onPause();

        //stop web view
        callHiddenWebViewMethod("onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();

        //start web view
        callHiddenWebViewMethod("onResume");
    }

    /**
     * Looks up a public no-argument WebView method by name and invokes it on vv. If the method is
     * absent or fails, the exception is ignored and nothing happens.
     */
    private void callHiddenWebViewMethod(String name) {
        if (vv != null) {
            try {
                WebView.class.getMethod(name).invoke(vv);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

}
