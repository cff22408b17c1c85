/*
 * Displays a web page whose address and heading come from the fragment arguments "url" and
 * "page_title", as built by AboutFragment. onCreate reads the arguments, so they are set before
 * onViewCreated creates a WebView on the application context, adds it to the layout container and
 * loads the address. Pause, resume and destroy are passed on to that WebView.
 */
package com.drarivel.chat.ui.my;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.ui.BaseContainerFragment;
import com.drarivel.video.R;

import common.util.statusbar.StatusBarTinter;

public class WebFragment extends BaseContainerFragment {

    private FrameLayout webContainer;
    private WebView webView;


    /**
     * The empty defaults keep null out of loadUrl and setText when the fragment was given no
     * arguments.
     */
    private String url = "";
    private String pageTitle = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Missing keys fall back to empty strings instead of null.
            url = getArguments().getString("url", "");
            pageTitle = getArguments().getString("page_title", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meet_web_fragment, null);
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed and its field cleared before the container is emptied; the null
        // checks cover a view that was never created.
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        if (webContainer != null) {
            webContainer.removeAllViews();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StatusBarTinter.setStatusBarColor(container, Color.LTGRAY);
        webContainer = view.findViewById(R.id.container);
        // Built on the application context rather than the hosting activity, and added to the
        // container before its settings are applied and loading begins.
        webView = new WebView(MeetCherryApp.getAppContext());
        webContainer.addView(webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSupportZoom(false);

        // JavaScript is never enabled on this WebView; these calls remove the named interfaces
        // from it.
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        webView.loadUrl(url);

        TextView pageTitleTextView = view.findViewById(R.id.tv_title);
        pageTitleTextView.setText(pageTitle);

        // Back runs the base class's default exit animation, the same as in AboutFragment.
        view.findViewById(R.id.iv_back).setOnClickListener(v -> startDefaultAnim());
    }
}
