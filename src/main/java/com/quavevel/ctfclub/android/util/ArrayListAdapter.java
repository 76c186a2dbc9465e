/*
 * Feeds a spinner from a list of strings. Both the closed view and each drop-down row pass through
 * sized, which applies the chosen text size in sp when it is above zero; otherwise the built-in
 * layout's size is kept.
 */
package com.quavevel.ctfclub.android.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter over a list of strings, optionally with a text size in sp.
 */
public class ArrayListAdapter extends ArrayAdapter<String> {
    private final int textSizeSp;

    public ArrayListAdapter(Context context, List<String> items) {
        // A size of 0 means the platform layouts' default text size is used.
        this(context, items, 0);
    }

    public ArrayListAdapter(Context context, List<String> items, int textSizeSp) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.textSizeSp = textSizeSp;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return sized(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return sized(super.getDropDownView(position, convertView, parent));
    }

    /**
     * The cast holds because both built-in spinner layouts are a single TextView.
     */
    private View sized(View view) {
        // For example, 14 gives 14sp, while 0 or a negative value leaves the size unchanged.
        if (textSizeSp > 0) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        }
        return view;
    }
}
