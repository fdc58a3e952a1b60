/*
 * Presents a car-screen place list: a loading template until data arrives, then rows for
 * favorites, history, gas stations and POIs, with home and office shortcut rows put in front when
 * those favorites exist. onStart resets the route planner, checks for a pinned working itinerary
 * and posts loadDataAndRefresh on the main looper after RETRY_DELAY_MS. That method loads the
 * favorites, may open navigation or route preview straight away and invalidates to rebuild the
 * template. Shortcut taps either push RoutePreviewScreen in multi-route mode or route at once,
 * pushing NavigationScreen only when navigationFailed stays false. Listeners are registered in
 * onGetTemplate and removed in onPause, and onRefresh draws the map top layer and attaches the
 * surface once.
 */
package com.dorritec.polnav.mobile.androidAuto;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.PlaceListNavigationTemplate;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.googlecode.javacpp.IntPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.dao.FavoriteDao;
import com.dorritec.polnav.mobile.dao.Itinerary;
import com.dorritec.polnav.mobile.dao.PoiItem;
import com.dorritec.polnav.mobile.dao.RecordDao;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.dao.RouteItem;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.AwsBackupManager;
import com.dorritec.polnav.mobile.manager.FinishListener;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.ListenerManager;
import com.dorritec.polnav.mobile.manager.MultiRouteManager;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.manager.RefreshListener;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Observes its own lifecycle and implements FinishListener and RefreshListener so ListenerManager
 * can call onFinished2 and onRefresh while the screen is registered.
 */
public class PlaceListNavigationScreen extends Screen implements DefaultLifecycleObserver,
        FinishListener, RefreshListener {

    private CarContext carContext;
    @NonNull
    private final Action backAction;
    @NonNull
    private final SurfaceRenderer surfaceRenderer;

    /**
     * Cleared and refilled by buildRows on every template build after data is loaded, so the row
     * order comes only from buildRows.
     */
    @NonNull
    private List<Row> rows = null;
    private final String appName = "Polnavmobile";
    /**
     * Set in onStart from loadPreviousRoute; while it is false, openNavigationOrPreview pushes
     * nothing and onStart clears any planned route.
     */
    private boolean hasPreviousRoute = false;

    /**
     * Serves as this screen's marker (set in onCreate), as the value compared with the top
     * screen's marker in onGetTemplate, and as the name given to setCurrentScreen.
     */
    private final String screenName = "PlaceListNavigationScreen";

    /**
     * Carries the delayed loadDataAndRefresh posted by onStart; onStop removes every callback on
     * it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * While false, onGetTemplate returns the loading template; only loadDataAndRefresh sets it, to
     * true, and nothing here sets it back.
     */
    private boolean dataLoaded = false;

    /**
     * Ordered by group, then name; buildRows only checks whether it is empty, and an empty list
     * suppresses the home and office rows.
     */
    private List<PoiItem> favorites = new ArrayList<>();

    /**
     * First favorite of type 9 here and of type 13 below, or null when none exists; which of the
     * two are non-null decides the shortcut rows.
     */
    private PoiItem homeFavorite = null;
    private PoiItem officeFavorite = null;

    /**
     * History records created or refreshed when routing to the home and office favorites; their
     * level and score supply the destination coordinates.
     */
    private PoiMarker homeRecord;
    private PoiMarker officeRecord;

    /**
     * Out-parameters filled by GetCurrentCarPos and reused on every buildRows call.
     */
    private final IntPointer carX = new IntPointer();
    private final IntPointer carY = new IntPointer();
    private static final int TIMEOUT_MS = 3000;
    /**
     * Delay in milliseconds before the data load posted by onStart runs.
     */
    private static final int RETRY_DELAY_MS = 1000;

    /**
     * Becomes true once the application and both DAOs exist; after that, loadDataAndRefresh skips
     * its wait loop.
     */
    AtomicBoolean ready = new AtomicBoolean(false);

    /**
     * Starts as true and then holds the detectTaiwanRegion result from onStart; when it is false
     * and isAlwaysShowTime is off, message 2 is shown.
     */
    private boolean hasActiveRoute = true;
    private boolean isActive = false;
    /**
     * Replaced with a fresh builder on every onGetTemplate call.
     */
    private PlaceListNavigationTemplate.Builder templateBuilder = null;
    /**
     * Reset to false before routing starts; startHomeNavigation and startOfficeNavigation set it
     * on either failure path, and the caller reads it right afterwards to decide whether to push
     * NavigationScreen.
     */
    private boolean navigationFailed = false;
    /**
     * Together with topLayerReady, makes onRefresh attach the surface only once per valid surface;
     * both go back to false whenever the surface size or fit rectangle is missing, so attachment
     * happens again after that.
     */
    private boolean mapCentered = false;
    private boolean topLayerReady = false;
    /**
     * Starts as an empty string; loadPreviousRoute replaces it with the first RouteItem only in
     * multi-route mode, and openNavigationOrPreview passes it to RoutePreviewScreen.
     */
    private Object previousRoute = "";

    public PlaceListNavigationScreen(@NonNull CarContext carContext, @NonNull Action backAction, @NonNull SurfaceRenderer surfaceRenderer) {
        super(carContext);

        this.carContext = carContext;
        this.backAction = backAction;
        // Must be non-null before buildRows calls clear.
        this.rows = new ArrayList<Row>();
        this.surfaceRenderer = surfaceRenderer;


        // Lets onCreate, onStart, onResume, onPause and onStop follow this screen's lifecycle.
        getLifecycle().addObserver(this);


    }

    /**
     * Click handler for facility buttons, which routes to destination
     *
     */

    private void navigateToHome() {
        // In multi-route mode no routing happens here; RoutePreviewScreen receives (1, -1) for
        // home, while navigateToOffice passes (2, -1).
        if (MultiRouteManager.getInstance().isMultiRouteMode()) {
            getCarContext().getCarService(ScreenManager.class).push(new RoutePreviewScreen(getCarContext(), backAction, surfaceRenderer, 1, -1));
        } else {
            // Routing starts before NavigationScreen is pushed, and the push happens only when
            // routing succeeded.
            navigationFailed = false;
            // Runs synchronously; on failure it has already ended the session and pushed
            // FailRouteMessageScreen, so the check below keeps NavigationScreen from going on top
            // of it.
            startHomeNavigation();

            if (!navigationFailed) {
                getScreenManager().push(new NavigationScreen(getCarContext(), backAction, surfaceRenderer));
            }
        }
    }

    /**
     * Same effect as goHomeFromList; buildRows uses this one when only the home favorite exists.
     */
    private void goHome() {
        navigateToHome();
    }

    private void navigateToOffice() {
        if (MultiRouteManager.getInstance().isMultiRouteMode()) {
            getCarContext().getCarService(ScreenManager.class).push(new RoutePreviewScreen(getCarContext(), backAction, surfaceRenderer, 2, -1));
        } else {
            navigationFailed = false;
            startOfficeNavigation();
            if (!navigationFailed) {
                getScreenManager().push(new NavigationScreen(getCarContext(), backAction, surfaceRenderer));
            }
        }
    }

    private void goOffice() {
        navigateToOffice();
    }

    private void doNothing() {

    }

    /**
     * Builds the row list in two steps: four fixed rows (favorites, history, gas stations, POI),
     * then up to two shortcut rows inserted at the front when favorites exist.
     */
    private void buildRows() {

        // Favorites Item
        rows.clear();
        SpannableString strHistory = new SpannableString(ResourceHelper.getInstance().getString(R.string.history));
        SpannableString strFavorite = new SpannableString(ResourceHelper.getInstance().getString(R.string.my_favorite));
        SpannableString strPOI = new SpannableString(ResourceHelper.getInstance().getString(R.string.my_poi));
        SpannableString strGasStation = new SpannableString(ResourceHelper.getInstance().getString(R.string.gas_station));

        rows.add(new Row.Builder()
                .setOnClickListener(() -> onFavoritesClicked())
                .setBrowsable(true)
        .setTitle(strFavorite)
                .build());

        rows.add(new Row.Builder()
                .setOnClickListener(() -> onHistoryClicked())
                .setBrowsable(true)
        .setTitle(strHistory)
                .build());

        rows.add(new Row.Builder()
                .setOnClickListener(() -> onGasStationClicked())
                .setTitle(strGasStation)
                .setBrowsable(true)
                .build());

        rows.add(new Row.Builder()
                .setOnClickListener(() -> onPoiClicked())
                .setTitle(strPOI)
                .setBrowsable(true)
                .build());

        // With no favorites the method stops here, before the car position lookup, so neither
        // shortcut row appears.
        if (favorites.size() <=0) return;

        // Fills carX and carY, which each CalcDistance call below pairs with a favorite's flag and
        // level.
        PolnavAndroidApplication.getInstance().getNaviEngine().GetCurrentCarPos(carX, carY);
        if ((null != homeFavorite)&&(null != officeFavorite)) {
            PolnavAndroidApplication.getInstance().getNaviEngine().CalcDistance(carX.get(),
                    carY.get(), homeFavorite.getFlag(), homeFavorite.getLevel());

            // With both favorites, home goes to index 0 and office to index 1, giving the order
            // Home, Office, Favorites, History, Gas station, POI.
            rows.add(0, new Row.Builder()
                    .setOnClickListener(() -> goHomeFromList())
                    .setBrowsable(true)
                    .setTitle(getCarContext().getResources().getString(R.string.auto_home))
                    .build());

            PolnavAndroidApplication.getInstance().getNaviEngine().CalcDistance(carX.get(),
                    carY.get(), officeFavorite.getFlag(), officeFavorite.getLevel());

            rows.add(1, new Row.Builder()
                    .setOnClickListener(() -> goOfficeFromList())
                    .setBrowsable(true)
                    .setTitle(getCarContext().getResources().getString(R.string.my_office))
                    .build());
        }else if((null != homeFavorite)&&(null == officeFavorite)) {
            // With only one favorite, its row alone goes to index 0, and its click handler is
            // goHome or goOffice instead of the FromList variants.
            PolnavAndroidApplication.getInstance().getNaviEngine().CalcDistance(carX.get(),
                    carY.get(), homeFavorite.getFlag(), homeFavorite.getLevel());
            rows.add(0, new Row.Builder()
                    .setOnClickListener(() -> goHome())
                    .setBrowsable(true)
                    .setTitle(getCarContext().getResources().getString(R.string.auto_home))
                    .build());
        }else if((null == homeFavorite)&&(null != officeFavorite)) {
            PolnavAndroidApplication.getInstance().getNaviEngine().CalcDistance(carX.get(),
                    carY.get(), officeFavorite.getFlag(), officeFavorite.getLevel());
            rows.add(0, new Row.Builder()
                    .setOnClickListener(() -> goOffice())
                    .setBrowsable(true)
                    .setTitle(getCarContext().getResources().getString(R.string.my_office))
                    .build());
        }


    }


    /**
     * Routes to the type-9 favorite, which goes straight into saveHistoryRecord and has its fields
     * read there, so one must exist. If canRouteToCoordinate refuses or doRoute fails,
     * navigationFailed is set and the no-route screen is shown.
     */
    private void startHomeNavigation() {
        // Start routing to the home favorite
        homeRecord = saveHistoryRecord((PoiItem) PolnavAndroidApplication.getInstance().getFavoriteDao()
                .queryBuilder().where(FavoriteDao.Properties.type.eq(9)).limit(1).unique());
        ItineraryManager.getInstance().resetNavigationWithAndroidAuto();
        // Level and score are the record's coordinate pair; for a newly created record they were
        // copied from the favorite's mode and status.
        AndroidAutoManager.getInstance().setPosition(homeRecord.getLevel(), homeRecord.getScore());
        if (AndroidAutoManager.getInstance().canRouteToCoordinate()) {
            Polnav6.CSdkFeature feature = PolnavAndroidApplication.getInstance().getDbFinder().CreateCoordinateFeature(
                    homeRecord.getLevel(), homeRecord.getScore());
            // A one-int buffer set to 0 and handed to doRoute.
            IntPointer pIdx = new IntPointer(1).put(0);
            PolnavAndroidApplication.getInstance().getRoutePlanner().SetDestination(feature);
            PolnavAndroidApplication.getInstance().getCommonConfigures().setDestinationType(0);
            ItineraryManager.getInstance().startItineraryFromRecord(homeRecord);
            ItineraryManager.getInstance().setCurrentRecord(homeRecord);
            // On success the navigation manager is stopped and the caller pushes NavigationScreen;
            // on failure showNoRouteScreen ends the session first.
            if (MultiRouteManager.getInstance().doRoute(pIdx)) {
                AndroidAutoManager.getInstance().stopNavigationManager();
            } else {
                navigationFailed = true;
                pIdx.get();
                showNoRouteScreen();
            }
        } else {
            navigationFailed = true;
            showNoRouteScreen();
        }
    }

    /**
     * Finds the history record whose name, type, subCategoryEnum, longitude and latitude equal the
     * favorite's name, count, duration, flag and level. A match only gets status 0 and a new
     * update time; otherwise a record is filled from the favorite and saved through saveHistory.
     * Unlike saveHistoryRecord, it does not mark the history backup complete.
     */
    private PoiMarker saveRecordFromFavorite(PoiItem favorite) {
        PoiMarker record;
        de.greenrobot.dao.AbstractDao primaryDao = PolnavAndroidApplication.getInstance().getRecordDao();
        record = (PoiMarker) primaryDao.queryBuilder().where(RecordDao.Properties.name.eq(favorite.getName()),
                RecordDao.Properties.type.eq(favorite.getCount()),
                RecordDao.Properties.subCategoryEnum.eq(favorite.getDuration()),
                RecordDao.Properties.longitude.eq(favorite.getFlag()),
                RecordDao.Properties.latitude.eq(favorite.getLevel())).limit(1).unique();
        if (record == null) {
            long recordCount = primaryDao.count();
            // Below 1000 records a new one with status 2 is made; at 1000 or more, the record with
            // the oldest recordTime is reused with status 3. With 999 stored a new record is
            // created; with 1000 the oldest one is overwritten.
            if (recordCount < 1000) {
                record = new PoiMarker();
                record.setStatus(2);
            } else {
                // Reuse the oldest record once the history is full
                record = (PoiMarker) primaryDao.queryBuilder().orderAsc(RecordDao.Properties.recordTime).limit(1).unique();
                record.setStatus(3);
            }

            // Copies the favorite's fields into the record in a fixed one-to-one mapping; the
            // record is then saved through the application rather than through this DAO.
            record.setAddress(favorite.getName());
            record.setIndex(favorite.getCount());
            record.setSortOrder(favorite.getFlag());
            record.setPriority(favorite.getLevel());
            record.setLevel(favorite.getMode());
            record.setScore(favorite.getStatus());
            record.setSummary(favorite.getTitle());
            record.setName(favorite.getSubtitle());
            record.setProvider(favorite.getPhone());
            record.setIconName(favorite.getCategory());
            record.setImageUrl(favorite.getIcon());
            record.setSubtitle(favorite.getRoad());
            record.setTitle(favorite.getStartAddress());
            record.setPopularity(favorite.getSortOrder());
            record.setDescription(favorite.getFileName());
            record.setRating(favorite.getDistance());
            record.setLabel(favorite.getUrl());
            record.setPhone(favorite.getMemo());
            record.setAlias(favorite.getDescription());
            record.setTag(favorite.getIconUrl());
            record.setWeight(favorite.getDuration());
            record.setWebsite(favorite.getExtra());
            record.setOpeningHours(favorite.getNote());
            record.setGroupId(favorite.getTimestamp());

            PolnavAndroidApplication.getInstance().saveHistory(record);

        } else {
            // Status 0 and the current time are the only changes made to a matching record before
            // it is updated in place.
            record.setStatus(0);
            record.setUpdatedAt(new Date());

            primaryDao.update(record);
        }

        return record;
    }

    /**
     * Uses the same lookup, reuse rule and field copy as saveRecordFromFavorite; the only addition
     * is marking the history backup complete after either branch.
     */
    private PoiMarker saveHistoryRecord(PoiItem favorite) {
        PoiMarker record;
        de.greenrobot.dao.AbstractDao primaryDao = PolnavAndroidApplication.getInstance().getRecordDao();

        record = (PoiMarker) primaryDao.queryBuilder().where(RecordDao.Properties.name.eq(favorite.getName()),
                RecordDao.Properties.type.eq(favorite.getCount()),
                RecordDao.Properties.subCategoryEnum.eq(favorite.getDuration()),
                RecordDao.Properties.longitude.eq(favorite.getFlag()),
                RecordDao.Properties.latitude.eq(favorite.getLevel())).limit(1).unique();
        if (record == null) {
            long recordCount = primaryDao.count();
            if (recordCount < 1000) {
                record = new PoiMarker();
                record.setStatus(2);
            } else {
                // Reuse the oldest record once the history is full
                record = (PoiMarker) primaryDao.queryBuilder().orderAsc(RecordDao.Properties.recordTime).limit(1).unique();
                record.setStatus(3);
            }

            record.setAddress(favorite.getName());
            record.setIndex(favorite.getCount());
            record.setSortOrder(favorite.getFlag());
            record.setPriority(favorite.getLevel());
            record.setLevel(favorite.getMode());
            record.setScore(favorite.getStatus());
            record.setSummary(favorite.getTitle());
            record.setName(favorite.getSubtitle());
            record.setProvider(favorite.getPhone());
            record.setIconName(favorite.getCategory());
            record.setImageUrl(favorite.getIcon());
            record.setSubtitle(favorite.getRoad());
            record.setTitle(favorite.getStartAddress());
            record.setPopularity(favorite.getSortOrder());
            record.setDescription(favorite.getFileName());
            record.setRating(favorite.getDistance());
            record.setLabel(favorite.getUrl());
            record.setPhone(favorite.getMemo());
            record.setAlias(favorite.getDescription());
            record.setTag(favorite.getIconUrl());
            record.setWeight(favorite.getDuration());
            record.setWebsite(favorite.getExtra());
            record.setOpeningHours(favorite.getNote());
            record.setGroupId(favorite.getTimestamp());

            PolnavAndroidApplication.getInstance().saveHistory(record);

        } else {
            record.setStatus(0);
            record.setUpdatedAt(new Date());

            primaryDao.update(record);
        }
        // Runs for both the new-record branch and the matched-record branch.
        AwsBackupManager.getInstance().markBackupComplete("History");
        return record;
    }

    /**
     * Called only from loadDataAndRefresh. Map rotation is switched off first. A screen is pushed
     * only when canNavigate holds and onStart found a pinned previous route: RoutePreviewScreen
     * with mode 4 and previousRoute in multi-route mode, otherwise NavigationScreen.
     */
    private void openNavigationOrPreview() {
        if(AndroidAutoManager.getInstance().isMapRotationOn()) {
            AndroidAutoManager.getInstance().setMapRotationOn(false);
        }
        if (canNavigate() && hasPreviousRoute) {
            if (MultiRouteManager.getInstance().isMultiRouteMode()) {
                getScreenManager().push(new RoutePreviewScreen(getCarContext(), backAction, surfaceRenderer, 4, previousRoute));

            } else {
                getScreenManager().push(new NavigationScreen(getCarContext(), backAction, surfaceRenderer));
            }

        }
    }

    private void showSearch() {
        getScreenManager().push(new SearchScreen(getCarContext(), backAction, surfaceRenderer));
    }

    /**
     * Loads all favorites ordered by group, then by name.
     */
    private void loadFavorites() {
        favorites = PolnavAndroidApplication.getInstance().getFavoriteDao()
                .queryBuilder().orderAsc(FavoriteDao.Properties.group)
                .orderAsc(FavoriteDao.Properties.name)
                .list();
    }

    private void loadHomeFavorite() {
        homeFavorite = (PoiItem) PolnavAndroidApplication.getInstance().getFavoriteDao()
                .queryBuilder().where(FavoriteDao.Properties.type.eq(9)).limit(1).unique();
    }

    private void loadOfficeFavorite() {
        officeFavorite = (PoiItem) PolnavAndroidApplication.getInstance().getFavoriteDao()
                .queryBuilder().where(FavoriteDao.Properties.type.eq(13)).limit(1).unique();
    }

    /**
     * Ends the navigation session before pushing the failure screen on top of this one.
     */
    private void showNoRouteScreen() {
        AndroidAutoManager.getInstance().endNavigationSession();
        getScreenManager().push(new FailRouteMessageScreen(carContext));
    }

    private void showFavorites() {
        // RecordListScreen receives 1 here and 0 in showHistory, which selects between the
        // favorites list and the history list.
        getScreenManager().push(new RecordListScreen(getCarContext(), backAction, surfaceRenderer, 1));
    }

    private void showHistory() {
        getScreenManager().push(new RecordListScreen(getCarContext(), backAction, surfaceRenderer, 0));
    }

    private void showGasStations() {
        getScreenManager().push(new GasStationListScreen(getCarContext(), backAction, surfaceRenderer));
    }

    private void showPoiList() {
        getScreenManager().push(new POIListScreen(getCarContext(), backAction, surfaceRenderer));
    }

    /**
     * Returns true only when a working itinerary exists, is pinned and holds at least one item.
     * When there is no working itinerary, a new one is created and false is returned; an unpinned
     * or empty itinerary also yields false, without creating one.
     */
    private boolean loadPreviousRoute() {
        boolean isSuccessful = false;
        ItineraryManager itineraryManager = ItineraryManager.getInstance();
        Itinerary previousItinerary = itineraryManager.getWorkingItinerary();
        if (previousItinerary!=null) {
            if (previousItinerary.getPinned()) {
                List<RouteItem> items = previousItinerary.getItems();
                if ((items != null) && (items.size() !=0)){
                    // Only in multi-route mode is the first item kept as previousRoute; otherwise
                    // the field keeps its earlier value.
                    if (MultiRouteManager.getInstance().isMultiRouteMode()){
                        int size = items.size();
                        previousRoute = items.get(0);
                    }
                    isSuccessful = true;
                }
            }
        } else {
            itineraryManager.createNewItinerary();
        }

        return isSuccessful;
    }

    /**
     * Requires the application instance to exist and the navigation style to be 0.
     */
    private boolean canNavigate() {
        return (PolnavAndroidApplication.getInstance() != null) && (AndroidAutoManager.getInstance().getNavigationStyle() == 0);
    }

    /**
     * Runs on the main looper through mainHandler. Loops without sleeping until the application
     * and both DAOs exist, then loads the home favorite, the office favorite and the full favorite
     * list.
     */
    private void loadDataAndRefresh() {

        // Wait until global app context is non-null
        while (ready.get() == false) {
            if (!((PolnavAndroidApplication.getInstance() == null)
                    || (PolnavAndroidApplication.getInstance().getFavoriteDao() == null)
                    || (PolnavAndroidApplication.getInstance().getRecordDao() == null))) {
                ready.set(true);
                break;
            }
        }
        loadHomeFavorite();
        loadOfficeFavorite();
        loadFavorites();
        // Set before openNavigationOrPreview and invalidate, so the rebuilt template shows rows
        // instead of the loading spinner.
        dataLoaded = true;
        openNavigationOrPreview();
        // Asks the host for a new template, which calls onGetTemplate again.
        invalidate();

    }

    private void onFavoritesClicked() {
        showFavorites();
    }

    private void onHistoryClicked() {
        showHistory();
    }

    private void onGasStationClicked() {
        showGasStations();
    }

    private void onPoiClicked() {
        showPoiList();
    }

    private void goHomeFromList() {
        navigateToHome();
    }

    private void goOfficeFromList() {
        navigateToOffice();
    }

    /**
     * Builds the place list, or a loading template until the data is loaded.
     *
     * @return Template displayed in the app screen.
     */
    @NonNull
    @Override
    public Template onGetTemplate() {
        // The current screen name and the guidance listener are set on every call, whether or not
        // the data is loaded.
        AndroidAutoManager.getInstance().setCurrentScreen(screenName);
        ListenerManager.getInstance().putGuidaleListener(this);
        // The top-layer listener is added only when the top screen's marker equals screenName. The
        // guidance listener is added on every call.
        if (getScreenManager().getTop().getMarker() != null && getScreenManager().getTop().getMarker().equals(screenName)) {
            ListenerManager.getInstance().putUiTopLayerUpdateListener(this);
        }
        surfaceRenderer.lockMapView();
        // A fresh builder on each call; both branches below configure it, and the single build at
        // the end produces the returned template.
        templateBuilder = new PlaceListNavigationTemplate.Builder();

        // Check if data is loaded
        if (!dataLoaded) {
            // Show loading spinner
            templateBuilder.setTitle(appName)
                    .setHeaderAction(Action.APP_ICON)
                    .setLoading(true)
                    .build();
        } else {

            //Show list after loading
            buildRows();

            // Build action strip
            ItemList.Builder listBuilder = new ItemList.Builder();
            // The strip holds a search action that pushes SearchScreen, followed by the shared
            // backAction.
            ActionStrip.Builder actionStripBuilder = new ActionStrip.Builder();

            actionStripBuilder.addAction(new Action.Builder()
                    .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.ic_search_black36dp)).build()).setOnClickListener(this::showSearch)
                    .build());
            actionStripBuilder.addAction(backAction);
            // Add glance rows.
            for (Row row : rows) {
                listBuilder.addItem(
                        row
                );
            }
            templateBuilder.setItemList(listBuilder.build())
                    .setTitle(appName)
                    .setHeaderAction(Action.APP_ICON)
                    .setActionStrip(actionStripBuilder.build())
                    .build();

        }

        return templateBuilder.build();
    }


    /**
     * Resets the route flags and waits, without sleeping, for the application instance. If the
     * navigation screen is marked ready but no previous route exists, the car session is stopped
     * and the application restarted. Without a previous route, any planned route is cleared, along
     * with its backup in multi-route mode; the data load is always posted last.
     */
    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        hasPreviousRoute = false;
        AndroidAutoManager.getInstance().setRouteDisplayed(false);

        while (PolnavAndroidApplication.getInstance() == null) {
            // Wait until the application context is available
        }
        // This Reset runs every time; the one below runs only when no previous route was found and
        // the planner still reports a route.
        PolnavAndroidApplication.getInstance().getRoutePlanner().Reset();
        hasPreviousRoute = loadPreviousRoute();
        hasActiveRoute = AndroidAutoManager.getInstance().detectTaiwanRegion();

        if ((!hasActiveRoute) && (!AndroidAutoManager.getInstance().isAlwaysShowTime())) {
            AndroidAutoManager.getInstance().showAutoMessage(carContext, 2);
        }
        Log.i("0714", "resetRouteByNaviMgr[ " + AndroidAutoManager.getInstance().isNaviScreenReady() + " ]"
                + ",mHasPreviousRoute[ " + hasPreviousRoute + " ]"
        );
        if (AndroidAutoManager.getInstance().isNaviScreenReady()&&(!hasPreviousRoute)) {
            Log.i("0714", "Error message: exitApplication() and restartApplication()");
            AndroidAutoManager.getInstance().stopCarSession();
            MobileApplication.getInstance().restartApplication();
        }
        if (!hasPreviousRoute) {
            // Clear the route and the multi-route backup
            if(PolnavAndroidApplication.getInstance().getRoutePlanner().HasRoute()) {
                PolnavAndroidApplication.getInstance().getRoutePlanner().Reset();
                if (MultiRouteManager.getInstance().isMultiRouteMode()) {
                    PolnavAndroidApplication.getInstance().getRoutePlanner().MultiRoute_Reset();
                }
            }
        }
        // Deferred by RETRY_DELAY_MS; if onStop runs before then, the load does not happen for
        // this start.
        mainHandler.postDelayed(() -> loadDataAndRefresh(), RETRY_DELAY_MS);

    }


    /**
     * Clears the navigation state before pushing the current surface into it, unlike
     * POIListScreen, which only updates.
     */
    @Override
    public void onFinished2() {
        CarNavigationState.getInstance().resetState();
        CarNavigationState.getInstance().updateAll(surfaceRenderer, false);
    }

    /**
     * A missing size or fit rectangle resets both flags and returns. Otherwise the top layer is
     * drawn bottom-aligned, e.g. y = 600 for a 720-pixel-high surface and a 120-pixel-high bitmap,
     * and the surface is attached at most once until the flags are reset.
     */
    @Override
    public void onRefresh() {
        if (surfaceRenderer.getSurfaceWidth() == 0 || surfaceRenderer.getSurfaceHeight() == 0
                || surfaceRenderer.getFitRect() == null) {
            topLayerReady = false;
            mapCentered = false;
            return;
        }
        topLayerReady = true;

        int y;
        Bitmap bitmap;
        bitmap = MapTopLayer.getInstance().renderLayer(0, surfaceRenderer.getSurfaceWidth(),
                surfaceRenderer.getSurfaceHeight(), surfaceRenderer.getFitRect());
        y = surfaceRenderer.getSurfaceHeight() - bitmap.getHeight();
        PolnavAndroidApplication.getInstance().getMapViewPanel().DrawTopLayerWithBitmapBuffer(0, y,
                bitmap.getWidth(), bitmap.getHeight(), bitmap);

        // topLayerReady is always true at this point, so the map-ready flag and mapCentered
        // decide; if the map is not ready yet, attachment waits for a later refresh.
        if (topLayerReady && MobileApplication.getInstance().isMapReady()&& !mapCentered){
            surfaceRenderer.attachSurface();
            mapCentered = true;
        }
    }

    /**
     * Checks in order and stops at the first failure: having no countries shows message 1, and the
     * unpurchased feature shows message 0. Only when both checks pass is the traffic flow updated,
     * and only if TMC traffic is enabled.
     */
    @Override
    public void onResume(@NonNull LifecycleOwner owner) {

        if (PolnavAndroidApplication.getInstance().hasNoCountries()) {
            AndroidAutoManager.getInstance().showAutoMessage(getCarContext(), 1);
            return;
        }

        if (!PurchaseInfoManager.getInstance().isFeature20Purchased()) {
            AndroidAutoManager.getInstance().showAutoMessage(getCarContext(), 0);
            return;
        }
        if(AndroidAutoManager.getInstance().isTmcTrafficEnabled()) {
            AndroidAutoManager.getInstance().updateTrafficFlow();
        }

    }


    /**
     * Same flow as startHomeNavigation, but for the type-13 favorite, which must exist. The record
     * comes from saveRecordFromFavorite, so the history backup is not marked.
     */
    public void startOfficeNavigation() {
        officeRecord = saveRecordFromFavorite((PoiItem) PolnavAndroidApplication.getInstance().getFavoriteDao()
                .queryBuilder().where(FavoriteDao.Properties.type.eq(13)).limit(1).unique());
        ItineraryManager.getInstance().resetNavigationWithAndroidAuto();
        AndroidAutoManager.getInstance().setPosition(officeRecord.getLevel(), officeRecord.getScore());
        if (AndroidAutoManager.getInstance().canRouteToCoordinate()) {
            Polnav6.CSdkFeature feature = PolnavAndroidApplication.getInstance().getDbFinder().CreateCoordinateFeature(
                    officeRecord.getLevel(), officeRecord.getScore());
            IntPointer pIdx = new IntPointer(1).put(0);
            PolnavAndroidApplication.getInstance().getRoutePlanner().SetDestination(feature);
            PolnavAndroidApplication.getInstance().getCommonConfigures().setDestinationType(0);
            ItineraryManager.getInstance().startItineraryFromRecord(officeRecord);
            ItineraryManager.getInstance().setCurrentRecord(officeRecord);
            if (MultiRouteManager.getInstance().doRoute(pIdx)) {
                AndroidAutoManager.getInstance().stopNavigationManager();
            } else {
                navigationFailed = true;

                showNoRouteScreen();
            }
        } else {
            navigationFailed = true;
            showNoRouteScreen();
        }

    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // Drops the pending data load; onStart posts it again.
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // NO implementation
    }

    /**
     * Setting the marker lets onGetTemplate recognise this screen when it is on top.
     */
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        setMarker(screenName);
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        // Clears the application's listener manager and removes both listeners; onGetTemplate
        // registers them again.
        PolnavAndroidApplication.getInstance().set_listener_manager(null, ListenerManager.getInstance());
        ListenerManager.getInstance().removeGuidaleListener(this);
        ListenerManager.getInstance().removeUiTopLayerUpdateListener(this);
    }


}
