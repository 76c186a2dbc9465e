/*
 * Shows an expired-points message passed in the "text" argument, with two buttons. One asks the
 * hosting BaseActivity to show point details and the other closes; both remove this fragment
 * through the activity's support fragment manager.
 */
package com.quavevel.ctfclub.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.BaseActivity;
import com.quavevel.ctfclub.android.common.CommonFragment;

public class ExpiredPointFragment extends CommonFragment {
    private TextView titleView;
    private TextView messageView;
    private Button viewDetailButton;
    private Button closeButton;
    private ImageView lineImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view returned by super is discarded, and this fragment inflates its own layout
        // instead.
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_expired_point, container, false);

        viewDetailButton = v.findViewById(R.id.expired_point_btn_view_point_detail);
        closeButton = v.findViewById(R.id.expired_point_btn_close);
        lineImage = v.findViewById(R.id.expired_point_img_line);
        titleView = v.findViewById(R.id.expired_point_txt_title);

        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
            }
        });

        messageView = v.findViewById(R.id.expired_point_text);

        // 引数のテキストをメッセージに表示
        Bundle bundle = getArguments();
        // A missing "text" key falls back to an empty string, so the message view is simply blank.
        String text = bundle.getString("text", "");
        messageView.setText(text);

        // ポイント内容表示ボタン押下
        viewDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                // Only a BaseActivity host receives the detail callback, but the fragment is
                // removed for any host.
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).onViewPointDetail();
                }
                // commit schedules the removal on the main thread; it does not take effect
                // immediately.
                getActivity().getSupportFragmentManager().beginTransaction().remove(ExpiredPointFragment.this).commit();
            }
        });

        // 閉じるボタン押下
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(ExpiredPointFragment.this).commit();
            }
        });

        // Fontを設定
        super.prepareView(this.getActivity(), v, "fonts/gothambook.ttf");

        return v;
    }

}
