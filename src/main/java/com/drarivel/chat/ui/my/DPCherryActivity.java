/*
 * Shows a payment page in a WebView and verifies the order once navigation reaches a pay URL.
 * onCreate finds the result views, builds and configures the WebView, picks a PayHandler from the
 * pay_type extra and loads the url extra. The client handles every navigation: it loads ordinary
 * URLs itself, and for a pay URL it shows the success overlay and calls checkOrder with the
 * merTransNo extra. The order callback finishes the activity, and onDestroy posts event 8 unless a
 * successful check set paySucceeded.
 */
package com.drarivel.chat.ui.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarivel.chat.im.events.EventBusHelper;
import com.drarivel.chat.payment.PayCallback;
import com.drarivel.chat.payment.PayConfigs;
import com.drarivel.chat.payment.PayHandler;
import com.drarivel.chat.payment.PayInterface;
import com.drarivel.chat.ui.BaseCherryActivity;
import com.drarivel.chat.utils.Logger;
import com.drarivel.chat.utils.MainThread.WebViewContextHelper;
import com.drarivel.video.R;

public class DPCherryActivity extends BaseCherryActivity {
    private TextView statusView;

    private WebView webView;

    private FrameLayout container;

    /**
     * These extra keys must match the ones read by onCreate and showSuccess.
     */
    public static void start(Context context, String merTransNo, String url, String payType) {
        Intent intent = new Intent(context, DPCherryActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("pay_type", payType);
        intent.putExtra("merTransNo", merTransNo);
        context.startActivity(intent);
    }

    private ProgressBar progressBar;
    private View successView;

    private PayInterface payInterface;
    private String payType = "";

    private String url = "";

    private boolean paySucceeded;

    /**
     * Returning true for every URL stops the WebView from navigating on its own. Non-pay URLs are
     * loaded again explicitly with loadUrl, while pay URLs are never loaded.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Logger.logError("DPActivity", "onReceivedError -> " + request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.logInfo("DPActivity", "shouldOverrideUrlLoading -> " + url);
            if (payInterface.isPayUrl(url)) {
                if (payInterface.isPayUrl(url)) {
                    showSuccess();
                } else {
                    showFailure();
                }
            } else {
                webView.loadUrl(url);
            }
            return true;
        }
    };

    /**
     * Shows the overlay with the failure text and starts no order check.
     */
    private void showFailure() {
        successView.setVisibility(View.VISIBLE);
        statusView.setText(R.string.meet_pay_failed);
    }

    /**
     * Shows the success text before the server confirms and keeps the progress bar running until
     * checkOrder answers. Either answer finishes the activity; only success sets paySucceeded and
     * posts event 4.
     */
    private void showSuccess() {
        successView.setVisibility(View.VISIBLE);
        statusView.setText(R.string.meet_pay_success);

        progressBar.setVisibility(View.VISIBLE);

        String transNo = getIntent().getStringExtra("merTransNo");
        payInterface.checkOrder(transNo, new PayCallback() {
            @Override
            public void onSucceeded() {
                progressBar.setVisibility(View.GONE);
                paySucceeded = true;
                EventBusHelper.postInteger(4);
                showToastRes(R.string.meet_pay_success);
                finish();
            }

            @Override
            public void onFailed() {
                progressBar.setVisibility(View.GONE);
                showToastRes(R.string.meet_pay_check_error);
                finish();
            }
        });
    }

    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        /**
         * 当接收到网页标题时被触发
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    };

    @Override
    public void onBackPressed() {
        // With no WebView or no page history, back leaves the activity. Otherwise the overlay and
        // status text are cleared before stepping back a page.
        if (webView == null || !webView.canGoBack()) {
            super.onBackPressed();
        } else {
            successView.setVisibility(View.GONE);
            statusView.setText("");
            webView.goBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLightStatusBar(this, true);
        setContentView(R.layout.activity_dp_web);
        successView = findViewById(R.id.success);
        statusView = findViewById(R.id.tv_status);
        progressBar = findViewById(R.id.progress_bar);
        container = findViewById(R.id.container);
        // The WebView uses the helper-wrapped context and is attached before its settings and
        // clients are applied. It is created even when the activity later finishes because no
        // handler was found.
        webView = new WebView(WebViewContextHelper.wrap(this));
        container.addView(webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        // These calls remove the named JavaScript interfaces from the WebView, while JavaScript
        // itself is enabled above.
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);

        // A missing extra passes null to handlerFor. A null handler ends the activity before any
        // URL is loaded.
        payType = getIntent().getStringExtra("pay_type");
        PayHandler handler = PayConfigs.INSTANCE.handlerFor(payType);
        if (handler == null) {
            finish();
            return;
        }

        payInterface = handler;
        url = getIntent().getStringExtra("url");

        webView.loadUrl(url);
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed and its field cleared before the container is emptied.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        if (container != null) {
            container.removeAllViews();
        }
        // Event 8 goes out whenever no confirmed payment happened, including when onCreate
        // finished for lack of a handler.
        if (!paySucceeded) {
            EventBusHelper.postInteger(8);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause and resume are passed on to the WebView, so the page pauses and resumes with the
        // activity.
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }
}
