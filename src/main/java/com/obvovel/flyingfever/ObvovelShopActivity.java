/*
 * Shows a web page in a WebView and hands it an account token taken from the launching intent,
 * along with the URL and a version string. Whenever a page from the same scheme, host and port as
 * the starting URL finishes loading, becomes visible or reports progress, the token is written
 * into a global JavaScript variable. Script in the page can close the activity through a bridge
 * object. Back walks the web history before it leaves the activity.
 */
package com.obvovel.flyingfever;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class ObvovelShopActivity extends AppCompatActivity
{
	public class NCStoreInterface {
		private NCStoreInterface() {
		}

		@JavascriptInterface
		public void close() {
			finish();
		}
	}

	private WebView shopWebView;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview_layout);

		this.shopWebView = findViewById(R.id.webview);

		String url = getIntent().getStringExtra("url");
		String ncidToken = getIntent().getStringExtra("ncidToken");
		String gcsVersion = getIntent().getStringExtra("gcsVersion");

		// The token is placed between double quotes as it stands; a missing extra becomes the text
		// null through string concatenation.
		String ncidScript = "window.NCID_WEBVIEW_ACCOUNT = \""+ncidToken+"\";";
		// Final copy so the anonymous clients below can capture the starting URL for their origin
		// checks.
		final String shopUrl = url;

		this.shopWebView.addJavascriptInterface(new NCStoreInterface(), "NCStoreWebView");

		WebViewClient webViewClient = new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Only pages of the starting origin get the token; a link to another site loads
				// without the variable being set.
				if ( isSameOrigin(url, shopUrl) )
					view.evaluateJavascript(ncidScript, null);
			}

			@Override
			public void onPageCommitVisible(WebView view, String url) {
				super.onPageCommitVisible(view, url);
				// Setting the variable again at each stage keeps it present after the page's own
				// script runs or the document is replaced.
				if ( isSameOrigin(url, shopUrl) )
					view.evaluateJavascript(ncidScript, null);
			}
		};

		this.shopWebView.setWebViewClient(webViewClient);

		WebChromeClient webChromeClient = new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Runs on every progress step, so the same assignment can repeat many times during
				// one load; getUrl() may still be null early, which isSameOrigin rejects.
				if ( isSameOrigin(view.getUrl(), shopUrl) )
					view.evaluateJavascript(ncidScript, null);
			}
		};

		this.shopWebView.setWebChromeClient(webChromeClient);

		// Passing true also drops cached disk files, so the page is fetched fresh each time the
		// activity opens.
		this.shopWebView.clearCache(true);

		WebSettings webSettings = this.shopWebView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		// The version string is appended after a space to the default agent, not substituted for
		// it.
		webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + gcsVersion);
		webSettings.setDomStorageEnabled(true);
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

		this.shopWebView.loadUrl(url);
	}

	private static boolean isSameOrigin(String pageUrl, String baseUrl)
	{
		if ( pageUrl == null || baseUrl == null )
			return false;
		Uri page = Uri.parse(pageUrl);
		Uri base = Uri.parse(baseUrl);
		return base.getScheme() != null && base.getScheme().equalsIgnoreCase(page.getScheme())
				&& base.getHost() != null && base.getHost().equalsIgnoreCase(page.getHost())
				&& base.getPort() == page.getPort();
	}

	@Override
	public void onBackPressed()
	{
		// The null check covers a back press arriving before onCreate has assigned the view.
		if ( this.shopWebView != null && this.shopWebView.canGoBack() )
			this.shopWebView.goBack();
		else
			super.onBackPressed();
	}
}
