/*
 * A WebView that configures itself when it is created. It hides the vertical scrollbar, enables
 * JavaScript, turns off zoom and the wide viewport, mutes sound effects and installs its own
 * BaseChromeClient. An activity passed to setCurrentView is kept here and also forwarded to that
 * chrome client.
 */
package com.quavevel.ctfclub.android.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Map;

public class BaseWebView extends WebView {
	private Activity currentActivity;
	private BaseChromeClient chromeClient;

	public BaseWebView(Context context) {
		super(context);
		setupView(context);
	}

	public BaseWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context);
	}

	public BaseChromeClient getChromeClient() {
		return chromeClient;
	}

	public void setChromeClient(BaseChromeClient chromeClient) {
		this.chromeClient = chromeClient;
	}

	/**
	 * Relies on chromeClient being non-null. setupView sets it during construction, but a later
	 * setChromeClient(null) would make this call throw.
	 */
	public void setCurrentView(Activity currentActivity) {
		this.currentActivity = currentActivity;
		this.chromeClient.setCurrentView(currentActivity);
	}

	public void setupView(Context context) {
		setVerticalScrollBarEnabled(false);
		configureSettings();
		setSoundEffectsEnabled(false);
		// setChromeClient only replaces the stored reference. The WebView keeps using the client
		// registered on the next line unless setWebChromeClient is called again.
		chromeClient = new BaseChromeClient();
		setWebChromeClient(chromeClient);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(16)
	public void configureSettings() {
		WebSettings webSettings = getSettings();

		// JavaScript is enabled for every page loaded in this view, and zoom is disabled both by
		// gesture and by the built-in controls.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(false);
		webSettings.setUseWideViewPort(false);
		webSettings.setBuiltInZoomControls(false);
	}

	@Override
	public void loadUrl(String url) {
		// Both loadUrl overrides pass straight to WebView and add no behavior of their own.
		super.loadUrl(url);
	}

	@Override
	public void loadUrl(String url, Map<String, String> map) {
		super.loadUrl(url, map);
	}
}
