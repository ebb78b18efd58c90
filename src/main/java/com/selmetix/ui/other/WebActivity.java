package com.selmetix.ui.other;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.selmetix.ui.R;

/**
 * Shows a web page (agreement, privacy policy) under the title given in WEB_TITLE_KEY; the
 * address comes in WEB_CONNECT_KEY.
 */
public class WebActivity extends BaseActivity {
    public static final String WEB_TITLE_KEY = "WEB_TITLE_KEY";
    public static final String WEB_CONNECT_KEY = "WEB_CONNECT_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        findViewById(R.id.webBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleView = findViewById(R.id.webTitleText);
        // A missing title extra leaves the title empty.
        titleView.setText(getIntent().getStringExtra(WEB_TITLE_KEY));

        WebView webView = findViewById(R.id.webView);
        // Links open inside this page instead of an outside browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra(WEB_CONNECT_KEY);
        // Without an address the web view stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
