package com.quavevel.ctfclub;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.react.ReactActivity;
import com.zoontek.rnbootsplash.RNBootSplash;

public class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "CTFApp";
  }
 @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Window window = getWindow();
    // FLAG_SECURE keeps this window out of screenshots, screen recording and non-secure displays
    // for every screen the React app renders.
    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
    // Runs after super.onCreate so the activity exists when the boot splash attaches.
    RNBootSplash.init(R.drawable.launch_screen, this);
  }
}
