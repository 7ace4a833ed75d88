/*
 * Shows the page named by the "url" intent extra in a WebView with JavaScript enabled, and keeps
 * followed links inside that same view.
 */
package com.quarolin.buyer.activity;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quarolin.buyer.R;

public class CreditWebViewActivity extends BaseActivity{

    private WebView creditWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_web_view);
        Bundle extras = getIntent().getExtras();
        // Reads the address from the "url" extra; the page is loaded only after the WebView is
        // configured below.
        String url = extras.getString("url");
        creditWebView = findViewById(R.id.credit_activity_webview);
        creditWebView.getSettings().setJavaScriptEnabled(true);

        // A default WebChromeClient is set so that page events such as script alerts get the
        // standard WebView handling.
        creditWebView.setWebChromeClient(new WebChromeClient());

        // Links load inside this WebView instead of being handed to another app: the string
        // overload loads the link itself and returns true, the request overload returns false.
        creditWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                view.loadUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }
        });
        creditWebView.loadUrl(url);

        // Logs the loaded address at verbose level under the tag url.
        Log.v("url", url);
    }
}
