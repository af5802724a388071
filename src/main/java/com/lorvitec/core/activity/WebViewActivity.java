package com.lorvitec.core.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvitec.core.R;

/**
 * Shows the page given by the String extra "url" under the action bar title "title" (an empty
 * title keeps the bar empty). Links open inside the same view.
 */
public class WebViewActivity extends BaseActivity {
    public static final String URL = "url";
    public static final String TITLE = "title";

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.core_web_view);

        String title = getIntent().getStringExtra(TITLE);
        if (title != null)
            setTitle(title);

        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(URL));
    }
}
