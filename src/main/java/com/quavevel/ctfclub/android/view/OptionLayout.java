package com.quavevel.ctfclub.android.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Base of the rating question views. optionId holds the option id that the answer is posted under,
 * and questionTextView shows the question's title. Subclasses inflate their layout into this view.
 */
public class OptionLayout extends LinearLayout {
	protected String optionId;
	protected TextView questionTextView;

	public OptionLayout(Context context) {
		super(context);
	}

	public OptionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OptionLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OptionLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Null unless a subclass sets optionId.
	 */
	public String getOptionId() {
		return optionId;
	}

	/**
	 * The answer to post, or null when there is none. Checkbox questions give theirs through
	 * getValueList instead.
	 */
	public String getValue() {
		// Subclasses override this, and the base gives no answer.
		return null;
	}

	/**
	 * questionTextView must already be set by the subclass's inflated layout, or this call fails.
	 */
	public void setQuestionTextView(String title) {
		// The title comes from the server as HTML, like the option labels.
		questionTextView.setText(Html.fromHtml(title));
	}
}
