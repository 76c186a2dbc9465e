/*
 * Shows the signed-in member's loyalty card and a horizontal list of birthday gifts for the
 * member's level. onCreate binds the views, wires the buttons, attaches an empty GiftAdapter and
 * then calls loadMemberInfo. That request fills the card fields, starts the card image download
 * and, only on success, calls loadBirthdayGifts, which sends the memberLevel the first response
 * stored. The gift response goes into birthdayGifts, which the adapter reads for both its count
 * and its binding, so the list stays empty until that response arrives. Tapping a gift's image,
 * title or "more" view opens the gift detail screen with that gift's gift_id.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.BaseActivity;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.quavevel.ctfclub.android.util.Logger;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

public class PrivilegeActivity extends BaseActivity {

    protected ImageView memberCardImage;
    protected TextView  nameText;
    protected TextView memberLevelText;
    protected TextView cardNumberText;
    protected TextView cardDataText;
    protected TextView rewardText;
    protected Button tierDetailButton;
    protected Button birthdayGiftButton;
    /**
     * Stays empty until the member info response succeeds; loadBirthdayGifts sends this value, so
     * it must run after the assignment in loadMemberInfo.
     */
    private String memberLevel = "";

    private RecyclerView giftRecyclerView;

    /**
     * Null until the gift response arrives; GiftAdapter reports zero items while it is null.
     */
    private JSONArray birthdayGifts;

    private GiftAdapter giftAdapter;
    LinearLayoutManager layoutManager;

    private View newsLayout;

    protected Button shopButton;
    /**
     * Picasso keeps only a weak reference to a Target, so this field keeps the target alive until
     * the card bitmap arrives.
     */
    private Target levelImageTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privilege);

        // The cast requires the application object to be a CustomApplication, whose tracker
        // records this screen view.
        Tracker t = ((CustomApplication) getApplication()).getTracker();
        TrackHelper.track()
                .screen("my_privilege")
                .title(getResources().getString(R.string.privilege_title))
                .with(t);

        initToolbar();
        initNavigation();

        memberCardImage = findViewById(R.id.privilege_ll_member_card);
        nameText = findViewById(R.id.privilege_txt_name);
        memberLevelText = findViewById(R.id.privilege_txt_member_level);
        cardNumberText = findViewById(R.id.privilege_txt_card_no);
        cardDataText = findViewById(R.id.privilege_txt_card_data);
        rewardText = findViewById(R.id.privilege_txt_reward);
        tierDetailButton = findViewById(R.id.privilege_btn_tier_detail);
        newsLayout = findViewById(R.id.home_news_relative_layout);
        birthdayGiftButton = findViewById(R.id.privilege_btn_birthday_gift);


        TextView giftTitle = findViewById(R.id.brith_gift_title);
        giftTitle.setTypeface(null, Typeface.BOLD);

        shopButton = findViewById(R.id.btn_shop);
        shopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.store.example"));
                startActivity(i);
            }
        });

        tierDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The start tab is set before MainActivity starts, so it opens on that
                // section. This screen then finishes, and back does not return here.
                sessionManager.setStartTab(8);

                Intent tierDetailIntent = new Intent(PrivilegeActivity.this, MainActivity.class);
                tierDetailIntent.putExtra("category",1);
                startActivity(tierDetailIntent);

                PrivilegeActivity.this.finish();
            }
        });

        birthdayGiftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Unlike the tier button, this screen stays open and waits for a result on request code 1, but
                // no onActivityResult handling appears in this class.
                sessionManager.setStartTab(3);

                Intent birthdayGiftIntent = new Intent(PrivilegeActivity.this, MainActivity.class);
                startActivityForResult(birthdayGiftIntent, 1);
            }
        });

        giftRecyclerView = findViewById(R.id.home_news_recycler_view);
        // The RecyclerView's own size does not depend on its contents, so notifyDataSetChanged
        // does not force the parent to lay out again.
        giftRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        // Gifts scroll sideways in a single row.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        giftRecyclerView.setLayoutManager(layoutManager);

        giftAdapter = new GiftAdapter();
        giftRecyclerView.setAdapter(giftAdapter);

        loadMemberInfo();

        applyFont(this, rootView, "fonts/gothambook.ttf");
    }

    protected void loadMemberInfo() {
        RequestParams params = new RequestParams();
        // The session token identifies the member; a "login" status in the reply means the server
        // wants a fresh sign-in.
        params.add("token", sessionManager.getToken());

        String url = ApiConfig.BASE_URL + "?route=api2/member2/getMemberInfo";

        ApiClient.post(url, params, new JsonResponseHandler(this, true) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                super.onSuccess(statusCode, headers, json);
                try {
                    // Each getString throws JSONException when its key is missing, and the catch
                    // below shows that message in a dialog.
                    String status = json.getString("status");

                    Logger.d("", "json = " + json);
                    if (status.equalsIgnoreCase("success")) {
                        JSONObject member = json.getJSONObject("member");

                        // Set before loadBirthdayGifts is called a few lines below, because that
                        // request reads this field.
                        memberLevel = member.getString("member_level");
                        nameText.setText(member.getString("name").toUpperCase());
                        // For a level of "Gold" this shows "Gold " followed by the privilege_desc
                        // string.
                        memberLevelText.setText(member.getString("member_level") + " " + getResources().getString(R.string.privilege_desc));

                        cardNumberText.setText(member.getString("member_card_number"));

                        // The match is case-sensitive; when the level contains "Follower", the
                        // expiry text keeps whatever the layout gave it.
                        if (!member.getString("member_level").contains("Follower")) {
                            cardDataText.setText(member.getString("expiryDate"));
                        }

                        // A rewards value of "2" is shown as "2X".
                        rewardText.setText(member.getString("rewards") + "X");

                        loadLevelImage(member.getString("member_level_image"));

                        loadBirthdayGifts();

                    }
                    else if (status.equalsIgnoreCase("login"))
                    {
                        // The dialog cannot be dismissed with back, so the member must tap OK,
                        // which logs out and opens the login screen.
                        new AlertDialog.Builder(PrivilegeActivity.this)
                                .setMessage(json.getString("error"))
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        logout();
                                        openLogin();
                                    }
                                }).show();
                    }
                    else
                    {
                        // Any other status shows the server's error text; if "error" is absent,
                        // the JSONException message is shown instead.
                        showError(json.getString("error"));
                    }
                } catch (JSONException e) {
                    showError(e.getMessage());
                }
            }
        });
    }

    protected void loadBirthdayGifts() {
        RequestParams params = new RequestParams();
        params.add("member_level", memberLevel);

        String url = ApiConfig.BASE_URL + "?route=api2/birthday/getBirthdayes";

        ApiClient.get(url, params, new JsonResponseHandler(this) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                Logger.d("PrivilegeActivity", "getGifts = " + json);

                try {
                    // Without this key, birthdayGifts keeps its previous value and the adapter is
                    // not notified.
                    if (json.has("birthdayes")) {
                        birthdayGifts = json.getJSONArray("birthdayes");

                        // Prefetch gift images so the list shows them quickly
                        for (int i = 0; i < birthdayGifts.length(); i++) {
                            JSONObject offer = birthdayGifts.getJSONObject(i);

                            if (!offer.isNull("image"))
                            {
                                // Spaces are replaced, so "gift one.jpg" becomes "gift%20one.jpg";
                                // fetch() only starts the download and displays nothing.
                                Picasso.with(PrivilegeActivity.this).load(offer.getString("image").replace(" ", "%20")).fetch();
                            }
                        }
                        // Runs after every prefetch is queued; the downloads finish later on their
                        // own.
                        giftAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    // A malformed entry ends the loop here, and the adapter is not notified for
                    // this response.
                    e.printStackTrace();
                }
            }
        });
    }

    public void loadLevelImage(String url)
    {

        // Built once and reused, so a later call replaces the earlier request on the same target.
        if (levelImageTarget == null)
        {
            levelImageTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    memberCardImage.setImageBitmap(new BitmapDrawable(bitmap).getBitmap());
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
            // NO_CACHE skips the memory cache, so the level image is reloaded on each call; an
            // empty URL makes load throw IllegalArgumentException, which is caught below.
            Picasso.with(PrivilegeActivity.this).load(url.replace(" ", "%20")).memoryPolicy(MemoryPolicy.NO_CACHE).into(levelImageTarget);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The superclass handles the item, and true is returned whatever it decides, so the event
        // is always treated as consumed.
        super.onOptionsItemSelected(item);
        return true;
    }


    /**
     * A dismissable dialog with one OK button that only closes it.
     */
    private void showError(String message){
        new AlertDialog.Builder(PrivilegeActivity.this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private void openGiftDetail(String giftId){
        Intent intent = new Intent(PrivilegeActivity.this, BirthdayOfferDetailActivity.class);
        // The detail screen gets the gift id as a string; the second extra carries a string
        // resource id as an int, not the text itself.
        intent.putExtra("gift_id", giftId);
        intent.putExtra("cateogry", R.string.new_title_birthday_offers);
        startActivity(intent);
    }

    /**
     * Reads the activity's birthdayGifts array directly, so its item count follows whatever the
     * latest gift response stored.
     */
    public class GiftAdapter extends RecyclerView.Adapter< GiftAdapter.GiftViewHolder > {

        @Override
        public void onBindViewHolder(GiftViewHolder holder, int position) {
            bindGift(holder, position);
        }

        @Override
        public GiftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is the layout resource id returned by getItemViewType, and it is inflated
            // as is.
            return createGiftViewHolder(parent, viewType);
        }

        public class GiftViewHolder extends RecyclerView.ViewHolder {
            protected ImageView giftImage;
            protected TextView giftTitle;
            protected View moreView;
            public GiftViewHolder(View v) {
                super(v);
                giftImage = v.findViewById(R.id.img_gift);
                giftTitle = v.findViewById(R.id.txt_gift);
                moreView = v.findViewById(R.id.more_view_gift);
            }
        }

        private int currentPosition;

        public GiftViewHolder createGiftViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(viewType, parent, false);
            return new GiftViewHolder(v);
        }

        public void bindGift(final GiftViewHolder holder, int position) {

            // Guards against binding before the gifts arrive, or at a position past the current
            // array length.
            if (birthdayGifts == null || position >= birthdayGifts.length())
            {
                return ;
            }

            this.currentPosition = position;

            try
            {
                final JSONObject gift = birthdayGifts.getJSONObject(position);

                if (!gift.isNull("image"))
                {
                    // Loading into the ImageView cancels any earlier request still pending for
                    // that view.
                    Picasso.with(PrivilegeActivity.this).load(gift.getString("image").replace(" ", "%20")).memoryPolicy(MemoryPolicy.NO_CACHE).into(holder.giftImage);

                }
                else
                {
                    // A recycled holder must not keep another gift's picture.
                    Picasso.with(PrivilegeActivity.this).cancelRequest(holder.giftImage);
                    holder.giftImage.setImageDrawable(null);
                }

                // A missing title or gift_id throws JSONException; the catch logs it, and the
                // holder keeps the text and listeners from its earlier bind.
                holder.giftTitle.setText(gift.getString("title"));
                holder.giftTitle.setTag(gift.getString("gift_id"));
                holder.giftImage.setTag(gift.getString("gift_id"));

                // Captured by the three listeners below; they are replaced on each bind, so a
                // recycled holder opens the gift it now shows.
                final String giftId = gift.getString("gift_id");
                holder.giftImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGiftDetail(giftId);
                    }
                });

                holder.giftTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGiftDetail(giftId);
                    }
                });

                holder.moreView.setTag(gift.getString("gift_id"));
                holder.moreView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGiftDetail(giftId);
                    }
                });
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // A null array counts as zero items, which matches the guard in bindGift.
            return birthdayGifts == null ? 0 : birthdayGifts.length();
        }

        @Override
        public int getItemViewType(int position) {
            // Every position uses the same item layout, and its id also serves as the layout that
            // onCreateViewHolder inflates.
            return R.layout.item_recycler_view_privilege_gift;
        }
    }
}
