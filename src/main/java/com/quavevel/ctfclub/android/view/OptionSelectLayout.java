/*
 * Builds a drop-down question: a Spinner lists a "select" placeholder followed by each option's
 * "value". The neighbouring image button opens the Spinner. getValue converts the Spinner position
 * back to an index into the JSON options and returns that option's "staffsrating_option_value_id".
 * It returns null while the placeholder is selected.
 */
package com.quavevel.ctfclub.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.util.ArrayListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionSelectLayout extends OptionLayout {
	private JSONArray options;
	/**
	 * Index 0 is the placeholder, so Spinner position p corresponds to options index p - 1.
	 */
	private List<String> items;

	private Spinner spinner;
	private ImageButton button;

	public OptionSelectLayout(Context context, String optionId, JSONArray options) {
		super(context);
		this.optionId = optionId;
		this.options = options;

		LayoutInflater.from(context).inflate(R.layout.layout_option_select, this);
		questionTextView = findViewById(R.id.layout_option_question_text_view);
		spinner = findViewById(R.id.layout_option_input_spinner);
		button = findViewById(R.id.layout_option_input_button);

		try {
			items = new ArrayList<>();
			// The placeholder comes first so that a fresh Spinner starts with no real choice.
			items.add(getContext().getString(R.string.select));

			for (int i=0; i<options.length(); i++) {
				JSONObject option = options.getJSONObject(i);
				items.add(option.getString("value"));
			}

			spinner.setAdapter(new ArrayListAdapter(getContext(), items));
			// This is reached only if every option parsed. One bad entry throws before setAdapter,
			// which leaves the Spinner without an adapter and the button without a listener.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Tapping the button opens the Spinner's drop-down, just as tapping the
					// Spinner itself does.
					spinner.performClick();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public OptionSelectLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OptionSelectLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OptionSelectLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public String getValue() {
		String value = null;

		// Example: choosing the third real item puts the Spinner at position 3, so options[2]
		// supplies the id. Position 0, the placeholder, returns null.
		if (spinner.getSelectedItemPosition() > 0) {
			try {
				value = options.getJSONObject(spinner.getSelectedItemPosition() - 1).getString("staffsrating_option_value_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return value;
	}
}
