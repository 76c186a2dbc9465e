/*
 * Builds a multiple-choice question from a JSON array of options, with one CheckBox per option
 * added to the inflated input layout. Each box shows the option's "value" as HTML and carries its
 * "staffsrating_option_value_id" as its tag. getValueList collects the tags of the checked boxes.
 * The question text view and optionId are the fields inherited from OptionLayout.
 */
package com.quavevel.ctfclub.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.quavevel.ctfclub.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionCheckboxLayout extends OptionLayout {
	/**
	 * This is set only by the options constructor, which getValueList depends on. Layouts built
	 * with the AttributeSet constructors leave it null.
	 */
	private LinearLayout inputLayout;
	
	/**
	 * Each element of options is expected to be a JSON object with a "value" string for display
	 * and a "staffsrating_option_value_id" string for the answer.
	 */
	public OptionCheckboxLayout(Context context, String optionId, JSONArray options) {
		super(context);
		this.optionId = optionId;
		
		LayoutInflater.from(context).inflate(R.layout.layout_option_checkbox, this);
		questionTextView = findViewById(R.id.layout_option_question_text_view);
		inputLayout = findViewById(R.id.layout_option_input_linear_layout);
		
		// If an element is not an object or lacks either key, JSONException is printed and that
		// option gets no checkbox. The loop then continues with the next element.
		for (int i=0; i<options.length(); i++) {
			try {
				JSONObject option = options.getJSONObject(i);
				CheckBox checkBox = new CheckBox(context);
				// The value is parsed as HTML, so tags render as formatting and entities are
				// decoded.
				checkBox.setText(Html.fromHtml(option.getString("value")));
				checkBox.setTag(option.getString("staffsrating_option_value_id"));
				// setTextSize(16) is in sp, its default unit. The vertical padding of 10 is in raw
				// pixels.
				checkBox.setTextSize(16);
				checkBox.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				checkBox.setPadding(0, 10, 0, 10);
				inputLayout.addView(checkBox);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public OptionCheckboxLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OptionCheckboxLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OptionCheckboxLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Returns the ids of checked boxes in display order, or an empty list if none are checked.
	 * Example: with options A, B, C and boxes A and C ticked, the result is [idA, idC].
	 */
	public List<String> getValueList() {
		List<String> valueList = new ArrayList<>();
		
		for (int i=0; i<inputLayout.getChildCount(); i++) {
			// The cast assumes every child of inputLayout is a CheckBox, as the constructor adds.
			CheckBox checkBox = (CheckBox) inputLayout.getChildAt(i);
			
			if (checkBox.isChecked()) {
				valueList.add(checkBox.getTag().toString());
			}
		}
		
		return valueList;
	}
}
