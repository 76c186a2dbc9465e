/*
 * Shows a prompt to update the profile. Its edit button asks the host activity to start profile
 * editing, and its close button only dismisses. Both buttons end by removing this fragment through
 * the host's support fragment manager.
 */
package com.quavevel.ctfclub.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quavevel.ctfclub.R;

public class NeedUpdateProfileFragment extends Fragment {

    private Button editProfileButton;
    private Button closeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_need_update_profile, container, false);

        editProfileButton = rootView.findViewById(R.id.need_update_profile_btn_edit_profile);
        closeButton = rootView.findViewById(R.id.need_update_profile_btn_close);

        editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();
                // ProfileActivity and ValidationActivity expose differently named methods for
                // this. With any other host, the button only removes the fragment.
                if (activity instanceof ProfileActivity) {
                    ((ProfileActivity) activity).triggerEditProfile();
                } else if (activity instanceof ValidationActivity) {
                    ((ValidationActivity) activity).openEditProfile();
                }
                // Removal happens after the host has been asked to open editing, so the prompt
                // disappears whichever branch ran.
                getActivity().getSupportFragmentManager().beginTransaction().remove(NeedUpdateProfileFragment.this).commit();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(NeedUpdateProfileFragment.this).commit();
            }
        });

        return rootView;
    }
}
