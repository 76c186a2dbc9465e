/*
 * Presents the options of a question as tappable images in a horizontal RecyclerView. Tapping a
 * row stores its position in selectedPosition and rebinds all rows. The selected row then loads
 * its "value2" image and the other rows load "value". getValue maps the selection back to that
 * option's "staffsrating_option_value_id", or returns null if nothing is picked.
 */
package com.quavevel.ctfclub.android.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quavevel.ctfclub.R;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionImageLayout extends OptionLayout {
	/**
	 * The adapter rows and getValue share this array, so row position i and options index i always
	 * refer to the same option.
	 */
	private JSONArray options;
	private RecyclerView recyclerView;
	private ImageAdapter adapter;

	/**
	 * -1 means no image has been chosen. Any other value is the adapter position of the last
	 * tapped row.
	 */
	private int selectedPosition;

	public OptionImageLayout(Context context, String optionId, JSONArray options) {
		super(context);
		this.optionId = optionId;
		this.options = options;

		selectedPosition = -1;

		LayoutInflater.from(context).inflate(R.layout.layout_option_image, this);
		questionTextView = findViewById(R.id.layout_option_question_text_view);
		recyclerView = findViewById(R.id.layout_option_input_recycler_view);

		// Declares that adapter changes do not alter the RecyclerView's own size.
		recyclerView.setHasFixedSize(true);

		LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

		recyclerView.setLayoutManager(layoutManager);
		adapter = new ImageAdapter();
		recyclerView.setAdapter(adapter);
	}

	public OptionImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OptionImageLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OptionImageLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public String getValue() {
		String value = null;

		// Example: tapping the third image sets selectedPosition to 2, so the id is read from
		// options[2]. A malformed entry is printed and null is returned.
		if (selectedPosition > -1) {
			try {
				value = options.getJSONObject(selectedPosition).getString("staffsrating_option_value_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return value;
	}

	@SuppressWarnings("rawtypes")
	public class ImageAdapter extends RecyclerView.Adapter {
		public class ImageViewHolder extends RecyclerView.ViewHolder {
			protected ImageView imageView;

			public ImageViewHolder(View itemView) {
				super(itemView);
				imageView = itemView.findViewById(R.id.option_image_view);

				// Records the holder's current position and then rebinds every row. The previously
				// selected row falls back to its "value" image and the new one shows "value2".
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						selectedPosition = getPosition();
						ImageAdapter.this.notifyDataSetChanged();
					}
				});
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			ImageViewHolder holder = (ImageViewHolder) viewHolder;
			loadImage(holder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int layoutId) {
			// layoutId is the view type. getItemViewType returns the row's layout resource id, so
			// that id can be inflated directly.
			return inflateViewHolder(viewGroup, layoutId);
		}

		public ImageViewHolder inflateViewHolder(ViewGroup viewGroup, int layoutId) {
			// attachToRoot is false because RecyclerView attaches the row itself.
			View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
			return new ImageViewHolder(itemView);
		}

		public void loadImage(ImageViewHolder holder, int position) {
			try {
				JSONObject option = options.getJSONObject(position);

				// The same option has two image URLs: "value2" is used for the selected state and
				// "value" for every other row.
				if (selectedPosition == position) {
					// Spaces are encoded as %20 before Picasso loads the URL. fit() with
					// centerInside() scales the image down to the ImageView's measured size
					// without cropping.
					Picasso.with(getContext())
								 .load(option.getString("value2").replace(" ", "%20"))
								 .fit()
								 .centerInside()
								 .into(holder.imageView);
				} else {
					Picasso.with(getContext())
								 .load(option.getString("value").replace(" ", "%20"))
								 .fit()
								 .centerInside()
								 .into(holder.imageView);
				}
			} catch (JSONException e) {
				// A malformed entry is printed, and no new image request is made for that row.
				e.printStackTrace();
			}
		}

		@Override
		public int getItemCount() {
			// No rows are shown when options is null, which is the case for layouts built with the
			// AttributeSet constructors.
			return (options == null) ? 0 : options.length();
		}

		@Override
		public int getItemViewType(int position) {
			return R.layout.item_recycler_view_option_image;
		}
	}
}
