/*
 * Hosts QrCodeFragment in the login layout's container and provides goBack, which the fragment
 * calls to finish this activity after removing itself.
 */
package com.quavevel.ctfclub.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.BaseActivity;

public class QRCodeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Fragment fragment = new QrCodeFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.container, fragment);
        ft.commit();

    }

    public void goBack() {

        finish();
    }
}
