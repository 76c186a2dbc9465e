/*
 * Runs the news screen on top of a two-column layout fragment: a highlight slider, a list of news
 * categories, and for one category position a newsletter panel in place of the item list. Creating
 * the view records a screen view, fills a tips WebView, wires an empty newsletter pager, and then
 * starts two independent requests, one for highlight news and one for the category list, whose
 * answers may come back in either order. Selecting a category either pages news items through
 * showPage or loads the latest newsletters and the per-year month grids. Clicking a slide or a
 * list item opens NewsPromotionsDetailActivity with a news id, while newsletter clicks open their
 * links in an external viewer.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.bean.NewsLetterBean;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.CommonTwoColumnLayoutFragment;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.quavevel.ctfclub.android.util.Logger;
import com.quavevel.ctfclub.android.view.BaseGridView;
import com.quavevel.ctfclub.android.view.MonthGridAdapter;
import com.quavevel.ctfclub.android.view.StateImageView;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

public class NewsPromotionsFragment extends CommonTwoColumnLayoutFragment {

    /**
     * Emptied and rebuilt from scratch each time a years response arrives.
     */
    private ViewGroup otherNewsContainer;

    /**
     * Indexed by the newsletter month minus one, e.g. month "3" selects index 2, "March";
     * monthNamesZh follows the same order.
     */
    public static final String[] monthNamesEn = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
    public static final String[] monthNamesZh = {"1 月", "2 月", "3 月", "4 月", "5 月", "6 月", "7 月", "8 月", "9 月", "10 月", "11 月", "12 月"};

    /**
     * The pager's current content; a fresh response is compared against it, and it is replaced
     * only when total or first id differ.
     */
    private NewsLetterBean newsLetterBean = new NewsLetterBean();
    private NewsLetterPagerAdapter laterNewsAdapter;
    private ViewPager newsViewPager;

    /**
     * Filled in server order by loadHighlightNews; onSlideClick reads it by slide position, so it
     * must stay in the order given to setupSlides.
     */
    private ArrayList<JSONObject> highlightNewses = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base class inflates the layout and sets clubNewsView, slidePager and the other
        // inherited views, so this call has to come before any lookups on them.
        View view = super.onCreateView(inflater, container, savedInstanceState);

		Tracker tracker = ((CustomApplication) getActivity().getApplication()).getTracker();
		TrackHelper.track().screen("news")
				.title(getResources().getString(R.string.new_title_promotions))
				.with(tracker);

        TextView desc = view.findViewById(R.id.two_column_description);
        desc.setVisibility(View.GONE);

        view.findViewById(R.id.list_tips).setVisibility(View.VISIBLE);
        WebView tipsWebView = view.findViewById(R.id.list_tips_detail);
        tipsWebView.setBackgroundColor(Color.TRANSPARENT);
        tipsWebView.loadDataWithBaseURL(null,"<html><head><style type=\"text/css\">@font-face {" +
                "font-family: GothamBook; " +
                "src: url(\"file:///android_asset/fonts/gothambook.ttf\")" +
                "}body, a {color: #333; text-align: center; font-family: 'GothamBook'; }</style>" +
                "</head>" +
                "<body>"+getString(R.string.news_promotion_list_desc)+"</body></html>" ,"text/html", "UTF-8",null);

        newsViewPager = clubNewsView.findViewById(R.id.club_news_later_view);
        otherNewsContainer = clubNewsView.findViewById(R.id.club_other_new_view);

        // The adapter starts out holding this same empty list, so the pager shows no pages until
        // refreshLaterNews gives it a fetched list.
        newsLetterBean = new NewsLetterBean();
        newsLetterBean.newsletters = new ArrayList<>();
        laterNewsAdapter = new NewsLetterPagerAdapter(getActivity(), newsLetterBean.newsletters);
        newsViewPager.setAdapter(laterNewsAdapter);

        // Both loadHighlightNews and onListReady are asynchronous; the slider and the category
        // list fill in whenever their responses arrive.
        loadHighlightNews();

        onListReady();
        return view;
    }

    private void refreshLaterNews(){
        ArrayList<NewsLetterBean.NewsLetters> newslettersArray = newsLetterBean.newsletters;
        // An empty or null list is never pushed, so the pager keeps what it already shows.
        if(newslettersArray != null && newslettersArray.size()> 0){
            laterNewsAdapter.setNewsletters(newslettersArray);
        }
    }

    private void addOtherNewsYears(ArrayList<String> yearList) {

        // Old year rows are removed before the list is checked, so an empty response leaves the
        // container empty rather than stale.
        otherNewsContainer.removeAllViews();

        Logger.d("tiandp", "yearList = " + yearList.toString());

        if (yearList == null || (yearList != null && yearList.size() == 0)) {
            return;
        }
        for (int i = 0; i < yearList.size(); i++) {
            final String year = yearList.get(i);
            // Each year gets its own row, grid, arrow and adapter, and the final locals pin those
            // to this iteration's click listeners.
            View otherYearNews = LayoutInflater.from(getContext()).inflate(R.layout.layout_club_other_news, null);
            TextView otherNewsTitle = otherYearNews.findViewById(R.id.club_other_news_title);
            otherNewsTitle.setText(getString(R.string.club_news_title) + "　　" + year);
            final BaseGridView monthGridView = otherYearNews.findViewById(R.id.club_other_news_month);
            final StateImageView arrowButton = otherYearNews.findViewById(R.id.club_new_other_news_exp);
            final MonthGridAdapter monthGridAdapter = new MonthGridAdapter(getContext(), year);
            monthGridView.setAdapter(monthGridAdapter);

            otherYearNews.findViewById(R.id.club_other_new_year_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The arrow's checked state decides whether the grid is shown; the month
                    // request below is sent on every tap, whether the row opens or closes.
                    arrowButton.toggle();

                    monthGridView.setVisibility(arrowButton.getChecked() ? View.VISIBLE : View.GONE);

                    loadNewslettersByYear(year, monthGridAdapter);
                }
            });

            monthGridAdapter.setOnMonthClickListener(new MonthGridAdapter.OnMonthClickListener() {
                @Override
                public void onMonthClick(String link) {

                    openUrl(link);

                }
            });


            otherNewsContainer.addView(otherYearNews);

        }
    }


    /**
     * Sends two separate requests: page 1 with up to 3 newsletters for the pager, and the list of
     * years for the expandable rows. Each response updates its own view.
     */
    private void loadNewsletters() {

        RequestParams params = new RequestParams();
        params.add("limit", "3");
        params.add("page", String.valueOf(1));
        ApiClient.get(ApiConfig.BASE_URL + "/index.php?route=api2/newsletter/getNewsletters",
                params, new JsonResponseHandler(getActivity()) {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                        Logger.d("NewsPromotionFragment", "getNewsletters = " + jsonObject);
                        handleNewslettersResponse(jsonObject);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        onNewslettersFailed();
                    }
                }
        );

        ApiClient.get(ApiConfig.BASE_URL + "/index.php?route=api2/newsletter/getNewsletterYears",
                new RequestParams(), new JsonResponseHandler(getActivity()) {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                        Logger.d("NewsPromotionFragment", "getNewsLetterYears = " + jsonObject);
                        ArrayList<String> yearList = new ArrayList<>();
                        // If "years" is missing, the catch leaves yearList empty, and
                        // addOtherNewsYears then clears the container.
                        try {
                            JSONArray years = jsonObject.getJSONArray("years");

                            for (int i = 0; i < years.length(); i++) {

                                // Every entry must be a JSON string; the cast does not convert
                                // numbers.
                                yearList.add((String) years.get(i));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        addOtherNewsYears(yearList);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    }
                }
        );

    }

    /**
     * Fetches up to 12 newsletters for one year and hands them to that year's month grid; the
     * parsed bean is a local that shadows the field, so the pager is not affected.
     */
    private void loadNewslettersByYear(final String year, final MonthGridAdapter adapter) {

        RequestParams params = new RequestParams();
        params.add("year", year);
        params.add("limit", "12");
        ApiClient.get(ApiConfig.BASE_URL + "/index.php?route=api2/newsletter/getNewsletters",
                params, new JsonResponseHandler(getActivity()) {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {

                        Logger.d("NewsPromotionFragment", "getNewsletters = " + jsonObject);

                        Gson gson = new Gson();
                        NewsLetterBean newsLetterBean = gson.fromJson(jsonObject.toString(), NewsLetterBean.class);
                        adapter.setNewsletters(newsLetterBean.newsletters);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        onNewslettersFailed();
                    }
                }
        );

    }

    private void handleNewslettersResponse(JSONObject data) {

        Gson gson = new Gson();

        // Gson maps the response onto NewsLetterBean; isSuccess and the newsletters list come from
        // that mapping.
        NewsLetterBean newslettersFetched = gson.fromJson(data.toString(), NewsLetterBean.class);

        if (newslettersFetched.isSuccess()) {
            for (int i = 0; i < newslettersFetched.newsletters.size(); i++) {
                // fetch() downloads each image without a target, ahead of the pager asking for it.
                Picasso.with(getActivity()).load(newslettersFetched.newsletters.get(i).getImage()).fetch();
            }

            // A successful response with no newsletters is routed to the failure hook, which
            // leaves the pager as it is.
            if(newslettersFetched.newsletters.size() == 0){
                onNewslettersFailed();
                return;
            }
            NewsLetterBean.NewsLetters firstFetched = newslettersFetched.newsletters.get(0);
            // Two responses count as the same when the total matches and the first newsletter id
            // matches; e.g. total 5 with first id "12" against a shown total 5 with first id "12"
            // skips the refresh, while total 6 replaces the bean.
            if (newsLetterBean != null && newslettersFetched.newsletter_total
                    == newsLetterBean.newsletter_total &&
                    firstFetched.getNewsletter_id().equals(newsLetterBean.newsletters.get(0).getNewsletter_id())
                    ) {
                // same newsletters as already shown, nothing to refresh
            } else {
                newsLetterBean = newslettersFetched;
                refreshLaterNews();
            }

        } else {
            onNewslettersFailed();
        }
    }

    /**
     * Empty hook called on every newsletter failure path, so on failure the pager keeps its
     * current content.
     */
    private void onNewslettersFailed() {
    }

    /**
     * Creates one page per newsletter, inflating a fresh view on each instantiateItem call; the
     * list reference is replaced through setNewsletters.
     */
    public class NewsLetterPagerAdapter extends PagerAdapter {

        private Context context;
        private LayoutInflater inflater;
        private ArrayList<NewsLetterBean.NewsLetters> newsletters;

        public NewsLetterPagerAdapter(Context context, ArrayList<NewsLetterBean.NewsLetters> newsletters) {
            this.context = context;
            this.newsletters = newsletters;
        }

        @Override
        public int getCount() {
            return newsletters.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough here.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View newsItem = inflater.inflate(R.layout.layout_club_later_news_item, null);
            ImageView newsImage = newsItem.findViewById(R.id.club_news_later_item_img);

            // MemoryPolicy.NO_CACHE makes Picasso skip the memory cache for this image, both when
            // reading and when storing it.
            Picasso.with(getActivity()).load(newsletters.get(position).getImage()).memoryPolicy(MemoryPolicy.NO_CACHE).into(newsImage);
            final String link = newsletters.get(position).getLink();

            newsImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    openUrl(link);
                }
            });

            TextView newsTitle = newsItem.findViewById(R.id.club_news_later_item_title);
            String year = newsletters.get(position).getYear();
            // The month string must parse as an integer from 1 to 12, since it indexes the month
            // name arrays at month-1.
            int month = Integer.parseInt(newsletters.get(position).getMonth());
            // An "en" language preference gives the upper-case English month name followed by the
            // year and a menu string, e.g. month "3" starts with "MARCH". Any other language uses
            // the year first and then the matching monthNamesZh entry.
            if(preferences.getLanguage().equals("en")){
                newsTitle.setText(monthNamesEn[month - 1].toUpperCase() + year + getString(R.string.menu_item_1_3));
            }else {
                newsTitle.setText( year + " 年 " + monthNamesZh[month-1] + getString(R.string.menu_item_1_3));
            }
            newsTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openUrl(link);
                }
            });
            newsItem.findViewById(R.id.club_news_later_item_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl(link);
                }
            });

            ((ViewPager) container).addView(newsItem, 0);
            // The view was added to the pager just above, so the object returned here is the same
            // one destroyItem removes later.
            return newsItem;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            ((ViewPager) container).removeView((View) object);
            Logger.d("Destroy pos ", String.valueOf(position));
        }

        /**
         * notifyDataSetChanged makes the pager read getCount again for the new list.
         */
        private void setNewsletters(ArrayList<NewsLetterBean.NewsLetters> newsletters) {
            this.newsletters = newsletters;

            notifyDataSetChanged();
        }


    }
    private void openUrl(String link) {
        // The link is handed to whatever app handles ACTION_VIEW for that URI.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        startActivity(intent);
    }

    protected void loadHighlightNews() {
        RequestParams params = new RequestParams();
        // The "highlight" parameter asks for highlight items only, which feed the slider and not
        // the category list.
        params.put("highlight", "1");
        ApiClient.get(ApiConfig.BASE_URL + "?route=api2/news/getNewses", params,
                new JsonResponseHandler(getActivity()) {
                    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                        try {
                            Logger.d("tiandp","json = "+jsonObject);
                            // A missing "status" key throws JSONException, caught below. An
                            // "error" status shows the server's "error" text in a dialog, hides
                            // the slide pager and stops there.
                            if (jsonObject.get("status").toString().equals("error")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setMessage(jsonObject.get("error").toString());
                                builder.setCancelable(true);
                                builder.setPositiveButton(
                                        R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                builder.create().show();
                                slidePager.setVisibility(View.INVISIBLE);
                                return;
                            }
                            JSONArray newses = jsonObject.optJSONArray("newses");
                            // The list is cleared before filling, so a repeat response replaces
                            // the slides instead of adding to them.
                            highlightNewses.clear();
                            if (newses.length() > 0) {
                                for (int i = 0; i < newses.length(); i++) {
                                    highlightNewses.add(newses.getJSONObject(i));
                                }
                            }
                            // The list is updated even when the host activity is gone or
                            // finishing; only setupSlides is skipped.
                            if (getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }
                            setupSlides(highlightNewses, true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    @Override
    protected void onSlideClick(int position) {
        super.onSlideClick(position);

        JSONObject slide = highlightNewses.get(position);
        // If "news_id" is missing or not an int, newsId stays 0, and the detail screen is still
        // opened and requests news 0, because only -1 stops its request.
        int newsId = 0;
        try {
            newsId = slide.getInt("news_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(getActivity(), NewsPromotionsDetailActivity.class);
        intent.putExtra("news_id", newsId);
        // The "cateogry" extra carries a string resource id, an int, not the text.
        intent.putExtra("cateogry", R.string.new_title_promotions);
        intent.putExtra("backTitle", currentCategoryName);
        startActivity(intent);
    }

    @Override
    protected void onListReady() {

        // Requests the category list with no parameters and builds the category bar from it.
        ApiClient.get(ApiConfig.BASE_URL + "?route=api2/news/getNewsCategory", null,
                new JsonResponseHandler(getActivity()) {
                    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                        super.onSuccess(statusCode, headers, jsonObject);

                        // A response that arrives after the fragment stops being visible is
                        // dropped.
                        if (!isVisible()) {
                            return;
                        }

                        try {
                            // categories is the inherited field the base class reads;
                            // selectInitialCategory runs only after setupCategories has used the
                            // new array.
                            categories = jsonObject.getJSONArray("news_categories");
                            setupCategories();
                            selectInitialCategory();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    protected void showPage(final int categoryId, final int page) {
        super.showPage(categoryId, page);

        RequestParams params = new RequestParams();
        params.add("category_id", String.valueOf(categoryId));
        params.add("limit", "10");
        params.add("page", String.valueOf(page));
        ApiClient.get(ApiConfig.BASE_URL + "?route=api2/news/getNewses",
                params, new JsonResponseHandler(getActivity()) {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                        handleItemsResponse(jsonObject, categoryId, page, "newses");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Logger.d("tag", "onError errorResponse = " + errorResponse);
                    }

                }
        );
    }

    @Override
    protected void onCategorySelected(int position) {

        // reset all views
        moreContainer.setVisibility(View.GONE);
        itemsRecyclerView.setVisibility(View.GONE);
        newsletterWebView.setVisibility(View.GONE);
        clubNewsView.setVisibility(View.GONE);

        // Position 2 shows the newsletter panel and does not call super, so no item page is loaded
        // for it; every other position shows the item list and the "more" area.
        if (position == 2) {
            clubNewsView.setVisibility(View.VISIBLE);

            loadNewsletters();
        } else {
            itemsRecyclerView.setVisibility(View.VISIBLE);
            moreContainer.setVisibility(View.VISIBLE);

            // optJSONObject returns null when there is no category at that position, which leaves
            // currentCategoryId unchanged; optInt gives 0 when the object has no
            // "news_category_id".
            JSONObject category = categories.optJSONObject(position);
            if (category != null) {
                currentCategoryId = category.optInt("news_category_id");
            }
            super.onCategorySelected(position);
        }

        // The slider is shown only for the first category.
        if (position == 0) {
            sliderView.setVisibility(View.VISIBLE);
        } else {
            sliderView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onItemClick(int position) {
        // Items are cached per category id, so the click is looked up in the list of the category
        // shown now; positions past its length are ignored.
        JSONArray items = itemsCache.get(currentCategoryId);
        if (position < items.length()) {
            try {
                JSONObject item = items.getJSONObject(position);
                if (!item.isNull("news_id")) {
                    Intent intent = new Intent(getActivity(), NewsPromotionsDetailActivity.class);
                    intent.putExtra("news_id", item.getInt("news_id"));
                    // Only category 60 sends new_title_promotions; 59 and every other id send
                    // new_title_news_promotions.
                    if (currentCategoryId == 59) {
                        intent.putExtra("cateogry", R.string.new_title_news_promotions);
                    } else if (currentCategoryId == 60) {
                        intent.putExtra("cateogry", R.string.new_title_promotions);
                    } else {
                        intent.putExtra("cateogry", R.string.new_title_news_promotions);
                    }

                    intent.putExtra("backTitle", currentCategoryName);
                    startActivity(intent);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
