/*
 * Builds a single-choice question from a JSON array of options, with one RadioButton per option
 * inside the inflated RadioGroup. Each button shows the option's "value" as HTML and stores its
 * "staffsrating_option_value_id" as its tag. getValue returns the checked button's tag, or null
 * when none is checked.
 */
package com.quavevel.ctfclub.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quavevel.ctfclub.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionRadioLayout extends OptionLayout {
	/**
	 * The group keeps its buttons mutually exclusive. It is set only by the options constructor.
	 */
	private RadioGroup radioGroup;

	public OptionRadioLayout(Context context, String optionId, JSONArray options) {
		super(context);
		this.optionId = optionId;

		LayoutInflater.from(context).inflate(R.layout.layout_option_radio, this);
		questionTextView = findViewById(R.id.layout_option_question_text_view);
		radioGroup = findViewById(R.id.layout_option_input_radio_group);

		// If an element is not an object or lacks one of the two keys, JSONException is printed
		// and that element gets no button.
		for (int i=0; i<options.length(); i++) {
			try {
				JSONObject option = options.getJSONObject(i);
				RadioButton radioButton = new RadioButton(context);
				// "value" is rendered as HTML, so markup becomes formatting.
				radioButton.setText(Html.fromHtml(option.getString("value")));
				// The tag holds the option id that getValue returns when this button is checked.
				radioButton.setTag(option.getString("staffsrating_option_value_id"));
				// The text size is in sp; the padding values are raw pixels.
				radioButton.setTextSize(16);
				radioButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				radioButton.setPadding(0, 10, 0, 10);
				radioGroup.addView(radioButton);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public OptionRadioLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OptionRadioLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OptionRadioLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public String getValue() {
		// getCheckedRadioButtonId returns -1 when nothing is checked, and findViewById(-1) yields
		// null, which leads to the null branch.
		RadioButton radioButton = findViewById(radioGroup.getCheckedRadioButtonId());

		if (radioButton != null) {
			return radioButton.getTag().toString();
		} else {
			return null;
		}
	}
}
