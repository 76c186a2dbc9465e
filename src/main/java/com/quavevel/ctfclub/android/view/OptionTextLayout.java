/*
 * Builds a free-text question from the inflated layout and returns whatever the user typed as its
 * answer.
 */
package com.quavevel.ctfclub.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.quavevel.ctfclub.R;

public class OptionTextLayout extends OptionLayout {
	private EditText editText;

	public OptionTextLayout(Context context, String optionId) {
		super(context);
		this.optionId = optionId;

		LayoutInflater.from(context).inflate(R.layout.layout_option_text, this);
		questionTextView = findViewById(R.id.layout_option_question_text_view);
		editText = findViewById(R.id.layout_option_input_edit_text);
	}

	public OptionTextLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OptionTextLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OptionTextLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public String getValue() {
		// Returns the text as typed, not trimmed. When nothing has been entered this is an empty
		// string, not null, unlike the other option layouts.
		return editText.getText().toString();
	}
}
