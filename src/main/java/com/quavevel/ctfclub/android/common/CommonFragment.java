/*
 * Base fragment that forwards logout, opening login and callHostOa to its host activity only when
 * that host is a BaseActivity; with any other host these calls do nothing. It builds the
 * preferences helper in onCreateView and returns no view from it.
 */
package com.quavevel.ctfclub.android.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavevel.ctfclub.android.util.LocaleResolver;

public class CommonFragment extends Fragment {
    protected LocaleResolver preferences;

  /**
   * Static, so it can be used without a fragment instance; font handling is left to
   * BaseActivity.applyFont.
   */
  public static void prepareView(Context context,View view, String fontPath ){
      BaseActivity.applyFont(context, view, fontPath);
  }

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    /**
     * Empty by default; subclasses override it to reload their data.
     */
    protected void refreshData() {

    }

    /** Do logout action
     * 注销
     * */
    protected void logout() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).logout();
        }
    }

    protected void openLogin() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).openLogin();
        }
    }

    /** Delegates to the hosting activity. */
    protected void callHostOa() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).callHostOa();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The preferences field stays null until this has run, so subclasses should not read it
        // before onCreateView.
        preferences=new LocaleResolver(getActivity());
        return null;


    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
