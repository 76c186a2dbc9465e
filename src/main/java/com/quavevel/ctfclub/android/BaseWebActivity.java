/*
 * Runs an in-app browser. It sets up a JavaScript-enabled WebView for wide pages and picks a
 * default zoom from screen density. It loads the "link" extra only when it is an http or https
 * URL, and uses the "title" extra as the page title. After each page finishes, it injects scripts
 * that set two page elements to normal font weight. A register prompt is shown when the session
 * has no member, with a button leading to first-time registration.
 */
package com.quavevel.ctfclub.android;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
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
import com.quavevel.ctfclub.android.common.BaseActivity;

public class BaseWebActivity extends BaseActivity {

    private WebView webView;

    private Button registerButton;
    private View registerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_browser);

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        initToolbar();
        initNavigation();

        webView = findViewById(R.id.in_app_browser_web_view);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // A text zoom of 100 keeps page text at its authored size whatever the system font scale
        // is.
        webView.getSettings().setTextZoom(100);

        int density = getResources().getDisplayMetrics().densityDpi;

        WebSettings.ZoomDensity zoomDensity;

        // Low density maps to CLOSE and medium to MEDIUM. High density and every other value, such
        // as 320 dpi, fall through to FAR.
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                zoomDensity = WebSettings.ZoomDensity.CLOSE;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                zoomDensity = WebSettings.ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                zoomDensity = WebSettings.ZoomDensity.FAR;
                break;
            default:
                zoomDensity = WebSettings.ZoomDensity.FAR;
                break;
        }

        webView.getSettings().setDefaultZoom(zoomDensity);

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // These scripts rely on the loaded page providing jQuery as $.
                view.loadUrl("javascript: $('.banner-txt').css('font-weight','400')");
                view.loadUrl("javascript: $('.products_txt_show b').css('font-weight','400')");
                super.onPageFinished(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
        // Remote debugging of web contents is turned on only for builds with the debuggable flag.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        String title = getIntent().getStringExtra("title");
        if (title != null) {
            pageTitle = title;
        }
        String link = getIntent().getStringExtra("link");
        // A null link or a non-web scheme leaves the WebView with nothing loaded.
        if (link != null && isWebLink(link)) {
            webView.loadUrl(link);
        }

        // The register views are looked up on rootView, which must already be set up by the
        // base activity.
        registerButton = rootView.findViewById(R.id.about_ctf_register);
        registerView = rootView.findViewById(R.id.ctf_register_view);
        if (sessionManager.getMember() == null) {
            registerView.setVisibility(View.VISIBLE);
        } else {
            registerView.setVisibility(View.GONE);
        }
        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(BaseWebActivity.this, FirstTimeRegActivity.class));
            }
        });
    }

    /**
     * A relative or malformed link has no scheme, so getScheme returns null and the check is
     * false. The comparison ignores case, so "HTTPS" also passes.
     */
    private static boolean isWebLink(String link) {
        String scheme = Uri.parse(link).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Returning true makes the inflated menu display.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        }

        // Whatever the superclass returns, the item is reported as handled.
        super.onOptionsItemSelected(item);
        return true;
    }
}
