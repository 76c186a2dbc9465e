/*
 * Builds the events tab on the two-column list fragment. A slider shows featured events (category
 * 1, three items) above a paged list of category 2 events filtered by a year spinner. onCreateView
 * tracks the screen, shows the tips WebView, wires the year button and spinner, and starts the
 * year and featured loads, while the inherited onListReady hook loads categories. Picking a year
 * stores it in selectedYearValue, selectedYear and currentCategoryId and then calls
 * onCategorySelected. showPage requests pages with the stored year and files each reply under that
 * year, and clicks on list items or slides open EventDetailActivity with the item's events_id.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.CommonTwoColumnLayoutFragment;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.quavevel.ctfclub.android.util.Logger;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

/**
 * イベントタブのフラグメント
 */
public class EventsFragment extends CommonTwoColumnLayoutFragment {
    // 注目イベント表示
    public static int categoryFeatured = 1;
    // イベント一覧
    public static int categoryEvents = 2;

    // スライダー用
    private JSONArray eventsArray;

    protected AppCompatSpinner yearSpinner;
    protected ImageButton yearButton;
    private ArrayAdapter<String> yearAdapter;

    /**
     * Featured events in slider order. onSlideClick indexes this list by slide position, so it
     * must match what setupSlides was given.
     */
    private ArrayList<JSONObject> eventList = new ArrayList<>();
    /**
     * Spinner labels: index 0 is the "all" entry's text, and later entries are year strings. The
     * adapter wraps this same list, so it is cleared and refilled in place rather than replaced.
     */
    private ArrayList<String> years = new ArrayList<>();
    /**
     * Integer form of selectedYearValue, used as the itemsCache key when a list item is clicked.
     */
    private int selectedYear;
    /**
     * "0" means all years: no year parameter is sent and pages are filed under 0.
     */
    private String selectedYearValue = "0";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Matomoへ送信
        CustomApplication app = (CustomApplication) getActivity().getApplication();
        Tracker tracker = app.getTracker();
        TrackHelper.track().screen("events").title(this.getResources().getString(R.string.new_title_events)).with(tracker);

        // events用のチップスを表示
        TextView tip = v.findViewById(R.id.two_column_description);
        tip.setVisibility(View.GONE);
        v.findViewById(R.id.list_tips).setVisibility(View.VISIBLE);
        WebView webView = v.findViewById(R.id.list_tips_detail);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadDataWithBaseURL(null, "<html><head><style type=\"text/css\">@font-face {font-family: GothamBook; " +
                "src: url(\"file:///android_asset/fonts/gothambook.ttf\")}" +
                "body, a {color: #333; text-align: center; font-family: 'GothamBook'; }</style></head>" + "<body>" +
                getString(R.string.event_list_desc) + "</body></html>", "text/html", "UTF-8", null);

        sliderView.setVisibility(View.VISIBLE);

        slideDots = v.findViewById(R.id.slider_dots);

        yearSpinner = v.findViewById(R.id.event_spinner_year);

        yearButton = v.findViewById(R.id.event_btn_year);
        yearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image button only opens the spinner's dropdown.
                yearSpinner.performClick();
            }
        });
        // The adapter is backed by the years list itself, so loadYears only needs
        // notifyDataSetChanged after refilling it.
        yearAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_lg, years);
        yearAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        yearSpinner.setAdapter(yearAdapter);
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 0番目は「すべて」扱いで0
                if (position == 0) {
                    selectedYearValue = "0";
                } else {
                    // Every label after the first must parse as an integer, because the next two
                    // lines call Integer.parseInt on it.
                    selectedYearValue = String.valueOf(years.get(position));
                }
                selectedYear = Integer.parseInt(selectedYearValue);
                // The inherited currentCategoryId also receives the year value, with 0 meaning all
                // years.
                currentCategoryId = Integer.parseInt(selectedYearValue);
                onCategorySelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 年のロード
        loadYears();

        ((ImageView) v.findViewById(R.id.two_column_image)).setBackgroundResource(R.mipmap.background_event);

        // 通常のカテゴリ選択Spinnerは非表示
        categorySpinnerLayout.setVisibility(View.GONE);
        v.findViewById(R.id.event_year_view).setVisibility(View.VISIBLE);

        // 注目イベントを読み込み
        loadFeaturedEvents();

        super.prepareView(getActivity(), v, "fonts/gothambook.ttf");
        return v;
    }

    /**
     * 開催年のロード
     */
    private void loadYears() {
        ApiClient.post(ApiConfig.BASE_URL + "?route=api2/events/getYears", null, new JsonResponseHandler(getActivity()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                Logger.d("EventsFragment", "year = " + jsonObject);

                // The reply can arrive after the fragment is no longer shown, and isVisible keeps
                // the list and adapter from being touched then.
                if (isVisible()) {
                    if (jsonObject.has("years")) {
                        try {
                            // JSON解析
                            JSONArray years = jsonObject.getJSONArray("years");
                            EventsFragment.this.years.clear();
                            for (int i = 0; years != null && i < years.length(); i++) {
                                JSONObject yearObj = years.getJSONObject(i);
                                Logger.d("EventsFragment", "years = " + yearObj);
                                if (yearObj != null) {
                                    // 先頭は文字列、それ以降はオブジェクトとして取得する
                                    if (i == 0) {
                                        String text = yearObj.getString("text");
                                        EventsFragment.this.years.add(text);
                                    } else {
                                        JSONObject textObject = yearObj.getJSONObject("text");
                                        if (jsonObject != null) {
                                            if (textObject.has("dates")) {
                                                String dates = textObject.getString("dates");
                                                EventsFragment.this.years.add(dates);
                                            }
                                        }
                                    }
                                }
                            }

                            // Called once after the whole list is rebuilt, so the spinner redraws
                            // only once.
                            yearAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
    
    @Override
    protected void onListReady() {
        // イベントカテゴリのロード
        ApiClient.post(ApiConfig.BASE_URL + "?route=api2/events/getEventCategory", null, new JsonResponseHandler(getActivity()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                Logger.d("EventsFragment", "reloadCategories");

                if (isVisible()) {
                    try {
                        Logger.d("EventsFragment", "categories");
                        // categories must be assigned before setupCategories and
                        // selectInitialCategory, since both work from it.
                        categories = jsonObject.getJSONArray("events_categories");
                        setupCategories();
                        selectInitialCategory();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void showPage(int categoryId, int page) {
        if ("0".equals(selectedYearValue)) {
            super.showPage(0, page);
        } else {
            super.showPage(Integer.parseInt(selectedYearValue), page);
        }

        RequestParams params = new RequestParams();
        // Captured now so that a reply arriving after the spinner changes is still filed under the
        // year it was requested for.
        final String yearValue = selectedYearValue;

        // 2はイベント一覧のカテゴリID
        params.add("category_id", "2");
        // Six items per page, numbered by the page argument.
        params.add("limit", "6");
        params.add("page", String.valueOf(page));

        // 0以外の場合にはyearを設定
        if (!"0".equals(selectedYearValue)) {
            params.add("year", selectedYearValue);
        }

        // Same getEventes route as the featured slider; only the category, limit and optional year
        // differ.
        ApiClient.post(ApiConfig.BASE_URL + "?route=api2/events/getEventes", params, new JsonResponseHandler(getActivity()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                Logger.d("EventsFragment", "json = " + jsonObject);

                // The response is cached under the year value it was requested for, the same key
                // onItemClick reads through selectedYear.
                handleItemsResponse(jsonObject, Integer.parseInt(yearValue), page, "eventes");
            }
        });
    }

    @Override
    protected void setupCategories() {
        super.setupCategories();

        // Hidden again after the base setup, because this tab filters by year instead of category.
        categorySpinnerLayout.setVisibility(View.GONE);
    }

    /**
     * 注目イベントの読み込み。
     * 今は3つ固定が注目イベント。
     */
    protected void loadFeaturedEvents() {
        // 注目のイベントを取得する
        RequestParams params = new RequestParams();
        params.add("category_id", "1");
        params.add("limit", "3");
        params.add("page", "1");

        ApiClient.post(ApiConfig.BASE_URL + "?route=api2/events/getEventes", params, new JsonResponseHandler(getActivity()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                Logger.d("EventsFragment", "json = " + jsonObject);
                try {
                    // A "status" of "error" shows the server's "error" text in a dialog and hides
                    // the slider, leaving eventList as it was. A reply with no "status" key throws
                    // JSONException, so nothing is shown.
                    if(jsonObject.get("status").toString().equals("error")){
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

                        alertDialogBuilder.setMessage(jsonObject.get("error").toString());

                        alertDialogBuilder.setCancelable(true);
                        alertDialogBuilder.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alertDialog = alertDialogBuilder.create();

                        alertDialog.show();

                        slidePager.setVisibility(View.INVISIBLE);
                        return;
                    }
                    // optJSONArray gives null for a missing or non-array "eventes". eventList then
                    // stays empty, but setupSlides is still called with it.
                    eventsArray = jsonObject.optJSONArray("eventes");
                    eventList.clear();
                    if (eventsArray != null && eventsArray.length() > 0) {
                        for (int i = 0; i < eventsArray.length(); i++) {
                            eventList.add(eventsArray.getJSONObject(i));
                        }
                    }

                    setupSlides(eventList, true);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onItemClick(int position) {
        // Items come from the cached pages for the selected year, so position indexes that year's
        // array. Positions past its end are ignored.
        JSONArray items = itemsCache.get(selectedYear);
        if (position < items.length()) {
            try {
                JSONObject item = items.getJSONObject(position);
                Intent intent = new Intent(this.getActivity(), EventDetailActivity.class);
                // events_id is read as an int here, while onSlideClick reads it as a string and
                // parses it. Both are put under the key EventDetailActivity reads.
                intent.putExtra("events_id", item.getInt("events_id"));
                intent.putExtra("cateogry", R.string.new_title_activity_highlights);
                intent.putExtra("title", item.getString("title"));
                intent.putExtra("backTitle", getResources().getString(R.string.menu_group_3));
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * スライダーをクリックした時の動作を個別指定する
     */
    @Override
    protected void onSlideClick(int position) {
        super.onSlideClick(position);
        // If events_id or title is missing, the defaults "0" and "" are used and the detail screen
        // still opens with id 0. That id is requested, since only -1 skips the load.
        String eventId = "0";
        String title = "";
        try {
            JSONObject item = eventList.get(position);
            eventId = item.getString("events_id");
            title = item.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this.getActivity(), EventDetailActivity.class);
        intent.putExtra("events_id", Integer.parseInt(eventId));
        intent.putExtra("cateogry", R.string.new_title_events);
        intent.putExtra("title", title);
        intent.putExtra("backTitle", getResources().getString(R.string.menu_group_3));
        startActivity(intent);
    }
}
