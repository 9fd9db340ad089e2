/*
 * Displays a payment help page in a WebView with a back control, a loading view and a tappable
 * error view that reloads the page. The WebViewClient records main-frame failures in loadFailed.
 * Network errors switch to the error view at once and HTTP errors after a 2-second delay, while
 * onPageFinished shows the error view if the flag is set. Errors for subresources are ignored.
 */
package com.lemon.faceu.strangervoip;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceuoversea.R;

public class RechargeFragment extends FullScreenFragment {
    View backView;
    WebView webView;
    View loadingView;
    View errorView;
    /**
     * Text zoom percentage for the WebView; 200 renders text at twice the default size.
     */
    final int textZoom = 200;

    /**
     * Set by main-frame errors and cleared by reloadPage; onPageFinished reads it.
     */
    boolean loadFailed = false;

    Handler mHandler = new Handler(Looper.getMainLooper());

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener reloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            reloadPage();
        }
    };

    WebViewClient webClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each new load makes the WebView visible again after an earlier error hid it.
            setWebViewVisible(true);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (loadFailed) {
                setErrorVisible(true);
            } else {
                setLoadingVisible(false);
            }

            setLoadingVisible(false);
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
            // Only failures of the main document count, so a failing image or script leaves the
            // page shown.
            if (!webResourceRequest.isForMainFrame()) {
                return;
            }
            loadFailed = true;
            setErrorVisible(true);
            setLoadingVisible(false);
            setWebViewVisible(false);
        }

        @Override
        public void onReceivedHttpError(WebView view,
                                        WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            if (!request.isForMainFrame()) {
                return;
            }
            loadFailed = true;

            // The error view appears 2 seconds after the HTTP error. onDestroyView removes this
            // runnable if the screen closes first.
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

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_pay_help;
    }

    @Override
    protected void onContentCreated(View contentView, Bundle savedInstanceState) {
        bindViews(contentView);
        initWebView();

        backView.setOnClickListener(backClickListener);
        errorView.setOnClickListener(reloadClickListener);
    }

    void bindViews(View contentView) {
        this.backView = contentView.findViewById(R.id.iv_pay_help_back);
        this.webView = (WebView) contentView.findViewById(R.id.wv_pay_help);
        this.loadingView = contentView.findViewById(R.id.gv_pay_loading);
        this.errorView = contentView.findViewById(R.id.txt_pay_help_load_error);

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

    void setErrorVisible(boolean visible) {
        errorView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void initWebView() {
        // Runs before the first loadUrl so the page loads without that interface.
        removeSearchBridge();
        webView.loadUrl("http://helpdesk.example/payhelp_android.html");
        webView.setWebViewClient(webClient);
        webView.getSettings().setTextZoom(textZoom);
    }

    /**
     * Hides the error, shows the loading view and reloads. Clearing loadFailed lets the new load
     * reveal its content unless another main-frame error sets it again.
     */
    void reloadPage() {
        setErrorVisible(false);
        setLoadingVisible(true);
        webView.loadUrl("http://helpdesk.example/payhelp_android.html");
        loadFailed = false;
    }

    void removeSearchBridge() {
        // removeJavascriptInterface exists only from API 11, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // remove the system-injected searchBoxJavaBridge_ interface
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        }
    }

    @Override
    public void onDestroyView() {
        // Drops any queued delayed error display so it cannot touch views after destruction.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
