/*
 * Shows an about page whose text comes from the server. A two-entry spinner picks a topic, each
 * selection posts an information request, and the returned HTML description is wrapped with font
 * declarations and rendered in a transparent WebView. A register prompt appears only when no
 * member is stored in preferences, and its button opens first-time registration. The spinner's
 * listener is the single path to loading content, so the category from the fragment arguments is
 * applied through setSelection rather than by calling the loader directly. The drop-down is
 * positioned after layout because its offsets depend on measured sizes.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.CommonFragment;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.quavevel.ctfclub.android.util.Logger;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.loopj.android.http.RequestParams;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

public class AboutCtfClubFragment extends CommonFragment {

    private Spinner filterSpinner;
    private ImageButton filterButton;
    private List<String> menuItems;
    private WebView descriptionWebView;

    private Button registerButton;
    private View registerView;

    /**
     * Set to -1 when the arguments carry no category, which means the spinner keeps its own
     * current item.
     */
    private int selectedCategory; // category index passed in the fragment arguments

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Tracker tracker = ((CustomApplication) getHostActivity().getApplication()).getTracker();
        // Set screen name.
        TrackHelper.track().screen("about-ctf-club").title(getResources().getString(R.string.new_title_about_ctf_club)).with(tracker);

        final View rootView = inflater.inflate(R.layout.fragment_about_ctf_club, container, false);

        ViewTreeObserver vto = rootView.getViewTreeObserver();
        // This listener runs only after layout has measured the views, so it can use filterSpinner
        // and filterButton even though they are assigned further down. It stays registered and
        // recomputes the offsets on every global layout pass.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // The (int) cast applies after the multiply. On a 2.625 density screen this gives
                // 5 px below the spinner's own height.
                filterSpinner.setDropDownVerticalOffset(filterSpinner.getHeight() + (int) (getResources().getDisplayMetrics().density * 2));
                // Shifts the drop-down 100 dp to the left. At density 2.625 this is -262.5, which
                // is truncated toward zero to -262 px.
                filterSpinner.setDropDownHorizontalOffset((int) (getResources().getDisplayMetrics().density * -100));
                // Widens the drop-down to span both the spinner and the filter button beside it,
                // so the list lines up under the whole control.
                filterSpinner.setDropDownWidth(filterSpinner.getWidth() + filterButton.getWidth());
            }
        });

        filterSpinner = rootView.findViewById(R.id.about_ctf_club_filter_spinner);
        filterButton = rootView.findViewById(R.id.about_ctf_club_filter_button);

        registerButton = rootView.findViewById(R.id.about_ctf_register);
        registerView = rootView.findViewById(R.id.about_ctf_register_view);
        // With no stored member, the register prompt stays visible. With a member, it is removed
        // from the layout entirely.
        if (preferences.getMember() == null) {
            registerView.setVisibility(View.VISIBLE);
        } else {
            registerView.setVisibility(View.GONE);
        }
        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getHostActivity(), FirstTimeRegActivity.class);
                startActivity(intent);
            }
        });

        // Create and set custom adapter for spinner menu
        menuItems = Arrays.asList(
                getString(R.string.menu_item_4_1),
                getString(R.string.menu_item_4_2)
        );
        // The closed spinner and its open list use different item layouts.
        ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(getHostActivity(), R.layout.menu_item_spinner_item, menuItems);
        menuAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        filterSpinner.setAdapter(menuAdapter);

        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection change, including the one made by restoreSelection, reloads the
                // description.
                loadInformation(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The separate button only opens the spinner's drop-down, so the two controls act
                // as one filter.
                filterSpinner.performClick();
            }
        });

        descriptionWebView = rootView.findViewById(R.id.about_ctf_club_description_web_view);
        // A transparent background lets the fragment's own background show behind the loaded HTML.
        descriptionWebView.setBackgroundColor(Color.TRANSPARENT);

        selectedCategory = getArguments().getInt("category", -1);

        restoreSelection();

        // Set custom font
        this.prepareView(this.getHostActivity(), rootView, "fonts/gothambook.ttf");

        return rootView;
    }

    /**
     * Applies the category from the arguments through setSelection, so the item-selected listener
     * loads its content. With -1 nothing is changed.
     */
    protected void restoreSelection() {
        if (selectedCategory == -1) return;
        filterSpinner.setSelection(selectedCategory);
    }

    /**
     * Maps a spinner position to a server information ID and posts it together with the session
     * token. For example, position 1 sends information_id 21, and any position without its own
     * case falls back to 20. The response is handled later by the handler passed to
     * ApiClient.post.
     */
    private void loadInformation(int position) {
        int informationID;
        switch (position) {
            case 0:
                informationID = 20;
                break;
            case 1:
                informationID = 21;
                break;
            case 2:
                informationID = 9;
                break;
            case 3:
                informationID = 14;
                break;
            default:
                informationID = 20;
                break;
        }

        RequestParams requestParams = new RequestParams();
        requestParams.add("information_id", String.valueOf(informationID));
        requestParams.add("token", preferences.getToken());

        // The route goes in the query string on the base URL, while the ID and token travel in the
        // POST parameters.
        ApiClient.post(ApiConfig.BASE_URL + "?route=api2/information/getInformation", requestParams, new JsonResponseHandler(getHostActivity()) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                super.onSuccess(statusCode, headers, response);

                Logger.d("TAG", "AboutInfo = " + response);

                try {
                    JSONObject information = response.getJSONObject("information");
                    // A missing or JSON-null description leaves whatever the WebView showed
                    // before.
                    if (!information.isNull("description")) {

                        // Both DIN family names point to the same asset file, so description
                        // markup can use either spelling. GothamBook is set as the body default.
                        String resultHtml = "<html><head>" +
                                "<style type=\"text/css\">" +

                                "@font-face {" +
                                "font-family: DINCondensed-Bold; " +
                                "src: url(\"file:///android_asset/fonts/dingcondensedbold.ttf\")" +
                                "}" +

                                "@font-face {" +
                                "font-family: DINCondensedBold; " +
                                "src: url(\"file:///android_asset/fonts/dingcondensedbold.ttf\")" +
                                "}" +

                                "@font-face {" +
                                "font-family: GothamBook; " +
                                "src: url(\"file:///android_asset/fonts/gothambook.ttf\")" +
                                "}" +

                                "@font-face {" +
                                "font-family: Gotham-Light; " +
                                "src: url(\"file:///android_asset/fonts/gothamlight.ttf\")" +
                                "}" +

                                "@font-face {" +
                                "font-family: Gotham-Bold; " +
                                "src: url(\"file:///android_asset/fonts/gothambold.ttf\")" +
                                "}" +

                                "body {" +
                                "font-family: GothamBook;" +
                                "}" +

                                "</style></head>" +
                                "<body>" + information.getString("description") + "</body></html>";

                        descriptionWebView.removeAllViews();
                        // The base URL is null, so the fonts are found only because their URLs are
                        // absolute android_asset paths.
                        descriptionWebView.loadDataWithBaseURL(null, resultHtml, "text/html", "UTF-8", null);
                    }
                } catch (JSONException e) {
                    // A response without an information object ends up here and only prints a
                    // stack trace, which leaves the view unchanged.
                    e.printStackTrace();
                }
            }
        });
    }

}
