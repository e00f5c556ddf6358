/*
 * Loads into a BaseXWalkView the address passed in the "name" extra, with zoom off and the cache
 * cleared first.
 */
package ru.lg.seller;

import android.app.Activity;
import android.os.Bundle;

import org.xwalk.core.XWalkPreferences;

import ru.lg.seller.base.webview.BaseXWalkView;

public class PortHtmlInfoActivity extends Activity {
	String name; 
	
	BaseXWalkView xWalkWebView;
  
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);	    	    
	    setContentView(R.layout.htmlinfo);
	    
	    Bundle extras = getIntent().getExtras();

        // The caller must supply the "name" extra; it is used as the address to load.
        name = extras.getString("name"); 

        xWalkWebView = (BaseXWalkView) findViewById(R.id.webView1);
        // Remote debugging of the web view is on only in debug builds.
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, BuildConfig.DEBUG);
		xWalkWebView.getSettings().setSupportZoom(false);  
		
		System.out.println("TWO:"+name);
		// Clears the cache before loading, so the page is fetched again instead of served from
		// cache.
		xWalkWebView.clearCache(true);
		xWalkWebView.load(name, null);
	}
}
