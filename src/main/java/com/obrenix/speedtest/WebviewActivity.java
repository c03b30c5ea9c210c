/*
 * Opens a full-screen WebView on the page URL taken from string resources. Setting a plain
 * `WebViewClient` keeps link navigation inside this WebView rather than passing it to another app.
 */
package com.obrenix.speedtest;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the ad page in a WebView.
 */
public class WebviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getString(R.string.ad_page_url));
    }
}
