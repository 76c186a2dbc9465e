/*
 * Adds a hold-to-record voice clip to the contact form it inherits. createFormView binds the
 * inherited form fields to this layout and wires the audio button's touch events: pressing starts
 * a new AudioRecorder, and releasing or cancelling stops it and shows the play button. The
 * recorder field is the shared state. buildFormParams attaches its file as "audio" when it is set,
 * and resetForm clears it. Submitting posts to the inquiry API route.
 */
package com.quavevel.ctfclub.android;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.util.AudioRecorder;
import com.loopj.android.http.RequestParams;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ServiceProductInquiryFragment extends ContactUsFragment {

    private ImageButton audioButton;
    private ImageButton playButton;
    private AudioRecorder audioRecorder;

    @Override
    protected View createFormView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_service_product_inquiry, container, false);

        titleSpinner = view.findViewById(R.id.inquiry_form_titles_spinner);
        titlesButton = view.findViewById(R.id.inquiry_titles_button);
        nameEditText = view.findViewById(R.id.inquiry_form_name_edit_text);
        emailEditText = view.findViewById(R.id.inquiry_form_email_edit_text);
        enquiryEditText = view.findViewById(R.id.inquiry_form_enquiry_edit_text);
        previewImageView = view.findViewById(R.id.inquiry_form_preview_image_view);
        cameraButton = view.findViewById(R.id.inquiry_form_camera_button);
        galleryButton = view.findViewById(R.id.inquiry_form_gallery_button);
        submitButton = view.findViewById(R.id.inquiry_form_submit_button);
        resetButton = view.findViewById(R.id.inquiry_form_reset_button);
        audioButton = view.findViewById(R.id.inquiry_form_audio_button);
        playButton = view.findViewById(R.id.inquiry_form_play_button);

        // Play stays hidden until a recording has been stopped successfully.
        playButton.setVisibility(View.INVISIBLE);
        audioButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    startRecording();
                else if(event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL)
                    stopRecording();
                // Returning false leaves the event unconsumed, so the button's own touch handling
                // still runs.
                return false;
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playRecording();
            }
        });

        prepareView(getActivity(), view, "fonts/gothambook.ttf");
        return view;
    }

    @Override
    protected void submitForm() {
        // Passes postEnquiry a relative route; the base URL comes from the superclass.
        postEnquiry("?route=api2/inquiry/inquiry");
    }

    @Override
    protected RequestParams buildFormParams() {
        RequestParams params = super.buildFormParams();
        // The recorder is null when nothing was recorded, after a reset, or after a failed stop,
        // and then the request goes without audio.
        if(audioRecorder != null) {
            try {
                // If the file is missing, the exception is logged and the form is still sent
                // without the clip.
                params.put("audio", audioRecorder.getFile());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return params;
    }

    @Override
    protected void resetForm() {
        super.resetForm();
        // Dropping the recorder keeps the old clip out of the next submission.
        audioRecorder = null;
        playButton.setVisibility(View.INVISIBLE);
    }

    private void startRecording() {
        audioButton.setBackgroundColor(Color.GREEN);
        playButton.setVisibility(View.INVISIBLE);
        try {
            // Each press creates a new recorder, so a new recording replaces the earlier clip.
            audioRecorder = new AudioRecorder(getActivity(), "audio");
            audioRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void stopRecording() {
        audioButton.setBackgroundColor(getResources().getColor(R.color.gray));
        try {
            audioRecorder.stop();
            playButton.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed stop clears the recorder, so no partial clip is attached and play stays
            // hidden.
            audioRecorder = null;
        }
    }

    private void playRecording() {
        audioRecorder.play();
    }
}
