/*
 * Shows a titled screen with an optional category spinner, a list of items loaded page by page,
 * and an optional slide carousel, while leaving data loading and click handling to subclasses. The
 * per-category maps itemsCache, loadedPages and pageTotals hold the loaded state, and ItemsAdapter
 * reads them to draw its rows and a trailing loading row. Subclasses call showPage and then
 * handleItemsResponse for each server page. setupCategories reads categories when the view is
 * created, so a list set later needs another call. setupSlides feeds EventPagerAdapter and starts
 * a Handler loop that advances the pager every three seconds until onPause sets paused; onResume
 * restarts it.
 */
package com.quavevel.ctfclub.android.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.FirstTimeRegActivity;
import com.quavevel.ctfclub.android.util.Logger;
import com.quavevel.ctfclub.android.view.WrapContentHeightViewPager;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonTwoColumnLayoutFragment extends CommonFragment {
	protected View rootView;
	private TextView titleView;
	protected RecyclerView itemsRecyclerView;
	protected WrapContentHeightViewPager slidePager;
	protected ItemsAdapter itemsAdapter;
	protected LinearLayout categorySpinnerLayout;
	protected AppCompatSpinner filterSpinner;
	protected LinearLayout moreContainer;
	protected Button moreButton;
	protected WebView newsletterWebView;
	protected int currentCategoryId;

	private Button aboutRegisterButton;
	private View ctfRegisterView;
	protected View clubNewsView;

	protected RecyclerView.LayoutManager layoutManager;

	/**
	 * Items loaded so far for each category id. Each array grows by one page per
	 * handleItemsResponse and is reset only when page 1 is shown.
	 */
	protected HashMap<Integer, JSONArray> itemsCache = new HashMap<Integer, JSONArray>();

	protected EventPagerAdapter eventAdapter;
	protected LinearLayout slideDots;
	protected ImageView[] dots;
	protected int slideCount;
	/**
	 * Static, so the last selected slide is shared by every instance of this fragment; the
	 * auto-scroll Handler advances from it.
	 */
	private static int selectedSlide;
	private boolean autoScrollEnabled = false;
	protected ImageButton filterButton;
	protected List<String> categoryNames;

	/**
	 * The last page requested (set by showPage) and the total page count (from page_total) for
	 * each category id. getItemCount compares the two to decide whether the loading row is shown.
	 */
	protected HashMap<Integer, Integer> loadedPages = new HashMap<Integer, Integer>();
	protected HashMap<Integer, Integer> pageTotals = new HashMap<Integer, Integer>();
	/**
	 * Unlike the maps, these hold only the latest response's page and total, whatever category it
	 * was for. currentPageNumber stays null until the first response, which keeps the More button
	 * inert until then.
	 */
	protected Integer currentPageNumber;
	protected Integer pageTotal;
	private View loadingView;
	/**
	 * True until the first thumbnail with an image is bound; that single image is loaded with
	 * Picasso's memory cache skipped.
	 */
	protected Boolean firstLoad = true;
	protected JSONArray categories;
	protected View sliderView;
	public String currentCategoryName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.fragment_common_two_column_layout, container, false);

		loadingView = rootView.findViewById(R.id.loading_view);

		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The cast applies after doubling, so a density of 2.75 gives an offset of 5 pixels
				// below the spinner. The drop-down is also shifted left by the density times 100. It
				// is made wide enough to span both the spinner and the filter button. This listener
				// runs on every global layout pass, not just once.
				filterSpinner.setDropDownVerticalOffset(filterSpinner.getHeight() + (int)(getResources().getDisplayMetrics().density*2));
				filterSpinner.setDropDownHorizontalOffset((int)(getResources().getDisplayMetrics().density*-100));
				filterSpinner.setDropDownWidth(filterSpinner.getWidth() + filterButton.getWidth());
			}
		});

		categorySpinnerLayout = rootView.findViewById(R.id.linear_layout_category_spinner);
		filterSpinner = rootView.findViewById(R.id.filter_spinner);
		filterButton = rootView.findViewById(R.id.filter_button);

		itemsRecyclerView = rootView.findViewById(R.id.items_recycler_view);
		moreContainer = rootView.findViewById(R.id.linear_more);
		moreButton = rootView.findViewById(R.id.more_button);
		moreButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Requests the page after the one in the latest response. showPage records it in
				// loadedPages before any response arrives.
				if (currentPageNumber == null) {
					return;
				}
				showPage(currentCategoryId,currentPageNumber + 1);
				loadingView.setVisibility(View.VISIBLE);
			}
		});

		clubNewsView = rootView.findViewById(R.id.club_news_view);
		clubNewsView.setVisibility(View.GONE);

		newsletterWebView = rootView.findViewById(R.id.wv_newsletter);
		newsletterWebView.setVisibility(View.GONE);

		GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1);
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			public int getSpanSize(int position) {
				return hasItemAt(position) ? 1 : 1;
			}
		});

		// Items are listed one per row in a vertical list.
		layoutManager = new LinearLayoutManager(getContext());

		itemsRecyclerView.setLayoutManager(layoutManager);
		itemsAdapter = new ItemsAdapter();
		itemsRecyclerView.setAdapter(itemsAdapter);

		aboutRegisterButton = rootView.findViewById(R.id.about_ctf_register);
		ctfRegisterView = rootView.findViewById(R.id.ctf_register_view);
		aboutRegisterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getActivity(), FirstTimeRegActivity.class));
			}
		});

		// Runs before the arguments are read. It uses whatever categories holds at this moment and
		// hides the spinner row if that is null or empty.
		setupCategories();

		titleView = rootView.findViewById(R.id.two_column_title);
		// getArguments must hold currentTitleRes as a string resource id; a missing key reads as
		// 0.
		String title = getResources().getString(getArguments().getInt("currentTitleRes"));
		titleView.setText(getArguments().getInt("currentTitleRes"));
		// The category index defaults to -1 when absent, and selectInitialCategory treats that as no initial
		// selection.
		initialCategory = getArguments().getInt("category", -1);

		sliderView = rootView.findViewById(R.id.event_page);

		slidePager = rootView.findViewById(R.id.view_pager);
		slideDots = rootView.findViewById(R.id.slider_dots);

		return rootView;
	}

	public void onDestroy() {
		super.onDestroy();
		Runtime.getRuntime().gc();
	}

	public class ItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		public class LoadingViewHolder extends RecyclerView.ViewHolder {
			public LoadingViewHolder(View view) {
				super(view);
			}
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder{
			protected TargetImageView thumbnail;
			protected TextView titleText;
			protected Button moreButton;
			public ItemViewHolder(View v) {
				super(v);
				AppCompatImageView itemImage = v.findViewById(R.id.thumbnail_image_view);
				// This image view is never attached to the layout. It only carries the
				// BitmapTarget, which draws into the inflated thumbnail_image_view.
				thumbnail = new TargetImageView(v.getContext());
				thumbnail.setTarget(new BitmapTarget(itemImage));
				titleText = v.findViewById(R.id.title_text_view);
				titleText.setTypeface(null, Typeface.BOLD);

				moreButton = v.findViewById(R.id.btn_more);

				// Tapping the row or its More button reports the same adapter position to
				// onItemClick.
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onItemClick(getAdapterPosition());
					}
				});

				moreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onItemClick(getAdapterPosition());
					}
				});
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// viewType is itself a layout resource id from getItemViewType, so it is inflated
			// directly and compared to pick the holder type.
			View v = LayoutInflater.from(parent.getContext())
					.inflate(viewType, parent, false);

			prepareView(getActivity(), v, "fonts/gothambook.ttf");

			if (viewType == R.layout.item_recycler_view_loading) {
				return new LoadingViewHolder(v);
			}

			return new ItemViewHolder(v);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Loading rows have nothing to bind.
			if (!(holder instanceof ItemViewHolder)) {
				return;
			}

			try {
				Logger.d("tiandp", "currentCategoryId = " + currentCategoryId);
				// Reads from the current category's cache. Here position is below that array's
				// length, because getItemViewType gives the item layout only for such positions.
				JSONArray items = itemsCache.get(currentCategoryId);
				Logger.d("tiandp", "items = " + items);
				
				JSONObject item = items.getJSONObject(position);
				ItemViewHolder itemHolder = (ItemViewHolder)holder;

				if(!item.isNull("title")) {
					itemHolder.titleText.setText(Html.fromHtml(item.getString("title")));
				}

				// Spaces in the URL are escaped as %20 before loading.
				if (!item.isNull("image") && item.getString("image").length() > 0) {
					if (firstLoad) {
						Picasso.with(getActivity()).load(item.getString("image").replace(" ", "%20"))
								.memoryPolicy(MemoryPolicy.NO_CACHE).into(itemHolder.thumbnail.getTarget());
						firstLoad = false;
					} else {
						Picasso.with(getActivity()).load(item.getString("image").replace(" ","%20"))
								.into(itemHolder.thumbnail.getTarget());
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getItemCount() {
			JSONArray cacheItems = itemsCache.get(currentCategoryId);
			Integer loadedPage = loadedPages.get(currentCategoryId);
			Integer pageTotal = pageTotals.get(currentCategoryId);
			// The row count is the cached items plus one trailing loading row. That row stays
			// while the page counts are unknown or while loadedPage < pageTotal. For example, 20
			// cached items with page 2 of 3 loaded give 21 rows. With page 3 of 3 loaded, they
			// give 20.
			return (cacheItems == null ? 0 : cacheItems.length()) + ((loadedPage == null || pageTotal == null || loadedPage < pageTotal) ? 1 : 0);
		}

		@Override
		public int getItemViewType(int position) {
			// Positions inside the cached items use the thumbnail layout; the position just past
			// them is the loading row.
			return hasItemAt(position) ? R.layout.item_recycler_view_thumbnail_with_title : R.layout.item_recycler_view_loading;
		}

		/** An ImageView that holds the Picasso target used to load its image. */
		public class TargetImageView extends AppCompatImageView {
			private Target target;

			public TargetImageView(Context context) {
				super(context);
			}

			public Target getTarget() {
				return target;
			}

			public void setTarget(Target target) {
				this.target = target;
			}
		}



		/**
		 * Sizes the image from the screen width and the bitmap's aspect ratio once the bitmap
		 * arrives.
		 */
		public class BitmapTarget implements Target {
			private final AppCompatImageView imageView;

			public BitmapTarget(AppCompatImageView imageView) {
				this.imageView = imageView;
			}

			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				// For example, a 1000 by 500 bitmap on a screen 1080 pixels wide gives a ratio of
				// 0.5 and a view of 1040 by 540 pixels.
				float ratio = bitmap.getHeight() / (float)bitmap.getWidth();
				
				// Any failure while sizing, for instance with no activity attached, is swallowed,
				// so the bitmap is still shown at the view's previous size.
				try {
					Display display = getActivity().getWindowManager().getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					int width = size.x;
					TableRow.LayoutParams params = new TableRow.LayoutParams(width-40, Math.round(width * ratio));
					imageView.setLayoutParams(params);

				} catch (Exception e) {
				}
				imageView.setImageBitmap(bitmap);

				imageView.setImageBitmap(bitmap);
			}

			@Override
			public void onBitmapFailed(Drawable drawable) {
				/* Do nothing. */
			}

			@Override
			public void onPrepareLoad(Drawable drawable) {
				/* Do nothing. */
			}
		}
	}
	
	/**
	 * Empty by default; subclasses react to a tapped row here.
	 */
	protected void onItemClick(int position) {
		
	}

	protected void onSlideClick(int position){
		// to be override by specific class
	}

	// Hook for subclasses.
	protected void refreshItems() {
	}

	/**
	 * Each category's label is its name, or its title when name is null. Entries with neither are
	 * skipped, so spinner positions then no longer match indices in categories.
	 */
	protected void setupCategories() {
		if (categories == null || categories.length() == 0) {
			categorySpinnerLayout.setVisibility(LinearLayout.GONE);
			return;
		}

		categorySpinnerLayout.setVisibility(LinearLayout.VISIBLE);

		categoryNames = new ArrayList<String>();

		for (int i = 0; i < categories.length(); i++) {
			try {
				JSONObject data = categories.getJSONObject(i);
				if (!data.isNull("name"))
					categoryNames.add(data.getString("name"));
				else if (!data.isNull("title"))
					categoryNames.add(data.getString("title"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.menu_item_spinner_item, categoryNames);
		spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		filterSpinner.setAdapter(spinnerAdapter);
		filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Logger.d("tiandp", "onItemSelect position = " + position);
				onCategorySelected(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// necessary to implement AdapterView.OnItemSelectedListener
			}
		});

		// The filter button opens the spinner's drop-down as if the spinner itself were tapped.
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				filterSpinner.performClick();
			}
		});
	}

	/**
	 * Resets the category's array for page 1, records the page as loaded and redraws the list. It
	 * does not fetch anything itself.
	 */
	protected void showPage(int categoryId, int pageNumber) {

		if (pageNumber == 1) {
			itemsCache.put(categoryId, new JSONArray());
		}
		loadedPages.put(categoryId, pageNumber);

		itemsAdapter.notifyDataSetChanged();
	}

	/**
	 * itemsCache must already hold an array for categoryId, as showPage with page 1 leaves it,
	 * because the item count is read from it before appending.
	 */
	protected void handleItemsResponse(JSONObject response, int categoryId, int pageNumber, String arrayKey) {
		try {
			loadingView.setVisibility(View.GONE);
			currentPageNumber = pageNumber;
			// A status of error shows the server's error text in a dialog and leaves the cache and
			// page counts untouched.
			if(response.get("status").toString().equals("error")) {

				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setMessage(response.get("error").toString());
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				AlertDialog errorAlertDialog = builder.create();
				errorAlertDialog.show();
				itemsAdapter.notifyDataSetChanged();
				return;
			}
			itemsRecyclerView.setVisibility(View.VISIBLE);

			JSONArray items = response.optJSONArray(arrayKey);
			Logger.d("tiandp", "cacheItems = " + itemsCache + ", categortyId = " + categoryId);
			// loadingRowShown is measured before the page counts change. For a first page with an
			// empty cache and no total yet it is true, so 10 new items with page_total 1 insert
			// rows 0 to 9 and remove the loading row at 10.
			int originalItemCount = itemsCache.get(categoryId).length();
			boolean loadingRowShown = itemsAdapter.getItemCount() > originalItemCount;

			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				if (item == null) {
					continue;
				}
				itemsCache.get(categoryId).put(item);
			}

			// optInt gives 0 when page_total is absent, which counts as no further pages and keeps
			// the More button hidden.
			pageTotal = response.optInt("page_total");

			pageTotals.put(categoryId, pageTotal);

			loadedPages.put(categoryId, pageNumber);

			moreContainer.setVisibility(View.GONE);
			if (pageNumber < pageTotal) {
				moreContainer.setVisibility(View.VISIBLE);
			}

			int items_cnt = items == null ? 0 : items.length();
			if (!response.get("status").toString().equals("error")) {
				itemsAdapter.notifyItemRangeInserted(originalItemCount, items_cnt);
				// The loading row goes once the last page is in.
				if (loadingRowShown && pageNumber >= pageTotal) {
					itemsAdapter.notifyItemRemoved(originalItemCount + items_cnt);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Hook for subclasses: they load their categories, then call selectInitialCategory().
	protected void onListReady() {
	}

	/**
	 * Subclasses call this once categories is filled. categories must be non-null unless
	 * initialCategory is -1.
	 */
	protected void selectInitialCategory() {
		// -1 is the default used when the arguments carry no "category" value, and it means no
		// category is preselected; so does an index past the categories the server sent.
		if (initialCategory == -1 || initialCategory >= categories.length()) {
			return;
		}

		Logger.d("tiandp", "categories category = " + initialCategory);
		onCategorySelected(initialCategory);
		filterSpinner.setSelection(initialCategory);
	}

	private int initialCategory;

	/**
	 * The cache key is currentCategoryId, not position, so currentCategoryId must be set before
	 * this runs for the right list to show. The position only picks currentCategoryName.
	 */
	protected void onCategorySelected(int position) {
		Logger.d("tiandp", "position currentCategoryId" + currentCategoryId);
		// A category with no cache starts empty and loads page 1. A cached category is redrawn
		// without reloading.
		if (itemsCache.get(currentCategoryId) == null) {
			itemsCache.put(currentCategoryId, new JSONArray());
			showPage(currentCategoryId, 1);
		} else {
			itemsAdapter.notifyDataSetChanged();
		}

		// position must fall within categoryNames whenever that list exists.
		if (categoryNames != null)
			currentCategoryName = categoryNames.get(position);
	}

	/**
	 * Returns false for every position when the current category has no cache yet, so the only row
	 * is then the loading row.
	 */
	protected boolean hasItemAt(int position) {
		JSONArray cachedItems = itemsCache.get(currentCategoryId);
		return cachedItems != null && position < cachedItems.length();
	}

	/**
	 * Builds one slide view per position from the given JSON items. The view itself serves as the
	 * page key, which is why isViewFromObject compares by identity.
	 */
	public class EventPagerAdapter extends PagerAdapter {
		private LayoutInflater inflater;
		private Context context;
		private ArrayList<JSONObject> slideItems;

		public EventPagerAdapter(Context context, ArrayList<JSONObject> items) {
			this.context = context;
			this.slideItems = items;
		}

		@Override
		public int getCount() {
			return slideItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent and inserted at index 0 of the pager; destroyItem removes
			// the same view.
			View viewLayout = inflater.inflate(R.layout.layout_event_view, null);

			ImageView slideImage = viewLayout.findViewById(R.id.event_img_info);
			TextView txtTitle = viewLayout.findViewById(R.id.event_txt_info_title);
			TextView descriptionText = viewLayout.findViewById(R.id.event_txt_info_desc);
			Button btnMore = viewLayout.findViewById(R.id.event_btn_info_more);
			btnMore.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			final int positionTmp = position;
			try {
				JSONObject item = slideItems.get(position);

				if (!item.isNull("image") && item.getString("image").length() > 0) {
					Picasso.with(getActivity()).load(item.getString("image").replace(" ", "%20"))
							.fit().centerInside().into(slideImage);
				}

				if (!item.isNull("title")) {
					txtTitle.setText(Html.fromHtml(item.getString("title")));
				}

				if (!item.isNull("description")) {
					descriptionText.setText(Html.fromHtml(item.getString("description")));
				}

				// Both the slide and its More button report the slide position to onSlideClick.
				viewLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onSlideClick(positionTmp);
					}
				});

				btnMore.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onSlideClick(positionTmp);
					}
				});

				Logger.d("instantiate pos ", String.valueOf(position));

				((ViewPager)container).addView(viewLayout, 0);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		    prepareView(getActivity(), viewLayout, "fonts/gothambook.ttf");

		    return viewLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			 Logger.d("Destroy pos ", String.valueOf(position));
			 ((ViewPager) container).removeView((View) object);
		}
	}

	/**
	 * An empty list leaves the pager without an adapter and starts no auto-scroll.
	 */
	public void setupSlides(ArrayList<JSONObject> items, boolean autoScroll){

		if (items.size()==0){
			return;
		}

		final int autoScrollTimeInMilis = 3000;
		eventAdapter = new EventPagerAdapter(getActivity(), items);
		slidePager.setAdapter(eventAdapter);
		autoScrollEnabled = autoScroll;

		if (autoScrollEnabled) {
			// Starts the Handler loop, which continues only while autoScrollEnabled is set and the
			// fragment is not paused.
			handler.sendEmptyMessageDelayed(0, autoScrollTimeInMilis);
		}

		// With a single slide, no dots are shown.
		if (items.size()<=1){
			slideDots.setVisibility(LinearLayout.GONE);
		}	else if (items.size()==1) {
			slideCount = 1;
			dots = new ImageView[slideCount];
			dots[0] = new ImageView(getActivity());
			dots[0].setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.non_active_dot));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins((int)getResources().getDisplayMetrics().density*8 ,0,(int)getResources().getDisplayMetrics().density*8,0);
			slideDots.addView(dots[0]);

			dots[0].setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.active_dot));

			slidePager.setCurrentItem(0, false);
			return;

		}  else 	{
			slideCount = eventAdapter.getCount();
			dots = new ImageView[slideCount];
			// Only the first 11 slides get a dot. Later array entries stay null, and the page
			// listener never touches them.
			for (int i=0; i<slideCount; i++){
				if (i < 11) {
					dots[i] = new ImageView(getActivity());
					dots[i].setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.non_active_dot));
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// The cast applies to the density before the multiplication, so a density of
					// 2.75 gives margins of 20 pixels.
					params.setMargins((int) getResources().getDisplayMetrics().density * 10, 0, (int) getResources().getDisplayMetrics().density * 10, 0);
					slideDots.addView(dots[i], params);
				}
			}

			if (dots.length > 0)
				dots[0].setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.active_dot));

			slidePager.setCurrentItem(0, false);

			// Highlights the dot for the new page and records the page in selectedSlide, which the
			// auto-scroll advances from.
			slidePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					selectedSlide = position;

					Logger.d("tiandp", "positon = " + position);

					for(int i = 0; i< slideCount; i++){
						if (i<11) {

							if(i != position)
								dots[i].setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.non_active_dot));
							else if(i == position)
								dots[i].setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.active_dot));
						}
					}

					if (slideCount == 1) {
						dots[0].setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.active_dot));
					}
				}

				@Override
				public void onPageScrollStateChanged(int state) {
					Logger.d("tiandp", "current = " + selectedSlide + ", state = " + state);

					if (slideCount == 1) {
						slidePager.setCurrentItem(0, false);
						return;
					}
				}


				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}
			});

		}

	}

	/**
	 * Each message moves to the next slide and wraps to 0 after the last one. For example, with 5
	 * slides and selectedSlide at 4 it goes to 0.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int curIndex = selectedSlide;

			if (curIndex + 1 >= eventAdapter.getCount()) {
				curIndex = 0;
			} else {
				curIndex++;
			}

			// While paused, a queued message still runs but neither moves the pager nor schedules
			// another, which ends the loop until onResume.
			if (!paused) {
				slidePager.setCurrentItem(curIndex);
			}

			if (autoScrollEnabled) {
				if (!paused) {
					handler.sendEmptyMessageDelayed(0, 3000);
				}
			}
		}
	};

	/**
	 * Set by onPause, and cleared by onResume only when slides exist.
	 */
	private boolean paused = false;

	@Override
	public void onResume() {
		super.onResume();

		if ((eventAdapter != null) && (eventAdapter.getCount() != 0)) {
			paused = false;

			if (autoScrollEnabled) {
				// onResume restarts the loop only when slides exist. A message still queued from
				// before the pause is replaced, so one loop runs.
				handler.removeMessages(0);
				handler.sendEmptyMessageDelayed(0, 3000);
			}
		}

		// The registration prompt shows only when preferences has no member.
		if((preferences.getMember() == null)){
			ctfRegisterView.setVisibility(LinearLayout.VISIBLE);
		} else {
			ctfRegisterView.setVisibility(LinearLayout.GONE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}
}
