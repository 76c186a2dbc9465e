/*
 * Shows a web page inside the app. onCreate configures the WebView, takes the toolbar title and
 * the URL from the intent extras "title" and "link", and loads the URL. When the "showContact"
 * extra is true and the session has no member, it shows a register panel whose button opens the
 * first-time registration screen. Menu items are passed to the base class and always reported as
 * handled.
 */
package com.quavevel.ctfclub.android.util;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.FirstTimeRegActivity;
import com.quavevel.ctfclub.android.common.BaseActivity;

/**
 * 内接浏览器
 */
public class InAppBrowserActivity extends BaseActivity {

    private WebView webView;
    private Button registerButton;
    private View registerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_browser);
        initToolbar();
        showBackButton();
        webView = findViewById(R.id.in_app_browser_web_view);
        // JavaScript is on, and the page is laid out at its own viewport width, then scaled out to
        // fit the screen.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Every request sends this fixed mobile user agent instead of the WebView default.
        String ua = "Mozilla/5.0 (Linux; U; Android 2.3.7; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
        webView.getSettings().setUserAgentString(ua);

        int density = getResources().getDisplayMetrics().densityDpi;
        // MEDIUM is only the starting value: low density zooms close, medium stays medium, and
        // every other density zooms far.
        WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                zoomDensity = WebSettings.ZoomDensity.CLOSE;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                zoomDensity = WebSettings.ZoomDensity.MEDIUM;
                break;
            default:
                zoomDensity = WebSettings.ZoomDensity.FAR;
                break;
        }
        webView.getSettings().setDefaultZoom(zoomDensity);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Every link loads in this WebView; returning true keeps the WebView from loading it again.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        // A missing title leaves the base class's pageTitle as it was.
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            pageTitle = title;
        }
        String link = getIntent().getStringExtra("link");
        // Without a link, nothing is loaded.
        if (link != null) {
            Logger.d("sampledev", "link = " + link);
            webView.loadUrl(link);
        }
        boolean isShowRegister = false;
        if (getIntent().hasExtra("showContact")) {
            isShowRegister = getIntent().getBooleanExtra("showContact", false);
        }

        // 页面的注册按钮相关事宜
        registerButton = rootView.findViewById(R.id.about_ctf_register);
        registerView = rootView.findViewById(R.id.ctf_register_view);
        if (sessionManager.getMember() == null && isShowRegister) { // 用户没有登录时显示注册入口
            registerView.setVisibility(View.VISIBLE);
        } else {
            registerView.setVisibility(View.GONE);
        }

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InAppBrowserActivity.this, FirstTimeRegActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        // Each item goes to the base handler, and true is returned whatever that handler reports.
        super.onOptionsItemSelected(item);
        return true;
    }
}
