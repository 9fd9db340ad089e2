/*
 * initContent wires the title bar's back arrow to onBackPressed, gets the address from pageUrl and
 * loads it in the WebView. onBackPressed steps back through the WebView's page history before it
 * leaves the screen.
 */
package com.lemon.faceu.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.view.TitleBar;
import com.lemon.faceuoversea.R;

/**
 * Shows a web page the app links to: the url in the "param2" extra, else the page a deep link
 * ("uri_cmd_full" extra) names in its "url" parameter. Without a page it closes at once.
 */
public class DeepLinkWebViewActivity extends com.lemon.faceu.uimodule.base.FuActivity {
    static final String TAG = "DeepLinkWebViewActivity";

    WebView webView;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_deeplink_webview;
    }

    @Override
    protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        TitleBar titleBar = (TitleBar) contentContainer.findViewById(R.id.title_bar);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        webView = (WebView) contentContainer.findViewById(R.id.wv_deeplink);
        // A plain WebViewClient makes links the user follows load inside this WebView instead of
        // going out to a browser.
        webView.setWebViewClient(new WebViewClient());

        // webView is set before this check, so a back press that comes during the early finish
        // still finds a view to ask.
        String url = pageUrl();
        Logger.i(TAG, "open page: " + url);
        if (StringUtils.isEmpty(url)) {
            finish();
            return;
        }
        webView.loadUrl(url);
    }

    /**
     * A non-empty param2 wins. Without it, a deep link Uri whose query holds url=X and no param2
     * gives X. A missing Uri or url parameter gives null.
     */
    String pageUrl() {
        String url = getIntent().getStringExtra("param2");
        if (!StringUtils.isEmpty(url)) {
            return url;
        }
        Uri uri = getIntent().getParcelableExtra("uri_cmd_full");
        return null == uri ? null : uri.getQueryParameter("url");
    }

    @Override
    public void onBackPressed() {
        // The null check covers a back press that comes before initContent has set webView.
        if (null != webView && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }
}
