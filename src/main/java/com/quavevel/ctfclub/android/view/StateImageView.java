package com.quavevel.ctfclub.android.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An image that flips between two states on toggle(); a selector with state_checked picks the
 * picture for each state.
 */
public class StateImageView extends AppCompatImageView {
	private static final int[] CHECKED_STATE = {android.R.attr.state_checked};
	/**
	 * Starts unchecked, and only toggle() changes it.
	 */
	private boolean checked;

	public StateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void toggle() {
		checked = !checked;
		// Asks for onCreateDrawableState again, so the selector picks the new picture.
		refreshDrawableState();
	}

	public boolean getChecked() {
		return checked;
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved for state_checked, since mergeDrawableStates needs room for
		// it.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (checked) {
			mergeDrawableStates(state, CHECKED_STATE);
		}
		return state;
	}
}
