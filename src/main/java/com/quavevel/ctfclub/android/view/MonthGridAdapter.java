/*
 * setNewsletters stores the list and calls notifyDataSetChanged, and the grid then calls getView
 * for each of the twelve positions. getView and getItem both look up the month through
 * findNewsletter with the 1-based month number, so position 0 asks for month 1, and both return
 * null for an empty month. getItemId is just the position. The year is fixed in the constructor,
 * so each adapter covers one year, and a newsletter from another year in the list is never
 * matched.
 */
package com.quavevel.ctfclub.android.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.bean.NewsLetterBean;

import java.util.ArrayList;

/**
 * The twelve months of one year. A month that has a newsletter of that year is shown active and
 * passes the newsletter's link to the listener when tapped; the other months are greyed out.
 */
public class MonthGridAdapter extends BaseAdapter {
	/**
	 * Indexed by grid position: position 3 shows R.string.apr, which is month 4.
	 */
	private static final int[] MONTH_NAMES = {
			R.string.jan, R.string.feb, R.string.mar, R.string.apr, R.string.may, R.string.jun,
			R.string.jul, R.string.aug, R.string.sep, R.string.oct, R.string.nov, R.string.dec
	};

	public interface OnMonthClickListener {
		void onMonthClick(String link);
	}

	private Context context;
	private String year;
	private ArrayList<NewsLetterBean.NewsLetters> newsletters;
	private OnMonthClickListener onMonthClickListener;

	public MonthGridAdapter(Context context, String year) {
		this.context = context;
		this.year = year;
	}

	public void setOnMonthClickListener(OnMonthClickListener listener) {
		this.onMonthClickListener = listener;
	}

	/** Replaces the year's newsletters; null means none. */
	public void setNewsletters(ArrayList<NewsLetterBean.NewsLetters> newsletters) {
		this.newsletters = newsletters;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return MONTH_NAMES.length;
	}

	@Override
	public Object getItem(int position) {
		return findNewsletter(position + 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled TextView is reused, so every property below, the click listener included, is
		// set on both branches.
		TextView monthView = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		monthView.setGravity(Gravity.CENTER);
		monthView.setPadding(0, 16, 0, 16);
		monthView.setText(MONTH_NAMES[position]);

		final NewsLetterBean.NewsLetters newsletter = findNewsletter(position + 1);
		monthView.setTextColor(newsletter != null ? Color.BLACK : Color.LTGRAY);
		// An empty month gets its listener cleared; otherwise a recycled cell could keep the link
		// of the month it showed before.
		if (newsletter != null) {
			monthView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onMonthClickListener.onMonthClick(newsletter.getLink());
				}
			});
		} else {
			monthView.setOnClickListener(null);
		}
		return monthView;
	}

	private NewsLetterBean.NewsLetters findNewsletter(int month) {
		if (newsletters == null) {
			return null;
		}
		for (NewsLetterBean.NewsLetters newsletter : newsletters) {
			// The first newsletter that matches both year and month wins. The month string must
			// parse as an integer, so "03" gives 3 and a non-numeric month throws
			// NumberFormatException.
			if (year.equals(newsletter.getYear()) && Integer.parseInt(newsletter.getMonth()) == month) {
				return newsletter;
			}
		}
		return null;
	}
}
