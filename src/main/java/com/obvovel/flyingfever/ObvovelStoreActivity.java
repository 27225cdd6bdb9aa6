/*
 * Shows a store page in a WebView, starting from a URL passed in the launching intent, and writes
 * an account token from the same intent into the page as a global JavaScript value. Three
 * callbacks inject the token, each only while the current URL shares scheme, host and port with
 * the start URL. Pages can end the activity through a JavaScript bridge, and the back key steps
 * through WebView history before leaving.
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

import org.json.JSONObject;

public class ObvovelStoreActivity extends AppCompatActivity {

    private WebView storeWebView;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        storeWebView = findViewById(R.id.webview);

        // A missing extra leaves these null: String.valueOf turns a null token into the text
        // "null", and a null version appends " null" to the user agent.
        String gcsURL = getIntent().getStringExtra("url");
        String accountID = getIntent().getStringExtra("ncidToken");
        String gcsVersion = getIntent().getStringExtra("gcsVersion");
        // The token is quoted and escaped as a string literal before being injected
        String js = "window.NCID_WEBVIEW_ACCOUNT = " + JSONObject.quote(String.valueOf(accountID)) + ";";

        // Page scripts reach close() below as window.NCStoreWebView.close().
        storeWebView.addJavascriptInterface(new NCStoreInterface(), "NCStoreWebView");

        WebViewClient webClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (isSameOrigin(gcsURL, url)) {
                    view.evaluateJavascript(js, null);
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                if (isSameOrigin(gcsURL, url)) {
                    view.evaluateJavascript(js, null);
                }
            }
        };
        storeWebView.setWebViewClient(webClient);
        // Progress callbacks fire several times per load, so the same assignment may run
        // repeatedly, each run rewriting the same value.
        WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (isSameOrigin(gcsURL, view.getUrl())) {
                    view.evaluateJavascript(js, null);
                }
            }
        };
        storeWebView.setWebChromeClient(chromeClient);


        storeWebView.clearCache(true);
        WebSettings webSettings = storeWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString(webSettings.getUserAgentString()+" "+gcsVersion);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        storeWebView.loadUrl(gcsURL);
    }

    private static boolean isSameOrigin(String expected, String actual) {
        if (expected == null || actual == null) {
            return false;
        }
        Uri a = Uri.parse(expected);
        Uri b = Uri.parse(actual);
        return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
                && a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
                && a.getPort() == b.getPort();
    }

    public class NCStoreInterface {
        private NCStoreInterface() {}

        @JavascriptInterface
        public void close() {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves to the previous page while the WebView has history, and uses the default
        // behaviour only when there is none.
        if(storeWebView != null && storeWebView.canGoBack())
            storeWebView.goBack();
        else
            super.onBackPressed();
    }
}
