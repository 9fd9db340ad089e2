/*
 * Shows the agreement page in a full-screen WebView under a title bar whose navigation button
 * closes the screen. Three views share the space: the web view, a loading indicator shown only for
 * retries, and an error view that retries when tapped. Main-frame errors set loadFailed, which
 * onPageFinished() reads to keep the error view up. Network errors hide the web view at once,
 * while HTTP errors do so after a delay posted on mHandler; retryLoad() and onPageStarted() bring
 * the page back.
 */
package com.lemon.faceu.camera;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lemon.faceu.common.device.DeviceInfo;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.view.TitleBar;
import com.lemon.faceuoversea.R;

public class PrivateProtocolFragment extends FullScreenFragment {

    ///////////////////////////////////////////////////////////////////////////
    // views
    ///////////////////////////////////////////////////////////////////////////

    WebView webView;
    /** loading icon **/
    View loadingView;
    /** error text **/
    View errorView;


    ///////////////////////////////////////////////////////////////////////////
    // consts
    ///////////////////////////////////////////////////////////////////////////

    final int textZoom = 100;


    ///////////////////////////////////////////////////////////////////////////
    // vars
    ///////////////////////////////////////////////////////////////////////////

    boolean loadFailed = false;
    /**
     * All delayed posts go through this main-looper handler, so onDestroyView() can drop them
     * together.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    ///////////////////////////////////////////////////////////////////////////
    // lifecycle
    ///////////////////////////////////////////////////////////////////////////

    public PrivateProtocolFragment() {
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_private_protocol;
    }

    @Override
    protected void onContentCreated(View containerView, Bundle savedInstanceState) {
        // Views are bound first because initWebView() and the click listener below use these
        // fields.
        bindViews(containerView);
        TitleBar titleBar = (TitleBar) containerView.findViewById(R.id.title_bar);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrivateProtocolFragment.this.finish();
            }
        });

        initWebView();
        errorView.setOnClickListener(retryClickListener);
    }

    @Override
    public void onDestroyView() {
        // A null token removes every pending post, so the delayed error runnable cannot touch
        // views after they are destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    ///////////////////////////////////////////////////////////////////////////
    // init
    ///////////////////////////////////////////////////////////////////////////

    /**
     * look up views
     */
    void bindViews(View containerView) {
        webView = (WebView) containerView.findViewById(R.id.wv_private_protocol);
        loadingView = containerView.findViewById(R.id.gv_pay_loading);
        errorView = containerView.findViewById(R.id.txt_pay_help_load_error);

        // Start state: only the web view shows, since the loading indicator is used for retries
        // alone.
        setLoadingVisible(false);
        setErrorVisible(false);
        setWebViewVisible(true);
    }

    void setWebViewVisible(boolean visible) {
        webView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void setLoadingVisible(boolean visible) {
        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void setErrorVisible(boolean visible){
        errorView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void initWebView() {

        removeJavascriptInterface();

        webView.loadUrl(getAgreementUrl());
        webView.setWebViewClient(webViewClient);

        // Pins text zoom at 100 percent, the WebView scale for unscaled text.
        WebSettings webSettings = webView.getSettings();
        webSettings.setTextZoom(textZoom);
    }

    void retryLoad(){
        // The error view is hidden and loading is shown before the reload; onPageStarted() then
        // shows the web view, and onPageFinished() hides loading.
        setErrorVisible(false);
        setLoadingVisible(true);
        webView.loadUrl(getAgreementUrl());
        // Cleared after loadUrl(), whose load reports through the client callbacks later; those
        // callbacks can set the flag again.
        loadFailed = false;
    }

    private String getAgreementUrl() {
        // Picks one of two fixed agreement addresses by region.
        boolean isOverseas = DeviceInfo.isOverseas();
        String url = "https://static.app.example/terms/agreement.html";
        if (isOverseas) {
            url = "https://app.example/agreement.html";
        }

        return url;
    }

    void removeJavascriptInterface() {
        /*
         * Remove the internal searchBoxJavaBridge_ object.
         * Requires API level 11.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // listeners
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 重试点击的事件
     */
    View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            retryLoad();
        }
    };

    /**
     * web page 操作的监听
     */
    WebViewClient webViewClient = new WebViewClient(){

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each load starts with the web view shown again, undoing a hide left over from an
            // earlier error.
            setWebViewVisible(true);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Trace: a main-frame error sets loadFailed, so when the page finishes the error view
            // stays up and loading goes away; on success only loading is hidden.
            if(loadFailed){
                setErrorVisible(true);
            }else{
                setLoadingVisible(false);
            }
            setLoadingVisible(false);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This overload is only called on API 23 and later. It hides the web view at once when
            // the main frame fails.
            super.onReceivedError(view, request, error);
            if (!request.isForMainFrame()) {
                return;
            }
            loadFailed = true;
            setErrorVisible(true);
            setLoadingVisible(false);
            setWebViewVisible(false);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // HTTP errors also arrive for sub-resources and are ignored. The error view appears
            // only after 2000 ms, and a delayed post still fires unless the view is destroyed first.
            if (!request.isForMainFrame()) {
                return;
            }
            // The flag is set at once, so onPageFinished() can show the error view before the
            // delayed runnable hides loading and the web view.
            loadFailed = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setErrorVisible(true);
                    setLoadingVisible(false);
                    setWebViewVisible(false);
                }
            }, 2000);
        }
    };

}
