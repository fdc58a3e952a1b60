/*
 * Runs full-text place searches for a car-screen search template and turns the hits into clickable
 * rows that open a route preview. Typed or submitted text goes through applySearchText and
 * startSearch, which posts runQuery to a background HandlerThread. The finished query is posted
 * back to the main Handler, where onSearchFinished either reruns with newer text or calls
 * rebuildResults and invalidates, so onGetTemplate can show the new itemList. rebuildResults maps
 * each index through lowQueryPos into the engine's result window, fills one reused holder object
 * per result kind and may post a paging load. onCreate must run before any search because it opens
 * the engine, records the car position and creates both handlers; a row click resolves its index
 * again, saves a history record and swaps this screen for a RoutePreviewScreen.
 */
package com.dorritec.polnav.mobile.androidAuto;

import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.model.Template;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.jni.Polnav6;

import listeners.SearchViewCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchScreen extends Screen implements SearchViewCallback, DefaultLifecycleObserver {
    private final String logTag = SearchScreen.class.getSimpleName();
    /**
     * Search engine opened in onCreate; it stays null when the country map folder is missing, and
     * startSearch and the item getters then return early.
     */
    protected Polnav6.CFtsSearch ftsSearch;
    /**
     * Scratch out-parameters shared by onCreate, openAddressRoute and every item getter to receive
     * x/y from native calls; their values mean something only right after the call that filled
     * them.
     */
    protected final IntPointer queryPosX;
    protected final IntPointer queryPosY;
    /**
     * Receive the routing point of a POI from GetPoiRoutePt.
     */
    private final IntPointer poiRouteX;
    private final IntPointer poiRouteY;
    /**
     * Receive the routing point of an address point, from either the index or the finder.
     */
    private final IntPointer addrRouteX;
    private final IntPointer addrRouteY;
    /**
     * Passed into CFtsSearch so the engine measures distances with the navigation engine's
     * CalcDistance.
     */
    private final Polnav6.CalcDistance distanceCalculator;
    /**
     * Handed on to each RoutePreviewScreen this screen opens.
     */
    @NonNull
    private final Action backAction;
    /**
     * Text shown in the search box and rerun by toggleSortMode; null until a constructor or a
     * callback sets it.
     */
    @Nullable
    private String searchText;
    private CarContext carContext;
    /**
     * Captured once in onCreate; the query origin and the locally computed distances are measured
     * from it, so they do not follow the car while this screen is open.
     */
    private final Point carPosition;
    /**
     * Single reused result holders: each getter overwrites its holder in place, so a returned item
     * is valid only until the next call for the same kind.
     */
    private final PoiItem poiItem;
    private final AddressItem addressItem;
    private final AddressPointItem addressPointItem;
    private final StreetItem streetItem;
    /**
     * True while runQuery is pending on the search thread or a paging load runs; startSearch
     * starts nothing new and rebuildResults posts no paging while it is set.
     */
    private boolean searching;
    /**
     * Text of the query that is running or last ran, before sanitizing; highlightMatches also
     * takes its tokens from it.
     */
    private String currentQuery;
    /**
     * Sanitized text of the last query sent to the engine; runQuery skips the engine when the new
     * sanitized text equals it and queryChanged is false.
     */
    private String lastQueryText;
    /**
     * Most recent text passed to startSearch, recorded even while busy; onSearchFinished compares
     * it with currentQuery to catch text that arrived during a search.
     */
    private String latestQuery;
    /**
     * Result cap passed to every engine query.
     */
    private final int maxResults;
    /**
     * Cleared on each rebuild and read by onSearchTextChanged, which forwards only the first
     * entry.
     */
    final List<String> suggestions;
    /**
     * Set by the constructor that takes a search text, so the first onGetTemplate that is not
     * loading runs that text once.
     */
    private boolean initialQueryPending;
    private final int defaultPosition;
    private ItemList.Builder itemListBuilder;
    /**
     * Row count reported by the engine; rebuildResults turns it into its loop bound.
     */
    protected int displayCount;
    /**
     * Engine window bounds: lowQueryPos is subtracted from a list index to get the engine's query
     * index, and highQueryPos minus lowQueryPos is compared with matchCount to decide whether to
     * page forward.
     */
    private int lowQueryPos;
    private int highQueryPos;
    /**
     * Number of rows actually added by the latest rebuildResults.
     */
    private int matchCount;
    private final int defaultStep;
    /**
     * Read by onGetTemplate: when true the template shows only a loading state.
     */
    private boolean loading;
    @NonNull
    private final SurfaceRenderer renderer;
    /**
     * Background thread for runQuery, created in onCreate and quit in onDestroy.
     */
    private HandlerThread searchThread;
    private Handler searchHandler;
    /**
     * Bound to the thread that ran onCreate; carries results, paging loads and LoadingResetTask
     * back from the search thread.
     */
    private Handler mainHandler;
    /**
     * Forces the next runQuery to call the engine even when the sanitized text is unchanged, as
     * after a submit or a sort toggle.
     */
    private boolean queryChanged;
    /**
     * Passed as the sort argument of the engine query and used to pick the action-strip icon.
     */
    private static final int RELEVANCE_ORDER = 0;
    private static final int PROXIMITY_ORDER = 1;
    /**
     * Shows the No Results message until the first rebuild replaces it.
     */
    private ItemList itemList = withNoResults(new ItemList.Builder()).build();
    private int sortMode;

    /**
     * Builds a screen with an empty search box, so no search runs until the user submits text.
     * Scratch pointers and reused holders are allocated here; the engine, handlers and car
     * position wait for onCreate.
     */
    public SearchScreen(@NonNull CarContext carContext,
                        @NonNull Action backAction,
                        @NonNull SurfaceRenderer renderer) {
        super(carContext);

        this.loading = false;
        this.queryPosX = new IntPointer();
        this.queryPosY = new IntPointer();
        this.poiRouteX = new IntPointer();
        this.poiRouteY = new IntPointer();
        this.addrRouteX = new IntPointer();
        this.addrRouteY = new IntPointer();
        this.carPosition = new Point();
        this.poiItem = new PoiItem();
        this.addressItem = new AddressItem();
        this.addressPointItem = new AddressPointItem();
        this.streetItem = new StreetItem();
        this.searching = false;
        this.lastQueryText = "";
        this.maxResults = 300;
        this.suggestions = new ArrayList<>();
        this.displayCount = 0;
        this.initialQueryPending = false;

        // Looks up the navigation engine on every call instead of capturing it.
        this.distanceCalculator = new Polnav6.CalcDistance() {
            @Override
            public float call(int lastPoint_x, int lastPoint_y, int currentPoint_x, int currentPoint_y) {
                return PolnavAndroidApplication.getInstance().getNaviEngine().CalcDistance(lastPoint_x, lastPoint_y, currentPoint_x, currentPoint_y);
            }
        };
        this.defaultPosition = 0;
        this.defaultStep = 1;
        this.sortMode = RELEVANCE_ORDER;
        queryChanged = false;
        this.matchCount = 0;
        this.itemListBuilder = new ItemList.Builder();

        this.backAction = backAction;
        this.renderer = renderer;
        this.loading = false;
        // Registering as an observer is what makes onCreate and onDestroy below follow the
        // screen's lifecycle.
        getLifecycle().addObserver(this);
        this.searchText = null;
        this.initialQueryPending = false;
        this.carContext = carContext;
    }

    @Override
    public void onStart(@NonNull LifecycleOwner lifecycleOwner) {

    }

    @Override
    public void onResume(@NonNull LifecycleOwner lifecycleOwner) {

    }

    @Override
    public void onPause(@NonNull LifecycleOwner lifecycleOwner) {

    }

    @Override
    public void onStop(@NonNull LifecycleOwner lifecycleOwner) {

    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner lifecycleOwner) {
        // quitSafely lets messages already due finish before the thread stops; searchThread is
        // null when onCreate returned before creating it.
        if (searchThread != null) {
            searchThread.quitSafely();
        }
    }

    /**
     * Called again after each invalidate. While loading it returns only a loading template;
     * otherwise it sets the current itemList and search text, and a pending initial text starts
     * its search here. The sort action strip is attached only when there are rows.
     */
    @Override
    @NonNull
    public Template onGetTemplate() {
        SearchTemplate.Builder builder =
                new SearchTemplate.Builder(
                        new SearchTemplate.SearchCallback() {
                            @Override
                            public void onSearchTextChanged(@NonNull String searchText) {
                                // Typing itself starts no search; only the first suggestion, if
                                // any, is passed on.
                                if (suggestions.size() > 0) {
                                    onSuggestionSelected(suggestions.get(0));
                                }
                            }

                            @Override
                            public void onSearchSubmitted(@NonNull String searchText) {
                                // A submit replaces any initial text still waiting to run.
                                initialQueryPending = false;
                                SearchScreen.this.searchText = searchText;
                                applySearchText(SearchScreen.this.searchText);
                            }
                        });
        // Build action strip.
        ActionStrip.Builder builder2 = new ActionStrip.Builder();
        // The icon shows the current sort order; tapping either icon calls toggleSortMode.
        if (sortMode == RELEVANCE_ORDER) {
            builder2.addAction(new Action.Builder().setIcon(
                    new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.auto_sorting_btn_normal)).build()
            ).setOnClickListener(
                    this::toggleSortMode
            ).build()
            );
        } else {
            builder2.addAction(new Action.Builder().setIcon(new CarIcon.Builder(
                            IconCompat.createWithResource(getCarContext(), R.drawable.auto_distance_btn))
                    .build()
            ).setOnClickListener(
                    this::toggleSortMode
            ).build()
            );
        }

        if (loading) {
            builder.setLoading(true);
        } else {
            // The setters change builder itself; the template built at the end of this chain is
            // not kept, and the return statements below build again with the same settings.
            builder.setHeaderAction(Action.BACK)
                    .setShowKeyboardByDefault(false)
                    .setItemList(itemList)
                    .setInitialSearchText(searchText == null ? "" : searchText)
                    .build();
            if (searchText != null) {
                if (!searchText.isEmpty()) {
                    // Clearing the flag before searching keeps later template rebuilds from
                    // rerunning the text. loading becomes true inside startSearch, but this
                    // template is already being built without it.
                    if (initialQueryPending) {
                        initialQueryPending = false;
                        applySearchText(searchText);
                    }
                }
            }
        }
        // An empty list gets no action strip, so the sort order can be toggled only once results
        // exist.
        if (itemList.getItems().size() > 0) {
            return builder.setActionStrip(builder2.build()).build();
        } else {
            return builder.build();
        }
    }

    private static ItemList.Builder withNoResults(ItemList.Builder builder) {
        return builder.setNoItemsMessage("No Results");
    }

    /**
     * Only 0 and 4 have an effect: 0 sets loading and 4 clears it, and any other value leaves it
     * as is. No invalidate happens here, so callers that need a redraw call it themselves.
     */
    @Override
    public void setProgressVisibility(int enumLoadingStates) {
        if (enumLoadingStates == 0) {
            loading = true;
        } else if (4 == enumLoadingStates) {
            loading = false;
        }
    }

    @Override
    public void onResultsUpdated() {

    }

    void onSuggestionSelected(@NonNull String suggestion) {
    }

    /**
     * Marks the query as changed so runQuery calls the engine even if the sanitized text matches
     * the previous one.
     */
    void applySearchText(String text) {
        searchText = text;
        queryChanged = true;
        startSearch(text);
    }

    /**
     * Collapses each run of dots, ampersands, parentheses, hyphens, slashes and spaces into one
     * space, so St.-Mary  Rd becomes St Mary Rd; null stays null.
     */
    private WCharPointer sanitizeQuery(String query) {
        if (query == null) {
            return null;
        }
        String s1 = query.replaceAll("[.&()\\-/ ]+", " ");
        return new WCharPointer(s1);
    }

    /**
     * Records the text in latestQuery first so a request made while busy is not lost, since
     * onSearchFinished compares and reruns. Without an engine nothing else happens; otherwise the
     * search is marked busy, loading is set and runQuery is queued on the search thread.
     */
    private void startSearch(String text) {
        latestQuery = text;
        if (ftsSearch == null || searching) {
            return;
        }
        currentQuery = text;
        searching = true;
        setProgressVisibility(0);
        searchHandler.post(this::runQuery);
    }

    /**
     * Runs on the search thread. It calls the engine when forced or when the sanitized text
     * differs from the last one sent, then posts onSearchFinished; an unchanged text only posts
     * LoadingResetTask, which clears loading without rebuilding rows or invalidating. searching is
     * cleared before either post so startSearch can accept a new query at once.
     */
    private void runQuery() {
        WCharPointer query = sanitizeQuery(currentQuery);
        // A null query, as from a null searchText, compares as an empty string.
        String queryString = query == null ? "" : query.getString();

        if (queryChanged || !lastQueryText.contentEquals(queryString)) {
            lastQueryText = queryString;
            queryChanged = false;
            ftsSearch.query(query, PolnavAndroidApplication.getInstance().getDbFinder().GetLangCode(),
                    carPosition.x, carPosition.y, maxResults, sortMode);
            searching = false;
            mainHandler.post(this::onSearchFinished);
        } else {
            if (lastQueryText.contentEquals(queryString)) {
                searching = false;
                mainHandler.post(new LoadingResetTask(this));
            }
        }
    }

    /**
     * Runs on the main thread. If newer text arrived during the query, for example ber typed while
     * be was running, it searches again with ber and stays loading. Only when the texts match are
     * the rows rebuilt, loading cleared and the template invalidated.
     */
    private void onSearchFinished() {
        if (!currentQuery.contentEquals(latestQuery)) {
            startSearch(latestQuery);
        } else {
            rebuildResults();
            setProgressVisibility(4);
            invalidate();
        }
    }

    /**
     * Rebuilds itemList from the engine's current window and clears suggestions, then decides on
     * paging. Earlier matches are loaded when the window does not start at 0, and later matches
     * when every slot in the window produced a row. Nothing pages while searching is set, which
     * holds throughout loadLowMatches and loadHighMatches, so a paging load never chains another.
     */
    private void rebuildResults() {
        displayCount = ftsSearch.getDisplayCount();
        lowQueryPos = ftsSearch.getLowQueryPos();
        highQueryPos = ftsSearch.getHighQueryPos();
        suggestions.clear();
        itemListBuilder = new ItemList.Builder();
        matchCount = 0;

        // With displayCount 5 the loop visits 0 to 3 and stops at 4; with 0 it stops before index
        // 0. With exactly 1 the break never applies, so all 100 indexes are tried, and those
        // outside the window give type -1 and add nothing.
        int count = displayCount - 1;
        for (int i = 0; i < 100; ++i) {
            if ((displayCount != 1) && !(i < count)) {
                break;
            }
            // Copied into a final local so each row's click lambda keeps its own index; the click
            // resolves it again through lowQueryPos at that time.
            final int index = i;
            switch (getQueryType(i)) {
                // POI
                case 0:
                    PoiItem poiItem = getPoiItem(i);
                    if (poiItem == null) {
                        // A POI index with no item ends the rebuild here, so itemList keeps its
                        // previous contents and no paging is considered.
                        return;
                    }

                    // Titles are highlighted only when the last sent query was non-empty; the two
                    // branches differ only in title and click handler.
                    if (lastQueryText != null && !lastQueryText.isEmpty()) {
                        itemListBuilder.addItem(
                                new Row.Builder()
                                        .setTitle(highlightMatches(poiItem.name))
                                        .addText(poiItem.city + " - " + PolnavAndroidApplication.getInstance().formatDistance(poiItem.distance))
                                        .setImage(new CarIcon.Builder(
                                                IconCompat.createWithBitmap(PolnavAndroidApplication.getInstance().getPoiIconById(poiItem.poiId)))
                                                .build())
                                        .setOnClickListener(
                                                () -> onHighlightedPoiClicked(index)
                                        )
                                        .build()
                        );
                    } else {
                        itemListBuilder.addItem(
                                new Row.Builder()
                                        .setTitle(poiItem.name)
                                        .addText(poiItem.city + " - " + PolnavAndroidApplication.getInstance().formatDistance(poiItem.distance))
                                        .setImage(new CarIcon.Builder(
                                                IconCompat.createWithBitmap(PolnavAndroidApplication.getInstance().getPoiIconById(poiItem.poiId)))
                                                .build())
                                        .setOnClickListener(
                                                () -> onPoiRowClicked(index)
                                        )
                                        .build()
                        );
                    }

                    matchCount++;
                    break;
                // Addresses
                case 1:
                // Types 1 and 2 both render as address rows through getAddressItem; the plain
                // address row carries no image.
                case 2:
                    AddressItem addressItem = getAddressItem(i);
                    if (addressItem != null) {
                        if (lastQueryText != null && !lastQueryText.isEmpty()) {
                            itemListBuilder.addItem(
                                    new Row.Builder()
                                            .setTitle(highlightMatches(addressItem.name))
                                            .addText(addressItem.city + " - " + PolnavAndroidApplication.getInstance().formatDistance(addressItem.distance))
                                            .setImage(new CarIcon.Builder(
                                                    IconCompat.createWithResource(getCarContext(), R.drawable.auto_map_route_street))
                                                    .build())
                                            .setOnClickListener(
                                                    () -> onHighlightedAddressClicked(index)
                                            )
                                            .build()
                            );
                        } else {
                            itemListBuilder.addItem(
                                    new Row.Builder()
                                            .setTitle(addressItem.name)
                                            .addText(addressItem.city + " - " + PolnavAndroidApplication.getInstance().formatDistance(addressItem.distance))
                                            .setOnClickListener(
                                                    () -> onAddressRowClicked(index)
                                            )
                                            .build()
                            );
                        }

                        matchCount++;
                    }
                    break;
                // Address points
                case 4:
                    // Address-point titles are never highlighted; the two branches differ only in
                    // click handler.
                    AddressPointItem aPItem = getAddressPointItem(i);

                    if (aPItem != null) {
                        if (lastQueryText != null && !lastQueryText.isEmpty()) {
                            itemListBuilder.addItem(
                                    new Row.Builder()
                                            .setTitle(aPItem.name)
                                            .addText(aPItem.city + " - " + PolnavAndroidApplication.getInstance().formatDistance(aPItem.distance))
                                            .setImage(new CarIcon.Builder(
                                                    IconCompat.createWithResource(getCarContext(), R.drawable.auto_map_route_addresspoint))
                                                    .build())
                                            .setOnClickListener(
                                                    () -> onHighlightedAddressPointClicked(index)
                                            )
                                            .build()
                            );
                        } else {
                            itemListBuilder.addItem(
                                    new Row.Builder()
                                            .setTitle(aPItem.name)
                                            .addText(aPItem.city + " - " +
                                                    PolnavAndroidApplication.getInstance()
                                                            .formatDistance(aPItem.distance))
                                            .setImage(new CarIcon.Builder(
                                                    IconCompat.createWithResource(getCarContext(),
                                                            R.drawable.auto_map_route_addresspoint))
                                                    .build())
                                            .setOnClickListener(
                                                    () -> onAddressPointRowClicked(index)
                                            )
                                            .build()
                            );
                        }

                        matchCount++;
                    }
                    break;
            }
        }

        itemList = itemListBuilder.build();
        // Earlier matches come first: with lowQueryPos 20 the low load is posted whatever
        // matchCount is. With lowQueryPos 0, highQueryPos 20 and 20 rows built, matchCount fills
        // the window and the high load is posted; with 15 rows nothing is posted.
        if (lowQueryPos != 0 && !searching) {
            mainHandler.post(this::loadLowMatches);
        } else if (matchCount < (highQueryPos - lowQueryPos) || searching) {
        } else {
            mainHandler.post(this::loadHighMatches);
        }
    }

    /**
     * Resolves the row again and finds or creates a named record at the POI position, filling it
     * and saving it to history only when its status is 2 or 3. This screen is then popped before
     * the preview is pushed, so going back from the preview skips the search.
     */
    void openPoiRoute(int listIndex) {
        final PoiItem item = getPoiItem(listIndex);

        if (item == null) {
            return;
        }

        PoiMarker searchRecord = PolnavAndroidApplication.getInstance().findOrCreateNamedRecord(item.name, 0, item.position.x, item.position.y);

        if (searchRecord.getStatus() == 2 || searchRecord.getStatus() == 3) {
            PolnavAndroidApplication.getInstance().fillSearchRecord(searchRecord, item, item.poiId);
            PolnavAndroidApplication.getInstance().saveHistory(searchRecord);
        }

        getScreenManager().pop();
        getScreenManager().push(new RoutePreviewScreen(getCarContext(), backAction, renderer, 0, searchRecord));
    }

    /**
     * Routes to the street center of the selected address rather than the row's stored position:
     * the address is selected in the finder, its name and city are read back from it, and
     * GetStreetCenter fills queryPosX and queryPosY. A missing name or city leaves an empty
     * string.
     */
    private void openAddressRoute(int listIndex) {
        final AddressItem item = getAddressItem(listIndex);

        PolnavAndroidApplication.getInstance().getDbFinder().SetSelectedAddress(item.addrId);
        Polnav6.sdkAddrId addrId = PolnavAndroidApplication.getInstance().getDbFinder().GetSelectedAddress();
        WCharPointer addrName = PolnavAndroidApplication.getInstance().getDbFinder().GetAddressName(addrId);

        String addressName = "";
        String cityName = "";

        if (addrName != null) {
            addressName = PolnavAndroidApplication.getInstance().getDbFinder().GetAddressName(addrId).getString();
        }

        WCharPointer city = PolnavAndroidApplication.getInstance().getDbFinder().GetAddressCity(addrId);

        if (city != null) {
            cityName = PolnavAndroidApplication.getInstance().getDbFinder().GetAddressCity(addrId).getString();
        }

        PolnavAndroidApplication.getInstance().getDbFinder().GetStreetCenter(queryPosX, queryPosY);
        PoiMarker searchRecord = PolnavAndroidApplication.getInstance().findOrCreateNamedRecord(addressName, 2, queryPosX.get(), queryPosY.get());
        if (searchRecord.getStatus() == 2 || searchRecord.getStatus() == 3) {
            searchRecord.setLabel(cityName);
            searchRecord.setTitle(addressName);

            PolnavAndroidApplication.getInstance().saveHistory(searchRecord);
        }

        getScreenManager().pop();
        getScreenManager().push(new RoutePreviewScreen(getCarContext(), backAction, renderer, 0, searchRecord));
    }

    /**
     * Stores the routing point in the record's level and score. Records from index version 3 or
     * later are filled from the item itself, because getAddressPointItem leaves addressPointId
     * null for them; older indexes fill from addressPointId.
     */
    private void openAddressPointRoute(int listIndex) {
        final AddressPointItem item = getAddressPointItem(listIndex);

        if (item == null) {
            return;
        }

        PolnavAndroidApplication appInstance = PolnavAndroidApplication.getInstance();
        PoiMarker searchRecord = appInstance.findOrCreateNamedRecord(item.name, 4, item.position.x, item.position.y);

        if (searchRecord.getStatus() == 2 || searchRecord.getStatus() == 3) {
            searchRecord.setLevel(item.routePosition.x);
            searchRecord.setScore(item.routePosition.y);

            if (searchRecord.getStatus() == 2 || searchRecord.getStatus() == 3) {
                searchRecord.setLevel(item.routePosition.x);
                searchRecord.setScore(item.routePosition.y);

                if (ftsSearch.getQueryDBVersion() >= 3) {
                    appInstance.fillRecordFromAddressItem(searchRecord, item, new Point(item.position.x, item.position.y));
                } else {
                    appInstance.fillRecordFromAddressPoint(searchRecord, item.addressPointId, new Point(item.position.x, item.position.y));
                }

                PolnavAndroidApplication.getInstance().saveHistory(searchRecord);
            }
        }

        getScreenManager().pop();
        getScreenManager().push(
                new RoutePreviewScreen(getCarContext(), backAction, renderer, 0, searchRecord)
        );
    }

    /**
     * Same flow as the other open methods, passing 3 to findOrCreateNamedRecord and
     * fillRecordFromPoint and storing the street position itself in level and score.
     */
    private void openStreetRoute(int listIndex) {
        final StreetItem item = getStreetItem(listIndex);

        if (item == null) {
            return;
        }

        PolnavAndroidApplication appInstance = PolnavAndroidApplication.getInstance();
        PoiMarker searchRecord = appInstance.findOrCreateNamedRecord(item.name, 3, item.position.x, item.position.y);

        if (searchRecord.getStatus() == 2 || searchRecord.getStatus() == 3) {
            searchRecord.setLevel(item.position.x);
            searchRecord.setScore(item.position.y);
            appInstance.fillRecordFromPoint(searchRecord, new Point(item.position.x, item.position.y), 3);
            PolnavAndroidApplication.getInstance().saveHistory(searchRecord);
        }

        getScreenManager().pop();
        getScreenManager().push(
                new RoutePreviewScreen(getCarContext(), backAction, renderer, 0, searchRecord)
        );
    }

    /**
     * Flips between the two orders and forces a rerun of the current text, since the same text
     * must now be fetched in the other order; the new icon appears once the search finishes and
     * invalidates.
     */
    private void toggleSortMode() {
        if (sortMode == RELEVANCE_ORDER) {
            sortMode = PROXIMITY_ORDER;
        } else {
            sortMode = RELEVANCE_ORDER;
        }

        queryChanged = true;
        startSearch(searchText);
    }

    private void onPoiRowClicked(int listIndex) {
        openPoiRoute(listIndex);
    }

    private void onHighlightedPoiClicked(int listIndex) {
        openPoiRoute(listIndex);
    }

    private void onAddressRowClicked(int listIndex) {
        openAddressRoute(listIndex);
    }

    private void onHighlightedAddressClicked(int listIndex) {
        openAddressRoute(listIndex);
    }

    private void onAddressPointRowClicked(int listIndex) {
        openAddressPointRoute(listIndex);
    }

    private void onHighlightedAddressPointClicked(int listIndex) {
        openAddressPointRoute(listIndex);
    }

    /**
     * Maps the list index into the engine window: with lowQueryPos 40, index 42 reads query index
     * 2, and indexes outside 0 to getQueryCount() minus 1, or a missing engine, give null.
     * Integer.decode throws NumberFormatException on an id it cannot parse. Version 3 indexes
     * supply name, city, position and distance; older ones read them from the finder and compute
     * distance from carPosition.
     */
    private PoiItem getPoiItem(int listIndex) {
        if (ftsSearch == null) {
            return null;
        }

        int queryIndex = listIndex - lowQueryPos;
        if (queryIndex >= 0 && queryIndex < ftsSearch.getQueryCount()) {
            WCharPointer objId = ftsSearch.getQueryObjId(queryIndex);
            int poiNumber = Integer.decode(objId.getString());
            Polnav6.sdkPOIId poiId = PolnavAndroidApplication.getInstance().getDbFinder().GetPoiById(poiNumber);
            poiItem.listIndex = lowQueryPos + queryIndex;

            poiItem.category = PolnavAndroidApplication.getInstance().getPoiPhoneNumber(poiId);
            poiItem.address = PolnavAndroidApplication.getInstance().getFullAddress(poiId);
            poiItem.phone = PolnavAndroidApplication.getInstance().getPoiSubCategoryName(poiId);
            poiItem.iconCode = PolnavAndroidApplication.getInstance().GetPoiIconCode(poiId);
            poiItem.poiId = poiId;
            if (ftsSearch.getQueryDBVersion() >= 3) {
                this.poiItem.name = ftsSearch.getQueryObjName(queryIndex).getString();
                this.poiItem.city = ftsSearch.getQueryObjCity(queryIndex).getString();

                if (this.poiItem.position == null) {
                    this.poiItem.position = new Point();
                }

                ftsSearch.getQueryObjPosition(queryIndex, queryPosX, queryPosY);
                this.poiItem.position.set(queryPosX.get(), queryPosY.get());

                if (this.poiItem.routePosition == null) {
                    this.poiItem.routePosition = new Point();
                }

                PolnavAndroidApplication.getInstance().getDbFinder().GetPoiRoutePt(poiId, poiRouteX, poiRouteY);
                this.poiItem.routePosition.set(poiRouteX.get(), poiRouteY.get());
                this.poiItem.distance = this.ftsSearch.getQueryObjDistance(queryIndex);
            } else {
                poiItem.name = PolnavAndroidApplication.getInstance().getPoiDisplayName(poiId);

                // An empty display name falls back to the POI number as text.
                if (poiItem.name == null || poiItem.name.isEmpty()) {
                    poiItem.name = "" + poiNumber;
                }

                WCharPointer hicityName = PolnavAndroidApplication.getInstance().getDbFinder().GetPoiHiCityName(poiId);
                String hiCityName = hicityName != null ? hicityName.getString() : "";
                WCharPointer locityName = PolnavAndroidApplication.getInstance().getDbFinder().GetPoiLowCityName(poiId);
                // A missing low city repeats the high city, so a high city of Region alone gives
                // Region, Region; when both are blank the shared holder keeps the city from its
                // previous use.
                String loCityName = locityName != null ? locityName.getString() : hiCityName;

                if (!hiCityName.trim().isEmpty() || !loCityName.trim().isEmpty()) {
                    poiItem.city = loCityName + ", " + hiCityName;
                }

                if (poiItem.position == null) {
                    poiItem.position = new Point();
                }

                PolnavAndroidApplication.getInstance().getDbFinder().GetPoiPt(poiId, queryPosX, queryPosY);
                poiItem.position.set(queryPosX.get(), queryPosY.get());

                if (poiItem.routePosition == null) {
                    poiItem.routePosition = new Point();
                }

                PolnavAndroidApplication.getInstance().getDbFinder().GetPoiRoutePt(poiId, poiRouteX, poiRouteY);
                poiItem.routePosition.set(poiRouteX.get(), poiRouteY.get());
                poiItem.distance = PolnavAndroidApplication.getInstance().getNaviEngine().CalcDistance(carPosition.x, carPosition.y, this.poiItem.position.x, this.poiItem.position.y);
            }

            return poiItem;
        } else {
            return null;
        }
    }

    /**
     * Unlike getPoiItem, an index outside the window returns the shared holder unchanged, with the
     * previous address or its defaults; only a missing engine gives null. City and position always
     * come from the index, while name and distance depend on the index version.
     */
    protected AddressItem getAddressItem(int listIndex) {
        if (ftsSearch == null) {
            return null;
        }

        int queryIndex = listIndex - lowQueryPos;

        if (queryIndex >= 0 && queryIndex < ftsSearch.getQueryCount()) {
            WCharPointer objId = ftsSearch.getQueryObjId(queryIndex);
            Polnav6.sdkAddrId addrId = PolnavAndroidApplication.getInstance().getDbFinder().GetAddressById(Integer.decode(objId.getString()));
            addressItem.addrId = addrId;
            addressItem.city = this.ftsSearch.getQueryObjCity(queryIndex).getString();

            if (addressItem.position == null) {
                addressItem.position = new Point();
            }

            ftsSearch.getQueryObjPosition(queryIndex, queryPosX, queryPosY);
            addressItem.position.set(queryPosX.get(), queryPosY.get());

            if (this.ftsSearch.getQueryDBVersion() >= 3) {
                addressItem.name = this.ftsSearch.getQueryObjName(queryIndex).getString();
                addressItem.distance = this.ftsSearch.getQueryObjDistance(queryIndex);
            } else {
                // A null name from the finder keeps the previous name in the shared holder.
                WCharPointer addressName = PolnavAndroidApplication.getInstance().getDbFinder().GetAddressName(addrId);

                if (addressName != null) {
                    addressItem.name = addressName.getString();
                }

                addressItem.distance = PolnavAndroidApplication.getInstance().getNaviEngine().CalcDistance(carPosition.x, carPosition.y, addressItem.position.x, addressItem.position.y);
            }
        }

        return this.addressItem;
    }

    /**
     * Uses the same window mapping as getAddressItem and also returns the unchanged holder for
     * indexes outside the window. Older indexes give the id as hex digits without a prefix, so 0x
     * is prepended before Integer.decode.
     */
    private AddressPointItem getAddressPointItem(int listIndex){
        if (ftsSearch == null){
            return null;
        } else {
            int queryIndex = listIndex - lowQueryPos;

            if (queryIndex >= 0 && queryIndex < ftsSearch.getQueryCount()) {
                if (addressPointItem.position == null) {
                    addressPointItem.position = new Point();
                }

                ftsSearch.getQueryObjPosition(queryIndex, queryPosX, queryPosY);
                addressPointItem.position.set(queryPosX.get(), queryPosY.get());

                if (ftsSearch.getQueryDBVersion() >= 3) {
                    // Cleared so openAddressPointRoute fills version 3 records from the item
                    // rather than from an id left over from an older lookup.
                    addressPointItem.addressPointId = null;
                    addressPointItem.name = ftsSearch.getQueryObjName(queryIndex).getString();
                    addressPointItem.city = ftsSearch.getQueryObjCity(queryIndex).getString();

                    if (addressPointItem.routePosition == null) {
                        addressPointItem.routePosition = new Point();
                    }

                    ftsSearch.getQueryObjRoutePosition(queryIndex, addrRouteX, addrRouteY);
                    addressPointItem.routePosition.set(addrRouteX.get(), addrRouteY.get());
                    addressPointItem.distance = ftsSearch.getQueryObjDistance(queryIndex);
                } else {
                    WCharPointer aPId = this.ftsSearch.getQueryObjId(queryIndex);
                    Polnav6.sdkAddressPointId aId = PolnavAndroidApplication.getInstance().getDbFinder().GetAddressPointIdById(Integer.decode("0x" + aPId.getString()));
                    addressPointItem.addressPointId = aId;
                    WCharPointer pointName = PolnavAndroidApplication.getInstance().getDbFinder().GetAddressPointName(aId);

                    if (pointName != null) {
                        addressPointItem.name = pointName.getString();
                    }

                    WCharPointer hiCity = PolnavAndroidApplication.getInstance().getDbFinder().GetAddressPointHighCityName(aId);
                    String hiCityName = hiCity != null ? hiCity.getString() : "";
                    WCharPointer loCity = PolnavAndroidApplication.getInstance().getDbFinder().GetAddressPointLowCityName(aId);
                    String loCityName = loCity != null ? loCity.getString() : hiCityName;

                    if (!hiCityName.trim().isEmpty() || !loCityName.trim().isEmpty()) {
                        addressPointItem.city = loCityName + ", " + hiCityName;
                    }

                    if (addressPointItem.routePosition == null) {
                        addressPointItem.routePosition = new Point();
                    }

                    PolnavAndroidApplication.getInstance().getDbFinder().GetAddressPointRoutePt(aId, addrRouteX, addrRouteY);
                    addressPointItem.routePosition.set(addrRouteX.get(), addrRouteY.get());
                    addressPointItem.distance = PolnavAndroidApplication.getInstance().
                            getNaviEngine().
                            CalcDistance(carPosition.x, carPosition.y, this.addressPointItem.position.x,
                                    this.addressPointItem.position.y);
                }
            }

            return addressPointItem;
        }
    }

    /**
     * Same window mapping and shared-holder behaviour as getAddressPointItem. For older indexes
     * each of the two ids is decoded as hex with a 0x prefix, and the name joins both street names
     * as A + B.
     */
    private StreetItem getStreetItem(int listIndex){
        if (ftsSearch == null){
            return null;
        } else {
            int queryIndex = listIndex - lowQueryPos;

            if (queryIndex >= 0 && queryIndex < ftsSearch.getQueryCount()) {
                streetItem.city = ftsSearch.getQueryObjCity(queryIndex).getString();

                if (streetItem.position == null) {
                    streetItem.position = new Point();
                }

                ftsSearch.getQueryObjPosition(queryIndex, queryPosX, queryPosY);
                streetItem.position.set(queryPosX.get(), queryPosY.get());

                if (ftsSearch.getQueryDBVersion() >= 3) {
                    streetItem.name = ftsSearch.getQueryObjName(queryIndex).getString();
                    streetItem.distance = ftsSearch.getQueryObjDistance(queryIndex);
                } else {
                    // The id holds two street ids separated by a space (a crossing)
                    String[] streetIds = ftsSearch.getQueryObjId(queryIndex).getString().split(" ");
                    Polnav6.sdkStreetId sId1 = PolnavAndroidApplication.getInstance().getDbFinder().GetStreetById(Integer.decode(String.format("0x%s",streetIds[0])));
                    Polnav6.sdkStreetId sId2 = PolnavAndroidApplication.getInstance().getDbFinder().GetStreetById(Integer.decode(String.format("0x%s",streetIds[1])));
                    String sStreetName1 = PolnavAndroidApplication.getInstance().getDbFinder().GetStreetName(sId1).getString();
                    String sStreetName2 = PolnavAndroidApplication.getInstance().getDbFinder().GetStreetName(sId2).getString();
                    streetItem.name = String.format("%s + %s",sStreetName1, sStreetName2);
                    streetItem.distance = PolnavAndroidApplication.getInstance().
                            getNaviEngine().
                            CalcDistance(carPosition.x,
                                    carPosition.y,
                                    streetItem.position.x,
                                    streetItem.position.y);
                }
            }

            return streetItem;
        }
    }

    /**
     * Returns -1 for indexes outside the window; no case in rebuildResults handles -1, so those
     * indexes add no row. ftsSearch is set here, since rebuildResults runs only after a query.
     */
    private int getQueryType(int listIndex) {
        int queryIndex = listIndex - lowQueryPos;

        if (queryIndex >= 0 && queryIndex < ftsSearch.getQueryCount()) {
            return ftsSearch.getQueryType(queryIndex);
        } else {
            return -1;
        }
    }

    /**
     * Colours each title character covered by a query token that is a case-insensitive prefix of a
     * title token. Each title token is searched from the end of the previous one, so repeated
     * words map to their own positions. Example: title Main Street and query ma st give tokens
     * Main, Street and ma, st; ma marks 0 and 1, st marks 5 and 6. Returns null when either text
     * is null.
     */
    private SpannableString highlightMatches(String result) {
        if (result == null || currentQuery == null) {
            return null;
        }

        SpannableString spannableTitle = new SpannableString(result);
        String[] riTokenized = tokenizeQuery(result);
        String[] qTokenized = tokenizeQuery(currentQuery);
        ArrayList<Integer> qHighlightList = new ArrayList<>();

        if (riTokenized == null || qTokenized == null) {
            return spannableTitle;
        } else {
            int currentSearchIndex = 0;

            for (String riToken : riTokenized) {
                int foundStartIndex = result.indexOf(riToken, currentSearchIndex);

                for (String qToken : qTokenized) {
                    if (riToken.toLowerCase().indexOf(qToken.toLowerCase()) == 0) {
                        for (int i = 0; i < qToken.length(); i++) {
                            qHighlightList.add(Integer.valueOf(foundStartIndex + i));
                        }
                    }
                }

                currentSearchIndex = foundStartIndex + riToken.length();
            }

            // One span per character; a character matched by two query tokens gets two identical
            // spans.
            int blueColor = ContextCompat.getColor(getCarContext(), R.color.fts_text_highlight);
            Iterator<Integer> highlightIterator = qHighlightList.iterator();

            while (highlightIterator.hasNext()) {
                int highlightIndex = highlightIterator.next();
                spannableTitle.setSpan(
                        new ForegroundColorSpan(blueColor), highlightIndex, highlightIndex + 1, 33);
            }

            return spannableTitle;
        }
    }

    /**
     * Splits on separator characters, makes each character accepted by isCjkOrDigit a token of its
     * own, and lets all other characters build up words. Example: A12 B gives A, 1, 2, B.
     */
    private String[] tokenizeQuery(String query) {
        ArrayList<String> queryParts = new ArrayList<>();
        if (query == null) {
            return null;
        } else {
            int length = query.length();
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < length; ++i) {
                char c = query.charAt(i);
                if (this.isSeparator(c)) {
                    this.flushToken(queryParts, sb);
                } else if (this.isCjkOrDigit(c)) {
                    this.flushToken(queryParts, sb);
                    this.addCharToken(queryParts, c);
                } else {
                    sb.append(c);
                }
            }

            this.flushToken(queryParts, sb);
            return (String[])queryParts.toArray(new String[queryParts.size()]);
        }
    }

    private boolean isSeparator(char c) {
        return c == ' ' || c == '-' || c == '/' || c == '\\' ||
                c == '.' || c == '&' || c == '(' || c == ')' ||
                c == '+';
    }

    private boolean isCjkOrDigit(char c) {
        return c >= '\u4e00' && c <= '\u9fa5' || c >= '0' && c <= '9';
    }

    private void addCharToken(ArrayList<String> queryParts, char c) {
        if (queryParts == null) {
            return;
        }

        queryParts.add(String.valueOf(c));
    }

    /**
     * Moves the buffered word into the list and empties the buffer; an empty buffer adds nothing,
     * so runs of separators produce no empty tokens.
     */
    private void flushToken(ArrayList<String> queryParts, StringBuffer sb) {
        if (queryParts != null && sb != null) {
            int length = sb.length();
            if (length > 0) {
                queryParts.add(sb.toString());
                sb.delete(0, length);
            }
        }
    }

    /**
     * Runs on the main thread through mainHandler. searching stays true across the rebuild so that
     * rebuild posts no further page. The list is rebuilt only when the engine reports new matches,
     * but loading is cleared and the screen invalidated either way.
     */
    private void loadLowMatches() {
        setProgressVisibility(0);
        searching = true;
        boolean updated = ftsSearch.getLowMoreMatches(lowQueryPos);
        if (updated) {
            rebuildResults();
        }
        searching = false;
        setProgressVisibility(4);
        invalidate();
    }

    /**
     * Mirror of loadLowMatches for matches after highQueryPos.
     */
    private void loadHighMatches() {
        setProgressVisibility(0);
        searching = true;
        boolean updated = ftsSearch.getHighMoreMatches(highQueryPos);
        if (updated) {
            rebuildResults();
        }
        searching = false;
        setProgressVisibility(4);
        invalidate();
    }

    /**
     * Closes this screen for any non-negative count, while a null or negative count leaves it
     * open; data must be an Integer or the cast throws ClassCastException.
     */
    private void onCountUpdated(@Nullable Object data) {
        if (data == null) {
            return;
        }
        int count = (Integer) data;
        if (count < 0) {
            return;
        }
        finish();
    }

    /**
     * Does the setup the constructors leave out, and must come before any search. A missing
     * country directory returns before the engine, car position, thread and handlers exist, so
     * startSearch then ignores every request at its null check.
     */
    @Override
    public void onCreate(@NonNull LifecycleOwner lifecycleOwner) {
        WCharPointer pCountryDir = PolnavAndroidApplication.getInstance().getDbFinder().GetSelectCountryDir();
        String fileName = PolnavAndroidApplication.getInstance().getCurrentCountryName();

        if (pCountryDir == null) {
            return;
        }

        String countryMapPath = MobileApplication.dataPath + "Map/" + pCountryDir.getString();
        WCharPointer dbPath = new WCharPointer(countryMapPath);

        // Prefers the dedicated FtsDB folder and opens the file named after the current country
        // there; otherwise the country map folder itself is the database path.
        if (AndroidAutoManager.getInstance().fileExists(countryMapPath + "/FtsDB")) {
            dbPath = new WCharPointer(countryMapPath + "/FtsDB/" + fileName);
        }

        File file = new File(countryMapPath);

        // The engine opens only when the country map folder exists; with a null ftsSearch every
        // search request returns early.
        if (file.exists()) {
            ftsSearch = new Polnav6.CFtsSearch(dbPath, new WCharPointer("Lucene"), distanceCalculator, false);
        } else {
            ftsSearch = null;
        }

        // Captured once; later car movement does not change distances or the query origin for this
        // screen.
        PolnavAndroidApplication.getInstance().getNaviEngine().GetCurrentCarPos(queryPosX, queryPosY);
        carPosition.set(queryPosX.get(), queryPosY.get());
        searchThread = new HandlerThread("xapian search thread msg");
        searchThread.start();
        searchHandler = new Handler(searchThread.getLooper());
        // new Handler() binds to the current thread's Looper, which is the main thread here, so
        // posts from runQuery land on the UI side.
        mainHandler = new Handler();
        currentQuery = "";
        latestQuery = "";
        lastQueryText = "";
        OnBackPressedCallback callback =
                new OnBackPressedCallback(true /* enabled by default */) {
                    @Override
                    public void handleOnBackPressed() {
                        // Go back to the previous screen
                        getScreenManager().pop();
                    }
                };

        // Tied to this screen's lifecycle, so the callback is removed when the screen is
        // destroyed.
        carContext.getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Opens with the given text in the box and sets initialQueryPending so the first non-loading
     * onGetTemplate searches it once; otherwise it matches the other constructor.
     */
    public SearchScreen(@NonNull CarContext carContext, @NonNull Action backAction, @NonNull SurfaceRenderer renderer, String searchText) {
        super(carContext);

        this.loading = false;
        this.queryPosX = new IntPointer();
        this.queryPosY = new IntPointer();
        this.poiRouteX = new IntPointer();
        this.poiRouteY = new IntPointer();
        this.addrRouteX = new IntPointer();
        this.addrRouteY = new IntPointer();
        this.carPosition = new Point();
        this.poiItem = new PoiItem();
        this.addressItem = new AddressItem();
        this.addressPointItem = new AddressPointItem();
        this.streetItem = new StreetItem();
        this.searching = false;
        this.lastQueryText = "";
        this.maxResults = 300;
        this.suggestions = new ArrayList<>();
        this.displayCount = 0;
        this.initialQueryPending = false;

        this.distanceCalculator = new Polnav6.CalcDistance() {
            @Override
            public float call(int lastPoint_x, int lastPoint_y, int currentPoint_x, int currentPoint_y) {
                return PolnavAndroidApplication.getInstance().getNaviEngine().CalcDistance(lastPoint_x, lastPoint_y, currentPoint_x, currentPoint_y);
            }
        };
        this.defaultPosition = 0;
        this.defaultStep = 1;
        this.sortMode = RELEVANCE_ORDER;
        queryChanged = false;
        this.matchCount = 0;
        this.itemListBuilder = new ItemList.Builder();

        this.backAction = backAction;
        this.renderer = renderer;
        this.loading = false;
        getLifecycle().addObserver(this);
        this.searchText = searchText;
        this.initialQueryPending = true;
        this.carContext = carContext;
    }

    /**
     * Reused holder filled by getAddressPointItem; addressPointId is set only for indexes older
     * than version 3.
     */
    public class AddressPointItem {
        public String name = "";
        public String city = "";
        public Polnav6.sdkAddressPointId addressPointId = null;
        public Point position = null;
        public Point routePosition = null;
        public float distance = 0.0F;
    }

    /**
     * Holder filled by getStreetItem; its position is the point passed on to the route record.
     */
    private class StreetItem {
        String name = "";
        String city = "";
        Point position = null;
        float distance = 0.0F;
    }

    /**
     * Reused across getPoiItem calls; position is the map point and routePosition the point from
     * GetPoiRoutePt.
     */
    public class PoiItem {
        public String name = "";
        public String altName = "";
        public String description = "";
        public String city = "";
        public String district = "";
        public String postCode = "";
        public String note = "";
        public String category = "";
        public String address = "";
        public String phone = "";
        public Point position = null;
        public Point routePosition = null;
        public Polnav6.sdkPOIId poiId = null;
        public int iconCode;
        public float distance = 0.0F;
        public int listIndex;
    }

    /**
     * Reused across getAddressItem calls; addrId is the address openAddressRoute selects in the
     * finder.
     */
    protected class AddressItem {
        public String name = "";
        public String city = "";
        public Polnav6.sdkAddrId addrId = null;
        public Point position = null;
        public float distance = 0.0F;
    }
}
