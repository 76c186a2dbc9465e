/*
 * Displays the member's name, level and point balance, together with a table of point batches and
 * their expiry dates. onCreate records a Matomo screen view, wires the collection images and the
 * shop and return buttons, measures the screen width and adds the table header. It then calls
 * loadMemberInfo, whose success fills the summary and calls loadPointList, which appends a spacer
 * row and a data row for each batch. Both requests send the session token, and a "login" status
 * shows a dialog whose OK logs out and goes home. Table rows take their column widths from
 * screenWidth, so the width is measured before any row is built.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.BaseActivity;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.InAppBrowserActivity;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.quavevel.ctfclub.android.view.BookTextView;
import com.loopj.android.http.RequestParams;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

public class PointActivity extends BaseActivity {
    protected TextView nameText;
    protected TextView memberLevelText;
    protected TextView pointText;

    /**
     * Pixel width of the default display, measured in onCreate. It stays 0 until then, which would
     * give every table column zero width.
     */
    int screenWidth = 0;

    protected ImageView collection1Image;
    protected ImageView collection2Image;
    protected ImageView collection3Image;
    protected Button shopButton;
    protected Button returnButton;

    protected TableLayout pointTable;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point);

        // The cast requires the application class to be CustomApplication.
        Tracker t = ((CustomApplication) getApplication()).getTracker();
        TrackHelper.track()
                .screen("point_balance")
                .title(getResources().getString(R.string.point_title))
                .with(t);

        initToolbar();
        initNavigation();

        nameText = findViewById(R.id.txt_name);
        memberLevelText = findViewById(R.id.txt_member_level);
        pointText = findViewById(R.id.txt_point);
        collection1Image = findViewById(R.id.img_collection1);
        collection2Image = findViewById(R.id.img_collection2);
        collection3Image = findViewById(R.id.img_collection3);
        returnButton = findViewById(R.id.btn_return);
        shopButton = findViewById(R.id.btn_shop);
        pointTable = findViewById(R.id.tbl_point_list);

        // Each collection image opens its fixed URL in whatever app handles ACTION_VIEW, outside
        // this app.
        collection1Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openUrl("https://www.jewellery-group.example/zh-hant/dimensions/marriage/index.html");
            }
        });
        collection2Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openUrl("https://www.diamond-brand.example/zh_hk/diamond-jewelry.html");
            }
        });
        collection3Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openUrl("https://www.jewellery-label.example/tc/jewellery-wonder");
            }
        });

        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        // The shop opens inside the app, passing the title and link extras that
        // InAppBrowserActivity is given.
        shopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(PointActivity.this, InAppBrowserActivity.class);
                intent.putExtra("title", getString(R.string.shop_title));
                intent.putExtra("link", "https://www.eshop.example");
                startActivity(intent);
            }
        });

        // screen width in pixels
        DisplayMetrics metrics = new DisplayMetrics();
        // Must run before addPointListHeader, because the header's column widths are fractions of
        // this value.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        // Added once here, before any request is sent, so the header always stays the first row of
        // the table.
        addPointListHeader();

        loadMemberInfo();
    }

    /**
     * Hands the URL to the system with ACTION_VIEW; if no installed app can open it, startActivity
     * throws ActivityNotFoundException.
     */
    private void openUrl(String url) {
        Intent myIntent = new Intent();
        myIntent.setAction(Intent.ACTION_VIEW);
        myIntent.setData(Uri.parse(url));
        startActivity(myIntent);
    }

    /**
     * Posts the session token and branches on the status, compared case-insensitively. "success"
     * fills the summary, "login" forces a logout, and any other status shows the server's error
     * text.
     */
    protected void loadMemberInfo() {
        RequestParams params = new RequestParams();

        // The token comes from the sessionManager inherited from BaseActivity.
        params.add("token", sessionManager.getToken());
        ApiClient.post(ApiConfig.BASE_URL + "?route=api2/member2/getMemberInfo", params,
                new JsonResponseHandler(this, true) {
                    @Override
                    public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        try {
                            String jsonStatus = response.getString("status");
                            if (jsonStatus.equalsIgnoreCase("success")) {
                                JSONObject info = response.getJSONObject("member");
                                nameText.setText(info.getString("display_name"));
                                memberLevelText.setText(info.getString("member_level"));
                                // The int is widened to double for formatPoints, so 12500 is shown
                                // as "12,500".
                                pointText.setText(formatPoints(info.getInt("point")));

                                // The point list is requested only after the member info succeeds,
                                // so a login or error result here never triggers a second request.
                                loadPointList();
                            } else if (jsonStatus.equalsIgnoreCase("login")) {
                                // Log out and return to the home page
                                new AlertDialog.Builder(PointActivity.this)
                                        .setCancelable(false)
                                        .setMessage(response.getString("error"))
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int which) {
                                                // The member-info dialog is not cancelable, so
                                                // tapping OK, which logs out and returns home, is
                                                // the only way to dismiss it.
                                                logout();
                                                goHome();
                                            }
                                        })
                                        .show();
                            } else {
                                // A status other than success or login is shown as the server's
                                // error message in a plain dialog.
                                showError(response.getString("error"));
                            }
                        } catch (JSONException e) {
                            // A missing key or wrong type in the response is reported with the
                            // JSON exception's message.
                            showError(e.getMessage());
                        }
                    }
                });
    }

    /**
     * Appends rows below the header for each entry in points. The table is never cleared, so each
     * call adds rows after any that are already present.
     */
    protected void loadPointList() {
        RequestParams params = new RequestParams();

        params.add("token", sessionManager.getToken());
        ApiClient.post(ApiConfig.BASE_URL + "?route=api2/member2/getPointList", params,
                new JsonResponseHandler(this, true) {
                    @Override
                    public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        try {
                            String jsonStatus = response.getString("status");
                            if (jsonStatus.equalsIgnoreCase("success")) {
                                JSONArray pointList = response.getJSONArray("points");
                                // i <= length - 1 is the same bound as i < length; an empty array
                                // adds nothing and leaves only the header.
                                for (int i = 0; i <= pointList.length() - 1; i++) {
                                    String points = formatPoints(pointList.getJSONObject(i).getInt("points"));
                                    String expiryDate = pointList.getJSONObject(i).getString("expiry_date");
                                    // The spacer goes before each data row, drawing a 2-unit line
                                    // between the header and the first row and between consecutive
                                    // rows.
                                    addSpacerRow();
                                    addPointRow(points, expiryDate);
                                }
                            } else if (jsonStatus.equalsIgnoreCase("login")) {
                                // Log out and return to the home page
                                new AlertDialog.Builder(PointActivity.this)
                                        .setMessage(response.getString("error"))
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int which) {
                                                // Tapping OK logs out and returns home. This dialog
                                                // is cancelable by default, so pressing back
                                                // dismisses it without doing either.
                                                logout();
                                                goHome();
                                            }
                                        })
                                        .show();
                            } else {
                                showError(response.getString("error"));
                            }
                        } catch (JSONException e) {
                            showError(e.getMessage());
                        }
                    }
                });
    }

    /**
     * Builds the header row from three cells: a points column of 35% and an expiry column of 65%
     * of the screen width, each scaled by 0.93, with a 2-unit divider between them. On a
     * 1080-pixel screen the columns come out 351 and 652 pixels wide.
     */
    private void addPointListHeader() {
        TableRow tableRow = new TableRow(this);
        tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        layoutParams.width = (int)(screenWidth * 0.35 * 0.93);
        // The cast applies to density alone before the multiplication, so a density of 2.75
        // truncates to 2 and the height becomes 120 pixels.
        layoutParams.height = (int)getResources().getDisplayMetrics().density * 60;
        TextView textView = new TextView(this);
        textView.setTextSize(12);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setText(getResources().getString(R.string.point_list_title));
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(getResources().getColor(R.color.very_light_gray));
        textView.setLayoutParams(layoutParams);
        tableRow.addView(textView);

        layoutParams = new TableRow.LayoutParams();
        // Divider cell, 2 density units wide and painted edit_bg_2 like the spacer rows.
        layoutParams.width = (int) getResources().getDisplayMetrics().density * 2;
        layoutParams.height = (int) getResources().getDisplayMetrics().density * 60;
        BookTextView bookTextView = new BookTextView(this);
        bookTextView.setText("");
        bookTextView.setBackgroundColor(getResources().getColor(R.color.edit_bg_2));
        bookTextView.setLayoutParams(layoutParams);
        bookTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        tableRow.addView(bookTextView);

        layoutParams = new TableRow.LayoutParams();
        layoutParams.width = (int)(screenWidth * 0.65 * 0.93);
        layoutParams.height = (int)getResources().getDisplayMetrics().density * 60;
        textView = new TextView(this);
        textView.setTextSize(12);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setText(getResources().getString(R.string.point_expiry_date));
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(getResources().getColor(R.color.very_light_gray));
        textView.setLayoutParams(layoutParams);
        tableRow.addView(textView);

        // Appended to the table; because this runs in onCreate, it comes before every row added
        // later.
        pointTable.addView(tableRow, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds one batch row, 50 density units tall, with red text on white. Its column widths match
     * the header's so the cells line up.
     */
    private void addPointRow(String point, String expiryDate) {
        TableRow tableRow = new TableRow(this);
        tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        layoutParams.width = (int)(screenWidth * 0.35 * 0.93);
        layoutParams.height = (int)getResources().getDisplayMetrics().density * 50;
        TextView textView = new TextView(this);
        // For example, a formatted "1,250" becomes "1,250 " followed by the transfer_point string.
        textView.setText(point + " " + getResources().getString(R.string.transfer_point));
        textView.setTextSize(14);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(getResources().getColor(R.color.white));
        textView.setTextColor(getResources().getColor(R.color.new_title_red));
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textView.setLayoutParams(layoutParams);
        tableRow.addView(textView);

        layoutParams = new TableRow.LayoutParams();
        layoutParams.width = (int) getResources().getDisplayMetrics().density * 2;
        layoutParams.height = (int) getResources().getDisplayMetrics().density * 50;
        textView = new TextView(this);
        textView.setText("");
        textView.setBackgroundColor(getResources().getColor(R.color.edit_bg_2));
        textView.setLayoutParams(layoutParams);
        tableRow.addView(textView);

        layoutParams = new TableRow.LayoutParams();
        layoutParams.width = (int)(screenWidth * 0.65 * 0.93);
        layoutParams.height = (int)getResources().getDisplayMetrics().density * 50;
        textView = new TextView(this);
        textView.setTextSize(14);
        // The expiry date is shown as the server returned it, after the point_expiry_at string and
        // a space.
        textView.setText(getResources().getString(R.string.point_expiry_at) + " " + expiryDate);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(getResources().getColor(R.color.white));
        textView.setTextColor(getResources().getColor(R.color.new_title_red));
        textView.setLayoutParams(layoutParams);
        tableRow.addView(textView);

        pointTable.addView(tableRow, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds a row 2 units high whose three cells match the header's column widths and divider. All
     * three are painted edit_bg_2, so together they read as one horizontal line.
     */
    private void addSpacerRow() {
        TableRow tableRow = new TableRow(this);
        tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        layoutParams.width = (int)(screenWidth * 0.35 * 0.93);
        layoutParams.height = (int)getResources().getDisplayMetrics().density * 2;
        TextView textView = new TextView(this);
        textView.setText("");
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(getResources().getColor(R.color.edit_bg_2));
        textView.setLayoutParams(layoutParams);
        tableRow.addView(textView);

        layoutParams = new TableRow.LayoutParams();
        layoutParams.width = (int) getResources().getDisplayMetrics().density * 2;
        layoutParams.height = (int) getResources().getDisplayMetrics().density * 2;
        textView = new TextView(this);
        textView.setText("");
        textView.setBackgroundColor(getResources().getColor(R.color.edit_bg_2));
        textView.setLayoutParams(layoutParams);
        tableRow.addView(textView);

        layoutParams = new TableRow.LayoutParams();
        layoutParams.width = (int)(screenWidth * 0.65 * 0.93);
        layoutParams.height = (int)getResources().getDisplayMetrics().density * 2;
        textView = new TextView(this);
        textView.setText("");
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(getResources().getColor(R.color.edit_bg_2));
        textView.setLayoutParams(layoutParams);
        tableRow.addView(textView);

        pointTable.addView(tableRow, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Formats with thousands grouping and no decimals, so 1234567 gives "1,234,567" and 0 gives
     * "0". DecimalFormat rounds fractions half-even, so 2.5 gives "2". It also uses the default
     * locale's symbols, so the separator may not be a comma.
     */
    public static String formatPoints(double points) {
        DecimalFormat formatter = new DecimalFormat("#,##0");
        return formatter.format(points);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        item.getItemId();

        // The base class handles the item, and true is returned whatever it did, so every item
        // counts as consumed.
        super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * With a null listener, OK only dismisses the dialog.
     */
    private void showError(final String errorMessage) {
        new AlertDialog.Builder(this).setMessage(errorMessage).setPositiveButton(R.string.ok, null).show();
    }
}
