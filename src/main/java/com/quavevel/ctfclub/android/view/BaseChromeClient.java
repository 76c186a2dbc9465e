package com.quavevel.ctfclub.android.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;

/**
 * Chrome client of BaseWebView. A file input on the page opens a chooser (files or the camera) on
 * the current activity with request code 1; the activity's onActivityResult hands the result back
 * through the callbacks kept here, and uses the attachment path when the camera wrote the file.
 */
public class BaseChromeClient extends WebChromeClient {
	/**
	 * Must be set through setCurrentView before a page's file input is used, since
	 * onShowFileChooser calls straight into it.
	 */
	private Activity currentActivity;
	private String attachmentPath;
	private ValueCallback<Uri[]> filePathCallback;
	private ValueCallback<Uri> uploadCallback;

	public void setCurrentView(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		// Kept for the activity's onActivityResult to answer. Each new chooser replaces the one
		// kept before.
		this.filePathCallback = filePathCallback;

		// The camera writes to a file in the external cache; its plain path is kept for the result.
		File file = new File(currentActivity.getExternalCacheDir(), "attachment.jpg");
		// The name is fixed, so every photo taken goes to the same file and replaces the previous
		// one.
		attachmentPath = file.getAbsolutePath();
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

		// The page's own chooser comes first, and the camera is offered beside it through
		// EXTRA_INITIAL_INTENTS.
		Intent chooser = Intent.createChooser(fileChooserParams.createIntent(), fileChooserParams.getTitle());
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
		// Request code 1 is the code the activity's onActivityResult has to match on.
		currentActivity.startActivityForResult(chooser, 1);
		// Returning true tells the WebView that the chooser is handled here and the callback will
		// be answered.
		return true;
	}

	public String getAttachmentPath() {
		return attachmentPath;
	}

	public ValueCallback<Uri[]> getFilePathCallback() {
		return filePathCallback;
	}

	public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
		this.filePathCallback = filePathCallback;
	}

	public ValueCallback<Uri> getUploadCallback() {
		return uploadCallback;
	}

	public void setUploadCallback(ValueCallback<Uri> uploadCallback) {
		this.uploadCallback = uploadCallback;
	}
}
