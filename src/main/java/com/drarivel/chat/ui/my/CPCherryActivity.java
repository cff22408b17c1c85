/*
 * Hosts a payment page in a WebView and asks the server to confirm the order once the page signals
 * payment. onCreate reads the url and pay_type extras, picks a PayHandler for the pay type and
 * builds the WebView. A pay URL seen in navigation (PageClient), or in a page title for one pay
 * type (ChromeClient), shows the progress bar and schedules checkPayStatus two seconds later. The
 * checkOrder callback hides the bar, shows a toast and finishes; on success it sets paySucceeded
 * and posts event 4, and onDestroy posts event 8 whenever that flag was never set.
 */
package com.drarivel.chat.ui.my;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarivel.chat.ViewIds;
import com.drarivel.chat.im.events.EventBusHelper;
import com.drarivel.chat.payment.PayCallback;
import com.drarivel.chat.payment.PayConfigs;
import com.drarivel.chat.payment.PayHandler;
import com.drarivel.chat.payment.PayInterface;
import com.drarivel.chat.ui.BaseCherryActivity;
import com.drarivel.video.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.HashMap;

public final class CPCherryActivity extends BaseCherryActivity {

    /**
     * One shared launcher; the constructor that takes the marker argument only delegates to the
     * private one.
     */
    public static final CPCherryActivity.Launcher launcher = new CPCherryActivity.Launcher((DefaultConstructorMarker) null);
    private WebView webView;
    private PayInterface payInterface;
    /**
     * These static bridges, together with the getters further down, let the nested callbacks and
     * clients reach private members through an explicit activity argument.
     */
    public static final void runPayCheck(CPCherryActivity activity) {
        activity.checkPayStatus();
    }
    public static final void showMessage(CPCherryActivity activity, int resId) {
        activity.showToastRes(resId);

    }
    public static final void setPaySucceeded(CPCherryActivity activity, boolean succeeded) {
        activity.paySucceeded = succeeded;
    }
    /**
     * Set only by a successful order check; onDestroy reads it to decide whether to post event 8.
     */
    private boolean paySucceeded;
    /**
     * Created lazily by findCachedView and maps view ids to views.
     */
    private HashMap viewCache;
    /**
     * Both start as empty strings, and onCreate also replaces missing extras with empty strings.
     */
    private String url = "";
    private String payType = "";

    public CPCherryActivity() {
        new ArrayList<>();
    }

    /**
     * Builds, configures and attaches the WebView, then returns it. Cookies are accepted globally,
     * and third-party cookies are accepted for this view only on Lollipop and later, because that
     * setter exists only from that API level. Loading starts before the view is added to the
     * container found through findCachedView, so setContentView must already have run.
     */
    private final WebView createWebView(String url) {
        WebView webView = new WebView(this);
        // Passing true also clears disk-cached files, so each payment page starts without cached
        // resources.
        webView.clearCache(true);
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        settings = webView.getSettings();
        settings.setLoadsImagesAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(true);
        // Both clients are inner classes, so they can call back into this activity's payment
        // methods.
        webView.setWebChromeClient(new CPCherryActivity.ChromeClient());
        webView.setWebViewClient(new CPCherryActivity.PageClient());
        webView.loadUrl(url);
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ((FrameLayout) this.findCachedView(ViewIds.container)).addView(webView);
        return webView;

    }

    public static final PayInterface getPayInterface(CPCherryActivity activity) {
        return activity.payInterface;
    }

    public static final String getPayType(CPCherryActivity activity) {
        return activity.payType;
    }

    /**
     * Reads the tradeNo extra on every call; if it is missing, a NullPointerException is thrown
     * before any request goes out. Both callback paths hide the progress bar, show a toast and
     * finish. Only the success path sets paySucceeded and posts 4, which stops onDestroy from
     * posting 8.
     */
    private final void checkPayStatus() {
        String orderId = this.getIntent().getStringExtra("tradeNo");
        if (orderId == null) {
            throw new NullPointerException();
        }

        this.payInterface.checkOrder(orderId, new PayCallback() {
            @Override
            public void onSucceeded() {
                ProgressBar progressBar = (ProgressBar) CPCherryActivity.this.findCachedView(ViewIds.progress_bar);
                // 8 is View.GONE.
                progressBar.setVisibility(8);
                CPCherryActivity.setPaySucceeded(CPCherryActivity.this, true);
                EventBusHelper.postInteger(4);
                CPCherryActivity.showMessage(CPCherryActivity.this, R.string.meet_pay_success);
                CPCherryActivity.this.finish();
            }

            @Override
            public void onFailed() {
                ProgressBar progressBar = (ProgressBar) CPCherryActivity.this.findCachedView(ViewIds.progress_bar);
                progressBar.setVisibility(8);
                CPCherryActivity.showMessage(CPCherryActivity.this, R.string.meet_pay_check_error);
                CPCherryActivity.this.finish();
            }
        });
    }

    /**
     * Looks each view up once and caches it by id. A view that is not found is stored as null and
     * searched for again on the next call, because a null map value counts as a miss.
     */
    public View findCachedView(int resId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(resId);
        if (view == null) {
            view = this.findViewById(resId);
            this.viewCache.put(resId, view);
        }

        return view;
    }

    /**
     * Shows the progress bar (0 is View.VISIBLE) and runs the order check 2000 ms later on the
     * WebView's handler. Each pay-URL hit schedules its own check, so two hits lead to two
     * checkOrder calls.
     */
    public final void schedulePayCheck() {
        ((ProgressBar) this.findCachedView(ViewIds.progress_bar)).setVisibility(0);
        this.webView.postDelayed(new Runnable() {
            @Override
            public final void run() {
                CPCherryActivity.runPayCheck(CPCherryActivity.this);
            }
        }, 2000L);
    }

    @Override
    public void onBackPressed() {
        // Stepping back in page history also hides the result overlay and clears the status text,
        // so an old result is not shown over an earlier page.
        if (this.webView.canGoBack()) {
            FrameLayout successView = (FrameLayout) this.findCachedView(ViewIds.success);
            successView.setVisibility(View.GONE);
            TextView statusView = (TextView) this.findCachedView(ViewIds.tv_status);
            statusView.setText("");
            this.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseCherryActivity.setLightStatusBar(this, true);
        this.setContentView(R.layout.activity_cp_web);
        String extra = this.getIntent().getStringExtra("url");
        if (extra == null) {
            extra = "";
        }

        this.url = extra;
        this.getIntent().getStringExtra("tradeNo");
        extra = this.getIntent().getStringExtra("pay_type");
        if (extra == null) {
            extra = "";
        }

        this.payType = extra;
        // An empty pay type, or one with no handler, ends the activity before any WebView is
        // built, which leaves webView and payInterface null.
        if (TextUtils.isEmpty(this.payType)) {
            this.finish();
        } else {
            PayHandler handler = PayConfigs.INSTANCE.handlerFor(this.payType);
            if (handler == null) {
                this.finish();
                return;
            }

            this.payInterface = handler;
            this.webView = this.createWebView(this.url);
        }
    }

    @Override
    protected void onDestroy() {
        ((FrameLayout) this.findCachedView(ViewIds.container)).removeAllViews();
        if (this.webView != null) {
            this.webView.destroy();
        }
        if (!this.paySucceeded) {
            EventBusHelper.postInteger(8);
        }

        super.onDestroy();
    }

    public final class PageClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The scheme check is case-sensitive. Any other scheme is handed to the system as an
            // ACTION_VIEW intent and never loaded here; if starting it throws, the trace is
            // printed and the navigation still counts as handled. For http and https the WebView
            // loads the page itself, and a pay URL also schedules a delayed order check.
            if (!StringsKt.startsWith(url, "http:", false) && !StringsKt.startsWith(url, "https:", false)) {
                try {
                    Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    Context context = view.getContext();
                    context.startActivity(viewIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            } else {
                if (CPCherryActivity.getPayInterface(CPCherryActivity.this).isPayUrl(url)) {
                    CPCherryActivity.this.schedulePayCheck();
                    return false;
                } else {
                    return false;
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    public final class ChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Title-based detection runs only for this one pay type and is skipped while
            // finishing. The title is passed to isPayUrl, so the handler decides whether the title
            // marks a completed payment.
            if ("PAY_MYCARD".equals(CPCherryActivity.getPayType(CPCherryActivity.this))) {
                if (CPCherryActivity.this.isFinishing()) {
                    return;
                }

                if (title != null) {
                    if (CPCherryActivity.getPayInterface(CPCherryActivity.this).isPayUrl(title)) {
                        CPCherryActivity.this.schedulePayCheck();
                    }
                }
            }
        }
    }

    /**
     * Builds the intent with the url, pay_type and tradeNo keys that onCreate and checkPayStatus
     * read.
     */
    public static final class Launcher {
        public final void start(Context context, String tradeNo, String url, String payType) {
            Intent intent = (new Intent(context, CPCherryActivity.class)).putExtra("url", url).putExtra("pay_type", payType).putExtra("tradeNo", tradeNo);
            context.startActivity(intent);
        }

        private Launcher() {
        }

       public Launcher(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
