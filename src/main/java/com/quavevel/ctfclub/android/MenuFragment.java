/*
 * Builds the menu screen hosted by MenuActivity. The screen has a language spinner, an expandable
 * list of menu groups, a logout button and a gold price and stock code readout. MenuActivity
 * handles item selections, home navigation and finishing. onCreateView wires the views and records
 * the language in effect at creation. It then builds the list and the spinner and selects the
 * spinner entry for the stored language. Choosing a language goes through changeLanguage, which
 * stores the code, applies the matching Locale, rebuilds the list with the new strings, reloads
 * the price and returns home if the language differs from the recorded one. Logout asks for
 * confirmation, calls the server and clears stored member data on success.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.CommonFragment;
import com.quavevel.ctfclub.android.util.AccountHelper;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.quavevel.ctfclub.android.util.Logger;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuFragment extends CommonFragment {

    /**
     * The spinner's positions 0, 1 and 2 stand for "en", "zh-HK" and "zh-CN".
     * setupLanguageSpinner, updateLanguageSelection, changeLanguage and applyLocale all rely on
     * that order.
     */
    protected AppCompatSpinner languageSpinner;
    /**
     * Has no list of its own; a click on it opens the spinner's dropdown.
     */
    protected ImageButton languageButton;

    /**
     * Group titles in display order, copied from the keys of groupChildren so that one group
     * position indexes both.
     */
    List<String> groupTitles;
    /**
     * Maps each group title to its child labels; assigned from buildMenuItems, which returns an
     * insertion-ordered map.
     */
    HashMap<String, List<String>> groupChildren;

    ExpandableListView menuList;
    ExpandableListAdapter menuAdapter;

    protected List<String> languageNames;
    /**
     * Language code read from preferences when the view was created. It is compared with the
     * current code to choose between returning home and simply finishing.
     */
    private String oldLanguage;

    private Button logoutButton;
    private Button closeButton;

    private TextView goldPriceText;
    private TextView stockCodeText;

    private boolean loaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_menu, container,
                false);

        languageSpinner = rootView
                .findViewById(R.id.spinner_lan);
        languageButton = rootView.findViewById(R.id.btn_lan);
        languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                languageSpinner.performClick();
            }
        });
        languageSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int pos, long id) {
                        // Every selection goes through changeLanguage, which navigates home only
                        // when the chosen code differs from oldLanguage, so picking the current
                        // language leaves the screen in place.
                        changeLanguage(pos);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        logoutButton = rootView.findViewById(R.id.btn_logout);
        logoutButton.setTypeface(null, Typeface.BOLD);
        // Stays hidden until updateLanguageSelection finds a stored member, and is hidden again
        // after a successful logout.
        logoutButton.setVisibility(View.GONE);
        closeButton = rootView.findViewById(R.id.btn_close);

        goldPriceText = rootView.findViewById(R.id.txt_gold_price);
        stockCodeText = rootView.findViewById(R.id.txt_stock_no);

        menuList = rootView.findViewById(R.id.list_menu);

        ViewTreeObserver vto = rootView.getViewTreeObserver();
        // Runs on every layout pass because it is never removed. It puts the dropdown just below
        // the spinner and widens it to the combined width of the spinner and the language button.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                languageSpinner.setDropDownVerticalOffset(languageSpinner
                        .getHeight());
                languageSpinner.setDropDownWidth(languageSpinner.getWidth()
                        + languageButton.getWidth());
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the language changed while the menu was open, MenuActivity.openMainHome is
                // used instead of finish; otherwise the activity just closes.
                if (!oldLanguage.equals(preferences.getLanguage())) {
                    if (getActivity() instanceof MenuActivity) {
                        ((MenuActivity) getActivity()).openMainHome();
                    }
                } else {
                    if (getActivity() instanceof MenuActivity) {
                        ((MenuActivity) getActivity()).finish();
                    }
                }
            }
        });

        // changeLanguage and the close button both compare against this value, so it has to be set
        // before any selection or click can be handled.
        oldLanguage = preferences.getLanguage();
        Logger.d("devuser", "oldLan = " + oldLanguage);

        // setupLanguageSpinner must run before updateLanguageSelection, which selects an index in
        // the adapter that setupLanguageSpinner installs.
        setupExpandableList();
        setupLanguageSpinner();

        updateLanguageSelection();
        prepareView(getActivity(), rootView, "fonts/gothambook.ttf");

        return rootView;
    }

    /**
     * Returns each group title mapped to its child labels, in display order. For example, a stored
     * member with member flag "1" gets seven children in the second group, and anyone else gets
     * six. Children prefixed with "> " are the sub-entries that MenuListAdapter.getChildView
     * indents.
     */
    public LinkedHashMap<String, List<String>> buildMenuItems() {
        LinkedHashMap<String, List<String>> menus = new LinkedHashMap<String, List<String>>();

        List<String> menu1 = new ArrayList<String>();
        menu1.add(getResources().getString(R.string.menu_item_1_2));
        menu1.add(getResources().getString(R.string.menu_item_1_1));
        menu1.add(getResources().getString(R.string.menu_item_1_3));

        List<String> menu2 = new ArrayList<String>();
        menu2.add(getResources().getString(R.string.menu_item_2_1));
        menu2.add(getResources().getString(R.string.menu_item_2_2));
        menu2.add("> " + getResources().getString(R.string.menu_item_2_2_1));
        menu2.add("> " + getResources().getString(R.string.menu_item_2_2_2));
        menu2.add("> " + getResources().getString(R.string.menu_item_2_2_3));
        menu2.add("> " + getResources().getString(R.string.menu_item_2_2_4));
        // The extra sub-entry is added only when the member flag is "1" and a member is stored.
        // getChildView repeats this exact test to size its indented range, so the two must change
        // together.
        if (preferences.getMemberFlag().equals("1")) {
            if (preferences.getMember() != null) {
                menu2.add("> " + getResources().getString(R.string.menu_item_2_2_5));
            }
        }

        // Left empty on purpose: the third group has no children, and the expand and collapse
        // listeners in setupExpandableList handle selecting it.
        List<String> menu3 = new ArrayList<String>();

        List<String> menu4 = new ArrayList<String>();
        menu4.add(getResources().getString(R.string.menu_item_4_1));
        menu4.add(getResources().getString(R.string.menu_item_4_2));

        List<String> menu6 = new ArrayList<String>();
        menu6.add(getResources().getString(R.string.menu_item_6_1));
        menu6.add(getResources().getString(R.string.menu_item_6_2));
        menu6.add(getResources().getString(R.string.menu_item_6_3));
        menu6.add(getResources().getString(R.string.menu_item_6_4));
        menu6.add(getResources().getString(R.string.menu_item_6_5));

        // Insertion order into the LinkedHashMap fixes the display order as groups 1, 2, 3, 4, 6.
        // The keys are translated titles, so two titles that resolve to the same text would merge
        // into one entry and shift every later group position.
        menus.put(getResources().getString(R.string.menu_group_1), menu1);
        menus.put(getResources().getString(R.string.menu_group_2), menu2);
        menus.put(getResources().getString(R.string.menu_group_3), menu3);
        menus.put(getResources().getString(R.string.menu_group_4), menu4);
        menus.put(getResources().getString(R.string.menu_group_6), menu6);

        return menus;
    }

    /**
     * Called on creation and after each language change. It replaces the adapter, so the list is
     * redrawn with strings from the current resources.
     */
    private void setupExpandableList() {
        groupChildren = buildMenuItems();
        // Copying the keys keeps groupTitles in the map's insertion order, so groupTitles.get(i)
        // is the key of the i-th group.
        groupTitles = new ArrayList<String>(groupChildren.keySet());

        menuAdapter = new MenuFragment.MenuListAdapter(getContext(), groupTitles, groupChildren);
        menuList.setAdapter(menuAdapter);

        menuList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Position 2 is the childless third group, so opening or closing it is the only
                // interaction it offers. Both listeners therefore report it to MenuActivity as
                // child 0.
                if (groupPosition == 2) {
                    if (getActivity() instanceof MenuActivity) {
                        ((MenuActivity) getActivity()).onMenuItemSelected(groupPosition, 0);
                    }
                }
            }
        });

        menuList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                if (groupPosition == 2) {
                    if (getActivity() instanceof MenuActivity) {
                        ((MenuActivity) getActivity()).onMenuItemSelected(groupPosition, 0);
                    }
                }
            }
        });

        menuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                if (getActivity() instanceof MenuActivity) {
                    ((MenuActivity) getActivity()).onMenuItemSelected(groupPosition, childPosition);
                }
                // Returning false leaves the click unconsumed, so ExpandableListView goes on with
                // its own handling.
                return false;
            }
        });
    }

    @Override
    protected void logout() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.alert_confirm_logout).setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RequestParams params = new RequestParams();
                        // Only the session token is sent. The reply's status field then chooses
                        // between success, "login" and an error message.
                        params.add("token", preferences.getToken());
                        ApiClient.post(ApiConfig.BASE_URL+"/index.php?route=api2/member2/logout",
                                params, new JsonResponseHandler(getActivity(), true) {
                                    @Override
                                    public void onSuccess(int statusCode,
                                                          Header[] headers, JSONObject response) {
                                        super.onSuccess(statusCode, headers, response);
                                        try {
                                            String ret = response
                                                    .getString("status");
                                            if (ret.equalsIgnoreCase("success")) {
                                                // On success, the member info, profile, card and
                                                // token are cleared and the logged-out flag is set
                                                // before MenuActivity opens the home screen. The
                                                // analytics tracker's user id is reset last.
                                                AccountHelper.memberInfo = null;
                                                preferences.setMember(null);
                                                preferences
                                                        .setProfile(null);
                                                preferences
                                                        .setCard(null);
                                                preferences.setToken(null);
                                                preferences.setLoggedOut(true);
                                                logoutButton
                                                        .setVisibility(View.GONE);
                                                if (getActivity() instanceof MenuActivity) {
                                                    ((MenuActivity) getActivity())
                                                            .openMainHome();
                                                }
                                                ((CustomApplication) getActivity()
                                                        .getApplication()).getTracker().setUserId(null);
                                            } else if (ret.equalsIgnoreCase("login")) {
                                                // For a "login" status, the server message is shown;
                                                // once it is acknowledged, the inherited logout runs
                                                // and the login screen opens.
                                                new AlertDialog.Builder(getActivity())
                                                        .setMessage(
                                                                response.getString("error"))
                                                        .setCancelable(false)
                                                        .setPositiveButton(
                                                                R.string.ok,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        MenuFragment.super.logout();
                                                                        openLogin();
                                                                    }
                                                                }).show();
                                            } else {
                                                // Any other status shows the server's error text. A
                                                // reply missing the expected keys lands in the
                                                // catch, which shows the parse message instead.
                                                showError(response
                                                        .getString("error"));
                                            }
                                        } catch (JSONException e) {
                                            showError(e.getMessage());
                                        }
                                    }
                                });
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Fetches the current price and stock code with no parameters. On a "success" status both
     * strings go straight into their text views; otherwise the error text is shown. A malformed
     * reply is only printed as a stack trace.
     */
    private void loadGoldPrice() {

        ApiClient.get(ApiConfig.BASE_URL + "?route=api2/member2/getGoidPrice",
                null, new JsonResponseHandler(getActivity()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        try {
                            String ret = response.getString("status");
                            if (ret.equalsIgnoreCase("success")) {
                                goldPriceText.setText(response
                                        .getString("gold_price"));
                                stockCodeText.setText(response
                                        .getString("stock_code"));
                            } else {
                                showError(response.getString("error"));
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Besides restoring the language selection, this is where logoutButton becomes visible when a
     * member is stored.
     */
    private void updateLanguageSelection() {
        if (preferences.getMember() != null) {
            logoutButton.setVisibility(View.VISIBLE);
        }

        String lan = preferences.getLanguage();
        Logger.d("devuser", "checkLogin lan = " + lan);
        // Maps the stored code back to a spinner position, the inverse of changeLanguage. Any
        // other code, including "en", selects 0.
        if (lan.equals("zh-CN")) {
            languageSpinner.setSelection(2);
        } else if (lan.equals("zh-HK")) {
            languageSpinner.setSelection(1);
        } else {
            languageSpinner.setSelection(0);
        }
    }

    /**
     * Positions 0, 1 and 2 store "en", "zh-HK" and "zh-CN". For example, picking position 1 stores
     * "zh-HK", applies Locale.TRADITIONAL_CHINESE and rebuilds the list. If oldLanguage was "en",
     * it then sends MenuActivity to its home screen. A position outside 0 to 2 leaves the stored
     * code unchanged, while applyLocale falls back to English.
     */
    private void changeLanguage(int position) {
        if (position == 0) {
            preferences.setLanguage("en");
        } else if (position == 1) {
            preferences.setLanguage("zh-HK");
        } else if (position == 2) {
            preferences.setLanguage("zh-CN");
        }
        // The locale has to be applied before setupExpandableList, which reads its titles from
        // resources.
        applyLocale(position);

        setupExpandableList();
        loadGoldPrice();

        if (preferences.getMember() != null) {
            // The sign-out text is set again because its string was resolved under the previous
            // locale.
            logoutButton
                    .setText(getResources().getString(R.string.sing_out));
        }

        if (!oldLanguage.equals(preferences.getLanguage())) {
            if (getActivity() instanceof MenuActivity) {
                ((MenuActivity) getActivity()).openMainHome();
            }
        }
    }

    protected void setupLanguageSpinner() {
        // The order of these three labels must match the positions used by changeLanguage,
        // updateLanguageSelection and applyLocale.
        languageNames = Arrays.asList("ENG",
                "\u7e41\u9ad4", "\u7b80\u4f53");

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_item_lg, languageNames);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        languageSpinner.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Maps a spinner position to a Locale: 1 gives traditional Chinese, 2 gives simplified
     * Chinese, and anything else gives English. It sets that Locale as the JVM default and pushes
     * it into the resource configuration, so later getString calls use it.
     * AccountHelper.cachedData is cleared so that data cached before the switch is not reused.
     */
    public Locale applyLocale(int position) {
        Locale locale = Locale.ENGLISH;
        if (position == 1) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if (position == 2) {
            locale = Locale.SIMPLIFIED_CHINESE;
        }
        Locale.setDefault(locale);
        // The Configuration is new, so the locale is the only field this update sets.
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, null);

        AccountHelper.cachedData = null;
        return locale;
    }

    /**
     * Shows the message with a single OK button that only dismisses the dialog.
     */
    private void showError(String error) {
        new AlertDialog.Builder(getActivity()).setMessage(error)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Adapter over the same title list and child map the fragment holds. Positions come straight
     * from those collections, so the adapter is replaced, as setupExpandableList does, whenever
     * they are rebuilt.
     */
    public class MenuListAdapter extends BaseExpandableListAdapter {

        private Context context;
        private List<String> groupTitles;
        private HashMap<String, List<String>> groupChildren;

        public MenuListAdapter(Context context, List<String> groupTitles,
                               HashMap<String, List<String>> groupChildren) {
            this.context = context;
            this.groupTitles = groupTitles;
            this.groupChildren = groupChildren;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return this.groupChildren.get(this.groupTitles.get(groupPosition))
                    .get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Positions serve as ids; they change when the list is rebuilt, which fits
            // hasStableIds returning false.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            final String childTitle = (String) getChild(groupPosition,
                    childPosition);
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // start is the index just past the "> " sub-entries of the second group: 6 normally,
            // or 7 when the extra member entry was added. For example, with flag "1" and a stored
            // member, children 2 to 6 are indented and children 0 and 1 stay bold; otherwise only
            // children 2 to 5 are indented.
            int start = 6;
            if (preferences.getMemberFlag().equals("1")) {
                if (preferences.getMember() != null) {
                    start = 7;
                }
            }
            View view;
            // Children of the second group that belong under a sub-heading are shown indented
            if (groupPosition == 1 && ((childPosition >= 2 && childPosition <= start - 1)
                    || (childPosition >= start + 1 && childPosition <= start + 1 + 15))) {
                // Rows are inflated afresh rather than reusing convertView, which may hold the
                // other of the two row layouts.
                view = inflater.inflate(R.layout.menu_list_sub_item, null);
                TextView item = view.findViewById(R.id.list_menu_sub_item);
                item.setTypeface(null, Typeface.NORMAL);
                item.setText("  " + childTitle);
            } else {
                view = inflater.inflate(R.layout.menu_list_item, null);
                TextView item = view.findViewById(R.id.list_menu_item);
                item.setTypeface(null, Typeface.BOLD);
                item.setText(childTitle);
            }

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return this.groupChildren.get(this.groupTitles.get(groupPosition))
                    .size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupTitles.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groupTitles.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            String groupTitle = (String) getGroup(groupPosition);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.menu_list_group,
                        null);
            }
            ImageView menuIndicator = convertView.findViewById(R.id.menu_indicator);
            // The expand indicator is hidden for groups with no children, such as the third group.
            if (getChildrenCount(groupPosition) == 0) {
                menuIndicator.setVisibility(View.GONE);
            } else {
                menuIndicator.setVisibility(View.VISIBLE);
            }

            TextView item = convertView
                    .findViewById(R.id.menu_list_title);
            item.setTypeface(null, Typeface.ITALIC);
            item.setText(groupTitle);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }
}
