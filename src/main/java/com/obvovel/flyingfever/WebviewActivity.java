/*
 * Loads the address from the launching intent into a WebView set up in onCreate, and lets the back
 * key walk that view's history before the activity closes.
 */
package com.obvovel.flyingfever;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the page from the "url" extra in a WebView; links open in it too.
 */
public class WebviewActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        webView = findViewById(R.id.webview);
        // A WebView without its own client hands link taps to another app; this default client
        // keeps them here.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // webView is set only in onCreate, so the null check covers a press before then.
        if(webView != null && webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }
}
