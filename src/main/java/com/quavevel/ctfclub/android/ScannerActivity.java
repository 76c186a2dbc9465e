/*
 * Shows a barcode scanning screen with the usual toolbar and back button, and hands its
 * DecoratedBarcodeView to a ZXing CaptureManager that starts decoding at once. Every lifecycle
 * callback is passed on to the manager after the superclass call, so the camera and scan state
 * follow the activity. Key presses go to the barcode view before normal handling.
 */
package com.quavevel.ctfclub.android;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.BaseActivity;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class ScannerActivity extends BaseActivity {
    private CaptureManager captureManager;
    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scanner);
        initToolbar();
        showBackButton();

        barcodeView = findViewById(R.id.zxing_barcode_scanner);

        captureManager = new CaptureManager(this, barcodeView);
        // Reads the scan options from the launching intent and any restored state before decode()
        // starts scanning.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem loginItem = menu.findItem(R.id.action_login);
        // Shows the login item on this screen, whatever the superclass set up.
        loginItem.setVisible(true);

        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    public boolean handleBackButton() {
        // Routes the toolbar back button to the normal back behaviour and reports it as handled.
        this.onBackPressed();
        return true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If the barcode view uses the key, the default handling is skipped.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
