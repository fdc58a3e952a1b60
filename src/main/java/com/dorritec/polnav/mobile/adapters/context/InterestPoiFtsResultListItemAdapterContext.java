/*
 * Lists full-text search results for the selected country's map (POIs, addresses, address points
 * and intersections), or a POI filter list, and turns a click into a bundle for the next screen.
 * changeFilterKey2 posts each query to a background HandlerThread. Results come back through
 * uiHandler, or through the main looper for the online keyword filter. Rows are read on demand
 * from the native CFtsSearch cursor, which holds only the slice between lowQueryPos and
 * highQueryPos. Binding a row at either end of that slice fetches more matches. onCreateView must
 * run before any query, because it creates the engine, the handlers and the car position. The info
 * getters refill shared holder objects instead of allocating new ones, and searchPending plus
 * activeKey/pendingKey ensure only one search runs while the newest key still gets searched.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.LoggerManager;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.util.LogTagStack;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.util.SdkUtil;
import com.dorritec.polnav.mobile.util.SmartPOISearch;
import com.dorritec.polnav.mobile.views.ListItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import listeners.SearchViewCallback;

public class InterestPoiFtsResultListItemAdapterContext extends BaseListItemAdapterContext {
    /**
     * Passed as the result limit on every native FTS query.
     */
    private static final int MAX_NUM_RESULTS = 300;

    // Last query flag
    private int queryFlag;
    /**
     * Set by setQueryFlag so that the next search runs even when the normalized text has not
     * changed; cleared just before the native query starts.
     */
    private boolean queryDirty;

    /**
     * Filter mode counts as active only when this is true and filterCount is nonzero (see
     * isFilterActive). Every finished FTS query resets both fields.
     */
    private boolean filterApplied;
    private int filterCount;

    // Result counts and cursor slice metadata returned by the native search layer
    protected int displayCount = 0;
    /**
     * Absolute list position of the first row held by the native cursor; getters subtract it to
     * get a cursor index.
     */
    private int lowQueryPos;
    /**
     * Binding a row at or beyond this position triggers loading of higher matches.
     */
    private int highQueryPos;
    /**
     * Null when the country's map directory is missing, in which case the getters return null and
     * clicks and queries are ignored.
     */
    protected Polnav6.CFtsSearch ftsSearch;
    /**
     * Set through setActionButton; refreshActionButton skips it while null.
     */
    private Button actionButton;

    // Scratch geographic points shared across calls to avoid repeated allocation
    protected final IntPointer posX = new IntPointer();
    /**
     * Reused output cells for native position calls; each getter reads them right after the call,
     * so the next call overwriting them is harmless.
     */
    protected final IntPointer posY = new IntPointer();
    private final IntPointer poiRoutePosX = new IntPointer();
    private final IntPointer poiRoutePosY = new IntPointer();
    private final IntPointer aptRoutePosX = new IntPointer();
    private final IntPointer aptRoutePosY = new IntPointer();
    /**
     * Captured once in onCreateView; every distance and direction arrow is measured from this
     * point, not from the live car position.
     */
    private final Point carPos = new Point();
    /**
     * One holder per result kind, refilled by every getter call, so a returned object changes on
     * the next call and callers must use it before asking again.
     */
    private final PoiInformation poiInfo = new PoiInformation();
    private final AddrInformation addrInfo = new AddrInformation();
    private final AptInformation aptInfo = new AptInformation();
    private final IntersectionInformation intersectionInfo = new IntersectionInformation();

    // Key currently being searched and key most recently requested by the user
    private String activeKey;
    /**
     * Latest key requested by the user; when a search finishes and this differs from activeKey,
     * the search is rerun with this key.
     */
    private String pendingKey;
    // Filter string of the last query and the screen to open on item selection
    private String matchText = "";
    /**
     * Returned by getRecordType; each fill method overwrites it with the screen that matches the
     * clicked item.
     */
    private String actionName = ActivityLauncher.LIST_ITEM_CLASS_NAME;

    private Handler searchHandler;
    /**
     * Created in onCreateView on the calling thread's looper; delivers query results and runs
     * load-more fetches.
     */
    private Handler uiHandler;
    private HandlerThread searchThread;

    /**
     * True while a query or load-more fetch is in flight; during that time new keys are only
     * recorded in pendingKey and item clicks return 0.
     */
    private boolean searchPending = false;
    protected final SearchViewCallback callback;
    /** Distance callback handed to the native search engine. */
    private final Polnav6.CalcDistance distanceCalc;

    /**
     * The distance callback reads appContext when the native engine invokes it, not when it is
     * built, so it uses whatever context the base class holds at query time.
     */
    public InterestPoiFtsResultListItemAdapterContext(SearchViewCallback callback) {
        distanceCalc = new Polnav6.CalcDistance() {
            /** Delegate distance measurement to the native navigation engine. */
            @Override
            public float call(int ax, int ay, int tx, int ty) {
                // Returns the navigation engine's distance between the two coordinate pairs; the
                // engine calls this while ranking and measuring results.
                return appContext.getNaviEngine().CalcDistance(ax, ay, tx, ty);
            }
        };

        // Starts with no flag, no forced rerun and no filter mode, so the first count comes from
        // the FTS display count.
        queryFlag = 0;
        queryDirty = false;
        filterApplied = false;
        filterCount = 0;
        this.callback = callback;
    }

    /**
     * Apply the filter key to the FTS search, appending "+" when suffixMode is 1.
     *
     * @param filterKey The filter.
     */

    public void changeFilterKeyWithSuffix(String filterKey, int suffixMode) {

        // With suffixMode 1, "cafe" becomes "cafe+". The trailing plus keeps run() off the online
        // keyword path and survives toSearchPattern into the native query. Null or empty keys are
        // passed on unchanged.
        if (suffixMode == 1 && filterKey != null && !filterKey.isEmpty()) {
            filterKey = filterKey + "+";
        }

        changeFilterKey2(filterKey);
    }

    /**
     * Collapses each run of . & ( ) - / and space into one space, so "St.-Jean / Nord" becomes "St
     * Jean Nord". Plus signs are kept. Null yields null, which run() records as an empty filter
     * string.
     */
    private WCharPointer toSearchPattern(String key)  {
        if (key == null) {
            return null;
        }
        String pos = key.replaceAll("[.&()\\-/ ]+", " ");
        WCharPointer query = new WCharPointer(pos);
        return query;
    }

    private boolean fileExists(String pathname) {
        File f = new File(pathname);
        return f.exists();
    }

    /**
     * Leaves filter mode so getCount2, binding and clicks go back to the FTS results.
     */
    public void resetFilterState() {
        this.filterApplied = false;
        this.filterCount = 0;
    }

    /**
     * Open the FTS database of the selected country and start the search thread
     */
    @Override
    public void onCreateView() {
        // Invoke base class method
        super.onCreateView();

        // Keep the current state while a filter is active
        if (isFilterActive()) {
            // While a filter is shown, the existing engine, handlers and keys are kept untouched.
            return;
        }

        // Without a selected country directory nothing is set up by this call, and no engine,
        // handlers or keys are created.
        WCharPointer pszMapPath = appContext.getDbFinder().GetSelectCountryDir();
        if( pszMapPath == null ) {
            return;
        }
        String countryName = appContext.getCurrentCountryName();

        // Uses the FtsDB/<country name> subfolder as the index path when an FtsDB folder exists
        // under the map directory; otherwise the map directory itself.
        String pathname = MobileApplication.mapRootPath + "Map/" + pszMapPath.getString();
        WCharPointer xapianPath = new WCharPointer(pathname);
        if (this.fileExists(pathname + "/FtsDB")) {
        	xapianPath = new WCharPointer(pathname + "/FtsDB/" + countryName);
        }
        
        // The engine is built only if the map directory exists; when it does not, ftsSearch is
        // null and the search, click and getter methods bail out.
        if (new File(pathname).exists()) {
            ftsSearch = new Polnav6.CFtsSearch(xapianPath, new WCharPointer("Lucene"), distanceCalc, false);
        } else {
            ftsSearch = null;
        }

        // update car position
        appContext.getNaviEngine().GetCurrentCarPos(posX, posY);
        // Copies the car position out of the native cells, because the same cells are reused later
        // for result positions.
        carPos.set(posX.get(), posY.get());

        // Each call that gets this far starts a new thread; clearState quits it.
        searchThread = new HandlerThread("xapian search thread msg");
        searchThread.start();

        searchHandler = new Handler(searchThread.getLooper());
        // Bound to the looper of the thread calling onCreateView; result delivery and load-more
        // fetches run there.
        uiHandler = new Handler();


        // Empty strings rather than null, so the contentEquals comparisons in the callbacks never
        // see null.
        activeKey = "";
        pendingKey = "";

        matchText = "";

    }

    /**
     * Perform clean up
     */
    @Override
    public void clearState() {
        // Quitting stops the search looper, so runnables that were posted but have not run are
        // dropped.
        if (searchThread != null) {
            searchThread.quit();
        }
        // Invoke base class method
        super.clearState();
    }

    /**
     * Bind the specified item view with content based on the supplied position (or row).
     *
     * @param view     The view to bind.
     * @param position The position of the item in the list.
     */
    @Override
    public void bindItemView(View view, int position) {
        ListItemView listItemView = (ListItemView) view;


        // Filter mode binds straight from the DbFinder POI list and skips the load-more checks
        // below.
        if (isFilterActive()) {
            bindPoiRow(listItemView, position);
        } else {
		String name = "";

		String phone = "";

            // The type is -1 when the position falls outside the cursor slice; no case matches, so
            // the row is left as recycled.
            switch (getQueryType(position)) {
                case 0:
                    PoiInformation poiInfo = getPoiInfo(position);
                    // Unlike the other cases this returns, so a missing POI also skips the
                    // load-more check.
                    if (poiInfo == null) {
                        return;
                    }
                    
                    // Highlights only after a real query has set matchText; an empty matchText
                    // shows the plain name.
                    if (null != this.matchText && !this.matchText.isEmpty()) {
                        listItemView.setTextLabelSpannableString(highlightMatches(poiInfo.a));
                    } else {
                        listItemView.setTextLabelString(poiInfo.a);
                    }

                    // avoid string ends with ...
                    listItemView.setEllipsize(TextUtils.TruncateAt.START);
                    // Detail line is the city text plus the phone in parentheses when present,
                    // e.g. "Lyon (123)".
                    name = poiInfo.d;
                    phone = poiInfo.h;
                    if( (phone != null) && !phone.isEmpty() ){
                    	name += " (" + poiInfo.h + ')';
                    }
                    listItemView.setDetailTextLabelString(name);
                    listItemView.setAccessoryDetailTextLabelString(this.appContext.formatDistance(poiInfo.o));

                    // Direction from the car to the result, adjusted by car orientation; it forms
                    // an icon name like list_vehicle_<dir>_selector.
                    String direction = this.appContext.getAzimuthWithOffset(this.appContext.getConfigManager().GetCarOrientation(),
                            this.carPos.x, this.carPos.y, poiInfo.k.x, poiInfo.k.y);
                    listItemView.setAccessoryDetailTextLabelImageName("list_vehicle_" + direction + "_selector");
                    listItemView.setTextLogoImage(appContext.getPoiIconById(poiInfo.m));
                    break;

                case 1:
                    // Types 1 and 2 resolve the address through its numeric id; type 3 below uses
                    // the cursor data only, leaving the address id null.
                    AddrInformation addrInfo = getAddrInfoById(position);
                    if (addrInfo == null) {
                        break;
                    }

                    if (null != this.matchText && !this.matchText.isEmpty()) {
                        listItemView.setTextLabelSpannableString(highlightMatches(addrInfo.a));
                    } else {
                        listItemView.setTextLabelString(addrInfo.a);
                    }
                    listItemView.setDetailTextLabelString(addrInfo.b);

                    listItemView.setAccessoryDetailTextLabelString(this.appContext.formatDistance(addrInfo.e));

                    String addrdirection = this.appContext.getAzimuthWithOffset(this.appContext.getConfigManager().GetCarOrientation(),
                            this.carPos.x, this.carPos.y, addrInfo.d.x, addrInfo.d.y);
                    listItemView.setAccessoryDetailTextLabelImageName("list_vehicle_" + addrdirection + "_selector");
                    listItemView.setTextLogoImage(R.drawable.image_fts_list_item_addr);
                    break;

                case 3:
                    addrInfo = getAddrInfo(position);
                    if (addrInfo == null) {
                        break;
                    }
                    if (null != this.matchText && !this.matchText.isEmpty()) {
                        listItemView.setTextLabelSpannableString(highlightMatches(addrInfo.a));
                    } else {
                        listItemView.setTextLabelString(addrInfo.a);
                    }

                    listItemView.setDetailTextLabelString(addrInfo.b);

                    listItemView.setAccessoryDetailTextLabelString(this.appContext.formatDistance(addrInfo.e));
                    String streetdirection = this.appContext.getAzimuthWithOffset(this.appContext.getConfigManager().GetCarOrientation(),
                            this.carPos.x, this.carPos.y, addrInfo.d.x, addrInfo.d.y);
                    listItemView.setAccessoryDetailTextLabelImageName("list_vehicle_" + streetdirection + "_selector");
                    listItemView.setTextLogoImage(R.drawable.image_fts_list_item_addr);


                    break;

                case 2:

                    addrInfo = getAddrInfoById(position);
                    if (addrInfo == null) {
                        break;
                    }

                    if (null != this.matchText && !this.matchText.isEmpty()) {
                        listItemView.setTextLabelSpannableString(highlightMatches(addrInfo.a));
                    } else {
                        listItemView.setTextLabelString(addrInfo.a);
                    }

                    listItemView.setDetailTextLabelString(addrInfo.b);

                    listItemView.setAccessoryDetailTextLabelString(this.appContext.formatDistance(addrInfo.e));
                    String direction2 = this.appContext.getAzimuthWithOffset(this.appContext.getConfigManager().GetCarOrientation(),
                            this.carPos.x, this.carPos.y, addrInfo.d.x, addrInfo.d.y);
                    listItemView.setAccessoryDetailTextLabelImageName("list_vehicle_" + direction2 + "_selector");
                    listItemView.setTextLogoImage(R.drawable.image_fts_list_item_addr);
                    break;

                case 5:
                    // Intersection rows take their name, city, position and distance from
                    // getIntersectionInfo.
                    IntersectionInformation intersectionInfo = getIntersectionInfo(position);
                    if (intersectionInfo == null) {
                        break;
                    }

                    if (null != this.matchText && !this.matchText.isEmpty()) {
                        listItemView.setTextLabelSpannableString(highlightMatches(intersectionInfo.a));
                    } else {
                        listItemView.setTextLabelString(intersectionInfo.a);
                    }

                    listItemView.setDetailTextLabelString(intersectionInfo.b);

                    listItemView.setAccessoryDetailTextLabelString(this.appContext.formatDistance(intersectionInfo.d));
                    String intersectionDirection = this.appContext.getAzimuthWithOffset(this.appContext.getConfigManager().GetCarOrientation(),
                            this.carPos.x, this.carPos.y, intersectionInfo.c.x, intersectionInfo.c.y);
                    listItemView.setAccessoryDetailTextLabelImageName("list_vehicle_" + intersectionDirection + "_selector");
                    listItemView.setTextLogoImage(R.drawable.image_fts_list_item_inertsection);
                    break;

                case 4:
                    // Address point rows show the name, the city text, the distance and a
                    // direction arrow.
                    AptInformation aptInfo = getAptInfo(position);
                    if (aptInfo == null) {
                        break;
                    }
                        
                    if (null != this.matchText && !this.matchText.isEmpty()) {
                        listItemView.setTextLabelSpannableString(highlightMatches(aptInfo.a));
                    } else {
                        listItemView.setTextLabelString(aptInfo.a);
                    }

                    listItemView.setDetailTextLabelString(aptInfo.b);

                    listItemView.setAccessoryDetailTextLabelString(this.appContext.formatDistance(aptInfo.f));
                    String aptdirection = this.appContext.getAzimuthWithOffset(this.appContext.getConfigManager().GetCarOrientation(),
                            this.carPos.x, this.carPos.y, aptInfo.d.x, aptInfo.d.y);
                    listItemView.setAccessoryDetailTextLabelImageName("list_vehicle_" + aptdirection + "_selector");
                    listItemView.setTextLogoImage(R.drawable.image_fts_list_item_apt);
                    break;
            }

            // Load more results when the list reaches either end of the loaded slice
            if (position <= lowQueryPos && lowQueryPos != 0 && !searchPending) {
                // Set before posting, so further binds during scrolling do not queue duplicate
                // fetches. With lowQueryPos 100 and highQueryPos 199, binding row 100 fetches
                // lower matches and binding row 199 fetches higher ones. The lowQueryPos != 0
                // check means no lower fetch happens when the slice starts at row 0.
                searchPending = true;
                // The fetch runs on uiHandler's thread, not on the search thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.setProgressVisibility(View.VISIBLE);
                        searchPending = true;
                        // Only a successful fetch rereads the slice bounds and counts; the
                        // progress indicator is hidden either way.
                        if (ftsSearch.getLowMoreMatches(lowQueryPos)) {
                            updateListViewData2();
                        }
                        searchPending = false;
                        callback.setProgressVisibility(View.INVISIBLE);
                        // A key typed while the fetch ran is searched now, because
                        // changeFilterKey2 deferred it while searchPending was set.
                        if (!activeKey.contentEquals(pendingKey)) {
                            changeFilterKey2(pendingKey);
                        }
                    }
                });
            } else if (position >= highQueryPos && !searchPending) {
                searchPending = true;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.setProgressVisibility(View.VISIBLE);
                        searchPending = true;
                        if (ftsSearch.getHighMoreMatches(highQueryPos)) {
                            updateListViewData2();
                        }
                        searchPending = false;
                        callback.setProgressVisibility(View.INVISIBLE);
                        if (!activeKey.contentEquals(pendingKey)) {
                            changeFilterKey2(pendingKey);
                        }
                    }
                });
            }
        }
    }

    /**
     * Shared holder for address results: a name, b city, c resolved address id (only from
     * getAddrInfoById), d map position, e distance from the car.
     */
    protected class AddrInformation {
        public String a = "";
        public String b = "";
        public Polnav6.sdkAddrId c = null;
        public Point  d = null;
        public float  e = 0;
    }

    /**
     * Shared holder for address point results: a name, b city text, c address point id (older
     * databases only), d map position, e route point, f distance.
     */
    public class AptInformation {
        public String a = "";
        public String b = "";
        public Polnav6.sdkAddressPointId c = null;
        public Point  d = null;
        public Point  e = null;
        public float  f = 0;
    }

    /**
     * Shared holder for POI results. getPoiInfo fills a name, d city text, h phone, i, j, k map
     * position, l route point, m POI id, n icon code, o distance, and p absolute list position.
     */
    public class PoiInformation {
        public String a = "";
        public String b = "";
        public String c = "";
        public String d = "";
        public String e = "";
        public String f = "";
        public String g = "";
        public String h = "";   // poi phone
        public String i = "";   // poi category code
        public String j = "";   // poi category name
        
        public Point  k = null;
        public Point  l = null;
        public int p = 0;    // position
        public int n = 0;    // poi icon id code
        public Polnav6.sdkPOIId m = null;
        public float   o = 0;
    }

    /** Holds resolved details for an intersection result. */
    private class IntersectionInformation {
        /// the intersection name
        String a = "";
        /// the city name
        String b = "";
        /// the position of the intersection in the map
        Point c = null;
        /// the distance between car position and the intersection
        float d = 0;
    }

    /**
     * Handle a click on the item at the given index and fill the bundle for the next screen
     */
    @Override
    public int handleItemClick(View view, View targetView, int index, Bundle bundle) {
        // Returns 1 when the click was handled and 0 when it was ignored; the bundle is filled for
        // the screen named by getRecordType.
        boolean retVal = false;

        // Clicks are ignored while a query or fetch is in flight, because the cursor slice may
        // change underneath the index.
        if (ftsSearch == null || searchPending) {
            return 0;
        }

        // Filter mode indexes the DbFinder POI list directly instead of the FTS cursor.
        if (isFilterActive()) {
            fillPoiBundleById(index, bundle);
        } else {
            // Types 1, 2 and 3 share one address path, which tells them apart itself.
            switch (getQueryType(index)) {
                case 0:
                    fillPoiBundle(index, bundle);
                    break;
    
                case 1:
                case 2:
                case 3:
                    fillAddressBundle(index, bundle);
                    break;
    
                case 5:
                    fillIntersectionBundle(index, bundle);
                    break;
    
                case 4:
                    fillAptBundle(index, bundle);
                    break;
            }
        }

        retVal = true;
        // Reached for every click not rejected above, so 1 is returned even for a type that
        // matched no case.
        return retVal ? 1 : 0;
    }


    /**
     * Marks each character of every word in content that starts, ignoring case, with a word of the
     * raw activeKey. For content "Central Park Cafe" and key "ca pa", "Park" matches "pa" (indices
     * 8, 9) and "Cafe" matches "ca" (indices 13, 14). Returns null if either string is null.
     */
    private SpannableString highlightMatches(String content) {
        if (content == null || activeKey == null) {
            return null;
        }

        SpannableString highlightedText = new SpannableString(content);
        // Both strings use the same tokenizer, so digits and CJK characters match one character at
        // a time.
        String[] tokens = splitTokens(content);
        String[] subTokens = splitTokens(activeKey);

        int searchPosition = 0, tokenStartIndex = 0;
        List<Integer> highlightIndices = new ArrayList<Integer>();
        if (tokens != null && subTokens != null) {
            for (String token : tokens) {
                // Searching from the end of the previous token maps repeated words to successive
                // occurrences instead of the first one each time.
                tokenStartIndex = content.indexOf(token, searchPosition);
                for (String subToken : subTokens) {
                    // A match must be a prefix: indexOf must be 0, so "ark" does not match "Park".
                    if (token.toLowerCase().indexOf(subToken.toLowerCase()) == 0) {
                        for (int j = 0; j < subToken.length(); j++) {
                            highlightIndices.add(tokenStartIndex + j);
                        }
                    }
                }
                // Equivalent to moving searchPosition to just after the current token.
                searchPosition += (tokenStartIndex - searchPosition) + token.length();
            }

            int color = ContextCompat.getColor(this.adapter.getContext(), R.color.fts_text_highlight);
            for (int i : highlightIndices) {
                ForegroundColorSpan highlightSpan = new ForegroundColorSpan(color);
                // One span per character keeps the spans independent when indices repeat or are
                // not contiguous.
                highlightedText.setSpan(highlightSpan, i, i + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return highlightedText;
    }

    /**
     * False when there is no engine; otherwise the engine decides.
     */
    public boolean supportsIntersection() {
        boolean res=false;
        if( ftsSearch != null)
        	res = ftsSearch.getIntersectionSupport();
        return res;
    }

    private boolean isLetter(char ch) {
        return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')
                || (ch >= 'À' && ch <= 'Ö') || (ch >= 'Ø' && ch <= 'ö')
                || (ch >= 'ø' && ch <= 'ÿ') || (ch >= 'Ā' && ch <= 'ſ')
                || (ch >= 'ƀ' && ch <= 'Ȅ');
    }

    /**
     * True for CJK unified ideographs U+4E00 to U+9FA5 and for ASCII digits; each such character
     * becomes its own token.
     */
    private boolean isCjkOrDigit(char ch) {
        return (ch >= '\u4E00' && ch <= '\u9FA5') || (ch >= '0' && ch <= '9');
    }

    /**
     * Word separators for highlighting; the set differs from toSearchPattern, which also has to
     * drop '+' and backslash here.
     */
    private boolean isSeparator(char ch) {
        return ch == ' ' || ch == '-' || ch == '/' || ch == '\\' || ch == '.'
                || ch == '&' || ch == '(' || ch == ')' || ch == '+';
    }

    /**
     * Adds one character as a single-character token.
     */
    private void addCharToken(ArrayList<String> output, char ch) {
        if (output == null) {
            return;
        }
        output.add(String.valueOf(ch));
    }

    /**
     * Moves the buffered word into the list and empties the buffer so it can collect the next
     * word; an empty buffer adds nothing.
     */
    private void flushToken(ArrayList<String> output, StringBuffer buffer) {
        if (output == null || buffer == null) {
            return;
        }
        int len = buffer.length();
        if (len > 0) {
            output.add(buffer.toString());
            buffer.delete(0, len);
        }
    }

    /**
     * Splits text into words at separators, with each digit or CJK character as its own token.
     * "A12-B" yields A, 1, 2, B. An empty string gives an empty array; only null gives null.
     */
    private String[] splitTokens(String content) {

        ArrayList<String> tokenList = new ArrayList<String>();

        if (content == null) {
            return null;
        }
        int contentLength = content.length();

        char currentChar;
        StringBuffer tokenBuffer = new StringBuffer();
        // Characters that are neither separators nor digit/CJK are appended to the current word,
        // so other letters and symbols stay together.
        for (int j = 0; j < contentLength; j++) {
            currentChar = content.charAt(j);
            if (isSeparator(currentChar)) {
                flushToken(tokenList, tokenBuffer);
            } else if (isCjkOrDigit(currentChar)) {
                flushToken(tokenList, tokenBuffer);
                addCharToken(tokenList, currentChar);
            } else {
                tokenBuffer.append(currentChar);
            }
        }

        // Flushes the last word, which no separator ends.
        flushToken(tokenList, tokenBuffer);
        String[] tokens = new String[tokenList.size()];
        tokens = tokenList.toArray(tokens);

        return tokens;
    }

    /**
     * Filter mode row: position indexes the DbFinder POI list with no lowQueryPos offset, and
     * name, city, distance and icon all come from DbFinder for that id.
     */
    private void bindPoiRow(ListItemView listItemView, int position) {
        Polnav6.sdkPOIId id = appContext.getDbFinder().GetPoiIdAt(position);
        IntPointer longitude = new IntPointer();
        IntPointer latitude = new IntPointer();
        appContext.getDbFinder().GetPoiPt(id, longitude, latitude);
        String name = appContext.getPoiDisplayName(id);
        String levelName = appContext.getPoiHiCityName(id);
        // The distance is read by list position from DbFinder, not computed from carPos.
        String detailText = appContext.formatDistance(appContext.getDbFinder().GetPoiDistance(position));
        String detailTextDir = appContext.getAzimuthWithOffset(appContext.getConfigManager().GetCarOrientation(),
                carPos.x, carPos.y, longitude.get(), latitude.get());
        listItemView.setTextLogoImage(appContext.getPoiIconById(id));

        listItemView.setTextLabelString(name);
        listItemView.setDetailTextLabelString(levelName);
        // Passes 8, the numeric value of View.GONE.
        listItemView.setDetailTextLabelVisiable_0Visiable(8);
        listItemView.setAccessoryDetailTextLabelString(detailText);
        // Lowercasing with Locale.US keeps the drawable name the same on devices whose locale
        // changes case rules, such as Turkish.
        listItemView.setAccessoryDetailTextLabelImageName("list_vehicle_" + detailTextDir.toLowerCase(Locale.US) + "_selector");

        // avoid string ends with ...
        listItemView.setEllipsize(TextUtils.TruncateAt.START);
    }

    /**
     * Stores the intersection as a local record, with type code 3 for both lookup and fill, then
     * points the map screen at that record's id.
     */
    private void fillIntersectionBundle(int index, Bundle actionStartBundle) {
        IntersectionInformation intersectionInfo = getIntersectionInfo(index);
        if (intersectionInfo == null) {
            return;
        }


        // Save or update the record in local database
        PoiMarker record = this.appContext.findOrCreateNamedRecord(intersectionInfo.a,
                3, intersectionInfo.c.x,
                intersectionInfo.c.y);
        // Only records of status 2 or 3 (new records) are filled and saved to history; any other existing record
        // is passed on by id as found.
        if (record.getStatus() == 2
                || record.getStatus() == 3) {
            // Level and score hold the intersection's own coordinates, because intersections have
            // no separate route point.
            record.setLevel(intersectionInfo.c.x);
            record.setScore(intersectionInfo.c.y);
            this.appContext
                    .fillRecordFromPoint(record, new Point(
                            intersectionInfo.c.x, intersectionInfo.c.y),
                            3);
            this.appContext.saveHistory(record);
        }

        // Record identifier
        actionStartBundle.putLong("primary_key", record.getId());

        // Action header title
        actionStartBundle.putString("map_action_bar_title",
                ResourceHelper.getInstance().getString(R.string.keyword_search));

        // Action name
        actionName = ActivityLauncher.POLNAV_MAP_CLASS_NAME;

    }

    /**
     * Stores the address point as a local record with type code 4; new records get the route point
     * in level/score and are filled from the data that the database version provides.
     */
    private void fillAptBundle(int index, Bundle actionStartBundle) {
        AptInformation aptInfo = getAptInfo(index);
        if (aptInfo == null) {
            return;
        }

        // Save or update the record in local database
        PoiMarker record = this.appContext.findOrCreateNamedRecord(aptInfo.a,
                4, aptInfo.d.x, aptInfo.d.y);
        if (record.getStatus() == 2
                || record.getStatus() == 3) {
            // Level and score carry the route point, unlike the map position used for lookup.
            record.setLevel(aptInfo.e.x);
            record.setScore(aptInfo.e.y);
            // Version 3 and later fill the record from the holder; older databases use the native
            // address point id, which getAptInfo sets only on that path.
            if (ftsSearch.getQueryDBVersion() >= 3)
                this.appContext
                        .fillRecordFromApt(record, aptInfo, new Point(
                            aptInfo.d.x, aptInfo.d.y));
            else
                this.appContext
                        .fillRecordFromAddressPoint(record, aptInfo.c, new Point(
                            aptInfo.d.x, aptInfo.d.y));
            this.appContext.saveHistory(record);
        }

        // Pops one log tag per selection, so log tags are consumed on each click.
        LoggerManager.getInstance().logSelect(aptInfo.a, LogTagStack.popTag());
        LoggerManager.getInstance().logPage(aptInfo.a);

        // Record identifier
        actionStartBundle.putLong("primary_key", record.getId());

        // Action header title
        actionStartBundle.putString("map_action_bar_title",
                ResourceHelper.getInstance().getString(R.string.keyword_search));

        // Action name
        actionName = ActivityLauncher.POLNAV_MAP_CLASS_NAME;
    }

    /**
     * Stores the POI as a local record with type code 0. Only new records are filled and saved to
     * history, and the map screen is told to select the POI.
     */
    private void fillPoiBundle(int index, Bundle actionStartBundle) {
    	PoiInformation poiInfo = getPoiInfo(index);
    	if (poiInfo == null) {
    		return;
    	}
    
    	// Save or update the record in local database
    	PoiMarker record = this.appContext.findOrCreateNamedRecord(poiInfo.a,
    			0, poiInfo.k.x, poiInfo.k.y);
    	if (record.getStatus() == 2
    			|| record.getStatus() == 3) {

    		// fillPoiRecord receives both the holder and its native id.
    		this.appContext.fillPoiRecord(record, poiInfo, poiInfo.m);
    		this.appContext.saveHistory(record);
    	}
    
    	// Logs the record's name, which for an existing record is its saved name rather than the
    	// one shown in the list.
    	LoggerManager.getInstance().logSelect(record.getName(), LogTagStack.popTag());
    	LoggerManager.getInstance().logPage(record.getName());
    
    	// Record identifier
    	actionStartBundle.putLong("primary_key", record.getId());
    
    	// Action header title
    	actionStartBundle.putString("map_action_bar_title",
                ResourceHelper.getInstance().getString(R.string.keyword_search));
    
    	// Select the specific POI
    	actionStartBundle.putBoolean("selected_poi", true);
    
    	// Action name
    	actionName = ActivityLauncher.POLNAV_MAP_CLASS_NAME;
    }
    
    /**
     * Filter mode click: resolves the POI from the DbFinder list by index and fills a new record
     * field by field from DbFinder, with the route point in level/score. Unlike the FTS path, this
     * logs no selection.
     */
    private void fillPoiBundleById(int index, Bundle actionStartBundle) {
    	// Save or update the record in local database
        IntPointer longitude = new IntPointer();
    	IntPointer latitude = new IntPointer();
    	IntPointer posx = new IntPointer();
    	IntPointer posy = new IntPointer();
    	Polnav6.sdkPOIId poiId = appContext.getDbFinder().GetPoiIdAt(index);
    	String name = appContext.getPoiDisplayName(poiId);
    	appContext.getDbFinder().GetPoiPt(poiId, longitude, latitude);
	    appContext.getDbFinder().GetPoiRoutePt(poiId, posx, posy);
    	PoiMarker record = this.appContext.findOrCreateNamedRecord(name, 0, longitude.get(), latitude.get());
    	if (record.getStatus() == 2
    			|| record.getStatus() == 3) {
    		record.setDescription(name);
    		record.setLabel(appContext.getPoiHiCityName(poiId));
    		record.setPhone(appContext.getPoiPhoneNumber(poiId));
    		record.setAlias(appContext.getPoiCategoryNameById(poiId));
    		record.setTag(appContext.getPoiSubCategoryName(poiId));
    		record.setRating(appContext.GetPoiIconCode(poiId));
    		record.setWeight(appContext.GetPoiSubCategory(poiId));
            record.setLevel(posx.get());
            record.setScore(posy.get());
    		record.setOpeningHours(appContext.getFullAddress(poiId));
    		// The local id is widened to long for the group id.
    		record.setGroupId((long) appContext.getLocalId(poiId));
    		this.appContext.saveHistory(record);
    	}

    	// Record identifier
    	actionStartBundle.putLong("primary_key", record.getId());
    	
    	// Action header title
    	actionStartBundle.putString("map_action_bar_title",
                ResourceHelper.getInstance().getString(R.string.keyword_search));

    	// Action name
    	actionName = ActivityLauncher.POLNAV_MAP_CLASS_NAME;
    }
    
    @Override
    public void setScrollView(HorizontalScrollView scrollView) {}

    /**
     * Rereads the display count and slice bounds from the engine after a query or fetch; the
     * adapter must be notified afterwards so that bindItemView and getCount2 use the new values.
     */
    protected void updateListViewData2() {
        AppLogger.trace2("InitialLog", "Fts: updateListViewData()");
        displayCount = ftsSearch.getDisplayCount();
        lowQueryPos = ftsSearch.getLowQueryPos();
        highQueryPos = ftsSearch.getHighQueryPos();

        // Refresh list view
        this.adapter.notifyDataSetChanged();
        this.callback.onResultsUpdated();
    }

    @Override
    public void setListLayout(LinearLayout listLayout) {}

    /**
     * The value becomes the last argument of the native query, and the dirty mark forces the next
     * key change to query again even if the text is the same.
     */
    public void setQueryFlag(int ignoreSounds) {
        queryFlag = ignoreSounds;
        queryDirty = true;
    }

    @Override
    public int getCount2() {
        // Filter mode reports the POI filter count; otherwise the engine's display count.
        return isFilterActive() ? filterCount : displayCount;
    }

    @Override
    public boolean hasMore() {
        // Reset the search record
        LoggerManager.getInstance().logCancelInput(LogTagStack.popTag());

        // Pop the last tag
        LogTagStack.popTag();

        // Never reports more rows; each call logs a cancelled input and pops two log tags.
        return false;
    }

    @Override
    public void setActionButton(Button actionButton) {
        // Shows or hides the button right away based on the current mode and result count.
        this.actionButton = actionButton;
        refreshActionButton();
    }

    @Override
    public void setTitleView(TextView titleView) {
    }

    @Override
    public void setImageView(ImageView iconImage) {
    }

    @Override
    public void setSearchEditText(WhereToGoCleanEditText editText) {
    }

    @Override
    public void setBottomBar(LinearLayout bottomBar) {
    }

    @Override
    public void setFooter(LinearLayout footerLayout) {
    }

    public void refreshActionButton() {
        // The button is shown only in advanced itinerary mode with config mode 1 and at least one
        // result; it is hidden in every other case.
        if (!ItineraryManager.getInstance().isAdvancedMode()) {
            hideActionButton();
            return;
        }

        if (1 != appContext.getConfigMode()) {
            hideActionButton();
            return;
        }

        // Uses INVISIBLE rather than GONE, so the button keeps its space when there are no
        // results.
        if (actionButton != null) {
        	if( getCount2() > 0)
        		actionButton.setVisibility(View.VISIBLE);
        	else
        		actionButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public String getRecordType() {
        // Starts as the list screen and then reflects the last clicked item's type.
        return actionName;
    }

    @Override
    public void selectItem(int index) {
    }

    protected int getQueryType(int position) {
        // Turns the absolute list position into a cursor index. With lowQueryPos 100 and 50 rows,
        // position 120 reads index 20 and position 160 gives -1.
        position -= lowQueryPos;
        if (position < 0 || position >= ftsSearch.getQueryCount()) {
            return -1;
        }

        return ftsSearch.getQueryType(position);
    }

    protected void fillAddressBundle(int index, Bundle actionStartBundle) {
        int queryType = getQueryType(index);
        AddrInformation addrInfo = null;
        // Type 3 results have no resolvable address id, so they use the cursor text only.
        if (queryType == 3)
            addrInfo = getAddrInfo(index);
        else {
            // For types 1 and 2 the resolved address is also stored on DbFinder as the current
            // selection before the next screen opens.
            addrInfo = getAddrInfoById(index);
            if (addrInfo != null)
                appContext.getDbFinder().SetSelectedAddress(addrInfo.c);
        }

        if (addrInfo == null) {
            return;
        }

        // Pops one log tag per selection, as the other fill methods do.
        LoggerManager.getInstance().logSelect(addrInfo.a, LogTagStack.popTag());
        LoggerManager.getInstance().logPage(addrInfo.a);

        // Address

        actionStartBundle.putInt("TopActionBarId", R.string.city_road);
        // The next list screen receives the FTS type, address text and city, and opens with the
        // address context.
        actionStartBundle.putInt("FtsSearchType", queryType);
        actionStartBundle.putString("FtsSearchAddress", addrInfo.a);
        actionStartBundle.putString("FtsSearchCity", addrInfo.b);
        actionStartBundle.putString("list_item_adapter_context_name",
                ListItemAdapterContext.addressContextName);

        // Action name
        actionName = ActivityLauncher.LIST_ITEM_CLASS_NAME;
    }

    // Run the FTS query for the filter key on the search thread
    private void changeFilterKey2(String filterKey) {

        // Always records the key first, so the newest key is the one searched once the current
        // search finishes.
        AppLogger.trace2("InitialLog", "Fts: start changeFilterKey(" + filterKey + ")");

        pendingKey = filterKey;

        // Cannot perform request while request being made
        if (ftsSearch == null || searchPending) {
            // While busy, the key waits in pendingKey; whichever callback ends the running search
            // compares it with activeKey and reruns.
            return;
        }

        // Post the request to the search thread
        activeKey = filterKey;
        // activeKey is fixed before posting, so the runnable, the highlighter and the result
        // callbacks all see the key being searched.
        searchPending = true;
        callback.setProgressVisibility(View.VISIBLE);
        searchHandler.post(new Runnable() {
            // Runs on the main looper. It counts POIs matching SmartPOISearch's chain for the key
            // near the car and enters filter mode. If the count is 0, isFilterActive stays false
            // and the list keeps showing FTS rows.
            private void applyFilterOnUi() {
                String key = activeKey;
                SmartPOISearch instance = SmartPOISearch.INSTANCE;
                IntPointer chain = instance.queryPoiChain(key);
                int type = instance.findType(key);
                // A type of 0 from findType requests a fuzzy POI count.
                boolean fuzzy = (type == 0) ? true:false;
                filterCount = SdkUtil.getPoiCountByMultiId(appContext.getDbFinder(), fuzzy, carPos.x, carPos.y, chain);
                filterApplied = true;

                // Clears the busy flag before checking for a newer key, so the rerun below is not
                // blocked.
                searchPending = false;
                adapter.notifyDataSetChanged();

                callback.setProgressVisibility(View.INVISIBLE);
                if (!activeKey.contentEquals(pendingKey)) {
                    changeFilterKey2(pendingKey);
                }
            }

            @Override
            public void run() {
                // Keyword filter path: taken only when online, when the key has no '+' suffix, and
                // when SmartPOISearch recognizes the key; the native FTS query is skipped.
                if (MobileApplication.getInstance().isOnline()
                        && !activeKey.contains("+")
                        && SmartPOISearch.INSTANCE.hasKeyword(activeKey)) {
                    // Posts to the main looper rather than uiHandler.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(this::applyFilterOnUi);
                    return;
                }

                AppLogger.trace2("InitialLog", "Fts: changeFilterKey():: queryingKey(" + activeKey + ")");
                // The normalized key is what gets queried and compared with matchText; "a-b" and
                // "a b" count as the same query.
                WCharPointer filter = toSearchPattern(activeKey);
                String filterString = (filter == null) ? "" : filter.getString();
                AppLogger.trace2("InitialLog", "Fts: changeFilterKey():: filter(" + filterString + ")");

                // Same normalized text and no flag change: nothing is queried. On the UI thread the
                // busy flag is cleared and a newer key is searched, else the progress indicator is
                // hidden.
                if (!queryDirty && matchText.contentEquals(filterString)) {
                    // Posted to the UI thread so that searchPending and the rerun are handled on
                    // the same thread as the normal result path.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            searchPending = false;
                            if (activeKey.contentEquals(pendingKey)) {
                                callback.setProgressVisibility(View.INVISIBLE);
                            } else {
                                changeFilterKey2(pendingKey);
                            }
                        }
                    });
                    return;
                }


                // Stored before the query so that rows bound afterwards are highlighted.
                matchText = filterString;

                // Cleared before the query, so a setQueryFlag call during the query forces the
                // next search.
                queryDirty = false;
                // The search happens here
                try {
                    // Queries with the map language code, the car position, the result cap and the
                    // current flag. An exception is logged and swallowed, and the UI update below
                    // still runs with the engine's current state.
                    ftsSearch.query(filter, appContext.getDbFinder().GetLangCode(), carPos.x, carPos.y, MAX_NUM_RESULTS, queryFlag);
                } catch (Exception e1) {
                    Log.i("crash", "e = " + e1.getMessage());
                    e1.printStackTrace();
                }


                // Cleared on the search thread before the results reach the UI, so a key change
                // can start a new search even before this update is applied.
                searchPending = false;

                // Result delivery runs on uiHandler's thread, where the adapter is notified.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Results are shown only if no newer key arrived meanwhile. Typing "ca"
                        // then "caf" during the "ca" query reruns with "caf" and keeps the
                        // progress indicator visible.
                        // Any real FTS query leaves filter mode, so the list counts revert to the
                        // native results.
                        filterCount = 0;
                        filterApplied = false;
                        // Only the latest key's results are pulled into the list; stale results
                        // never update the slice bounds.
                        if (activeKey.contentEquals(pendingKey)) {
                            updateListViewData2();
                            callback.setProgressVisibility(View.INVISIBLE);
                        } else {
                            // Counts may have changed because filter mode was cleared above, so
                            // the adapter is refreshed even while the newer key is queried.
                            adapter.notifyDataSetChanged();
                            changeFilterKey2(pendingKey);
                        }
                    }

                });
            }

        });

    }

    private void hideActionButton() {
            // Resets the background to the unchecked icon before hiding.
            actionButton.setBackgroundResource(R.drawable.add_icon_unchecked);
            actionButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Reads an address result whose cursor id resolves to a native address. It returns the shared
     * holder even for an index outside the slice (then unchanged), and null only without an
     * engine.
     */
    protected AddrInformation getAddrInfoById(int position) {
        if (ftsSearch == null) {
            return null;
        }

        // Converts the absolute list position to a cursor index, as getQueryType does.
        position -= lowQueryPos;

        if (position >= 0 && position < ftsSearch.getQueryCount()) {
            WCharPointer id = ftsSearch.getQueryObjId(position);
            // Integer.decode accepts decimal, 0x-prefixed hex or leading-zero octal, so "26" and
            // "0x1A" both give 26.
            int addrId = Integer.decode(id.getString());
            Polnav6.sdkAddrId sdkAddrId = this.appContext.getDbFinder().GetAddressById(addrId);
            addrInfo.c = sdkAddrId;
            WCharPointer cityName = ftsSearch.getQueryObjCity(position);
            addrInfo. b = cityName.getString();
            if (addrInfo.d == null) {
            	addrInfo.d = new Point();
            }

            ftsSearch.getQueryObjPosition(position, posX, posY);
            addrInfo.d.set(posX.get(), posY.get());

            // Version 3 and later databases give the name and distance from the index; older ones
            // use DbFinder for the name and the navigation engine for the distance.
            if (ftsSearch.getQueryDBVersion() >= 3) {
                addrInfo.a = ftsSearch.getQueryObjName(position).getString();
                addrInfo.e = ftsSearch.getQueryObjDistance(position);
            }
            else {
                // When no name is found, the holder's name field is not overwritten.
                WCharPointer addrName = this.appContext.getDbFinder().GetAddressName(sdkAddrId);
				if (addrName != null) {
					addrInfo.a = addrName.getString();
				}

				Polnav6.CNaviEngine naviEngine = this.appContext.getNaviEngine();
				// Distance is measured from the carPos captured in onCreateView.
				addrInfo.e = naviEngine.CalcDistance(carPos.x, carPos.y, addrInfo.d.x,
						addrInfo.d.y);
			}
        }
        return addrInfo;
    }

    /**
     * Unlike the other getters, this returns null for an index outside the slice, so binding
     * returns early and clicks fill nothing.
     */
    private PoiInformation getPoiInfo(int position) {
        if (ftsSearch == null) {
            return null;
        }

        position -= lowQueryPos;
        if (position >= 0 && position < ftsSearch.getQueryCount()) {
            WCharPointer id = ftsSearch.getQueryObjId(position);
            // The cursor id string is decoded with Integer.decode into a native POI id.
            int poiId = Integer.decode(id.getString());

            Polnav6.sdkPOIId sdkPoiId = appContext.getDbFinder().GetPoiById(poiId);
            // Stores the absolute list position by adding the slice offset back.
            poiInfo.p = lowQueryPos + position;     // relative position
            poiInfo.h = appContext.getPoiPhoneNumber(sdkPoiId);      // phone number
            poiInfo.i = appContext.getPoiCategoryNameById(sdkPoiId) ;  // get category code
            poiInfo.j = appContext.getPoiSubCategoryName(sdkPoiId);  // get category name
            poiInfo.n = appContext.GetPoiIconCode(sdkPoiId);         // get icon
            poiInfo.m = sdkPoiId;

            // Version 3 and later databases take name, city, position and distance from the index;
            // only the route point comes from DbFinder.
            if (ftsSearch.getQueryDBVersion() >= 3) {
                poiInfo.a = ftsSearch.getQueryObjName(position).getString();
                poiInfo.d = ftsSearch.getQueryObjCity(position).getString();
                if (poiInfo.k == null) {
                    poiInfo.k = new Point();
                }
                ftsSearch.getQueryObjPosition(position, posX, posY);
                poiInfo.k.set(posX.get(), posY.get());
                if (poiInfo.l == null) {
                    poiInfo.l = new Point();
                }
                appContext.getDbFinder().GetPoiRoutePt(sdkPoiId, poiRoutePosX, poiRoutePosY);
                poiInfo.l.set(poiRoutePosX.get(), poiRoutePosY.get());
                poiInfo.o = ftsSearch.getQueryObjDistance(position);
            } else {
                // Older databases resolve every field through DbFinder and the navigation engine.
                poiInfo.a = appContext.getPoiDisplayName(sdkPoiId);
                if (poiInfo.a == null || poiInfo.a.isEmpty() ) {
                    // Falls back to the numeric id, so id 4711 with no name is shown as "4711".
                    poiInfo.a = "" + poiId;
                }
		
                WCharPointer cityName = appContext.getDbFinder().GetPoiHiCityName(sdkPoiId);
                String hiCityName = (cityName == null) ? "" : cityName.getString();

                WCharPointer subCityName = appContext.getDbFinder().GetPoiLowCityName(sdkPoiId);
                // A missing lower city falls back to the higher one, so a high city "Lyon" with no
                // lower city gives "Lyon, Lyon".
                String lowCityName = (subCityName == null) ? hiCityName : subCityName.getString();
            
                // When both names are blank, the city text keeps its previous value.
                if( !hiCityName.trim().isEmpty() || !lowCityName.trim().isEmpty() )
				{
					poiInfo.d = lowCityName + ", " + hiCityName;
				}
                
                if (poiInfo.k == null) {
                    poiInfo.k = new Point();
                }
                appContext.getDbFinder().GetPoiPt(sdkPoiId, posX, posY);
                poiInfo.k.set(posX.get(), posY.get());
                if (poiInfo.l == null) {
                    poiInfo.l = new Point();
                }
                appContext.getDbFinder().GetPoiRoutePt(sdkPoiId, poiRoutePosX, poiRoutePosY);
                poiInfo.l.set(poiRoutePosX.get(), poiRoutePosY.get());
                Polnav6.CNaviEngine naviEngine = appContext.getNaviEngine();
                // Distance is measured from the carPos captured in onCreateView.
                poiInfo.o = naviEngine.CalcDistance(carPos.x, carPos.y, poiInfo.k.x, poiInfo.k.y);
            }
            return poiInfo;
        }
        return null;
    }

    /**
     * Reads an address result without resolving an id. It clears the address id, so the type 3
     * click path never selects a native address. Outside the slice it returns the shared holder
     * unchanged.
     */
    private AddrInformation getAddrInfo(int position) {
        if (ftsSearch == null) {
            return null;
        }

        position -= lowQueryPos;

        if (position < 0 || position >= ftsSearch.getQueryCount()) {
            // Returns the shared holder rather than null, so callers still bind or store its
            // previous contents.
            return addrInfo;
        }

        WCharPointer id = ftsSearch.getQueryObjId(position);
        addrInfo.c = null;

        WCharPointer cityName = ftsSearch.getQueryObjCity(position);
        addrInfo. b = cityName.getString();

        if (addrInfo.d == null) {
        	addrInfo.d = new Point();
        }

        ftsSearch.getQueryObjPosition(position, posX, posY);
        addrInfo.d.set(posX.get(), posY.get());

        // Version 3 and later use the index name and distance; older databases use the raw cursor
        // id string as the name.
        if (ftsSearch.getQueryDBVersion() >= 3) 
        {
            addrInfo.a = ftsSearch.getQueryObjName(position).getString();
            addrInfo.e = ftsSearch.getQueryObjDistance(position);
        }
        else {
			if (id != null) {
				// The raw id text is used directly as the displayed name.
				addrInfo.a = id.getString();
			}
			Polnav6.CNaviEngine naviEngine = this.appContext.getNaviEngine();
			addrInfo.e = naviEngine.CalcDistance(carPos.x, carPos.y, addrInfo.d.x,
					addrInfo.d.y);
		}
        return addrInfo;
    }

    /**
     * Reads an address point result into the shared holder. Outside the slice it returns the
     * holder unchanged, and null only without an engine.
     */
    private AptInformation getAptInfo(int position) {
        if (ftsSearch == null) {
            return null;
        }

        position -= lowQueryPos;
        if (position < 0 || position >= ftsSearch.getQueryCount()) {
            // Returns the shared holder with its previous contents for indices outside the slice.
            return aptInfo;
        }

        if (aptInfo.d == null) {
        	aptInfo.d = new Point();
        }

        ftsSearch.getQueryObjPosition(position, posX, posY);
        aptInfo.d.set(posX.get(), posY.get());

        // Version 3 and later take everything from the index and clear the native id, which
        // fillAptBundle then does not use.
        if (ftsSearch.getQueryDBVersion() >= 3) {
            // Clears the native id, because fillAptBundle uses it only for older databases.
            aptInfo.c = null;
            aptInfo.a = ftsSearch.getQueryObjName(position).getString();
            aptInfo.b = ftsSearch.getQueryObjCity(position).getString();
            if (aptInfo.e == null) {
                aptInfo.e = new Point();
            }

            // The route point comes from the cursor; the older path asks DbFinder instead.
            ftsSearch.getQueryObjRoutePosition(position, aptRoutePosX, aptRoutePosY);
            aptInfo.e.set(aptRoutePosX.get(), aptRoutePosY.get());

            aptInfo.f = ftsSearch.getQueryObjDistance(position);
        } else {
            WCharPointer id = ftsSearch.getQueryObjId(position);

            // Older ids are hex digits without a prefix; adding "0x" lets Integer.decode read "1F"
            // as 31.
            String apt = "0x";
            String addressPointid  = id.getString();
            addressPointid = apt + addressPointid;
            int addPointId = Integer.decode(addressPointid);

            // The native address point id is kept in the holder for the older-database click path.
            Polnav6.sdkAddressPointId  addressId = appContext.getDbFinder().GetAddressPointIdById(addPointId);
            aptInfo.c = addressId;

            WCharPointer wcharName = appContext.getDbFinder().GetAddressPointName(addressId);
            if (wcharName != null) {
                aptInfo.a = wcharName.getString();
            }

            String hiCityName = "";
            WCharPointer wcharHiCity = appContext.getDbFinder().GetAddressPointHighCityName(addressId);
            if (wcharHiCity != null) {
                hiCityName = wcharHiCity.getString();
            }

            String lowCityName = hiCityName;
            WCharPointer wcharLowCityName = appContext.getDbFinder().GetAddressPointLowCityName(addressId);
            if (wcharLowCityName != null) {
                lowCityName = wcharLowCityName.getString();
            }

            // City text is "lower, higher", with the lower name defaulting to the higher one; when
            // both are blank the previous text stays.
            if (!hiCityName.trim().isEmpty() || !lowCityName.trim().isEmpty()) {
                aptInfo.b = lowCityName + ", " + hiCityName;
            }

            if (aptInfo.e == null) {
                aptInfo.e = new Point();
            }

            // The route point comes from DbFinder on older databases.
            appContext.getDbFinder().GetAddressPointRoutePt(addressId, aptRoutePosX, aptRoutePosY);
            aptInfo.e.set(aptRoutePosX.get(), aptRoutePosY.get());
            Polnav6.CNaviEngine naviEngine = appContext.getNaviEngine();
            aptInfo.f = naviEngine.CalcDistance(carPos.x, carPos.y, aptInfo.d.x,
                    aptInfo.d.y);
        }
        return aptInfo;
    }

    /**
     * A filter that matched nothing does not count as active, so the list keeps showing FTS
     * results.
     */
    public boolean isFilterActive() {
        return filterApplied && filterCount != 0;
    }

    /**
     * Reads an intersection result into the shared holder. Outside the slice it returns the holder
     * unchanged, and null only without an engine.
     */
    private IntersectionInformation getIntersectionInfo(int position) {
        if (ftsSearch == null) {
            return null;
        }
        position -= lowQueryPos;
        if (position < 0 || position >= ftsSearch.getQueryCount()) {
            // Returns the shared holder with its previous contents for indices outside the slice.
            return intersectionInfo;
        }

        WCharPointer cityName = ftsSearch.getQueryObjCity(position);
        intersectionInfo.b = cityName.getString();

        if (intersectionInfo.c == null) {
        	intersectionInfo.c = new Point();
        }

        ftsSearch.getQueryObjPosition(position, posX, posY);
        intersectionInfo.c.set(posX.get(), posY.get());

        // Version 3 and later take the name and distance from the index; older databases build the
        // name from two street ids.
        if (ftsSearch.getQueryDBVersion() >= 3) {
            intersectionInfo.a = ftsSearch.getQueryObjName(position).getString();
            intersectionInfo.d = ftsSearch.getQueryObjDistance(position);
        }
        else {
            WCharPointer id = ftsSearch.getQueryObjId(position);
            // Older ids hold two prefix-less hex street ids separated by a space; "1A 2B" gives
            // streets 26 and 43.
            String[] table = id.getString().split(" ");
            // Adds "0x" so Integer.decode reads each part as hex.
            Polnav6.sdkStreetId streetId0 = appContext.getDbFinder().GetStreetById(Integer.decode(String.format("0x%s", table[0])));
            Polnav6.sdkStreetId streetId1 = appContext.getDbFinder().GetStreetById(Integer.decode(String.format("0x%s", table[1])));
            String streetName0 = appContext.getDbFinder().GetStreetName(streetId0).getString();
            String streetName1 = appContext.getDbFinder().GetStreetName(streetId1).getString();

            // The displayed name joins both street names with " + ".
            intersectionInfo.a = String.format("%s + %s", streetName0, streetName1);

            Polnav6.CNaviEngine naviEngine = appContext.getNaviEngine();
            // Distance is measured from the carPos captured in onCreateView, as on the other
            // older-database paths.
            intersectionInfo.d = naviEngine.CalcDistance(carPos.x, carPos.y, intersectionInfo.c.x, intersectionInfo.c.y);
        }
        return intersectionInfo;
    }
}
