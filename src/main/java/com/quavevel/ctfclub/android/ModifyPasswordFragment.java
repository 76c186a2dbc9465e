/*
 * Changes the member's password in two requests. submitPasswordChange asks the server for a salt
 * for the member card number and hashes the typed old password with it through
 * AccountHelper.hashPassword. changePassword then posts that hash together with the new password,
 * its confirmation and the session token. The reply's status picks the outcome: "login" sends the
 * host activity to logout and the login screen, "error" shows the message under the field named by
 * error_type, and anything else shows the server message and removes the fragment. The three
 * inline error labels are hidden at creation and again before every submission.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.BaseActivity;
import com.quavevel.ctfclub.android.util.AccountHelper;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.quavevel.ctfclub.android.util.LocaleResolver;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordFragment extends Fragment {

    private AppCompatEditText oldPasswordInput;
    private AppCompatEditText newPasswordInput;
    private AppCompatEditText confirmPasswordInput;

    private TextView oldPasswordError;
    private TextView newPasswordError;
    private TextView confirmPasswordError;

    private Button submitButton;

    private Button closeButton;
    private Button cancelButton;

    /**
     * Supplies the session token sent with the change request.
     */
    LocaleResolver sessionManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        sessionManager = new LocaleResolver(getActivity());

        View rootView = inflater.inflate(R.layout.fragment_modify_password_short, container, false);

        oldPasswordInput = rootView.findViewById(R.id.edit_txt_password);
        // When the host is EditMyProfileActivity, the first field's hint uses the plain password
        // string.
        if (getActivity() instanceof EditMyProfileActivity) {
            oldPasswordInput.setHint(getString(R.string.password));
        }
        newPasswordInput = rootView.findViewById(R.id.edit_txt_new_password);
        confirmPasswordInput = rootView.findViewById(R.id.edit_txt_confirm_new_password);

        oldPasswordError = rootView.findViewById(R.id.edit_txt_validate_old_password);
        newPasswordError = rootView.findViewById(R.id.edit_txt_validate_new_password);
        confirmPasswordError = rootView.findViewById(R.id.edit_txt_validate_confirm_password);

        oldPasswordError.setVisibility(View.GONE);
        newPasswordError.setVisibility(View.GONE);
        confirmPasswordError.setVisibility(View.GONE);

        closeButton = rootView.findViewById(R.id.need_update_profile_btn_close);
        cancelButton = rootView.findViewById(R.id.edit_btn_cancel);
        submitButton = rootView.findViewById(R.id.edit_btn_submit);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close and cancel both only remove this fragment from the host activity. The
                // success dialog reuses this by clicking closeButton.
                getActivity().getSupportFragmentManager().beginTransaction().remove(ModifyPasswordFragment.this).commit();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(ModifyPasswordFragment.this).commit();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPasswordChange();
            }
        });

        applyFont(getActivity(), rootView, "fonts/gothambook.ttf");

        return rootView;
    }

    private void submitPasswordChange() {

        // Clearing the labels first means only errors from the new reply stay visible.
        oldPasswordError.setVisibility(View.GONE);
        newPasswordError.setVisibility(View.GONE);
        confirmPasswordError.setVisibility(View.GONE);

        RequestParams params = new RequestParams();
        params.add("member_card_number",
                (getActivity() instanceof BaseActivity) ? ((BaseActivity) getActivity()).getMemberCardNumber(): "");
        ApiClient.post(ApiConfig.BASE_URL+"?route=api2/member2/salt", params, new JsonResponseHandler(getActivity(), true) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    String salt = response.getString("salt");
                    // Only a non-empty salt leads to the second request; an empty one ends here
                    // without sending the change.
                    if (salt != null && salt.length() > 0) {
                        // The old password is sent only as this salted hash, while the new
                        // password and its confirmation are sent as typed.
                        String password = AccountHelper.hashPassword(oldPasswordInput.getText().toString(), salt);
                        changePassword(password);
                    }
                } catch (JSONException e) {
                    showError(e.getMessage());
                }
            }
        });
    }

    /**
     * oldPassword is the salted hash from submitPasswordChange, not the typed text.
     */
    private void changePassword(String oldPassword) {

        RequestParams params = new RequestParams();

        params.add("old_password", oldPassword);
        params.add("password", newPasswordInput.getText().toString());
        params.add("confirm", confirmPasswordInput.getText().toString());
        params.add("token", sessionManager.getToken());
        ApiClient.post(ApiConfig.BASE_URL + "/index.php?route=api2/member2/changePassword",
                params, new JsonResponseHandler(getActivity(), true) {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            // JSONObject.get throws JSONException when a key is missing, so a
                            // reply without status goes to the catch and is shown through
                            // showError.
                            if (response.get("status").toString().equalsIgnoreCase("login")) {
                                new AlertDialog.Builder(getActivity()).setMessage(response.getString("error"))
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The host is checked as BaseActivity, then
                                                // ProfileActivity, then ValidationActivity. The
                                                // first match logs out and opens login; any other
                                                // host only dismisses the dialog.
                                                FragmentActivity activity = getActivity();
                                                if (activity instanceof BaseActivity) {
                                                    BaseActivity target = (BaseActivity) activity;
                                                    target.logout();
                                                    target.openLogin();
                                                } else if (activity instanceof ProfileActivity) {
                                                    ProfileActivity target = (ProfileActivity) activity;
                                                    target.logout();
                                                    target.openLogin();
                                                } else if (activity instanceof ValidationActivity) {
                                                    ValidationActivity target = (ValidationActivity) activity;
                                                    target.logout();
                                                    target.openLogin();
                                                }
                                            }
                                        }).show();
                            } else if (response.get("status")
                                    .toString().equals("error")) {
                                // error_type picks the one label that shows the error. Each test
                                // is independent, so an unknown type shows nothing, and a reply
                                // without error_type goes to the catch.
                                if (response.get("error_type").toString()
                                        .equals("old_password")) {
                                    oldPasswordError.setVisibility(View.VISIBLE);
                                    oldPasswordError.setText(response.get("error").toString());
                                }
                                if (response.get("error_type").toString()
                                        .equals("password")) {
                                    newPasswordError.setVisibility(View.VISIBLE);
                                    newPasswordError.setText(response.get("error").toString());
                                }
                                if (response.get("error_type").toString()
                                        .equals("confirm")) {
                                    confirmPasswordError
                                            .setVisibility(View.VISIBLE);
                                    confirmPasswordError.setText(response.get("error").toString());
                                }
                            } else {
                                // Any status other than "login" or exactly "error" counts as
                                // success. The dialog cannot be cancelled, and its OK button
                                // clicks closeButton so the fragment is removed.
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(response.get("message").toString())
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                closeButton.performClick();
                                            }
                                        }).show();
                            }
                        } catch (JSONException e) {
                            showError(e.getMessage());
                        }
                    }
                });
    }

    /**
     * Shows the message with an OK button that only dismisses; used here for JSON parse failures.
     */
    private void showError(String error) {
        new AlertDialog.Builder(getActivity()).setMessage(error)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    public static void applyFont(final Context context, final View root,
                                 final String fontName) {
    }
}
