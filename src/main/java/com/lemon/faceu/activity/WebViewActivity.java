/*
 * launch packs the title and url into extras and starts the activity. initContent reads them back,
 * sets the title and loads the page in a WebView with JavaScript on. Its plain WebViewClient keeps
 * followed links inside the view.
 */
package com.lemon.faceu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.view.TitleBar;
import com.lemon.faceuoversea.R;

/**
 * Shows one web page, given by url, under a title bar whose back arrow closes it.
 */
public class WebViewActivity extends FuActivity {
    /**
     * launch and initContent share these keys. A caller that builds its own Intent must use the
     * same two keys.
     */
    static final String EXTRA_TITLE = "web_title";
    static final String EXTRA_URL = "web_url";

    public static void launch(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_web_view;
    }

    @Override
    protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow finishes at once rather than stepping back through visited pages.
                finish();
            }
        });
        WebView webView = (WebView) findViewById(R.id.wv_web_view);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
