/*
 * Shows the member's QR code and barcode for 30 seconds, then closes itself. onCreateView starts a
 * daemon Timer that ticks once per second on a background thread. Each tick updates the countdown
 * text and progress bar through runOnUiThread; at the 30th tick it cancels the timer and calls
 * back. Meanwhile the fragment posts the session token to the getQrCode route and, only after that
 * succeeds, to getBarCode. Each route returns an image URL that Picasso draws as the matching
 * ImageView's background.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.BaseActivity;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.quavevel.ctfclub.android.util.LocaleResolver;
import com.quavevel.ctfclub.android.util.Logger;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeFragment  extends Fragment {

    protected ImageView qrCodeImage;
    protected ImageView barcodeImage;
    protected Button backButton;
    /**
     * Built in onCreateView from the host activity; supplies the card number shown and the token
     * sent with both requests.
     */
    LocaleResolver sessionManager;
    protected TextView secondsText;
    protected  TextView cardNoText;
    /**
     * Both targets are kept in fields and reused, because Picasso holds a Target only weakly and a
     * local one could be collected before loading ends.
     */
    private Target qrTarget;
    private Target barcodeTarget;
    ProgressBar progressBar;
    private Handler handler = new Handler();
    /**
     * Seconds since the countdown started, 0 to 30. The text shows 30 minus this value.
     */
    private int elapsedSeconds = 0 ;
    /**
     * Created with true, so the timer runs on a daemon thread that does not keep the process
     * alive. A cancelled Timer throws IllegalStateException if anything is scheduled on it
     * afterwards.
     */
    private Timer timer = new Timer(true);
    /**
     * Share of the 30 seconds used, 0 to 100, fed to the progress bar.
     */
    int progress = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        sessionManager = new LocaleResolver(getActivity());
        View view = inflater.inflate(R.layout.fragment_qr_code, container, false);

        secondsText  = view.findViewById(R.id.txt_second);
        backButton  = view.findViewById(R.id.btn_back);
        barcodeImage = view.findViewById(R.id.img_barcode);
        qrCodeImage  = view.findViewById(R.id.img_qr_code);
        progressBar = view.findViewById(R.id.progressbar);
        progressBar.setProgress(progress);
        cardNoText = view.findViewById(R.id.txt_card_no);
        cardNoText.setText(sessionManager.getMemberCardNumber());

        secondsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        // count down once per second
        timer.schedule(new CountdownTask(), 1000, 1000);
        // Shows 30 and an empty bar right away, because the first tick comes only one second
        // later.
        updateCountdown();

        // Only the QR request starts here; the barcode request starts from inside its success
        // handler.
        loadQrCode();

        return  view;

    }

    public void back() {
        // Removes this fragment, then finishes the host only if it is QRCodeActivity. It is also
        // called from the timer thread at 30 seconds, maybe after the host saved its state.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        FragmentActivity activity = getActivity();
        if (activity instanceof QRCodeActivity) {
            ((QRCodeActivity)activity).goBack();
        }
    }

    /**
     * Posts to the UI thread because CountdownTask calls this from the timer thread. The
     * arithmetic is integer: at 7 seconds, 7*100/30 = 23 (truncated before Math.round sees it) and
     * the text shows 23; at 30 seconds, the bar is 100 and the text is 0.
     */
    private void updateCountdown() {
        getActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                secondsText.setText(String.valueOf(30-elapsedSeconds));
                progress =  Math.round(elapsedSeconds * 100 / 30);
                progressBar.setProgress(progress);
            }
        });
    }


    /**
     * Sends only the token. Any non-success result, or a JSONException, means no barcode is
     * requested.
     */
    protected void loadQrCode() {

        final RequestParams params = new RequestParams();
        params.add("token", sessionManager.getToken());
        ApiClient.post(ApiConfig.BASE_URL+"?route=api2/member2/getQrCode", params, new JsonResponseHandler(getActivity(), true) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                super.onSuccess(statusCode, headers, json);
                // The user has left the screen: nothing to show or load.
                if (getActivity() == null) {
                    return;
                }

                try {

                    // success loads the QR image and then the barcode; login offers a sign-out
                    // dialog; any other status shows the server's error.
                    String status = json.getString("status");

                    if (status.equalsIgnoreCase("success")) {

                        showQrCode(json.getString("image"));
                        loadBarCode();
                    }
                    else if (status.equalsIgnoreCase("login")) {

                        new AlertDialog.Builder(getActivity())
                                .setMessage(json.getString("error"))
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // Logs out and opens the log-in under either host
                                        // (PointTransferActivity or QRCodeActivity).
                                        if (getActivity() instanceof BaseActivity) {
                                            ((BaseActivity) getActivity()).logout();
                                            ((BaseActivity) getActivity()).openLogin();
                                        }
                                    }
                                })
                                .show();
                    }
                    else {
                        showError(json.getString("error"));
                    }

                } catch (JSONException e) {
                    showError(e.getMessage());
                }
            }
        });
    }

    /**
     * Unlike loadQrCode there is no login branch: any non-success status, including login, just
     * shows the error text.
     */
    protected void loadBarCode() {



        final RequestParams params = new RequestParams();
        params.add("token", sessionManager.getToken());
        ApiClient.post(ApiConfig.BASE_URL+"?route=api2/member2/getBarCode", params, new JsonResponseHandler(getActivity(), true) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                super.onSuccess(statusCode, headers, json);
                if (getActivity() == null) {
                    return;
                }
                try {

                    String status = json.getString("status");

                    if (status.equalsIgnoreCase("success")) {

                        Logger.d("QrCodeFragment", "url = " + json.getString("image"));

                        showBarCode(json.getString("image"));

                    }
                    else {
                        showError(json.getString("error"));
                    }

                } catch (JSONException e) {
                    showError(e.getMessage());
                }
            }
        });
    }

    /**
     * Sets the bitmap as the view's background, not its image, so it is stretched to the view's
     * bounds. NO_CACHE and NO_STORE keep it out of Picasso's memory cache in both directions, so a
     * code held in memory from an earlier load is never shown.
     */
    public void showQrCode(final String imageUrl) {

        if (qrTarget == null) {

            qrTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    qrCodeImage.setBackground(new BitmapDrawable(bitmap));
                    Logger.d("QrCodeFragment","load imgQrCode");
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
        }

        try {
            // Picasso throws IllegalArgumentException for an empty URL. It is printed, and the
            // view keeps its previous background.
            Picasso.with(getActivity())
                    .load(imageUrl.replace(" ", "%20"))
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(qrTarget);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same loading as showQrCode, with its own target; a failed load is only logged.
     */
    public void showBarCode(String imageUrl) {

        if (barcodeTarget == null) {

            barcodeTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    barcodeImage.setBackground(new BitmapDrawable(bitmap));
                    Logger.d("QrCodeFragment","load imgBarcode");
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    Logger.d("QrCodeFragment","load imgBarcode failed");

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
        }

        try {
            Picasso.with(getActivity())
                    .load(imageUrl.replace(" ", "%20"))
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(barcodeTarget);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    // generic
    private void showError(String message) {

        // Built on the host activity. The network handlers call this only after their check that a
        // host is still present.
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Runs every second on the Timer's background thread, starting one second after scheduling.
     * The 30th tick cancels the timer and calls back, so the fragment closes 30 seconds after
     * onCreateView.
     */
    public class CountdownTask extends TimerTask {
        @Override
        public void run() {
            elapsedSeconds++;
            updateCountdown();
            if (elapsedSeconds == 30) {
                timer.cancel();
                back();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further ticks once the fragment is destroyed. If the countdown already cancelled
        // the timer, this second cancel has no effect.
        timer.cancel(); //end timer
        timer = null;
    }

}
