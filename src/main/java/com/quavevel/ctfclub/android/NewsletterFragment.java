/*
 * Fetches the newsletter list one page at a time, each successful response triggering the request
 * for the next page until page_total is reached. Every item is appended to newsletters, and at the
 * same index a "year + month" label is appended to yearMonthItems, so one spinner position
 * addresses both lists. The spinner is filled and the scroll view shown only after the last page
 * arrives. Choosing an entry then displays its title and image, and tapping the image opens its
 * link, or else the image itself, in InAppBrowserActivity.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.CommonFragment;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.ArrayListAdapter;
import com.quavevel.ctfclub.android.util.InAppBrowserActivity;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsletterFragment extends CommonFragment {
    private TextView titleText;
    private ScrollView scrollView;
    private ImageView thumbnailView;
    private Spinner filterSpinner;
    private ImageButton filterButton;

    /**
     * Spinner labels, one per newsletter and in the same order as newsletters, so spinner position
     * n is item n in the array.
     */
    private List<String> yearMonthItems;

    /**
     * Stays null until the first page arrives; after that it collects the items from all pages.
     */
    private JSONArray newsletters;
    /**
     * One-based number of the page to request next; only the first request passes true to
     * JsonResponseHandler.
     */
    private int page;
    /**
     * Indexed by month minus one: month 1 gives R.string.jan and 12 gives R.string.dec. A month
     * outside 1 to 12 throws ArrayIndexOutOfBoundsException, which the JSONException handler does
     * not catch.
     */
    private static final int[] monthNames = {
            R.string.jan, R.string.feb, R.string.mar, R.string.apr, R.string.may, R.string.jun,
            R.string.jul, R.string.aug, R.string.sep, R.string.oct, R.string.nov, R.string.dec
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_newsletter, container, false);

        scrollView = view.findViewById(R.id.newsletter_scroll_view);
        filterSpinner = view.findViewById(R.id.newsletter_filter_spinner);
        filterButton = view.findViewById(R.id.newsletter_filter_button);
        titleText = view.findViewById(R.id.newsletter_title_text_view);
        thumbnailView = view.findViewById(R.id.newsletter_thumbnail_image_view);

        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openNewsletterLink();
            }
        });

        // Each view creation starts from page 1 with no labels, and the content stays hidden until
        // every page has loaded.
        yearMonthItems = new ArrayList<>();
        page = 1;
        scrollView.setVisibility(View.GONE);

        loadNewsletters();

        return view;
    }

    /**
     * Requests the current page, and its callback either recurses for the next page or finishes
     * setup, so pages arrive strictly one after another.
     */
    private void loadNewsletters() {
        RequestParams params = new RequestParams();
        params.add("page", String.valueOf(page));

        ApiClient.get(ApiConfig.BASE_URL + "?route=api2/newsletter/getNewsletters", params,
                new JsonResponseHandler(getActivity(), page == 1) {
                    @Override
                    public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // The fragment may have been detached while the request was in flight.
                        // getString and the views below need it attached, so the response is
                        // dropped and the page chain stops.
                        if (!isAdded()) {
                            return;
                        }

                        try {
                            // The array is created anew for the first page and then only appended
                            // to, so items from every page end up in one list in arrival order.
                            if (page == 1) {
                                newsletters = new JSONArray();
                            }

                            JSONArray itemArray = response.getJSONArray("newsletters");
                            for (int i = 0; i < itemArray.length(); i++) {
                                JSONObject item = itemArray.getJSONObject(i);
                                newsletters.put(item);
                                // For example, year "2019" and month 3 give "2019", then the year
                                // suffix, a space and the R.string.mar text.
                                yearMonthItems.add(item.getString("year") + getString(R.string.year) +
                                        " " + getString(monthNames[item.getInt("month") - 1]));
                            }

                            // With page_total 3, pages 1, 2 and 3 are requested in turn and
                            // setupFilter runs after page 3. A page_total of 1 or less finishes
                            // after the first page.
                            if (page < response.getInt("page_total")) {
                                ++page;
                                loadNewsletters();
                            } else {
                                setupFilter();
                                scrollView.setVisibility(View.VISIBLE);
                            }
                        }
                        catch (JSONException e) {
                            // A parse error ends the chain here, so the filter is never set up and
                            // the scroll view stays hidden.
                            e.printStackTrace();
                        }
                    }
                });
    }
    /**
     * Runs once, after all pages have loaded, so the adapter gets the complete label list.
     */
    private void setupFilter() {
        filterSpinner.setAdapter(new ArrayListAdapter(getActivity(), yearMonthItems));
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Selecting a label is the only path that fills the title and thumbnail.
                showNewsletter(position);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {}
        });
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The button only opens the spinner's own dropdown.
                filterSpinner.performClick();
            }
        });
    }

    /**
     * Shows the newsletter at the given spinner position. A null or empty title or image leaves
     * the previous value on screen rather than clearing it.
     */
    private void showNewsletter(final int position) {
        try {
            JSONObject item = newsletters.getJSONObject(position);
            if (!item.isNull("title") && item.getString("title").length() > 0) {
                titleText.setText(item.getString("title"));
            }
            if (!item.isNull("image") && item.getString("image").length() > 0) {
                // Spaces in the URL are encoded as %20 before loading, and the image is scaled to
                // fit within 2048 by 2048 pixels with its aspect ratio kept.
                Picasso
                        .with(getActivity())
                        .load(item.getString("image").replace(" ", "%20"))
                        .resize(2048, 2048)
                        .centerInside()
                        .into(thumbnailView);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the selected newsletter's link in the in-app browser, falling back to the image URL,
     * and starts nothing when both are null or empty. The title extra is added only when a title
     * is present.
     */
    private void openNewsletterLink() {
        try {
            JSONObject item = newsletters.getJSONObject(filterSpinner.getSelectedItemPosition());
            Intent intent = new Intent(getActivity(), InAppBrowserActivity.class);

            if (!item.isNull("title") && item.getString("title").length() > 0) {
                intent.putExtra("title", item.getString("title"));
            }

            if (!item.isNull("link") && item.getString("link").length() > 0) {
                intent.putExtra("link", item.getString("link"));
                startActivity(intent);
            }
            else if (!item.isNull("image") && item.getString("image").length() > 0) {
                intent.putExtra("link", item.getString("image").replace(" ", "%20"));
                startActivity(intent);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
