/*
 * Collects a contact enquiry (title, name, email, free text and an optional photo) and posts it to
 * the contact API. onCreateView builds the form through createFormView, which binds the widgets,
 * and then fills the title list and wires the buttons. Submitting validates locally, then calls
 * submitForm, which passes the contact route to postEnquiry. A camera or gallery pick sets
 * imageUri, which showPreview displays and buildFormParams later reads, scales and Base64-encodes.
 * resetForm clears the form and, like onResume, calls refreshData to prefill title and name from
 * the member info.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.CommonFragment;
import com.quavevel.ctfclub.android.util.AccountHelper;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.ArrayListAdapter;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsFragment extends CommonFragment {
    /*--------------------- Member Variables ----------------------------------*/

    protected Spinner titleSpinner;
    protected ImageButton titlesButton;
    protected EditText nameEditText;
    protected EditText emailEditText;
    protected EditText enquiryEditText;
    protected ImageView previewImageView;
    protected Button cameraButton;
    protected Button galleryButton;
    protected Button submitButton;
    protected Button resetButton;

    protected Uri imageUri;

    protected List<String> titleOptions;

    /*--------------------- Inherited Methods ---------------------------------*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned by the superclass call is not used; the layout comes from
        // createFormView.
        super.onCreateView(inflater, container, savedInstanceState);

        // createFormView must run before any listener is attached, because it assigns the widget
        // fields used below.
        View view = createFormView(inflater, container);

        // This option order gives the spinner index its meaning in refreshData (mr 0, ms 1, mrs 2)
        // and in buildFormParams.
        titleOptions = Arrays.asList(
                getString(R.string.mr),
                getString(R.string.ms),
                getString(R.string.mrs)
        );
        titleSpinner.setAdapter(new ArrayListAdapter(getHostActivity(), titleOptions, 16));
        // The separate button opens the same drop-down list as tapping the spinner itself.
        titlesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleSpinner.performClick();
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All failed checks are joined into one message, so a single dialog lists every
                // problem. For example, a two-letter name together with a nine-character enquiry
                // produces both error strings.
                String error = "";
                // The name must be 3 to 32 characters and the enquiry 10 to 3000, and the email
                // must match Android's EMAIL_ADDRESS pattern.
                if (nameEditText.getText().length() < 3 || nameEditText.getText().length() > 32)
                    error += getString(R.string.error_name);
                if (!android.util.Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches())
                    error += getString(R.string.error_email);
                if (enquiryEditText.getText().length() < 10 || enquiryEditText.getText().length() > 3000)
                    error += getString(R.string.error_enquiry);

                if (error.length() > 0) {
                    new AlertDialog.Builder(getHostActivity())
                            .setMessage(error)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                } else
                    submitForm();
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetForm();
            }
        });

        prepareView(getHostActivity(), view, "fonts/gothambook.ttf");

        return view;
    }

    protected View createFormView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_contact_us, container, false);
        titleSpinner = view.findViewById(R.id.contact_us_form_titles_spinner);
        titlesButton = view.findViewById(R.id.contact_us_titles_button);
        nameEditText = view.findViewById(R.id.contact_us_form_name_edit_text);
        emailEditText = view.findViewById(R.id.contact_us_form_email_edit_text);
        enquiryEditText = view.findViewById(R.id.contact_us_form_enquiry_edit_text);
        previewImageView = view.findViewById(R.id.contact_us_form_preview_image_view);
        cameraButton = view.findViewById(R.id.contact_us_form_camera_button);
        galleryButton = view.findViewById(R.id.contact_us_form_gallery_button);
        submitButton = view.findViewById(R.id.contact_us_form_submit_button);
        resetButton = view.findViewById(R.id.contact_us_form_reset_button);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running on every resume refills title and name from the member info, which replaces any
        // name typed before the user left the screen.
        refreshData();
    }

    /*------------------------ Internal Methods -------------------------------*/

    @Override
    protected void refreshData() {
        JSONObject info = AccountHelper.memberInfo;
        // When memberInfo is null, the title and name fields are left as they are.
        if (info != null) {
            try {
                // If "Customer_Title_Desc_Eng" is missing, JSONException is thrown before either
                // field is set, so neither is prefilled.
                String title = info.getString("Customer_Title_Desc_Eng").toLowerCase();
                // Matching is done on the lowercased text. "MR" gives 0, "Ms" gives 1, and any
                // other value, including "Mrs", falls to 2.
                int titleIndex = title.contentEquals("mr") ? 0 : title.contentEquals("ms") ? 1 : 2;
                String name = AccountHelper.getDisplayName(preferences.getLanguage());
                titleSpinner.setSelection(titleIndex);
                nameEditText.setText(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected void submitForm() {
        postEnquiry("?route=api2/contact/contact");
    }

    protected RequestParams buildFormParams() {
        RequestParams params = new RequestParams();
        // The spinner index is remapped rather than sent as is: position 0 sends 0, position 1
        // sends 2 and position 2 sends 1. So "Ms" is sent as gender 2.
        int gender = 0;
        if (titleSpinner.getSelectedItemPosition() == 0)
            gender = 0;
        else if (titleSpinner.getSelectedItemPosition() == 1)
            gender = 2;
        else if (titleSpinner.getSelectedItemPosition() == 2)
            gender = 1;
        params.add("gender", String.valueOf(gender));
        params.add("name", nameEditText.getText().toString());
        params.add("email", emailEditText.getText().toString());
        params.add("enquiry", enquiryEditText.getText().toString());
        if (imageUri != null) { // add the encoded image as a param
            try {
                // The image is read full size through the content resolver. If this throws
                // IOException, the exception is printed and the enquiry is sent without an image.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getHostActivity().getContentResolver(), imageUri);
                // The height is fixed at 1000 pixels and the width keeps the aspect ratio,
                // truncated to an int. For example, a 3000 x 2000 photo gives ratio 1.5 and
                // becomes 1500 x 1000.
                double ratio = (double) bitmap.getWidth() / bitmap.getHeight();
                // scaleBitmap recycles the bitmap it receives, so only the returned bitmap may be
                // used after this line.
                bitmap = scaleBitmap(bitmap, (int) (ratio * 1000), 1000);
                String base64 = encodeImageBase64(bitmap);
                params.add("image", base64);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return params;
    }

    protected void postEnquiry(String route) {
        RequestParams params = buildFormParams();
        // The parameters, including any encoded image, are built synchronously on the calling
        // thread before the request is sent.
        ApiClient.post(ApiConfig.BASE_URL + route, params, new JsonResponseHandler(getHostActivity(), true) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);

                new AlertDialog.Builder(getHostActivity())
                        .setMessage(R.string.enquiry_thank_you)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The form is cleared only when the user taps OK on the thank-you
                                // dialog.
                                resetForm();
                            }
                        })
                        .show();
            }
        });
    }

    protected void resetForm() {
        titleSpinner.setSelection(0);
        nameEditText.setText(null);
        nameEditText.clearFocus();
        emailEditText.setText(null);
        emailEditText.clearFocus();
        enquiryEditText.setText(null);
        enquiryEditText.clearFocus();
        imageUri = null;
        // The camera icon marks the preview as empty again.
        previewImageView.setImageResource(R.mipmap.ic_camera);
        // refreshData restores the member's title and name, so after a reset only email, enquiry
        // and image stay blank.
        refreshData();
    }

    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 5 marks a gallery pick in onActivityResult.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_from_gallery)), 5);
    }

    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo always goes to the same file in the external cache, so each capture overwrites
        // the previous one.
        File file = new File(getHostActivity().getExternalCacheDir(), "capture.png");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        // imageUri is set before the camera starts because onActivityResult takes the file
        // location from this field, not from the result Intent, for code 4.
        imageUri = Uri.fromFile(file);
        startActivityForResult(intent, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome, such as a cancel or a gallery result with no URI, drops the image
        // and its preview.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK)
            showPreview();
        else if (requestCode == 5 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            imageUri = data.getData();
            showPreview();
        } else {
            imageUri = null;
            previewImageView.setImageResource(R.mipmap.ic_camera);
        }
    }

    private void showPreview() { // show the image preview after picking an image
        // fit() sizes the request to the preview view, and centerInside keeps the whole image
        // within those bounds.
        Picasso.with(getHostActivity())
                .load(imageUri)
                .fit()
                .centerInside()
                .into(previewImageView);
    }

    private String encodeImageBase64(Bitmap bitmap) { // convert to base64 encoded string
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG is written at quality 100. Base64.DEFAULT inserts line breaks into the encoded
        // text.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();

        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    private Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) { // scale to the given size and recycle the source
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each axis gets its own factor. With the sizes from buildFormParams they are nearly
        // equal: a 3000 x 2000 source scaled to 1500 x 1000 gets 0.5 on both axes.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        // The source is recycled here, so callers must not use the bitmap they passed in.
        bitmap.recycle();

        return resizedBitmap;
    }
}
