/*
 * Shows a panel of three actions, each of which first removes this fragment through the host
 * activity's fragment manager. Closing does only that. Going home then calls goHome on the host,
 * which must be a ValidationActivity. Asking for help stores start tab 13 through LocaleResolver
 * and launches MainActivity with category 0.
 */
package com.quavevel.ctfclub.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.util.LocaleResolver;

public class NoReceiveMsgFragment extends Fragment {

    private TextView needHelpText;
    private Button closeButton;
    private Button backHomeButton;
    /**
     * Created in onCreateView from the host activity and used only by the help action.
     */
    LocaleResolver sessionManager;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        sessionManager = new LocaleResolver(getActivity());
        final View view = inflater.inflate(R.layout.fragment_validate_no_receive_msg, container, false);

        needHelpText = view.findViewById(R.id.validate_need_help);
        closeButton = view.findViewById(R.id.btn_close);
        backHomeButton = view.findViewById(R.id.validation_back_home);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(NoReceiveMsgFragment.this).commit();
            }
        });

        backHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast throws ClassCastException if any other activity type hosts the
                // fragment.
                getActivity().getSupportFragmentManager().beginTransaction().remove(NoReceiveMsgFragment.this).commit();
                ((ValidationActivity) getActivity()).goHome();
            }
        });

        needHelpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(NoReceiveMsgFragment.this).commit();

                // Set before MainActivity is started.
                sessionManager.setStartTab(13);

                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("category", 0);
                // Started from the activity rather than the fragment, so the result for request
                // code 1 goes to the activity's onActivityResult.
                getActivity().startActivityForResult(intent, 1);
            }
        });

        return view;
    }
}
