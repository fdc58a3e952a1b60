/*
 * Shows one place's details as a list: an action row, a summary row with a swipeable photo strip,
 * a category header, a contact row, then either a link row alone or a reviews header, the reviews
 * and a link row, and finally a logo row. onCreate runs init and then sends two GET requests, one
 * for reviews and one for photos. Their callbacks parse the JSON into the reviews and photoUrls
 * fields. parseReviews sets numReviews and itemCount, which fix the row layout through
 * getItemViewType and getCount. parsePhotos feeds showPhotos, and once enough photo loads succeed,
 * onImageLoaded sets photosReady so the next getView of the summary row attaches the pager.
 */
package com.dorritec.polnav.mobile.tripadv;

import com.dorritec.polnav.mobile.manager.ServerApiManager;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.BasicActivity;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.comm.TripInfo;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.dao.TripAdvisorLog;
import com.dorritec.polnav.mobile.manager.ConnectionUtils;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.HttpMessageManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.util.image.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements LoadCallback so that onImageLoaded hears about each photo load that showPhotos starts
 * with this activity as the callback.
 */
public class TripAdvDetailActivity extends BasicActivity implements ImageLoader.LoadCallback {
	private final String TAG = TripAdvDetailActivity.class.getSimpleName(); 
	
	private static final int STATE_IDLE = 0;
	private static final int STATE_LOADING = 1;
	private static final int STATE_LOADED = 2;
	private static final int STATE_ERROR = 3;
	private static final int STATE_EMPTY = 4;
	
	private static final String TAG_SPREAD = "spread";
	private static final String TAG_SHRINK = "shrink";
	
	private static final int SPAN_ONE = 1;
	private static final int SPAN_TWO = 2;
	private static final int DOT_ONE = 1;
	private static final int DOT_TWO = 2;
	private static final int DOT_THREE = 3;
	
	/**
	 * Row count before any review arrives: action, summary, category header, contact, link and
	 * logo rows.
	 */
	private static final int DEFAULT_ITEM_COUNT = 6;
	/**
	 * Rows besides the reviews once there are reviews: the six default rows plus a reviews header,
	 * so 3 reviews give 3 + 7 = 10 rows.
	 */
	private static final int REVIEW_OFFSET = 7;
	
	private TripInfo tripInfo;
	private TripAdvDetailAdapter adapter;
	private RelativeLayout callLayout;
	
	private final int sdkVersion = android.os.Build.VERSION.SDK_INT;
	private HttpMessageManager manager = null;	
    /**
     * Set by onImageLoaded and never cleared; getView checks it before attaching the photo pager.
     */
    private boolean photosReady = false;
	/**
	 * True when no wait dialog is pending from an earlier request, so the next request shows one;
	 * the response callback sets it back to true.
	 */
	private boolean firstRequest = true;
	/**
	 * Filled in response order by parseReviews; the list row at position p shows reviews.get(p -
	 * typeMore).
	 */
	private ArrayList<ReviewItem> reviews;
	private ArrayList<String> photoUrls;
	/**
	 * Rebuilt by showPhotos with the same length as photoUrls; PhotoPagerAdapter serves these
	 * exact views as its pages.
	 */
	private ImageView[] photoViews;
	/**
	 * One dot per photo, also rebuilt by showPhotos; onPageSelected focuses the dot whose index
	 * matches the selected page.
	 */
	private ImageView[] dotViews;
	private ViewPager photoPager;
	/**
	 * Picks the category header text: 0 for hotels, 1 for restaurants, any other value for
	 * attractions.
	 */
	private int queryType;
	private TextView statusText;
	private int numReviews = 0;
	private ImageView placeholderImage;
	private Dialog waitDialog;
	/**
	 * Counts successful photo loads since the last showPhotos; onImageLoaded compares it with
	 * photoUrls.size().
	 */
	private int loadTimes;
	/**
	 * Returned by getCount, so it alone sets how many rows the list has.
	 */
	private int itemCount = DEFAULT_ITEM_COUNT;
	/**
	 * The type values also serve as fixed positions: typeReview (4) is the link row's position
	 * when there are no reviews and the reviews header's position otherwise, and typeMore (5) is
	 * the first review's position.
	 */
	private final static int typeAction = 0;
	private final static int typeDetail = 1;
	private final static int typeGroupName = 2;
	private final static int typeContact = 3;
	private final static int typeReview = 4;
	private final static int typeMore = 5;
	private final static int typeLogo = 6;
	/**
	 * Seven row types; getViewTypeCount returns this so the ListView only hands back recycled rows
	 * of the matching type.
	 */
	private final static int viewTypes = typeLogo + 1;
	/**
	 * Width and height, in pixels, of each page indicator dot.
	 */
	private static final int DOT_MARGIN = 30;
	private static final int maxContactLines = 3;

    /*************************************
     ********* Initialization ************
     *************************************/
	private void init() {
		// Reads the category and the place object passed by the launching activity.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			queryType = b.getInt("trip_info_query_type");
			tripInfo = (TripInfo) b.getSerializable("trip_info_obj");
		}
		if (tripInfo != null)
			setTitleText(tripInfo.name);
		// A floating bar with navigate and call buttons; the scroll listener below shows it only
		// after the first row scrolls away.
		callLayout = (RelativeLayout)findViewById(R.id.tripadv_detail_navi_call_layout);
		ListView listView = (ListView)findViewById(R.id.tripadv_detail_listview);
		Button navBtn = (Button)findViewById(R.id.tripadv_detail_navi_btn);
		navBtn.setOnClickListener(naviClickListener);
		Button btn = (Button)findViewById(R.id.tripadv_detail_call_btn);
		btn.setOnClickListener(callClickListener);
		// With no phone number there is nothing to dial, so the call button is disabled.
		if (tripInfo!= null && tripInfo.phone.length() == 0)
			btn.setEnabled(false);
		numReviews = 0;
		itemCount = DEFAULT_ITEM_COUNT; 

		// placeholder data; the row count comes from getCount()
		ArrayList<String> initList = new ArrayList<String>();
		initList.add("");
		// Empty until parsePhotos runs, so the showPhotos call below builds zero-length view
		// arrays.
		photoUrls = new ArrayList<String>();
        reviews = new ArrayList<ReviewItem>();
		adapter = new TripAdvDetailAdapter(this, 0, 0, initList);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				if (numReviews > 0) {
					// Review rows sit at positions 5 to numReviews + 4. With 3 reviews, positions
					// 5 to 7 toggle their text and position 8, the link row, opens the web page.
					if (position > typeReview && position <= numReviews + typeReview) {
						TextView tv_description = (TextView)v.findViewById(R.id.tripadv_detail_review_description_text);
						LinearLayout ll = (LinearLayout)v.findViewById(R.id.tripadv_detail_review_description_mask_layout);
						String tag = (String)tv_description.getTag();
						// bindReview tags each row TAG_SHRINK, meaning collapsed to SPAN_TWO lines
						// with the mask shown. A click flips the row to full length with the mask
						// hidden, and a second click collapses it again.
						if (tag != null && tag.length() > 0) {
							if (tag.equals(TAG_SHRINK)) {
								tv_description.setMaxLines(Integer.MAX_VALUE);
								tv_description.setTag(TAG_SPREAD);
								ll.setVisibility(View.INVISIBLE);
							} else {
								tv_description.setMaxLines(SPAN_TWO);
								tv_description.setTag(TAG_SHRINK);
								ll.setVisibility(View.VISIBLE);
							}
						}
					} else if (position == numReviews + typeMore)
						openTripAdvisor();
				} else {
					// With no reviews the link row is at position 4.
					if (numReviews == 0 && position == typeReview)
						openTripAdvisor();
				}

			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Row 0 is the action row, which has its own navigate and call buttons, so the
				// floating bar would duplicate them while that row is at the top.
				if (firstVisibleItem == 0) {
					callLayout.setVisibility(View.INVISIBLE);
				} else
					callLayout.setVisibility(View.VISIBLE);
			}
		});
		
		// Makes photoViews and dotViews non-null before the list first asks for rows.
		showPhotos();
		
		// The shared HTTP manager gets this activity as its context before onCreate sends any
		// request.
		manager = HttpMessageManager.getInstance();
		manager.setContext(this);
	}
    /*************************************
     **** End of Initialization **********
     *************************************/

    /*************************************
     ********** Life Cycle ***************
     *************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup and the review and photo requests run only on a fresh start with the app state ready.
		// Otherwise no layout is set here.
		if ((savedInstanceState == null) && application.isReady()) {
			setContentView(R.layout.activity_trip_adv_detail);

			init();
			// Both URLs use the place's location id and the default locale as the language. msgId
			// 2 sends the response to parseReviews, and msgId 1 in the second call sends it to
			// parsePhotos. The two calls run back to back, so the firstRequest flag lets them
			// share one wait dialog.
			String url = ServerApiManager.resolveHost("https://api.tripadvisor.com/api/partner/2.0/location/") + tripInfo.locationId
			+ "/reviews?key=" + "YOUR_TRIPADVISOR_API_KEY" + "&lunit="
					+ "km" + "&lang=" + Locale.getDefault().toString();
			requestReviews(url, 2);
			requestReviews(ServerApiManager.resolveHost("https://api.tripadvisor.com/api/partner/2.0/location/") + tripInfo.locationId
			+ "/photos?key=" + "YOUR_TRIPADVISOR_API_KEY" + "&lang=" + Locale.getDefault().toString(), 1);
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}
	
    /*************************************
     ********* End of Life Cycle *********
     *************************************/

    /*************************************
     ********* Networking ****************
     *************************************/
	private void requestReviews(String url, int msgId) {
		// Offline, no request is sent. If an earlier call already showed the wait dialog
		// (firstRequest is false), that dialog is closed and the flag reset. For example, when the
		// reviews call goes out online and the photos call finds the network gone, the reviews
		// call's dialog is dismissed here.
		if (!ConnectionUtils.isNetworkConnected(this)) {
			Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
			if (!firstRequest) {
				firstRequest = true;
				DialogHelper.dismissDialog(this, waitDialog);
			}
		} else {
			// Only the first call since the last response shows a dialog, so the second call in
			// onCreate reuses it.
			if (firstRequest) {
				waitDialog = DialogHelper.createLoadingDialog(this, R.string.member_please_wait);
				DialogHelper.showDialog(this, waitDialog);
				firstRequest = false;
			}
			// Whichever response arrives first resets the flag and dismisses the dialog, even if
			// the other request is still running. A non-200 status or a null body is ignored,
			// which leaves the lists as they were. Otherwise the body is decoded as UTF-8 and
			// parsed.
			manager.get(url, (statusCode, headers, response) -> {
				firstRequest = true;
				DialogHelper.dismissDialog(this, waitDialog);
				if (statusCode == 200 && response != null) {
					String body = new String(response, java.nio.charset.StandardCharsets.UTF_8);
					if (msgId == 2) parseReviews(body); else parsePhotos(body);
				}
			});
		}
	}
	private void parsePhotos(String response) {
		// Cleared first so that a repeated response replaces the photos instead of adding to them.
		photoUrls.clear();
		
		try {
			ImageLoader imageLoader = new ImageLoader(this);
			JSONObject objTop = new JSONObject(response);
			// Takes data[i].images.large.url from each entry. Entries missing any of these levels
			// are skipped, and an empty URL string is not added.
			if (!objTop.isNull("data")) {
				JSONArray arr = objTop.getJSONArray("data");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject objData = arr.getJSONObject(i);
					if (!objData.isNull("images")) {
						JSONObject objImages = objData.getJSONObject("images");
						if (!objImages.isNull("large")) {
							JSONObject objLarge = objImages.getJSONObject("large");
							String url = "";
							url += objLarge.getString("url");
							if (url.length() > 0) {
								photoUrls.add(url);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		showPhotos();
	}
	
	private void parseReviews(String response) {
		// Both are reset together so that numReviews always equals reviews.size() after parsing.
		reviews.clear();
		numReviews = 0;
		
		try {
			JSONObject objTop = new JSONObject(response);
			if (!objTop.isNull("data")) {
				JSONArray arr = objTop.getJSONArray("data");
				// Each element of data yields one ReviewItem. Any missing field becomes an empty
				// string, so an entry with no fields still adds a blank review row.
				for (int i = 0; i < arr.length(); i++) {
					JSONObject objData = arr.getJSONObject(i);
					String strUrl = ""; 
					if (!objData.isNull("user")) {

						JSONObject objUser = objData.getJSONObject("user");
						if (!objUser.isNull("avatar")) {
							JSONObject objAvatar = objUser.getJSONObject("avatar");
							if (!objAvatar.isNull("small")) {

								JSONObject objSmall = objAvatar.getJSONObject("small");

								if (!objSmall.isNull("url")) {
									strUrl += objSmall.getString("url");
								}
							}
						}
					}
					
					String strTitle = "";
					if (!objData.isNull("title")) {
						strTitle += objData.getString("title");
					}
					
					String strRatingUrl = "";
					if (!objData.isNull("rating_image_url")) {
						strRatingUrl += objData.getString("rating_image_url");
					}
					
					String strDate = "";
					// Only the part before the first T is kept, with dashes turned into slashes,
					// so "YYYY-MM-DDThh:mm:ss" becomes "YYYY/MM/DD".
					if (!objData.isNull("published_date")) {
						strDate += objData.getString("published_date");
						String[] strDateSplit = strDate.split("T");
						if (strDateSplit.length > 0) 
							strDate = strDateSplit[0].replace("-", "/");
						else
							strDate = "";
					}
					String strDescription = "";
					if (!objData.isNull("text")) {
						strDescription += objData.getString("text");
					}
					ReviewItem item = new ReviewItem(strUrl, strTitle, strRatingUrl, strDate, strDescription);
					reviews.add(item);
					
					numReviews++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// itemCount changes only when at least one review was parsed; with zero reviews the
		// current count stays.
		if (numReviews > 0) {
			itemCount = numReviews + REVIEW_OFFSET;
		}
		adapter.notifyDataSetChanged();
	}
	
	private void showPhotos() {
		// Reset so that onImageLoaded counts only the loads for the view set built here.
		loadTimes = 0;
		ImageLoader imageLoader = new ImageLoader(this);
		// A single LayoutParams object is shared by every dot.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DOT_MARGIN, DOT_MARGIN);
		photoViews = new ImageView[photoUrls.size()];
		dotViews = new ImageView[photoUrls.size()];
		for (int i = 0; i < photoUrls.size(); i++) {
			photoViews[i] = new ImageView(this);
			photoViews[i].setAdjustViewBounds(true);
			photoViews[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
			if (i < photoUrls.size())
				imageLoader.display(photoUrls.get(i), photoViews[i], this);
			dotViews[i] = new ImageView(this);
			dotViews[i].setLayoutParams(params);
			// Dot 0 starts focused to match the pager's first page.
			if (i == 0)
				dotViews[i].setBackgroundResource(R.drawable.page_indicator_focused);
			else
				dotViews[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
		}
		// The list is redrawn, but the pager is attached only after photosReady turns true.
		adapter.notifyDataSetChanged();
	}
	private void openTripAdvisor() {
		if (!ConnectionUtils.isNetworkConnected(this)) {
			Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
		} else {
			// Opens the place's web address with whatever app handles viewing it.
			Uri webAdr = Uri.parse(tripInfo.webUrl);
			startActivity(new Intent(Intent.ACTION_VIEW, webAdr));
		}
	}

	/*************************************
	 ******* TripAdvDetailAdapter ********
	 *************************************/
	private class TripAdvDetailAdapter extends ArrayAdapter<String> implements ViewPager.OnPageChangeListener {
		private final int layoutResId;

		public TripAdvDetailAdapter(Context context, int resource, int textViewResId, ArrayList<String> objects) {
			super(context, resource, textViewResId, objects);
			layoutResId = resource;
		}

		public int getViewTypeCount() {
			return viewTypes;
		}

		/**
		 * The order of checks matters. With 3 reviews: 0 action, 1 summary, 2 and 4 headers, 3
		 * contact, 5 to 7 reviews, 8 link, 9 logo. With none: 0 to 3 as before, 4 link, and 5,
		 * which equals getCount() - 1, logo.
		 */
		public int getItemViewType(int position) {
			if (position == 0)
				return typeAction;
			else if (position == 1) {
				return typeDetail;
			} else if (position == 3) {
				return typeContact;
			} else if (position == 2 || (numReviews > 0 && position == 4)) {
				return typeGroupName;
			} else if ((numReviews == 0 && position == typeReview) || (numReviews > 0 && position == numReviews + typeMore)) {
				return typeMore;
			} else if (position == getCount() - 1) {
				return typeLogo;
			}
			return typeReview;
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {

			View v = convertView;
			ViewHolder holder = null;

			int type = getItemViewType(position);
			LayoutInflater inflater = LayoutInflater.from(getContext());
			// Rows are filled when inflated. On recycling, only summary rows fetch their holder
			// and review rows are rebound; other rows are reused as they are.
			if (v == null) {
				
				switch (type) {
				case typeAction:
					v = inflater.inflate(R.layout.tripadv_detail_listview_item_action, parent, false);

					Button navBtn = (Button)v.findViewById(R.id.tripadv_detail_action_btn_navi);
					navBtn.setOnClickListener(naviClickListener);
					Button btn_call = (Button)v.findViewById(R.id.tripadv_detail_action_btn_call);
					btn_call.setOnClickListener(callClickListener);
					// Disabled for the same reason as the bottom bar's call button: there is no
					// number to dial.
					if (tripInfo.phone.length() == 0)
						btn_call.setEnabled(false);
					break;

				case typeDetail:
					v = inflater.inflate(R.layout.tripadv_detail_listview_item_detail, parent, false);
					holder = new ViewHolder();
					holder.photoLayout = (LinearLayout)v.findViewById(R.id.tripadv_detail_description_photo_layout);

					holder.photoPager = (ViewPager)v.findViewById(R.id.tripadv_detail_description_photo_swipe_viewpager);
					holder.photoGroup = (LinearLayout)v.findViewById(R.id.tripadv_detail_description_photo_swipe_group);
					v.setTag(holder);
					// The photo area starts hidden; the check after the switch reveals it once the
					// photos are ready.
					holder.photoLayout.setVisibility(View.GONE);

					View rl = (RelativeLayout)v.findViewById(R.id.tripadv_detail_description_main_layout);
					TextView tv_name = (TextView)v.findViewById(R.id.tripadv_detail_description_name_text);
					tv_name.setText(tripInfo.name);
					TextView tv_distance = (TextView)v.findViewById(R.id.tripadv_detail_description_distance_text);
					tv_distance.setText(tripInfo.distance);
					TextView tv_like = (TextView)v.findViewById(R.id.tripadv_detail_description_like_text);
					tv_like.setText(tripInfo.ranking);
					RelativeLayout rl2 = (RelativeLayout)v.findViewById(R.id.tripadv_detail_description_rating_review_num_block);
					ImageView imageView_rating = (ImageView)v.findViewById(R.id.tripadv_detail_description_rating_imageview);
					if (tripInfo.rating != null && tripInfo.rating.length() > 0) {
						// The rating is scaled by ten and truncated to pick a drawable by name, so
						// "4.5" gives 45 and the drawable trip_like_level_45.
						int iRating = (int)(Double.parseDouble(tripInfo.rating) * 10);
						int drawableId = ResourceHelper.getInstance().getResourceId("trip_like_level_" + iRating, "drawable");
						if (sdkVersion >= 22)
							imageView_rating.setImageDrawable(ContextCompat.getDrawable(getContext(),
									drawableId));
						else
							imageView_rating.setImageDrawable(ContextCompat.getDrawable(getContext(),  drawableId));
					}
					TextView tv_review_num = (TextView)v.findViewById(R.id.tripadv_detail_description_review_num_text);
					tv_review_num.setText(String.format("" + getResources().getString(R.string.tripadv_list_review_text_format), tripInfo.reviewCount));
					TextView tv_type = (TextView)v.findViewById(R.id.tripadv_detail_description_type_text);
					tv_type.setText(tripInfo.type);
					RelativeLayout rl3 = (RelativeLayout)v.findViewById(R.id.tripadv_detail_description_time_group_layout);
					TextView tv_time = (TextView)v.findViewById(R.id.tripadv_detail_description_time_text);
					// In 24-hour mode the opening hours appear as given; otherwise formatHours
					// rewrites them with AM/PM markers.
					if (android.text.format.DateFormat.is24HourFormat(getContext())) {
						tv_time.setText(String.format("%s:\n%s", getResources().getString(R.string.tripadv_today_open_time), tripInfo.openHours));
					} else {
						tv_time.setText(String.format("%s:\n%s", getResources().getString(R.string.tripadv_today_open_time), formatHours(tripInfo.openHours)));
					}
					
					TextView tv_timeStatus = (TextView)v.findViewById(R.id.tripadv_detail_description_time_status_text);
					// computeOpenStatus returns only 1 (open now), 2 (hours listed but no slot
					// covers now) or 3 (no hours), so one of these texts is always set.
					switch (computeOpenStatus()) {
					case 1:
						tv_timeStatus.setText(getResources().getString(R.string.tripadv_timestatus_normal));
						break;
					case 2:
						tv_timeStatus.setText(getResources().getString(R.string.tripadv_timestatus_break));
						break;
					case 3:
						tv_timeStatus.setText(getResources().getString(R.string.tripadv_timestatus_closed));
						break;
					}
					// the last visible row of each block gets no bottom margin
					View topLast = tv_name;
					// The name is the last row of the top block unless a ranking line is shown
					// below it.
					if (tripInfo.ranking.length() == 0)
						tv_like.setVisibility(View.GONE);
					else
						topLast = tv_like;
					View ratingLast = rl2;
					// The rating block is hidden when there is neither a rating nor a non-zero
					// review count. Then the top block's last row takes the zero bottom margin
					// instead.
					if (tripInfo.rating.length() == 0 && (tripInfo.reviewCount.length() == 0 || tripInfo.reviewCount.equals("0"))) {
						rl2.setVisibility(View.GONE);
						ratingLast = topLast;
					} else {
						if (tripInfo.rating.length() == 0)
							imageView_rating.setVisibility(View.GONE);
						if (tripInfo.reviewCount.length() == 0 || tripInfo.reviewCount.equals("0"))
							tv_review_num.setVisibility(View.GONE);
					}
					((RelativeLayout.LayoutParams)ratingLast.getLayoutParams()).bottomMargin = 0;
					// rl starts as the main layout and ends as the lowest visible row among type
					// and hours. That view's bottom margin is zeroed.
					if (tripInfo.type.length() == 0)
						tv_type.setVisibility(View.GONE);
					else
						rl = tv_type;
					if (tripInfo.openHours.length() == 0)
						rl3.setVisibility(View.GONE);
					else
						rl = rl3;
					((RelativeLayout.LayoutParams)rl.getLayoutParams()).bottomMargin = 0;

					break;
					
				case typeGroupName:
					v = inflater.inflate(R.layout.tripadv_detail_listview_item_group_name, parent, false);
					TextView tv_group_name = (TextView)v.findViewById(R.id.tripadv_detail_group_name_text);
					// Position 2 gets the category header chosen by queryType; the other group
					// row, position 4, is the reviews header.
					if (position == typeGroupName)
						tv_group_name.setText(queryType == 0 ? getResources().getString(R.string.tripadv_hotel_info) : queryType == 1 ? getResources().getString(R.string.tripadv_restaurent_info) : getResources().getString(R.string.tripadv_attraction_info));
					else 
						tv_group_name.setText(getResources().getString(R.string.tripadv_review));
					break;

				case typeContact:
					v = inflater.inflate(R.layout.tripadv_detail_listview_item_contact, parent, false);
					TextView tv_addr = (TextView)v.findViewById(R.id.tripadv_detail_contact_addr_text);
					TextView tv_phone = (TextView)v.findViewById(R.id.tripadv_detail_contact_phone_text);
					RelativeLayout rl_phone = (RelativeLayout)v.findViewById(R.id.tripadv_detail_contact_phone_layout);

					// Tapping the phone number opens the dialer like the call buttons do.
					tv_phone.setOnClickListener(callClickListener);
					if (tripInfo.address != null && tripInfo.address.length() > 0)
						tv_addr.setText(tripInfo.address);
					else
						tv_addr.setText(getResources().getString(R.string.tripadv_no_item));
					if (tripInfo.phone != null && tripInfo.phone.length() > 0)
						tv_phone.setText(tripInfo.phone);
					else 
						rl_phone.setVisibility(View.GONE);

					break;
					
				case typeReview:
					v = inflater.inflate(R.layout.tripadv_detail_listview_item_review, parent, false);
					bindReview(v, position);
					break;
					
				case typeMore:
					v = inflater.inflate(R.layout.tripadv_detail_listview_item_more, parent, false);
					break;
					
				case typeLogo:
					v = inflater.inflate(R.layout.tripadv_detail_listview_item_logo, parent, false);
					ImageView image_logo = (ImageView)v.findViewById(R.id.tripadv_detail_logo_imageview);
					// The logo image is chosen by whether the logo URL resource contains zh_TW.
					if ((getResources().getString(R.string.tripadv_logo_url).indexOf("zh_TW")) > -1) {
						image_logo.setImageResource(R.drawable.logo_with_tagline_ch);
					} else
						image_logo.setImageResource(R.drawable.logo_with_tagline_en);
					image_logo.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Tries the store app's link scheme first. If no app handles it,
							// ActivityNotFoundException is thrown and the web store page opens
							// instead.
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tripadvisor.tripadvisor")));
							} catch (ActivityNotFoundException anfe) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.tripadvisor.tripadvisor")));
							}
						}
					});
					break;
				}
			} else {
				// A recycled summary row returns its holder so that the photo check below can
				// still run.
				if (type == typeDetail)
					holder = (ViewHolder)v.getTag();
				else if (type == typeReview) {
					// A recycled review row may have been spread open: it starts shrunk again.
					((TextView)v.findViewById(R.id.tripadv_detail_review_description_text)).setMaxLines(SPAN_TWO);
					v.findViewById(R.id.tripadv_detail_review_description_mask_layout).setVisibility(View.VISIBLE);
					bindReview(v, position);
				}
			}
        	// Runs at most once per summary row view, since it makes photoLayout visible and later
        	// calls then skip it. holder is never null here because the typeDetail paths both set
        	// it.
        	if (type == typeDetail && holder.photoLayout.getVisibility() == View.GONE && photosReady) {
        		holder.photoGroup.removeAllViews();
        		// A single photo gets no dots.
        		if (dotViews.length > 1) {
        			for (ImageView iv : dotViews) {
        				holder.photoGroup.addView(iv);
        			}
        		}
            	holder.photoPager.setAdapter(new PhotoPagerAdapter());
            	// Because of the once-only guard, the listener is added only one time per pager.
            	holder.photoPager.addOnPageChangeListener(this);
				holder.photoLayout.setVisibility(View.VISIBLE);
			}
			return v;
		}

		/**
		 * Marks the row collapsed with TAG_SHRINK, which onItemClick reads. Position 5 maps to
		 * reviews.get(0). Avatar and rating images load with no callback, so they never count
		 * toward loadTimes.
		 */
		private void bindReview(View v, int position) {
			ImageView imgView = (ImageView)v.findViewById(R.id.tripadv_detail_review_photo);
			TextView tv_title = (TextView)v.findViewById(R.id.tripadv_detail_review_title_text);
			ImageView imgRating = (ImageView)v.findViewById(R.id.tripadv_detail_review_rank_imageview);
			TextView tv_time_value = (TextView)v.findViewById(R.id.tripadv_detail_review_time_text);
			TextView tv_description = (TextView)v.findViewById(R.id.tripadv_detail_review_description_text);
			tv_description.setTag(TAG_SHRINK);
			if (numReviews > 0) {
				ReviewItem item = reviews.get(position - typeMore);
				tv_title.setText(item.title);
				tv_time_value.setText(item.date);
				tv_description.setText(item.text);
				ImageLoader imageLoader = new ImageLoader(getContext());
				imageLoader.display(item.avatarUrl, imgView, null);
				imageLoader.display(item.ratingImageUrl, imgRating, null);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			for (int i = 0; i < dotViews.length; i++) {
				if (i == position)
					dotViews[i].setBackgroundResource(R.drawable.page_indicator_focused);
				else
					dotViews[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}

		}
		/**
		 * Used only for summary rows, which carry the photo area that getView fills later.
		 */
		private final class ViewHolder {
			LinearLayout photoLayout;
			ViewPager photoPager;
			LinearLayout photoGroup;
		}

		/**
		 * Uses itemCount instead of the placeholder list's size of one.
		 */
		@Override
		public int getCount() {
			return itemCount;
		}
	}
	/**
	 * Holds one parsed review; any field may be an empty string when the JSON left it out.
	 */
	private class ReviewItem {
		public final String avatarUrl;
		public final String title;
		public final String ratingImageUrl;
		public final String date;
		public final String text;

		public ReviewItem(String avatarUrl, String title, String ratingImageUrl, String date, String text) {
			super();
			this.avatarUrl = avatarUrl;
			this.title = title;
			this.ratingImageUrl = ratingImageUrl;
			this.date = date;
			this.text = text;
		}
	}

	/*************************************
	 **** End of TripAdvDetailAdapter ****
	 *************************************/

	/*************************************
	 ******* PhotoPagerAdapter ***********
	 *************************************/
	private class PhotoPagerAdapter extends PagerAdapter {

		/**
		 * Removes the shared ImageView. instantiateItem adds the same view back when the page
		 * returns, so each photo view is in only one container at a time.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(photoViews[position]);
		}

		@Override
		public int getCount() {
			return photoViews.length;
		}
		
        @Override
		public Object instantiateItem(ViewGroup container, int position) {
        	// The pager lays out its children itself, so inserting at index 0 does not decide the
        	// page order.
        	container.addView(photoViews[position], 0);
            return photoViews[position];
        }
        
        @Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by the ImageView itself, as instantiateItem returns it.
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, and restoreState does nothing.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}
	}
	/*************************************
	 **** End of PhotoPagerAdapter *******
	 *************************************/

    /*************************************
     ********** Event Handler ************
     *************************************/
	public final View.OnClickListener naviClickListener = new View.OnClickListener() {	
		// Logs the place in the TripAdvisorLog table with the current time, location id, name and
		// message, using insertOrReplace.
		public void onClick(View v) {
			DatabaseManager dm = DatabaseManager.getInstance();
			de.greenrobot.dao.AbstractDao cDao = dm.getTripAdvisorLogDao();
			TripAdvisorLog lData = new TripAdvisorLog();
	    	lData.setTimestamp(Calendar.getInstance().getTime());
			lData.setUrl(tripInfo.locationId);
			lData.setTitle(tripInfo.name);
			lData.setMessage(tripInfo.message);
			cDao.insertOrReplace(lData);
			
			String title = tripInfo.name;
			// Degrees are scaled by 100000 and truncated to int, so 25.033964 becomes 2503396; the
			// city lookup takes longitude first.
			int latitude = (int)(Double.parseDouble(tripInfo.latitude) * 100000);
			int longitude = (int)(Double.parseDouble(tripInfo.longitude) * 100000);
			WCharPointer rCity = navEngine.getDbFinder().GetLocCity(longitude, latitude);
			// When the lookup returns null, the label is the four-letter string "null".
			String city = "null";
			if (rCity != null)
				city = "" + rCity.getString();
			int catId = 0;
			// Category 0 maps to 10, 1 to 11, and every other value to 12.
			switch (tripInfo.category) {
			case 0:
				catId = 10;
				break;
			case 1:
				catId = 11;
				break;
			default:
				catId = 12;
				break;
			}
			
			PoiMarker poi = navEngine.findOrCreateNamedRecord(tripInfo.name, catId, longitude, latitude);
			// Only a record whose status is 2 or 3 gets the place's name, city, phone and address
			// and is saved to history; other records are used as returned.
			if (poi.getStatus() == 2 || poi.getStatus() == 3) {
				poi.setName(tripInfo.name);
				poi.setLabel(city);
				poi.setPhone(tripInfo.phone);
				poi.setAddress(tripInfo.address);
				navEngine.saveHistory(poi);
			}

			// The map activity receives the record's id and the place name as its title.
			Bundle bMap = new Bundle();
            bMap.putLong("primary_key",poi.getId());
			bMap.putString("map_action_bar_title", title);
			navigator.startActivityForTask(TripAdvDetailActivity.this, bMap, ActivityLauncher.POLNAV_MAP_CLASS_NAME);
		}
	};
	public final View.OnClickListener callClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call;
			// an empty number does nothing.
			if (tripInfo.phone.length() > 0) {
				Uri callUri = Uri.parse("tel:" + tripInfo.phone);
				Intent callIntent = new Intent(Intent.ACTION_DIAL, callUri);
				startActivity(callIntent);
			}
		}
	};
    /*************************************
     ****** End of Event Handler *********
     *************************************/

	private String formatHours(String hours) {
		// Turns "09:00-12:00, 13:00-18:00" into "AM 09:00- PM 12:00, PM 01:00- PM 06:00". An empty
		// input returns an empty string.
		StringBuilder builder = new StringBuilder();
		if (hours.length() > 0) {
			StringTokenizer slotTk = new StringTokenizer(hours, ",");

			while (slotTk.hasMoreTokens()) {
				String t = slotTk.nextToken();
				StringTokenizer tk = new StringTokenizer(t, "- ");
				// A slot that does not split into exactly two tokens on dashes and spaces is
				// skipped.
				if (tk.countTokens() == 2) {

					String openTime = tk.nextToken();
					String closeTime = tk.nextToken();
					try {
						DateFormat df = new SimpleDateFormat("HH:mm");
						// The aa marker follows the default locale, so the AM/PM text may differ
						// by language.
						DateFormat dfformat = new SimpleDateFormat("aa hh:mm");
						Date _opentime = df.parse(openTime);
						Date _closetime = df.parse(closeTime);
						builder.append(dfformat.format(_opentime));
						builder.append("- ");
						builder.append(dfformat.format(_closetime));
						builder.append(", ");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Drops the trailing ", " left after the last slot.
			if (builder.length() > 2)
				builder = new StringBuilder(builder.substring(0, builder.length() - 2));
		}
		return builder.toString();
	}

	/**
	 * Returns 1 when the current time of day falls within any slot, 2 when hours are listed but no
	 * slot matches, and 3 when there are no hours.
	 */
	private int computeOpenStatus() {
		int slotStatus = 0;
		if (tripInfo.openHours.length() > 0) {
			slotStatus = 2;
			StringTokenizer slotTk = new StringTokenizer(tripInfo.openHours, ",");
			while (slotTk.hasMoreTokens()) {
				String t = slotTk.nextToken();
				StringTokenizer tk = new StringTokenizer(t, "- ");

				if (tk.countTokens() == 2) {
					try {
						String openTime = tk.nextToken();
						String closeTime = tk.nextToken();

						DateFormat df = new SimpleDateFormat("HH:mm");

						Date _opentime = df.parse(openTime);
						Date _closetime = df.parse(closeTime);
						// Formatting and then parsing the current time reduces it to a time of day
						// on the same base day as the parsed slot times.
						Date _now = df.parse(df.format(new Date()));
						// For an overnight slot such as 22:00-02:00, close moves to the next day.
						// A current time of 01:00 is before open, so it also moves a day ahead and
						// falls between 22:00 and 02:00 the next day.
						if (_closetime.compareTo(_opentime) < 0) {
							Calendar cal = Calendar.getInstance();
							cal.setTime(_closetime);
							cal.add(Calendar.DAY_OF_MONTH, 1);
							_closetime = cal.getTime();
							if (_now.compareTo(_opentime) < 0) {
								cal.setTime(_now);
								cal.add(Calendar.DAY_OF_MONTH, 1);
								_now = cal.getTime();
							}
						}
						// Both ends are inclusive, and the first slot that matches returns at
						// once.
						if ((_now.compareTo(_opentime) >= 0) && (_now.compareTo(_closetime) <= 0)) {
							return 1;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else
			slotStatus = 3;
		return slotStatus;
	}

    /*************************************
     ********* Image Loading *************
     *************************************/
	@Override
	public void onImageLoaded(String url, int status) {
		// Counts each load with status 1 whose URL matches an entry in photoUrls, once per
		// matching entry. Only when the count equals the number of URLs does the pager appear, so
		// a single failed load keeps it hidden.
		for (int i = 0; i < photoUrls.size(); i++)
			if (url.equals(photoUrls.get(i)) && status == 1 && ++loadTimes > 0 && loadTimes == photoUrls.size()) {
                photosReady = true;
				adapter.notifyDataSetChanged();
			}
	}
    /*************************************
     ******* End of Image Loading ********
     *************************************/
	
}
