/*
 * Shows a list of nearby places fetched from a remote partner API, filtered by a top radio group
 * (hotels, restaurants, or a third category requested as attractions) and a bottom group that
 * chooses distance-based map results or results under a location id. onCreate reads the origin
 * coordinates and calls setupViews to wire the groups, list and HTTP manager. It then calls
 * requestUrl, whose callback hands the JSON to parseResponse, which appends TripInfo entries to
 * tripItems and refreshes the adapters. Scrolling to the last row fetches the paging URL from the
 * previous response, so pages pile up until a segment change clears the list. Tapping a row opens
 * a detail screen for that entry.
 */
package com.dorritec.polnav.mobile.tripadv;

import com.dorritec.polnav.mobile.manager.ServerApiManager;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.BasicActivity;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.comm.TripInfo;
import com.dorritec.polnav.mobile.manager.ConnectionUtils;
import com.dorritec.polnav.mobile.manager.HttpMessageManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TripAdvListActivity extends BasicActivity {
    /**
     * Every request URL built in this class starts with this base, followed by a map/ or location/
     * path.
     */
    public static final String apiBaseUrl = ServerApiManager.resolveHost("https://api.tripadvisor.com/api/partner/2.0/");

    /**
     * Values stored in topSegment. Each one selects the category path in the URL and the row
     * layout. TYPE_RENTALS is sent as the attractions path.
     */
    public static final int TYPE_HOTELS = 0;
    public static final int TYPE_RESTAURANTS = 1;
    public static final int TYPE_RENTALS = 2;

    /**
     * Values stored in bottomSegment. Distance uses the map/{lat},{lon} path and like uses
     * location/{locationId}.
     */
    private static final int SORT_BY_DISTANCE = 0;
    private static final int SORT_BY_LIKE = 1;

    /**
     * Appended as the key query parameter on every URL this class builds.
     */
    public static final String apiKey = "YOUR_TRIPADVISOR_API_KEY";

    /**
     * Origin in degrees, read from the launching intent. Both stay 0.0 when no extras are passed.
     */
    private double latitude;
    private double longitude;
    private RadioGroup topSegmentGroup;
    private RadioGroup bottomSegmentGroup;
    /**
     * topSegment holds one of the TYPE_* values and bottomSegment one of the SORT_* values.
     * bindView reads topSegment as well, so it must match the attached adapter.
     */
    private int topSegment;
    private int bottomSegment;
    private ListView resultsListView;
    /**
     * The one backing list shared by both adapters. parseResponse appends to it and
     * SegmentCheckListener clears it.
     */
    private ArrayList<TripInfo> tripItems;
    private Dialog waitDialog;

    private final String logTag4 = "TripAdvListActivity";
    /**
     * Stays null until setupViews runs, so requestUrl must not be called before setupViews.
     */
    private HttpMessageManager pageTracker = null;
    private final int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Next-page URL from the last response's paging object, or empty when there is none. The
     * scroll listener empties it before using it.
     */
    private String nextPageUrl = "";
    /**
     * Taken from the first ancestor of the first result that has one. Nothing here resets it once
     * it is set, and like-sorted requests use it as their path.
     */
    private String locationId = "";

    /**
     * Both adapters wrap tripItems. They differ only in row layout: item_4 for restaurants and
     * item_3 for the other categories.
     */
    private TripAdvItemAdapter defaultAdapter;
    private TripAdvItemAdapter restaurantAdapter;



    // ================ [start] overrides =======================================================
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the activity is recreated from saved state, everything below is skipped, so layout,
        // listeners and the first request happen only on a fresh start.
        if (savedInstanceState != null) {
            return;
        }

        if (!application.isReady()) {
            return;
        }
        setContentView(R.layout.activity_trip_adv_list);
        setTitleResource(R.string.tripadv_list_page_title);

        // Without extras, latitude and longitude keep their 0.0 defaults, and the first query is
        // centred on 0,0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            latitude = bundle.getDouble("tripAdv_lati");
            longitude = bundle.getDouble("tripAdv_longi");
        }

        topSegment = TYPE_RESTAURANTS;      // 默认显示"附近餐饮"
        bottomSegment = SORT_BY_DISTANCE;

        // Must run before the request, because it creates tripItems, the adapters and pageTracker,
        // which requestUrl and parseResponse use.
        setupViews();

        if (topSegment == TYPE_RESTAURANTS) {
            // For example, coordinates 31.2, 121.4 with locale zh_CN give apiBaseUrl +
            // "map/31.2,121.4/restaurants?key=...&lunit=km&lang=zh_CN".
            requestUrl(apiBaseUrl+"map/" + latitude + "," + longitude + "/restaurants?key=" + apiKey
                    + "&lunit=km&lang=" + Locale.getDefault().toString());
        }
        else {
            requestUrl(apiBaseUrl+"map/" + latitude + "," + longitude + "/hotels?key=" + apiKey
                    + "&lunit=km&lang=" + Locale.getDefault().toString());
        }
    }
    // ================ [end] overrides =========================================================



    // ================ [start] helpers =========================================================


        // ──────── [start] startUrlRequest() ─────────────────────────────────────────────────────
        static void startUrlRequest(TripAdvListActivity obj, String urlStr) {
            // Forwards to the instance method, so the scroll listener and the segment listener can
            // trigger a fetch with an explicit activity.
            obj.requestUrl(urlStr);
        }

        private void requestUrl(String urlStr) {   // urlStr - 要请求的URL字串
            // With no network, the user only gets a toast: no dialog is shown and no request is
            // sent.
            if (!ConnectionUtils.isNetworkConnected(this)) {
                Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            }
            else {
                final Dialog dialog = DialogHelper.createLoadingDialog(this, R.string.member_please_wait); // 先开启等待对话框
                waitDialog = dialog;
                DialogHelper.showDialog(this, dialog);
                // The reply is handled in the callback. The dialog is dismissed on every status,
                // but the body is parsed only for status 200 with a non-null body, so other
                // statuses leave the list as it is.
                pageTracker.get(urlStr, (statusCode, headers, response) -> {
                    DialogHelper.dismissDialog(this, dialog);
                    if (statusCode == 200 && response != null) {
                        parseResponse(new String(response, java.nio.charset.StandardCharsets.UTF_8));
                    }
                });
            }
        }
        // ──────── [end] startUrlRequest() ───────────────────────────────────────────────────────


    private void setupViews() {
        topSegmentGroup = (RadioGroup) findViewById(R.id.tripadv_list_top_segment_group);
        resultsListView = (ListView) findViewById(R.id.tripadv_list_listview);
        bottomSegmentGroup = (RadioGroup) findViewById(R.id.tripadv_list_bottom_segment_group);

        RadioButton segmentButton;
        // Checks the radio buttons that match the current field values before the listeners are
        // attached, so this initial check does not fire a request.
        if (topSegment == TYPE_HOTELS) segmentButton = (RadioButton) findViewById(R.id.tripadv_list_top_segment_btn_hotels);
            else if (topSegment == TYPE_RESTAURANTS) segmentButton = (RadioButton) findViewById(R.id.tripadv_list_top_segment_btn_restaurants);
                else segmentButton = (RadioButton) findViewById(R.id.tripadv_list_top_segment_btn_rentals);
        segmentButton.setChecked(true);

        if (bottomSegment == SORT_BY_DISTANCE) segmentButton = (RadioButton) findViewById(R.id.tripadv_list_bottom_segment_btn_distance);
            else segmentButton = (RadioButton) findViewById(R.id.tripadv_list_bottom_segment_btn_like);
        segmentButton.setChecked(true);

        // Both groups share one listener class, which tells them apart by comparing the group
        // argument with topSegmentGroup.
        topSegmentGroup.setOnCheckedChangeListener(new TripAdvListActivity.SegmentCheckListener());
        bottomSegmentGroup.setOnCheckedChangeListener(new TripAdvListActivity.SegmentCheckListener());

        tripItems = new ArrayList<>();
        // The empty header and footer views take ListView positions 0 and last. This is why the
        // scroll test needs more than 2 items and why a click subtracts 1.
        resultsListView.addHeaderView(new View(this));
        resultsListView.addFooterView(new View(this));

        defaultAdapter = new TripAdvListActivity.TripAdvItemAdapter(this, R.layout.tripadv_list_listview_item_3, R.id.tripadv_list_listview_item3_name_text, tripItems);
        restaurantAdapter = new TripAdvListActivity.TripAdvItemAdapter(this, R.layout.tripadv_list_listview_item_4, R.id.tripadv_list_listview_item4_name_text, tripItems);
        if (topSegment == TYPE_RESTAURANTS) resultsListView.setAdapter(restaurantAdapter);
            else resultsListView.setAdapter(defaultAdapter);
        resultsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 最后一行显示后自动跳转下一页
                // firstVisibleItem: 表示调幕上第一个item的index
                // visibleItemCount: 表示调幕上Item的数量
                // totalItemCount: 表示总共的item的数量
            if ( totalItemCount > 2 && (firstVisibleItem + visibleItemCount == totalItemCount) ) {
                if (nextPageUrl != null && nextPageUrl.length() > 0) {
                    String pageUrl = nextPageUrl;
                    // Clearing the URL before the request keeps repeated onScroll calls from
                    // fetching the same page again. parseResponse refills it from the new paging
                    // object.
                    nextPageUrl = "";
                    TripAdvListActivity.startUrlRequest(TripAdvListActivity.this, pageUrl);
                }
            }
            }
        });

        resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActivityLauncher activityLauncher = ActivityLauncher.getInstance();
                // Subtracts 1 to skip the header view at ListView position 0, so position 1 maps
                // to tripItems index 0.
                TripInfo tripInfo = tripItems.get(position - 1);
                Bundle b = new Bundle();
                // The detail screen receives the current category and the selected TripInfo.
                b.putInt("trip_info_query_type", topSegment);
                b.putSerializable("trip_info_obj", tripInfo);
                activityLauncher.startActivityForTask(TripAdvListActivity.this, b, ActivityLauncher.TRIP_ADV_DETAIL_CLASS_NAME);
            }
        });

        // Gets the shared HTTP manager and binds it to this activity. requestUrl depends on this.
        pageTracker = HttpMessageManager.getInstance();
        pageTracker.setContext(this);
        nextPageUrl = "";
    }

    /**
     * Reacts to a check change in either group. It updates topSegment or bottomSegment, rebuilds
     * the query URL from both, starts the request, and attaches the adapter whose layout fits the
     * category.
     */
    private class SegmentCheckListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            RadioButton checkedBtn;
            // The list is emptied before the new request, so results from different categories or
            // sort orders never mix.
            tripItems.clear();

            if (group == topSegmentGroup) {
                switch (checkedId) {
                    case R.id.tripadv_list_top_segment_btn_hotels:
                        topSegment = TYPE_HOTELS;
                        break;
                    case R.id.tripadv_list_top_segment_btn_restaurants:
                        topSegment = TYPE_RESTAURANTS;
                        break;
                    case R.id.tripadv_list_top_segment_btn_rentals:
                        topSegment = TYPE_RENTALS;
                        break;
                }

                // 当在"附近餐饮,酒店,租车"之间切换时, "底部开关"都应该重置回缺省的"距离最近"
                if (bottomSegment == SORT_BY_LIKE) {
                    // Child 0 of the bottom group is taken to be the distance button.
                    checkedBtn = (RadioButton) bottomSegmentGroup.getChildAt(0);
                    checkedBtn.setChecked(true);
                    bottomSegment = SORT_BY_DISTANCE;
                    return;     // 重置底部开关会再次触发本监听, 由其发起请求
                }
            }
            else {
                switch (checkedId) {
                    case R.id.tripadv_list_bottom_segment_btn_distance:
                        bottomSegment = SORT_BY_DISTANCE;
                        break;
                    case R.id.tripadv_list_bottom_segment_btn_like:
                        bottomSegment = SORT_BY_LIKE;
                        break;
                }
            }

            String urlStr;
            // For example, hotels sorted by distance at 31.2,121.4 give apiBaseUrl +
            // "map/31.2,121.4/hotels?key=...". Restaurants sorted by like with locationId 123 give
            // apiBaseUrl + "location/123/restaurants?key=...".
            if (bottomSegment == SORT_BY_DISTANCE) urlStr = apiBaseUrl + "map/" + latitude + "," + longitude;
                else urlStr = apiBaseUrl + "location/"+ locationId;

            if (topSegment == TYPE_HOTELS) urlStr += "/hotels?key=" + apiKey;
                else if (topSegment == TYPE_RESTAURANTS) urlStr += "/restaurants?key=" + apiKey;
                    else urlStr += "/attractions?key=" + apiKey;
            urlStr += "&lunit=km&lang=" + Locale.getDefault().toString();

            // Only the third category sorted by like adds the subcategory=other filter.
            if (topSegment == TYPE_RENTALS && bottomSegment == SORT_BY_LIKE) urlStr += "&subcategory=other";

            startUrlRequest(TripAdvListActivity.this, urlStr);

            // The adapter is swapped to match the new topSegment, because bindView looks up item_4
            // view ids for restaurants and item_3 ids for the other categories.
            if (topSegment == TYPE_RESTAURANTS) resultsListView.setAdapter(restaurantAdapter);
                else resultsListView.setAdapter(defaultAdapter);
        }
    }


    /**
     * Parses one JSON page with top-level "paging" and "data". Each data entry becomes one
     * TripInfo appended to tripItems, and missing fields become empty strings. Any exception, such
     * as a missing "paging" or "data" key or a coordinate that is not a number, ends parsing with
     * an error toast.
     */
    private void parseResponse(String response) {
        String placeId = "";
        String name = "";
        String rankingObj = "";
        String rating = "";
        String reviewNum = "";
        StringBuilder cuisineBuilder;
        String distance = "";
        String latitudeStr;
        String longitudeStr;
        StringBuilder timeBuilder;
        String addr = "";
        String contact = "";
        String website = "";
        String detailPage = "";

        JSONObject jsonObj;
        JSONObject objItem;
        JSONObject rangesItem;
        JSONArray subArr;
        try {
            jsonObj = new JSONObject(response);
            // Reset first, so a page without a next link stops further paging.
            nextPageUrl = "";
            objItem = jsonObj.getJSONObject("paging");
            if (!objItem.isNull("next")) {
                nextPageUrl += objItem.getString("next");    // 当返回结果显示在可视区域最后一行， 如果nextPageUrl有值， 则自动跳转到下一页
            }
            JSONArray jsonArr = jsonObj.getJSONArray("data");
            TripInfo tripInfo;
            JSONObject ancestorsItem;

            // Every field is reset at the start of each entry, so values never carry over from the
            // previous place.
            for (int i=0; i<jsonArr.length(); i++) {
                objItem = jsonArr.getJSONObject(i);
                placeId = "";
                if (!objItem.isNull("location_id")) {   placeId = ""+objItem.getString("location_id"); }
                name = "";
                if (!objItem.isNull("name")) {   name = ""+objItem.getString("name"); }

                rankingObj = "";
                if (!objItem.isNull("ranking_data")) {
                    rangesItem = objItem.getJSONObject("ranking_data");
                    if (!rangesItem.isNull("ranking_string")) {   rankingObj = ""+rangesItem.getString("ranking_string"); }
                }

                reviewNum = "";
                if (!objItem.isNull("num_reviews")) {   reviewNum = ""+objItem.getString("num_reviews"); }

                // Joins the localized cuisine names with commas. A comma follows each name except
                // the one at the last index. For example, names Chinese and Asian give
                // "Chinese,Asian".
                cuisineBuilder = new StringBuilder();
                if (!objItem.isNull("cuisine")) {
                    subArr = objItem.getJSONArray("cuisine");
                    for (int j=0; j<subArr.length(); j++) {
                        rangesItem = subArr.getJSONObject(j);
                        if (!rangesItem.isNull("localized_name")) {
                            if (j == subArr.length() - 1) cuisineBuilder.append(rangesItem.getString("localized_name"));
                            else {
                                cuisineBuilder.append(rangesItem.getString("localized_name"));
                                cuisineBuilder.append(",");
                            }
                        }
                    }
                }

                rating = "";
                if (!objItem.isNull("rating")) {   rating = ""+objItem.getString("rating"); }

                if (!objItem.isNull("latitude") && !objItem.isNull("longitude")) {
                    latitudeStr = objItem.getString("latitude");
                    longitudeStr = objItem.getString("longitude");
                    // These locals hide the latitude and longitude fields. The origin is read
                    // through this. below.
                    double latitude = Double.parseDouble(latitudeStr);
                    double longitude = Double.parseDouble(longitudeStr);
                    // A 0,0 position gets no distance, and the check at the end of the loop also
                    // skips such an entry.
                    if (latitude == 0 && longitude == 0) distance = "";
                    else {
                        // Converts degrees to integers scaled by 100000, for example 121.47 to
                        // 12147000. They are passed as origin longitude, origin latitude, place
                        // longitude, place latitude.
                        float distanceValue = navEngine.getNaviEngine().CalcDistance((int)(this.longitude*100000), (int)(this.latitude*100000),
                                (int)(longitude*100000), (int)(latitude*100000));
                        // Both 24-character wide buffers receive the formatted number and its
                        // unit. The unit key is then localized and joined with a space.
                        WCharPointer distancePointer = new WCharPointer(24);
                        WCharPointer unitPointer = new WCharPointer(24);
                        navEngine.getConfigManager().GetDistanceFormat(distanceValue, distancePointer, unitPointer);
                        distance = distancePointer.getString() + " " + ResourceHelper.getInstance().getLocalizedString(unitPointer.getString());
                    }
                }
                else {
                    latitudeStr = "";
                    longitudeStr = "";
                    distance = "";
                }

                // Only the first entry with ancestors sets locationId. Later entries and later
                // pages leave it unchanged.
                if ((locationId == null || locationId.length() == 0) && !objItem.isNull("ancestors")) {
                    subArr = objItem.getJSONArray("ancestors");
                    if (subArr.length() > 0) {
                        ancestorsItem = subArr.getJSONObject(0);
                        if (!ancestorsItem.isNull("location_id")) {   locationId = ""+ancestorsItem.getString("location_id"); }
                    }
                }

                timeBuilder = new StringBuilder();
                if (!objItem.isNull("hours")) {
                    ancestorsItem = objItem.getJSONObject("hours");
                    Date date = new Date();
                    Calendar calendar = Calendar.getInstance() ;
                    calendar.setTime(date);
                    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so dayInWeek-1 indexes
                    // week_ranges from Sunday at 0.
                    int dayInWeek = calendar.get( Calendar.DAY_OF_WEEK ) ;

                    if (!ancestorsItem.isNull("week_ranges")) {
                        subArr = ancestorsItem.getJSONArray("week_ranges");
                        // The length check skips the hours when week_ranges has no entry for
                        // today.
                        if (subArr.length() > dayInWeek-1) {
                            rangesItem = subArr.getJSONObject(dayInWeek-1);
                            if (!rangesItem.isNull("times")) {
                                subArr = rangesItem.getJSONArray("times");
                                // Each open/close pair is appended as "open- close, ". For
                                // example, 0800-1400 and 1700-2200 build "0800- 1400, 1700- 2200,
                                // ".
                                for (int j=0; j<subArr.length(); j++) {
                                    ancestorsItem = subArr.getJSONObject(j);
                                    if (!ancestorsItem.isNull("open_time") && !ancestorsItem.isNull("close_time")) {
                                        timeBuilder.append(ancestorsItem.getString("open_time"));
                                        timeBuilder.append("- ");
                                        timeBuilder.append(ancestorsItem.getString("close_time"));
                                        timeBuilder.append(", ");
                                    }
                                }
                            }
                        }
                    }
                }

                // Drops the trailing ", " from the last pair. An empty builder stays empty.
                if (timeBuilder.length() > 2) {
                    String days = timeBuilder.substring(0, timeBuilder.length()-2);
                    timeBuilder = new StringBuilder(days);
                }

                addr = "";
                if (!objItem.isNull("address_obj")) {
                    ancestorsItem = objItem.getJSONObject("address_obj");
                    // Every space is removed from the address string, not just the leading and
                    // trailing ones.
                    if (!ancestorsItem.isNull("address_string")) {   addr = ""+ancestorsItem.getString("address_string").replace(" ",""); }
                }

                contact = "";
                if (!objItem.isNull("phone")) {   contact = ""+objItem.getString("phone"); }

                website = "";
                if (!objItem.isNull("web_url")) {   website = ""+objItem.getString("web_url"); }

                detailPage = "";
                if (!objItem.isNull("write_review")) {   detailPage = ""+objItem.getString("write_review"); }

                // Only entries with both coordinates present and not both zero are added. Entries
                // without a position never reach the list.
                if (latitudeStr.length() > 0 && longitudeStr.length() > 0) {
                    double latitude = Double.parseDouble(latitudeStr);
                    double longitude = Double.parseDouble(longitudeStr);
                    if (!(latitude == 0 && longitude == 0)) {
                        tripInfo = new TripInfo(placeId, topSegment, name, rankingObj, rating, reviewNum, cuisineBuilder.toString(), distance, timeBuilder.toString(), addr, contact, latitudeStr, longitudeStr, website, detailPage);
                        tripItems.add(tripInfo);
                    }
                }
            }
            // Both adapters are notified because they share tripItems, so whichever one is
            // attached redraws.
            defaultAdapter.notifyDataSetChanged(); restaurantAdapter.notifyDataSetChanged();    // the list shows the added places
        }
        catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getResources().getString(R.string.member_url_timeout_error_toast_text), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Row adapter over tripItems. The inflated layout comes from the constructor, but the view ids
     * looked up depend on topSegment.
     */
    public class TripAdvItemAdapter extends ArrayAdapter {
        private final int layoutResId;

        public TripAdvItemAdapter(Context context, int resourceId, int textViewResourceId, ArrayList<TripInfo> tripList) {
            super(context, resourceId, textViewResourceId, tripList);
            // The layout id is kept for getView. The text view id is only passed to ArrayAdapter.
            layoutResId = resourceId;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view;
            // A new row is inflated when no recycled view is available. Either way the row is
            // rebound, because recycled rows still show data from another position.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(layoutResId, parent, false);
                // setMinimumHeight takes pixels, so rows are at least 200 pixels tall.
                view.setMinimumHeight(200);
                bindView(position, view);
            }
            else {
                view = convertView;
                bindView(position, view);
            }

            return view;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void bindView(int position, View view) {
            TextView nameTv;
            TextView likeTv;
            TextView timesReviewedTv;
            TextView typeTv;
            ImageView rankingImg;
            TextView distanceTv;
            ImageView typeImg;

            // ListView passes data positions here with the header already subtracted, so the index
            // matches tripItems directly.
            TripInfo tripInfo = tripItems.get(position);
            Drawable d;
            // The restaurant layout also has a type text view. The other two categories share
            // item_3 and differ only in the icon.
            if (topSegment == TYPE_RESTAURANTS) {
                typeImg = (ImageView) view.findViewById(R.id.tripadv_list_listview_item4_type_icon);
                nameTv = (TextView) view.findViewById(R.id.tripadv_list_listview_item4_name_text);
                likeTv = (TextView) view.findViewById(R.id.tripadv_list_listview_item4_like_text);
                timesReviewedTv = (TextView) view.findViewById(R.id.tripadv_list_listview_item4_review_num_text);
                typeTv = (TextView) view.findViewById(R.id.tripadv_list_listview_item4_type_text);
                rankingImg = (ImageView) view.findViewById(R.id.tripadv_list_listview_item4_rating_imageview);
                distanceTv = (TextView) view.findViewById(R.id.tripadv_list_listview_item4_distance_text);

                typeImg.setImageResource( R.drawable.trip_restaurant_pic );
                typeTv.setText(tripInfo.type);
            }
            else {
                typeImg = (ImageView) view.findViewById(R.id.tripadv_list_listview_item3_type_icon);
                nameTv = (TextView) view.findViewById(R.id.tripadv_list_listview_item3_name_text);
                likeTv = (TextView) view.findViewById(R.id.tripadv_list_listview_item3_like_text);
                timesReviewedTv = (TextView) view.findViewById(R.id.tripadv_list_listview_item3_review_num_text);
                rankingImg = (ImageView) view.findViewById(R.id.tripadv_list_listview_item3_rating_imageview);
                distanceTv = (TextView) view.findViewById(R.id.tripadv_list_listview_item3_distance_text);

                if (topSegment == TYPE_HOTELS) typeImg.setImageResource(R.drawable.trip_hotel_pic);
                    else typeImg.setImageResource(R.drawable.trip_car_pic);
            }

            nameTv.setText(tripInfo.name);
            likeTv.setText(tripInfo.ranking);
            likeTv.setVisibility(android.view.View.VISIBLE);
            // Each view is made visible first and then hidden when its field is empty. This is
            // needed because recycled rows may have been hidden before.
            if (tripInfo.ranking == null || tripInfo.ranking.length() == 0) likeTv.setVisibility(View.GONE);

            timesReviewedTv.setText(String.format("" + getResources().getString(R.string.tripadv_list_review_text_format), tripInfo.reviewCount));
            timesReviewedTv.setVisibility(android.view.View.VISIBLE);
            // A review count of exactly "0" is hidden, just like a missing count.
            if (tripInfo.reviewCount == null || tripInfo.reviewCount.length() == 0 || tripInfo.reviewCount.equals("0")) timesReviewedTv.setVisibility(View.GONE);

            rankingImg.setVisibility(android.view.View.GONE);
            if (tripInfo.rating != null && tripInfo.rating.length() > 0) {
                // The rating is scaled by 10 to pick a drawable. For example, rating "4.5" gives
                // 45 and the resource "trip_like_level_45".
                int value = (int)(Double.parseDouble(tripInfo.rating) * 10);
                String imgName = "trip_like_level_" + value;
                int id = ResourceHelper.getInstance().getResourceId(imgName, "drawable");
                if (sdkVersion >= 22) d = ContextCompat.getDrawable(getContext(), id);
                    else d = ContextCompat.getDrawable(getContext(), id);

                rankingImg.setImageDrawable(d);
                rankingImg.setVisibility(android.view.View.VISIBLE);
            }

            distanceTv.setText(tripInfo.distance);
            distanceTv.setVisibility(android.view.View.VISIBLE);
            if (tripInfo.distance == null || tripInfo.distance.length() == 0) distanceTv.setVisibility(View.GONE);
        }
    }
    // ================ [end] helpers ===========================================================
}
