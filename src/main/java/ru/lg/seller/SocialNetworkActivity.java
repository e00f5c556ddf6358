/*
 * Runs a social network login in a WebView. It loads the URL passed in the "url" extra and watches
 * each finished page for an access_token query parameter. A non-empty token marks the user as
 * signed in through UserPreference, with the social network login type, and returns to
 * SettingsActivity. An empty token shows an error toast, and a missing one lets the user keep
 * browsing.
 */
package ru.lg.seller;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import ru.lg.seller.base.UserPreference;
import ru.lg.seller.base.webview.BaseWebActivity;

public class SocialNetworkActivity extends BaseWebActivity {

	WebView mWebView;
	ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_network);

		CookieSyncManager.createInstance(this.getApplicationContext());
		CookieManager cookieManager = CookieManager.getInstance();
		// All stored WebView cookies are dropped, so the login page opens with no earlier session.
		cookieManager.removeAllCookie();

		// The launching intent must carry extras with a "url" string; without extras getExtras()
		// is null and this line throws.
		String url_link = this.getIntent().getExtras().getString("url");
		System.out.println("START: " + url_link);
		mWebView = (WebView) findViewById(R.id.webView);
		mProgressBar = (ProgressBar) findViewById(R.id.contest_progress);

		mProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE,
				PorterDuff.Mode.SRC_IN);

		WebViewClient mClient = new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The progress bar is shown while a page loads and hidden again in onPageFinished.
				SocialNetworkActivity.this.showProgress(true, mWebView,
						mProgressBar);

			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Uri u = Uri.parse(url);
				// Only the query part is read. For "…/cb?access_token=abc" this gives "abc", for
				// "…/cb?access_token=" it gives "" and the error toast, and with no such parameter
				// it gives null and nothing happens.
				String token = u.getQueryParameter("access_token");
				SocialNetworkActivity.this.showProgress(false, mWebView,
						mProgressBar);
				if ("".equals(token)) {
					Toast.makeText(getApplicationContext(),
							"Ошибка привязки аккаунта, пожалуйста попробуйте снова",
							Toast.LENGTH_SHORT).show();
				}
				if (token != null && !token.isEmpty()) {
					UserPreference.setAccessToken(token);
					UserPreference.setAuth(true);
					UserPreference.setAuthType(Constants.Attribute.User.LoginType.SOCIAL_NETWORK);

					Intent intent = new Intent(
							SocialNetworkActivity.this.getApplicationContext(),
							SettingsActivity.class);
					startActivity(intent);
					// The login screen closes after handing over to SettingsActivity.
					SocialNetworkActivity.this.finish();
				}
			}
		};
		mWebView.setWebViewClient(mClient);
		mWebView.loadUrl(url_link);
		mWebView.clearCache(true);
		mWebView.clearHistory();
	}
}
